/*
 * Shows the user's basket grouped by pickup driver, works out the payable total for the currently
 * selected driver, and runs checkout through several payment paths. callGetCartApi loads products,
 * drivers and applied coupons into shared fields and picks a driver index. It then filters that
 * driver's products; processProductsData adds synthetic discount and free-item rows, and
 * calculateAndShowTotal derives total and the tip-free totalFinal. Tips, coins and coupons then
 * adjust total in place, and several methods repeat the same rule that enables or greys the
 * checkout button. Checkout either calls callCheckoutApi directly, goes through Google Pay, or
 * opens a hosted payment page in WebViewActivity; the static process fields carry state from that
 * page's creation to the transaction lookup that runs when the page returns. A local broadcast
 * receiver reloads the cart, and a socket connection carries order and quantity messages.
 */
package com.quanevo.app.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.quanevo.app.Interfaces.BasketItemsInterface;
import com.quanevo.app.Interfaces.OnRemoveCoupon;
import com.quanevo.app.Interfaces.SelectedDriversListInterface;
import com.quanevo.app.Interfaces.UpdateProductListener;
import com.quanevo.app.Models.AddedTipModel;
import com.quanevo.app.Models.AppliedCouponModel;
import com.quanevo.app.Models.ApplyCouponParams;
import com.quanevo.app.Models.CheckoutParamModel;
import com.quanevo.app.Models.Common;
import com.quanevo.app.Models.DealDiscount;
import com.quanevo.app.Models.DiscountModel;
import com.quanevo.app.Models.Driver;
import com.quanevo.app.Models.GiftItemModel;
import com.quanevo.app.Models.ProductItem;
import com.quanevo.app.QrCodeScannerActivity;
import com.quanevo.app.R;
import com.quanevo.app.Utils.BroadCastConstant;
import com.quanevo.app.Utils.CommonMethods;
import com.quanevo.app.Utils.PaymentUtils;
import com.quanevo.app.adapters.BasketItemsAdapter;
import com.quanevo.app.adapters.DiscountListAdapter;
import com.quanevo.app.adapters.SelectedDriversAdapter;
import com.quanevo.app.api.RetroApiClient;
import com.quanevo.app.api.RetroApiInterface;
import com.quanevo.app.customInterface.OnTimerStart;
import com.quanevo.app.prefernce.AppPreference;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BasketActivity extends AppCompatActivity implements OnRemoveCoupon, BasketItemsInterface, SelectedDriversListInterface, UpdateProductListener, OnTimerStart {

    /**
     * PAGE_CODE, PROCESS_ID and PROCESS_TOKEN are written by getBitPaymentURL and
     * getCreditCardPaymentURL when a payment page is created. They are read by
     * HitApiToGetTransactionId and hitApiToApproveTransaction once the web page returns. Being
     * static, they are shared by every instance of this activity and keep the last page's values
     * until the next page is created.
     */
    private static String PAGE_CODE = "";
    private static String PROCESS_ID = "";
    private static String PROCESS_TOKEN = "";
    Button btnTip;
    /**
     * rvDiscount lists the coupon rows from discountList, mSelectedDriversRV is the horizontal
     * driver strip, and mBasketItemsRV shows the current driver's items together with synthetic
     * discount rows.
     */
    RecyclerView mBasketItemsRV, mSelectedDriversRV, rvDiscount;
    List<Driver> selectedDrivers;
    SelectedDriversAdapter mSelectedDriversAdapter;
    SharedPreferences.Editor editor;
    /**
     * All drivers' basket products as returned by getCart, with the first entry whose product ID
     * is "0" removed. Per-driver lists are always filtered from this list, and callCheckoutApi
     * reads product IDs and quantities from it rather than from the displayed list.
     */
    List<ProductItem> allBasketProducts;
    /**
     * Coupons applied across all drivers; each carries its own driver_id. calculateAndShowTotal
     * reorders this list in place, and callCheckoutApi writes a price onto the matching entries
     * before sending them.
     */
    List<AppliedCouponModel> appliedCoupons;
    BasketItemsAdapter mBasketItemsAdapter;
    Button mCheckoutBtn, mHaveCouponBtn;
    TextView tvTipAmount;
    TextView mTotalTV, mPickupAddressTV, mPickupDistanceTV, mPickupTimeTV, cmPickupTime;
    TextView mNoOnBasketTV, mEmptyBasketTV;
    /**
     * currentDriverID and currentBoxID are set from the selected driver by showDriversData and
     * onDriverClick. couponID is reset to "0" on every total calculation and sent unchanged at
     * checkout.
     */
    String currentBoxID, currentDriverID, couponID = "0", giftId = "";
    /**
     * The list currently handed to the basket adapter, including synthetic discount rows.
     * onCheckOut checks whether it is empty to decide if a zero-total checkout should still place
     * an order.
     */
    List<ProductItem> currentDriverProducts;
    /**
     * Index into selectedDrivers for the driver whose basket is shown. callGetCartApi clamps it
     * when the reloaded driver list is shorter, and most total and tip code reads selectedDrivers
     * at this index.
     */
    int currentDriverIndex = 0;
    private static final int LOAD_PAYMENT_DATA_REQUEST_CODE = 991;
    private static final int BIT_PAYMENT_REQUEST_CODE = 999;
    PaymentsClient paymentsClient;
    /**
     * coinsBalance is the coins reported by the server for signed-in users. coinsUsed accumulates
     * coins spent in this screen and is subtracted on every total recalculation and sent at
     * checkout.
     */
    int coinsBalance = 0, coinsUsed = 0;
    /**
     * Payable amount shown to the user, including any tip. The tip-free value is kept in
     * totalFinal so that a tip can be removed or replaced without recomputing the basket.
     */
    double total;
    ProgressDialog pd;
    Group totalLayoutGrp;
    /**
     * Value 3 makes the popup's done button call requestPayment. onCheckOut sets 3 before opening
     * the popup, but openPaymentOptionsPopUp sets 1 as soon as it opens, so the mode used at done
     * comes from the popup's own rows.
     */
    int paymentMode = 3; // 0 -> credit card; 1 -> BIT ; 2 -> Pick up
    /**
     * Discount of the last coupon handled by calculateAndShowTotal for the current driver;
     * callCheckoutApi sends it with non-gift orders.
     */
    float totalDiscount = 0.0f;
    double selectedDriverLat = 0.0, selectedDriverLon = 0.0;
    SharedPreferences prefs;
    /**
     * isBackFromQrScanner links onCouponClick, the QR scanner and onResume. isSingleGift marks a
     * basket that has coupons and drivers but no products, which changes what checkout sends.
     */
    boolean isOnlineChecked = true, isBackFromQrScanner = false, isGooglePayAvailable = false, isSingleGift = false;
    /**
     * Coupon rows for the current driver. It is rebuilt on each total calculation, and null means
     * no coupon applies.
     */
    ArrayList<DiscountModel> discountList;
    /**
     * Pickup details of the shown driver, captured by showPickupData and sent as they are by
     * callCheckoutApi.
     */
    String pickupTime, pickupTimeWithoutWaitingTime, pickupAddress;
    String deviceID;
    String userID;
    private CountDownTimer mCountDownTimer;
    private Socket mSocket;
    BroadcastReceiver mReceiver;
    ConstraintLayout clTips;
    /**
     * Tip chosen for the shown driver. It is mirrored in AppPreference keyed by driver ID, so
     * switching drivers or reloading the cart restores it.
     */
    AddedTipModel selectedDriverTip;
    private DiscountListAdapter discountListAdapter;
    /**
     * Deal returned with the cart. When its type is "buy 9 get 10" for the shown driver,
     * processProductsData appends a free item row.
     */
    DealDiscount currentDealDiscount;
    ConstraintLayout clTotal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // setContentView must run before the findViewById calls below, and deviceID and userID
        // must be read before callGetCartApi, because the request and its callback use both.
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(getResources().getColor(R.color.statusBarColor));
        // editor and prefs point at the same "my_prefs" file, so values written through editor are
        // visible through prefs.
        editor = getSharedPreferences("my_prefs", MODE_PRIVATE).edit();
        prefs = getSharedPreferences("my_prefs", MODE_PRIVATE);
        setContentView(R.layout.activity_basket);
        if (UCApplication.nearestDriverID != null) {
            Log.e("UC_USER", "Nearest Driver ID :: " + UCApplication.nearestDriverID);
        }
        deviceID = prefs.getString("deviceID", "");
        userID = prefs.getString("userID", "");

        rvDiscount = findViewById(R.id.rv_discount);
        rvDiscount.setHasFixedSize(true);
        rvDiscount.setLayoutManager(new LinearLayoutManager(this));


        //for tip ;
        clTips = findViewById(R.id.cl_tips);
        clTotal = findViewById(R.id.cl_total);
        totalLayoutGrp = findViewById(R.id.total_layout_grp);
        tvTipAmount = findViewById(R.id.tv_tip_amount);
        btnTip = findViewById(R.id.btn_tip);
        mTotalTV = findViewById(R.id.total_tv);
        mPickupAddressTV = findViewById(R.id.pickup_address_tv);
        mPickupDistanceTV = findViewById(R.id.pickup_distance_tv);
        mPickupTimeTV = findViewById(R.id.pickup_time_tv);
        cmPickupTime = findViewById(R.id.cm_pickup_time);
        mNoOnBasketTV = findViewById(R.id.number_on_basket_tv);
        mEmptyBasketTV = findViewById(R.id.empty_basket_tv);
        mHaveCouponBtn = findViewById(R.id.have_a_coupon_btn);
        mCheckoutBtn = findViewById(R.id.checkout_btn_in_basket_screen);

        mSelectedDriversRV = findViewById(R.id.selected_drivers_rv);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mSelectedDriversRV.setLayoutManager(linearLayoutManager);

        mBasketItemsRV = findViewById(R.id.basket_items_rv);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mBasketItemsRV.setLayoutManager(layoutManager);
        // The cart request is asynchronous. Its callback runs later on the main thread, after the
        // remaining setup in this method, so paymentsClient and the socket already exist when it
        // fires.
        callGetCartApi();

        paymentsClient = PaymentUtils.INSTANCE.createPaymentsClient(this);
        // possiblyShowGooglePayButton relies on java.util.Optional, which needs API level 24 (N),
        // so older devices skip the readiness check and isGooglePayAvailable stays false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            possiblyShowGooglePayButton();
        }
        configureSocket();
        initReceiver();

    }

    /**
     * Reloads the whole cart whenever a REFRESH_SCREEN local broadcast arrives, so other screens
     * can change the basket and have this one redraw. onDestroy unregisters the receiver.
     */
    public void initReceiver(){
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                callGetCartApi();
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadCastConstant.Companion.getREFRESH_SCREEN());
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
    }

    /**
     * Draws the tip row and the total from the current selectedDriverTip, then applies the
     * checkout-enable rule. With a tip, total must already include it, because callers add it
     * first. Without one, total falls back to totalFinal and the stored tip for the shown driver
     * is deleted. Example: totalFinal 20 with tip 5 gives total 25; 25 is not below 5, so checkout
     * is enabled.
     */
    public void handleTipVisibility(){
        if (selectedDriverTip != null) {
            clTips.setVisibility(View.VISIBLE);
            // The stored tip amount must be an integer string; a value such as "2.5" makes
            // Integer.parseInt throw NumberFormatException.
            tvTipAmount.setText(this.getString(R.string.currency_symbol) + " " + Integer.parseInt(selectedDriverTip.getTipAmount()));
            // total is cast to int for display, so 24.9 is shown as 24. The span below colours
            // from the first "₪" to the end, so R.string.total must contain that sign; without it
            // indexOf returns -1 and setSpan throws.
            String totalText = getString(R.string.total) + (int) total;
            Spannable sbTotal = new SpannableString(totalText);
            sbTotal.setSpan(new ForegroundColorSpan(Color.BLACK), totalText.indexOf("₪"), totalText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mTotalTV.setText(sbTotal);
            AppPreference.Companion.getInstance(BasketActivity.this).addTip(selectedDriverTip);
            btnTip.setBackground(getResources().getDrawable(R.drawable.tip_selected_background));

        } else {
            // Tip removed: the tip-free total computed by calculateAndShowTotal becomes the
            // displayed total again.
            total = totalFinal;
            String totalText = getString(R.string.total) + (int) total;
            Spannable sbTotal = new SpannableString(totalText);
            sbTotal.setSpan(new ForegroundColorSpan(Color.BLACK), totalText.indexOf("₪"), totalText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mTotalTV.setText(sbTotal);
            clTips.setVisibility(View.GONE);
            // Needs selectedDrivers to be loaded and currentDriverIndex to be inside it.
            AppPreference.Companion.getInstance(this).deleteDriverTip(selectedDrivers.get(currentDriverIndex).getDriverId());
            btnTip.setBackground(getResources().getDrawable(R.drawable.tip_selected_background));

        }

        // Checkout is allowed only if the total is not negative and not below the tip. Example:
        // coupons push totalFinal to -3 and a tip of 5 gives total 2; 2 < 5, so the button is
        // greyed.
        if ((selectedDriverTip != null && total < Float.parseFloat(selectedDriverTip.getTipAmount())) || total < 0) {
            mCheckoutBtn.setEnabled(false);
            mCheckoutBtn.setBackgroundColor(getResources().getColor(R.color.grey_color));
        } else {
            mCheckoutBtn.setEnabled(true);
            mCheckoutBtn.setBackgroundColor(getResources().getColor(R.color.theme_yellow));
        }
    }

    /**
     * Creates the socket.io client and registers both listeners before connect(), so the connect
     * event cannot fire before a handler exists. mSocket is later used by emitData and by
     * callCheckoutApi to announce new orders.
     */
    public void configureSocket() {

        try {
            mSocket = IO.socket("http://203.0.113.10:8000");
            Log.e("UC User", mSocket.id());

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("UC User", e.getMessage());
        }
        mSocket.on(Socket.EVENT_CONNECT, onConnect);
        mSocket.on("updateQuantity", onProductUpdate);
        mSocket.connect();
    }

    private final Emitter.Listener onProductUpdate = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
        }
    };

    /**
     * socket.io callbacks arrive on a background thread, so anything touching the UI must be
     * posted through runOnUiThread, as done here.
     */
    private final Emitter.Listener onConnect = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e("UC User", "Socket is connected");
                }
            });
        }
    };

    //region Google Pay

    void possiblyShowGooglePayButton() {

        // The call to isReadyToPay is asynchronous and returns a Task. We need to provide an
        // OnCompleteListener to be triggered when the result of the call is known.
        Optional<JSONObject> isReadyToPayJson = PaymentUtils.INSTANCE.getIsReadyToPayRequest();
        // An empty Optional means PaymentUtils could not build a readiness request; the check is
        // skipped and isGooglePayAvailable stays false.
        if (!isReadyToPayJson.isPresent()) {
            return;
        }
        IsReadyToPayRequest request = IsReadyToPayRequest.fromJson(isReadyToPayJson.get().toString());
        if (request == null) {
            Toast.makeText(this, "request null", Toast.LENGTH_SHORT).show();
            return;
        }
        // The listener is bound to this activity, so Play services drops it once the activity
        // stops. Only a successful task returning true flips isGooglePayAvailable; nothing here
        // sets it back to false.
        Task<Boolean> task = paymentsClient.isReadyToPay(request);
        task.addOnCompleteListener(this, new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                if (task.isSuccessful()) {
                    if (task.getResult()) {
                        isGooglePayAvailable = true;
                    }
                } else {
                    Log.w("isReadyToPay failed", task.getException());
                }
            }
        });
    }

    //endregion

    @Override
    protected void onResume() {
        // userID is read again because a sign-in started from this screen may have stored a new ID
        // while the activity was paused.
        super.onResume();
        userID = prefs.getString("userID", "");

        // Returning from QrCodeScannerActivity reopens the coupon dialog. onCouponClick clears the
        // flag and pre-fills the scanned code.
        if (isBackFromQrScanner) {
            onCouponClick(mHaveCouponBtn);
        }
    }

    /**
     * Loads the basket from the server and rebuilds every part of the screen from it. Status 200
     * with products leads to the per-driver pipeline (filter, processProductsData,
     * showDriversData, showPickupData). A basket with coupons but no products takes the
     * single-gift branch. Status 200 with an empty basket, or status 400, clears the screen.
     * Status 401 logs out. Callers include onCreate, the broadcast receiver, coupon add and
     * remove, and refreshBasketData.
     */
    public void callGetCartApi() {
        // pd is shared by every request in this class. Each call replaces it, and each callback
        // dismisses whatever dialog pd holds when that callback runs.
        pd = CommonMethods.showProgressDialog(this, getResources().getString(R.string.loading_data));
        pd.setCancelable(true);
        // Location is sent as plain strings built from CommonMethods.currentLat and currentLon.
        // userID is "" when no user is stored.
        RetroApiClient.getClient().create(RetroApiInterface.class).getCart(String.valueOf(userID), deviceID, "" + CommonMethods.currentLat, "" + CommonMethods.currentLon).enqueue(new Callback<Common>() {
            @Override
            public void onResponse(Call<Common> call, Response<Common> response) {
                pd.dismiss();

                Common mCommonResponse = response.body();
                // A 401 status in the error body logs the user out. Parse or read failures are
                // only printed, and the method carries on with a null body.
                if (response != null && response.errorBody() != null) {
                    try {
                        if (new JSONObject(response.errorBody().string()).get("status").toString().equalsIgnoreCase("401")) {
                            ((UCApplication) getApplication()).logout();
                        }
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (mCommonResponse != null) {
                    if (mCommonResponse.getStatus() == 200) {

                        // Coins are only refreshed for signed-in users; otherwise coinsBalance
                        // keeps its earlier value.
                        if (prefs.getBoolean("isUserSignedIn", false)) {
                            coinsBalance = mCommonResponse.getCoins().getCoins();
                        }
                        allBasketProducts = mCommonResponse.getBasketProducts();
                        selectedDrivers = mCommonResponse.getSelectedDrivers();
                        appliedCoupons = mCommonResponse.getAppliedCoupons();

                        //TO REFRESH DISCOUNT LIST;
                        if (discountList != null) {
                            discountList = null;
                        }


                        // Only the first product with ID "0" is removed; the break also avoids
                        // walking a list whose indexes just shifted. Example: [A, "0", B, "0"]
                        // becomes [A, B, "0"].
                        if (allBasketProducts != null && allBasketProducts.size() > 0) {
                            for (int i = 0; i < allBasketProducts.size(); i++) {
                                if (allBasketProducts.get(i).getProductID().equalsIgnoreCase("0")) {
                                    allBasketProducts.remove(i);
                                    break;
                                }
                            }
                        }
                        // The badge shows the sum of every driver's countOnWheel, skipping empty
                        // strings. Example: "2", "" and "3" give 5. A non-numeric value throws
                        // NumberFormatException.
                        if (selectedDrivers != null && selectedDrivers.size() > 0) {
                            int countOnWheel = 0;

                            for (int i = 0; i < selectedDrivers.size(); i++) {
                                if (!selectedDrivers.get(i).getCountOnWheel().equalsIgnoreCase("")) {
                                    countOnWheel = countOnWheel + Integer.parseInt(selectedDrivers.get(i).getCountOnWheel());
                                }
                            }
                            mNoOnBasketTV.setText("" + countOnWheel);
                        } else {
                            currentDriverID = "";
                            mNoOnBasketTV.setText("0");

                        }

                        // The driver matching CommonMethods.currentDriverID is moved to the front
                        // and the others keep their order. Example: [D1, D2, D3] with current D3
                        // becomes [D3, D1, D2].
                        if (selectedDrivers != null && selectedDrivers.size() > 0 && CommonMethods.currentDriverID != null && !CommonMethods.currentDriverID.equalsIgnoreCase("")) {
                            for (int i = 0; i < selectedDrivers.size(); i++) {
                                if (selectedDrivers.get(i).getDriverId().equalsIgnoreCase(CommonMethods.currentDriverID)) {
                                    int oldPosition = i;
                                    Driver selectedHomeDriver = selectedDrivers.get(oldPosition);
                                    selectedDrivers.remove(oldPosition);
                                    selectedDrivers.add(0, selectedHomeDriver);
                                    break;
                                }
                            }
                        }
                        currentDealDiscount = mCommonResponse.getDealDiscount();
                        isSingleGift = false;


                        // Single-gift case: drivers and coupons exist but there are no products.
                        // The total is forced to 0, each coupon is shown with zero amounts, and
                        // the method returns before the product pipeline. Pickup data comes from
                        // driver 0, while showDriversData highlights currentDriverIndex.
                        if (allBasketProducts.size() == 0 && selectedDrivers != null && selectedDrivers.size() > 0 && appliedCoupons != null && appliedCoupons.size() > 0) {
                            isSingleGift = true;
                            total = 0.0;
                            totalFinal = 0.0;
                            String totalText = getResources().getString(R.string.total) + (int) total;
                            Spannable sbTotal = new SpannableString(totalText);
                            sbTotal.setSpan(new ForegroundColorSpan(Color.BLACK), totalText.indexOf("₪"), totalText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            mTotalTV.setText(sbTotal);
                            mEmptyBasketTV.setVisibility(View.INVISIBLE);
                            mBasketItemsRV.setVisibility(View.GONE);
                            mTotalTV.setVisibility(View.VISIBLE);
                            btnTip.setVisibility(View.GONE);
                            mCheckoutBtn.setText(getString(R.string.checkout));
                            discountList = new ArrayList<>();
                            for (int i = 0; i < appliedCoupons.size(); i++) {
                                AppliedCouponModel selectedCoupon = appliedCoupons.get(i);
                                // Zero price and zero discount mean these rows never reduce a
                                // total; they only list the gift coupons.
                                discountList.add(new DiscountModel(selectedCoupon.getCoupon_name(), selectedCoupon.getCoupon_name_h(), 0.0, selectedCoupon.getCoupon_type(), selectedCoupon.getCoupon_id(), 0f, selectedCoupon.getDriver_id(), 0f));
                            }
                            discountListAdapter = new DiscountListAdapter(BasketActivity.this, discountList, total, false, "", BasketActivity.this);
                            rvDiscount.setAdapter(discountListAdapter);
                            rvDiscount.setVisibility(View.VISIBLE);

                            showDriversData(selectedDrivers);
                            showPickupData(selectedDrivers.get(0));

                            return;
                        }

                        // Empty basket: all basket UI is reset and all stored tips are deleted.
                        // The early return also skips the notifyDataSetChanged at the end of
                        // onResponse.
                        if (allBasketProducts.size() == 0) {
                            mEmptyBasketTV.setVisibility(View.VISIBLE);
                            // Both adapters are cleared only when the basket adapter exists.
                            // mSelectedDriversAdapter is assumed to exist with it, because
                            // showProductsData and showDriversData create them in the same pass.
                            if (mBasketItemsAdapter != null) {
                                mBasketItemsAdapter.emptyBasket();
                                mSelectedDriversAdapter.clearDrivers();
                            }
                            mEmptyBasketTV.setVisibility(View.VISIBLE);
                            totalLayoutGrp.setVisibility(View.GONE);

                            mCheckoutBtn.setText(getString(R.string.add_products));

                            changeNoOnBasket(0);
                            CommonMethods.basketCount = 0;
                            total = 0.0;
                            totalFinal = 0.0;
                            mSelectedDriversRV.setVisibility(View.GONE);
                            String totalText = getResources().getString(R.string.total) + (int) total;
                            Spannable sbTotal = new SpannableString(totalText);
                            sbTotal.setSpan(new ForegroundColorSpan(Color.BLACK), totalText.indexOf("₪"), totalText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            mTotalTV.setText(sbTotal);
                            mPickupAddressTV.setText(" ");
                            mPickupDistanceTV.setText(" ");
                            cmPickupTime.setVisibility(View.INVISIBLE);
                            rvDiscount.setVisibility(View.GONE);
                            clTips.setVisibility(View.GONE);
                            AppPreference.Companion.getInstance(BasketActivity.this).deleteAllTips();
                            return;

                        } else {

                            mEmptyBasketTV.setVisibility(View.INVISIBLE);
                            totalLayoutGrp.setVisibility(View.VISIBLE);
                            mCheckoutBtn.setText(getString(R.string.checkout));


                            // Keeps the index valid when the reloaded list has fewer drivers.
                            // Example: index 2 with two drivers becomes 1.
                            if(selectedDrivers!=null && currentDriverIndex >= selectedDrivers.size()){
                                currentDriverIndex = selectedDrivers.size() - 1;
                            }
                            // A stored tip for the driver replaces selectedDriverTip. If none is
                            // stored, the previous value is kept rather than cleared.
                            if (AppPreference.Companion.getInstance(BasketActivity.this).getDriverTip(selectedDrivers.get(currentDriverIndex).getDriverId()) != null) {
                                selectedDriverTip = AppPreference.Companion.getInstance(BasketActivity.this).getDriverTip(selectedDrivers.get(currentDriverIndex).getDriverId());
                            }
                            btnTip.setBackground(getResources().getDrawable(R.drawable.tip_selected_background));
                            // Order matters: processProductsData reads selectedDrivers at
                            // currentDriverIndex and fills total. showProductsData, inside it,
                            // passes currentDriverID and currentBoxID to the adapter before
                            // showDriversData updates them, so the adapter gets the previous
                            // selection's IDs (null on the first load).
                            List<ProductItem> currentDriverProducts = productsWithDriverID(selectedDrivers.get(currentDriverIndex).getDriverId());
                            processProductsData(currentDriverProducts);
                            showDriversData(selectedDrivers);
                            showPickupData(selectedDrivers.get(currentDriverIndex));
                            changeNoOnBasket(allBasketProducts.size());
                        }
                    } else if (mCommonResponse.getStatus() == 400) {

                        // Status 400 is handled like an empty basket. Unlike the empty-basket
                        // branch, stored tips and the discount list are left as they were.
                        if (mBasketItemsAdapter != null) {
                            mBasketItemsAdapter.emptyBasket();
                            mSelectedDriversAdapter.clearDrivers();
                        }
                        mEmptyBasketTV.setVisibility(View.VISIBLE);
                        totalLayoutGrp.setVisibility(View.GONE);
                        mCheckoutBtn.setText(getString(R.string.add_products));
                        changeNoOnBasket(0);
                        CommonMethods.basketCount = 0;
                        total = 0.0;
                        totalFinal = 0.0;
                        String totalText = getResources().getString(R.string.total) + (int) total;
                        Spannable sbTotal = new SpannableString(totalText);
                        sbTotal.setSpan(new ForegroundColorSpan(Color.BLACK), totalText.indexOf("₪"), totalText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        mTotalTV.setText(sbTotal);
                        mPickupAddressTV.setText(" ");
                        mPickupDistanceTV.setText(" ");
                        cmPickupTime.setVisibility(View.INVISIBLE);


                    } else {
                        // Any other status: 401 logs out, and anything else shows the server's
                        // message.
                        if (mCommonResponse!=null && mCommonResponse.getStatus() != null && mCommonResponse.getStatus() == 401) {
                            ((UCApplication) getApplication()).logout();
                        } else {
                            CommonMethods.showPopUpWithOk(mCommonResponse.getMessage(), BasketActivity.this);
                        }
                    }
                }
                // Runs after every handled response, except the two branches above that return
                // early.
                if (mBasketItemsAdapter != null) {
                    mBasketItemsAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call<Common> call, Throwable t) {
                // Network or parsing failure: pd is dismissed and a generic popup is shown; the
                // screen keeps its previous data.
                pd.dismiss();
                Log.e("UC User", "Error: " + t.getMessage());
                CommonMethods.showPopUpWithOk(getResources().getString(R.string.something_wrong_message), BasketActivity.this);

            }
        });
    }

    /**
     * Asks the server to remove one coupon, identified by device, driver and discount ID. Any HTTP
     * response, including an error status, triggers a full cart reload, which rebuilds the coupon
     * list. A transport failure is only logged.
     */
    public void removeCouponApi(DiscountModel discountModel) {

        pd = CommonMethods.showProgressDialog(this, getResources().getString(R.string.loading_data));
        RetroApiInterface mAPIInterface = RetroApiClient.getClient().create(RetroApiInterface.class);
        Log.e("UC_USER", "Selected coupon : " + discountModel.toString());
        mAPIInterface.deleteCoupon(deviceID, discountModel.getDriverId(), discountModel.getDiscountID()).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                pd.dismiss();
                callGetCartApi();

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.e("UC User", "Error: " + t.getMessage());
                pd.dismiss();

            }
        });
    }

    /**
     * Returns, in basket order, the products whose driver ID equals the given one exactly; the
     * comparison is case-sensitive. Example: drivers [A, B, A] for "A" give the first and third
     * items. A product with a null driver ID throws.
     */
    public List<ProductItem> productsWithDriverID(String driverIDtobeMatched) {
        List<ProductItem> mList = new ArrayList<>();
        for (int i = 0; i < allBasketProducts.size(); i++) {
            ProductItem item = allBasketProducts.get(i);
            if (item.getDriverId().equals(driverIDtobeMatched)) {
                mList.add(item);
            }
        }
        return mList;
    }

    /**
     * Builds the list the basket adapter displays. Each product is followed by a synthetic row of
     * item type "1" when it has a "Flat Price" or "Percentage" discount. That row has cartQuantity
     * 1 and a negative price, so summing price times cartQuantity subtracts the discount. A free
     * deal item may be appended, and the list is then shown and totalled.
     */
    public void processProductsData(List<ProductItem> currentProducts) {
        List<ProductItem> finalListWithFlatDiscounts = new ArrayList<>();
        for (int i = 0; i < currentProducts.size(); i++) {
            ProductItem currentProduct = currentProducts.get(i);
            finalListWithFlatDiscounts.add(currentProduct);
            if (currentProduct.getDiscountType() != null && currentProduct.getDiscountType().equals("Flat Price")) {
                ProductItem discount = new ProductItem();
                discount.setBasketItemType("1");
                String discountString = "₪" + currentProduct.getDiscount() + " " + getResources().getString(R.string.single_line_off);
                discount.setName(discountString);
                discount.setCartQuantity(1);
                // Flat discount times the product's getQuantity, negated. Example: discount "3"
                // with quantity 2 gives -6. The totals elsewhere use getCartQuantity, not
                // getQuantity.
                Float fprice = Float.parseFloat(currentProduct.getDiscount()) * currentProduct.getQuantity() * -1.0f;
                discount.setPrice(fprice);
                finalListWithFlatDiscounts.add(discount);
            } else if (currentProduct.getDiscountType() != null && currentProduct.getDiscountType().equals("Percentage")) {
                ProductItem discount = new ProductItem();
                discount.setBasketItemType("1");
                String discountString = currentProduct.getDiscount() + "% " + getResources().getString(R.string.single_line_off);
                discount.setName(discountString);
                discount.setCartQuantity(1);
                // Percentage discount of the line price. Example: discount "10", price 50,
                // quantity 2 gives -(0.10 × 50 × 2) = -10.
                Float fprice = (float) ((Float.parseFloat(currentProduct.getDiscount()) / 100.0) * currentProduct.getPrice() * currentProduct.getQuantity() * -1.0);
                discount.setPrice(fprice);
                finalListWithFlatDiscounts.add(discount);
            }
        }
        // For a "buy 9 get 10" deal owned by the shown driver, the first basket product with the
        // deal's product ID is copied as a zero-priced row with quantity 1. If no such product is
        // in the basket, no row is added. The copy is taken from allBasketProducts, not only from
        // the shown driver's list.
        if (currentDealDiscount != null && currentDealDiscount.getDiscountType() != null && currentDealDiscount.getDiscountType().equals("buy 9 get 10")
                && currentDealDiscount.getDriverID().equals(selectedDrivers.get(currentDriverIndex).getDriverId())) {
            ProductItem freeProduct = new ProductItem();
            int productId = currentDealDiscount.getProductID();
            for (int i = 0; i < allBasketProducts.size(); i++) {
                ProductItem item = allBasketProducts.get(i);
                if (item.getProductID().equals(String.valueOf(productId))) {
                    freeProduct.setImage(item.getImage());
                    freeProduct.setName(item.getName());
                    freeProduct.setPrice(0f);
                    freeProduct.setCartQuantity(1);
                    finalListWithFlatDiscounts.add(freeProduct);
                    break;
                }
            }
        }
        // Showing happens before totalling; both use the same list, so the displayed rows and the
        // total always agree.
        showProductsData(finalListWithFlatDiscounts);
        calculateAndShowTotal(finalListWithFlatDiscounts);
    }

    /**
     * Stores the displayed list for onCheckOut and replaces the adapter on every call. The
     * activity is passed as each of the adapter's callback interfaces (quantity updates, refresh,
     * progress dialog, timer).
     */
    public void showProductsData(List<ProductItem> currentDriverProducts) {
        this.currentDriverProducts = currentDriverProducts;
        mBasketItemsAdapter = new BasketItemsAdapter(BasketActivity.this, currentDriverProducts, currentDriverID, currentBoxID, this, this, this);
        mBasketItemsRV.setAdapter(mBasketItemsAdapter);
    }

    /**
     * Total after coins and coupons but before the tip. handleTipVisibility, deleteTip and the tip
     * dialog rebuild total from it.
     */
    double totalFinal;

    /**
     * Recomputes the shown driver's total from scratch. It sums the rows, subtracts coinsUsed, and
     * builds discountList from that driver's coupons. It then subtracts every coupon amount, saves
     * totalFinal, adds the tip, and redraws the total and checkout button. Example: rows 100, a
     * fixed coupon of 10 and a 20% coupon give a coupon amount of floor((100 - 10) × 0.20) = 18,
     * so total is 72; a tip of 5 then makes 77.
     */
    public void calculateAndShowTotal(List<ProductItem> finalListWithFlatDiscounts) {
        // Resetting these three fields first keeps coupons from a previously shown driver from
        // being counted again.
        total = 0.0;
        discountList = null;
        couponID = "0";
        // Rows of coupon type "specificproductpercentage" are reduced by their specialPrice
        // percent and floored per unit before multiplying. Example: price 19.9 with specialPrice
        // "10" gives 17.91, floored to 17; quantity 2 adds 34. If specialPrice does not parse, the
        // full price is used.
        for (int i = 0; i < finalListWithFlatDiscounts.size(); i++) {
            if (finalListWithFlatDiscounts.get(i).getCouponType() != null && finalListWithFlatDiscounts.get(i).getCouponType().equalsIgnoreCase("specificproductpercentage")) {
                double discountPrice = finalListWithFlatDiscounts.get(i).getPrice();
                try {
                    discountPrice = finalListWithFlatDiscounts.get(i).getPrice() - ((finalListWithFlatDiscounts.get(i).getPrice() * (Float.parseFloat(finalListWithFlatDiscounts.get(i).getSpecialPrice()) / 100)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                total = total + Math.floor(discountPrice) * finalListWithFlatDiscounts.get(i).getCartQuantity();
            } else {
                total = total + (finalListWithFlatDiscounts.get(i).getPrice() * finalListWithFlatDiscounts.get(i).getCartQuantity());
            }
        }
        // coinsUsed accumulates across recalculations, so coins spent earlier stay deducted after
        // a driver switch or tip change.
        total = total - coinsUsed;
        if (appliedCoupons != null && appliedCoupons.size() > 0) {
            if (selectedDrivers != null && selectedDrivers.size() > 0) {
                // Each percentage coupon is swapped with the current last element. Example: [P, F,
                // G] becomes [G, F, P]. Reading the list in this order adds discountList rows with
                // percentage coupons after the others.
                for (int j = 0; j < appliedCoupons.size(); j++) {
                    if (appliedCoupons.get(j).getCoupon_type().equalsIgnoreCase("percentage")) {
                        Collections.swap(appliedCoupons, j, appliedCoupons.size() - 1);
                    }
                }
                for (int i = 0; i < appliedCoupons.size(); i++) {
                    // Only coupons whose driver_id matches the shown driver produce rows; coupons
                    // of other drivers are ignored here.
                    if (selectedDrivers.get(currentDriverIndex).getDriverId().equalsIgnoreCase(appliedCoupons.get(i).getDriver_id())) {
                        if (discountList == null) {
                            discountList = new ArrayList<>();
                        }
                        boolean isFullDiscountCoupon = false;
                        AppliedCouponModel selectedCoupon = appliedCoupons.get(i);
                        if (selectedCoupon.getCoupon_type().equalsIgnoreCase("percentage")) {
                            // Provisional percentage amount on the running total. The loop after
                            // this one replaces the row amount with getCouponPrice, so only
                            // totalDiscount keeps this value. A 100% coupon is flagged for special
                            // handling.
                            totalDiscount = (float) (total * (selectedCoupon.getDiscount().floatValue() / 100.0f));
                            if (selectedCoupon.getDiscount().floatValue() == 100f) {
                                isFullDiscountCoupon = true;
                            }
                        } else if (selectedCoupon.getCoupon_type().equalsIgnoreCase("fixeddiscount")) {
                            totalDiscount = selectedCoupon.getDiscount().floatValue();
                        } else if (selectedCoupon.getCoupon_type().equalsIgnoreCase("gift")) {
                            totalDiscount = 0f;
                            // Gift coupons are worth nothing in the total. Their discount is
                            // zeroed on the shared model object, and callCheckoutApi later sends
                            // that zero as the price.
                            selectedCoupon.setDiscount(0f);
                        } else {
                            totalDiscount = selectedCoupon.getDiscount().floatValue();
                        }
                        rvDiscount.setVisibility(View.VISIBLE);
                        float couponAmount = totalDiscount;
                        if (isFullDiscountCoupon) {
                            // For a 100% coupon the row amount comes from
                            // getFullDiscountCouponAmount instead of the percentage product.
                            couponAmount = getFullDiscountCouponAmount(finalListWithFlatDiscounts);
                        }
                        discountList.add(new DiscountModel(selectedCoupon.getCoupon_name(), selectedCoupon.getCoupon_name_h(), couponAmount, selectedCoupon.getCoupon_type(), selectedCoupon.getCoupon_id(), selectedCoupon.getDiscount().floatValue(), selectedCoupon.getDriver_id(), couponAmount));
                    }
                }
            }

        }
        if (discountList != null && !discountList.isEmpty()) {

            // Percentage rows get their final amount from getCouponPrice, which applies the
            // percentage after the non-percentage coupons. Then every row amount is summed and
            // subtracted once from total.
            for (int i = 0; i < discountList.size(); i++) {
                if (discountList.get(i).getDiscountType().equalsIgnoreCase("percentage")) {
                    discountList.get(i).setDiscountPrice(getCouponPrice(finalListWithFlatDiscounts));
                }
            }
            float fixedAmountCoupon = 0;
            for (int i = 0; i < discountList.size(); i++) {
                fixedAmountCoupon += (float) discountList.get(i).getDiscountPrice();
            }
            total = total - fixedAmountCoupon;
            // The adapter gets the post-coupon total; rows are removed through onRemove, which
            // this activity implements.
            discountListAdapter = new DiscountListAdapter(BasketActivity.this, discountList, total, false, "", this);
            rvDiscount.setAdapter(discountListAdapter);
            rvDiscount.setVisibility(View.VISIBLE);
        } else {
            rvDiscount.setVisibility(View.GONE);
        }

        // Captured before the tip is added, so totalFinal never includes a tip.
        totalFinal = total;

        if (selectedDriverTip != null) {
            total = total + Float.parseFloat(selectedDriverTip.getTipAmount());
        }

        // handleTipVisibility also draws the total; the lines below draw it again with the same
        // value.
        handleTipVisibility();
        String totalText = getResources().getString(R.string.total) + (int) total;
        Spannable sbTotal = new SpannableString(totalText);
        sbTotal.setSpan(new ForegroundColorSpan(Color.BLACK), totalText.indexOf("₪"), totalText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTotalTV.setText(sbTotal);

        // The coupon button is reset only when a deal discount object exists without a type.
        if (currentDealDiscount != null && currentDealDiscount.getDiscountType() == null) {
            mHaveCouponBtn.setClickable(true);
            mHaveCouponBtn.setText(getResources().getString(R.string.have_a_coupon));
        }
        // Same checkout rule as in handleTipVisibility. Example: total 3 with a tip of 5 disables
        // the button, while total 0 without a tip keeps it enabled.
        if ((selectedDriverTip != null && total < Float.parseFloat(selectedDriverTip.getTipAmount())) || total < 0) {
            mCheckoutBtn.setEnabled(false);
            mCheckoutBtn.setBackgroundColor(getResources().getColor(R.color.grey_color));
        } else {
            mCheckoutBtn.setEnabled(true);
            mCheckoutBtn.setBackgroundColor(getResources().getColor(R.color.theme_yellow));
        }
    }

    /**
     * Returns the amount of the percentage coupon in discountList. It takes the product total
     * (floored like calculateAndShowTotal), subtracts the non-percentage coupon amounts, applies
     * the percentage and floors. If several percentage rows exist, the last one's percent is used.
     * Only called after a percentage row was found, so selectedCouponIndex is set. Coins are not
     * subtracted here. Example: products 120, a fixed coupon of 20 and 12.5% give floor(100 ×
     * 0.125) = 12.
     */
    private float getCouponPrice(List<ProductItem> totalProducts) {
        if (discountList.size() == 0) {
            return 0;
        }
        double discountTotal = 0, productTotal = 0;
        int selectedCouponIndex = -1;
        for (int i = 0; i < totalProducts.size(); i++) {
            if (totalProducts.get(i).getCouponType() != null && totalProducts.get(i).getCouponType().equalsIgnoreCase("specificproductpercentage")) {
                double discountPrice = totalProducts.get(i).getPrice();
                try {
                    discountPrice = totalProducts.get(i).getPrice() - ((totalProducts.get(i).getPrice() * (Float.parseFloat(totalProducts.get(i).getSpecialPrice()) / 100)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                productTotal = productTotal + Math.floor(discountPrice) * totalProducts.get(i).getCartQuantity();
            } else {
                productTotal = productTotal + (totalProducts.get(i).getPrice() * totalProducts.get(i).getCartQuantity());
            }

        }
        for (int i = 0; i < discountList.size(); i++) {
            if (discountList.get(i).getDiscountType().equalsIgnoreCase("percentage")) {
                selectedCouponIndex = i;
            } else {
                discountTotal += (float) discountList.get(i).getDiscountPrice();
            }
        }

        productTotal = productTotal - discountTotal;
        float discountedAmountTotal = (float) (productTotal * (float) discountList.get(selectedCouponIndex).getDiscount() / 100);
        Log.e("UC_USER", "Product Total : " + productTotal + " --- Discount Total : " + discountTotal + " --- Coupon Discount : " + discountedAmountTotal);

        return (float) Math.floor(discountedAmountTotal);
    }

    /**
     * Amount shown for a 100% coupon: the product total minus every coupon of the shown driver,
     * each worked out again. Percentage coupons use their percent of the product total, and other
     * types use their discount value. Unlike the other totals, specific-product prices are not
     * floored here. The local totalDiscount shadows the field, so the field is untouched. Example:
     * products 80 with only a 100% coupon gives 80 - 80 = 0.
     */
    private float getFullDiscountCouponAmount(List<ProductItem> finalListWithFlatDiscounts) {
        float productTotal = 0f, totalDiscount = 0f;

        if (finalListWithFlatDiscounts != null && finalListWithFlatDiscounts.size() > 0) {
            for (int i = 0; i < finalListWithFlatDiscounts.size(); i++) {
                if (finalListWithFlatDiscounts.get(i).getCouponType() != null && finalListWithFlatDiscounts.get(i).getCouponType().equalsIgnoreCase("specificproductpercentage")) {
                    double discountPrice = finalListWithFlatDiscounts.get(i).getPrice();
                    try {
                        discountPrice = finalListWithFlatDiscounts.get(i).getPrice() - ((finalListWithFlatDiscounts.get(i).getPrice() * (Float.parseFloat(finalListWithFlatDiscounts.get(i).getSpecialPrice()) / 100)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    productTotal = (float) (productTotal + (discountPrice * finalListWithFlatDiscounts.get(i).getCartQuantity()));
                } else {
                    productTotal = productTotal + (finalListWithFlatDiscounts.get(i).getPrice() * finalListWithFlatDiscounts.get(i).getCartQuantity());
                }
            }

        }
        if (appliedCoupons != null && appliedCoupons.size() > 0) {
            for (int i = 0; i < appliedCoupons.size(); i++) {
                if (selectedDrivers.get(currentDriverIndex).getDriverId().equalsIgnoreCase(appliedCoupons.get(i).getDriver_id())) {
                    AppliedCouponModel selectedCoupon = appliedCoupons.get(i);
                    float localCouponAmount = 0;
                    if (selectedCoupon.getCoupon_type().equalsIgnoreCase("percentage")) {
                        localCouponAmount = selectedCoupon.getDiscount().floatValue() * productTotal / 100;
                    } else if (selectedCoupon.getCoupon_type().equalsIgnoreCase("fixeddiscount")) {
                        localCouponAmount = selectedCoupon.getDiscount().floatValue();

                    } else {
                        localCouponAmount = selectedCoupon.getDiscount().floatValue();
                    }
                    totalDiscount = totalDiscount + localCouponAmount;
                }
            }
        }
        return productTotal - totalDiscount;
    }

    /**
     * Rebuilds the driver strip with currentDriverIndex highlighted. It then takes that driver's
     * coordinates and IDs as the current selection. The list must be non-empty and the index
     * valid, or get throws.
     */
    public void showDriversData(List<Driver> droppingBoxes) {

        mSelectedDriversAdapter = new SelectedDriversAdapter(BasketActivity.this, droppingBoxes, this, currentDriverIndex);
        mSelectedDriversRV.setAdapter(mSelectedDriversAdapter);
        Driver currentDriver = droppingBoxes.get(currentDriverIndex);
        selectedDriverLat = currentDriver.getLat();
        selectedDriverLon = currentDriver.getLon();
        currentDriverID = currentDriver.getDriverId();
        currentBoxID = currentDriver.getBoxId();
        mSelectedDriversRV.setVisibility(View.VISIBLE);
    }


    /**
     * Called by SelectedDriversAdapter when a driver is tapped. It switches the selection without
     * a network call. The stored tip for the new driver (null if none) replaces the old one before
     * the driver's products are processed, so the new total includes the correct tip.
     */
    @Override
    public void onDriverClick(Driver selectedDriver, int currentDriverIndex) {
        selectedDriverLat = selectedDriver.getLat();
        selectedDriverLon = selectedDriver.getLon();
        currentDriverID = selectedDriver.getDriverId();
        currentBoxID = selectedDriver.getBoxId();
        this.currentDriverIndex = currentDriverIndex;
        Log.e("UC", "Selected Driver name : " + selectedDriver.getDriverName());
        selectedDriverTip = AppPreference.Companion.getInstance(this).getDriverTip(currentDriverID);
        List<ProductItem> currentDriverProducts = productsWithDriverID(selectedDriver.getDriverId());
        processProductsData(currentDriverProducts);
        showPickupData(selectedDriver);
    }

    /**
     * Fills the pickup block for one driver. Distance is shown with one decimal in the default
     * locale (2.345 shows as "2.3"). pickupTime is parsed as whole seconds. A non-numeric value
     * only blanks the time text.
     */
    public void showPickupData(Driver selectedDriver) {
        pickupAddress = selectedDriver.getBoxAddress();
        mPickupAddressTV.setText(selectedDriver.getBoxAddress());
        String distance = String.format("%.1f", selectedDriver.getDistance()) + " " + this.getString(R.string.away);
        mPickupDistanceTV.setText(distance);
        pickupTime = selectedDriver.getPickupTime();
        pickupTimeWithoutWaitingTime = selectedDriver.getPickupTimeWithoutWaiting();

        cmPickupTime.setVisibility(View.VISIBLE);
        cmPickupTime.setVisibility(View.VISIBLE);
        try {
            long pickupTimeInt = Long.parseLong(pickupTime);
            String timeDetails = getTimeDetails(pickupTimeInt);

            long seconds = pickupTimeInt;
            long actualMinutes = (seconds / 60) % 60;
            cmPickupTime.setText(timeDetails);
        } catch (Exception e) {
            e.printStackTrace();
            cmPickupTime.setText("");
        }
    }

    /**
     * Turns seconds into a short text with at most two units. Examples: 3725 gives hours 1,
     * minutes 2 and seconds 5, shown as "1 hours,2 min" because seconds are dropped when hours are
     * present. 125 gives "2 min,5 sec", 60 gives "1 min", and 45 gives "45 sec".
     */
    private String getTimeDetails(long seconds) {
        long remainSec = 0, remainMin = 0;
        long hours = seconds / 3600;
        remainSec = seconds - (hours * 60 * 60);
        if (remainSec >= 60) {
            remainMin = remainSec / 60;
            remainSec = remainSec - (remainMin * 60);
        }
        String finalTime = "";
        if (hours > 0) {
            finalTime = hours + " " + getString(R.string.txtHours);
            if (remainMin > 0) {
                finalTime += "," + remainMin + " " + getString(R.string.txtMin);
            }
        } else if (remainMin > 0) {
            finalTime = remainMin + " " + getString(R.string.txtMin);
            if (remainSec > 0) {
                finalTime += "," + remainSec + " " + getString(R.string.txtSec);
            }
        } else {
            finalTime = remainSec + " " + getString(R.string.txtSec);
        }

        return finalTime;
    }


    @Override
    public void refreshBasketData() {
        callGetCartApi();
    }

    @Override
    public void showPD() {
        // Adapter callbacks share pd with the request methods. hidePD assumes showPD or a request
        // has already set it.
        pd = CommonMethods.showProgressDialog(this, getResources().getString(R.string.loading_data));
    }

    @Override
    public void hidePD() {
        pd.dismiss();
    }

    @Override
    public void listenData(ProductItem productItem) {

    }

    /**
     * Only the badge text colour changes; both branches set white, and the count text itself is
     * set in callGetCartApi.
     */
    public void changeNoOnBasket(int noOnBasket) {
        if (noOnBasket > 0) {
            mNoOnBasketTV.setTextColor(getResources().getColor(R.color.white));
        } else {
            mNoOnBasketTV.setTextColor(Color.parseColor("#FFFFFF"));
        }
    }

    /**
     * Entry point of the checkout button. Signed-in users with a total of exactly 0 order
     * immediately with payment method "4", as long as there are shown products or a single gift;
     * otherwise the screen closes. Any other total opens the payment options. Signed-out users
     * with a zero total leave the screen, and the rest are asked to sign in.
     */
    public void onCheckOut(View view) {
        if (prefs.getBoolean("isUserSignedIn", false)) {
            if (total == 0) {
                if ((currentDriverProducts != null && currentDriverProducts.size() > 0) || isSingleGift) {
                    callCheckoutApi("4", "");
                } else {
                    finish();
                }
            } else {
                paymentMode = 3;
                openPaymentOptionsPopUp();
            }
        } else {

            if (Math.abs(total) == 0) {
                finish();
            } else {
                openSignInRequestDialog();
            }
        }
    }

    /**
     * The dialog window is sized to 85% of the screen width; "go to sign in" closes it before
     * starting SignInActivity.
     */
    public void openSignInRequestDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.pop_up_please_sign_in);
        dialog.setCancelable(true);
        Button mGoToSIGNIN = dialog.findViewById(R.id.go_to_sign_in_btn);
        Button mClose = dialog.findViewById(R.id.close_btn);
        mGoToSIGNIN.setOnClickListener(view -> {
            dialog.dismiss();
            startActivity(new Intent(BasketActivity.this, SignInActivity.class));
        });
        mClose.setOnClickListener(view -> dialog.dismiss());
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int width = (int) (displayMetrics.widthPixels * 0.85);
        dialog.getWindow().setLayout(width, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    /**
     * Shows three payment rows that act like radio buttons, starting with the mode-1 row checked.
     * Done dispatches on paymentMode: 0 creates a credit-card payment page, 1 creates the
     * getBitPaymentURL page, 2 places the order at once with method "1", and 3 starts Google Pay.
     * The dialog closes right after the dispatch, because the requests report their own progress.
     */
    public void openPaymentOptionsPopUp() {
        Dialog dialog = new Dialog(BasketActivity.this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.pop_up_payment_options);
        dialog.setCancelable(true);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        ConstraintLayout bit, cc, pickup;

        bit = dialog.findViewById(R.id.cl_bit);
        cc = dialog.findViewById(R.id.cl_cc);
        pickup = dialog.findViewById(R.id.cl_pickup);
        ImageView cb_pickup, cb_cc, cb_bit;
        cb_pickup = dialog.findViewById(R.id.ic_pickup);
        cb_cc = dialog.findViewById(R.id.ic_cc);
        cb_bit = dialog.findViewById(R.id.ic_bit);

        Button done_btn = dialog.findViewById(R.id.done_btn);
        cb_cc.setImageResource(R.drawable.ic_uncheck);
        cb_bit.setImageResource(R.drawable.ic_uncheck);
        cb_pickup.setImageResource(R.drawable.ic_uncheck);

        paymentMode = 1;
        cb_bit.setImageResource(R.drawable.ic_check);

        cc.setOnClickListener(view -> {
            paymentMode = 0;
            cb_cc.setImageResource(R.drawable.ic_check);
            cb_bit.setImageResource(R.drawable.ic_uncheck);
            cb_pickup.setImageResource(R.drawable.ic_uncheck);
        });

        bit.setOnClickListener(view -> {
            paymentMode = 1;
            cb_cc.setImageResource(R.drawable.ic_uncheck);
            cb_bit.setImageResource(R.drawable.ic_check);
            cb_pickup.setImageResource(R.drawable.ic_uncheck);
        });

        pickup.setOnClickListener(view -> {
            paymentMode = 2;
            cb_cc.setImageResource(R.drawable.ic_uncheck);
            cb_bit.setImageResource(R.drawable.ic_uncheck);
            cb_pickup.setImageResource(R.drawable.ic_check);
        });

        isOnlineChecked = false;
        done_btn.setOnClickListener(view -> {
            if (paymentMode == 0) {
                // Called from a click handler on the main thread, runOnUiThread runs the method
                // immediately.
                BasketActivity.this.runOnUiThread(this::getCreditCardPaymentURL);
            } else if (paymentMode == 1) {
               BasketActivity.this.runOnUiThread(this::getBitPaymentURL);
            } else if (paymentMode == 2) {
                callCheckoutApi("1", "");
            } else if (paymentMode == 3) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    requestPayment();
                }
            }


            dialog.dismiss();
        });

        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        dialog.show();
    }

    /**
     * Card entry form. Typing two characters into the month field moves focus to the year field.
     * Pay joins the two fields into one expiry string (month "MM" plus year "YY" gives "MMYY") and
     * passes all card fields to initiateTranzillaPayment.
     */
    public void openCreditCardDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_credit_card);
        dialog.setCancelable(true);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.show();

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setCanceledOnTouchOutside(true);

        EditText et_cardholder_id = dialog.findViewById(R.id.et_cardholder_id);
        EditText et_cardholder_number = dialog.findViewById(R.id.et_cardholder_number);
        EditText et_cvc = dialog.findViewById(R.id.et_cvc);
        EditText et_date = dialog.findViewById(R.id.et_date);
        EditText et_year = dialog.findViewById(R.id.et_year);

        et_date.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.toString().length() == 2) {
                    et_year.requestFocus();
                }
            }
        });

        Button tv_pay = dialog.findViewById(R.id.tv_pay);
        tv_pay.setOnClickListener(view -> {

            initiateTranzillaPayment(et_cardholder_id.getText().toString(), et_cardholder_number.getText().toString(),
                    et_date.getText().toString() + et_year.getText().toString(), et_cvc.getText().toString());

        });

    }

    /**
     * Layout click handler that shows the CVC explanation. The dialog is sized after show() so the
     * window already exists; "got it" only closes it.
     */
    public void openCVCInfoDialog(View view) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_cvc_info);
        dialog.setCancelable(true);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();

        TextView tvGotIt = dialog.findViewById(R.id.tv_got_it);
        tvGotIt.setOnClickListener(v -> {
            dialog.dismiss();
        });
    }


    /**
     * Places the order for the shown driver. payment_method is one of the codes used in this class
     * ("0", "1", "4", "5", "6"), and transaction_id is the payment reference or "". It gathers
     * that driver's products and coupons, tip, language, time zone and local time into a
     * CheckoutParamModel. On success it clears per-driver state and announces the order on the
     * socket.
     */
    public void callCheckoutApi(String payment_method, String transaction_id) {
        pd = CommonMethods.showProgressDialog(this, getResources().getString(R.string.please_wait));
        RetroApiInterface mAPIInterface = RetroApiClient.getClient().create(RetroApiInterface.class);
        List<String> selectedProductIDs = new ArrayList<>();
        List<Integer> selectedProductQtys = new ArrayList<>();
        String currentWarehouseID = "", boxID = "";
        // Product IDs and cart quantities come from allBasketProducts, so synthetic discount rows
        // are never sent. Warehouse and box ID are taken from the last matching product.
        for (int i = 0; i < allBasketProducts.size(); i++) {
            if (allBasketProducts.get(i).getDriverId().equals(currentDriverID)) {
                selectedProductIDs.add(allBasketProducts.get(i).getProductID());
                selectedProductQtys.add(allBasketProducts.get(i).getCartQuantity());
                currentWarehouseID = allBasketProducts.get(i).getWarehouseID();
                boxID = allBasketProducts.get(i).getBoxId();

            }
        }
        ArrayList<AppliedCouponModel> allSelectedCoupons = null;
        String singleGiftId = "";
        // singleGiftId is the first applied coupon of any driver. For the shown driver's coupons,
        // a price is written onto the shared model: gifts and fixed coupons use their discount
        // value, and percentage coupons use the amount computed in discountList. Example: a 20%
        // coupon whose discountList row holds 18 is sent with price "18.0".
        if (appliedCoupons != null && appliedCoupons.size() > 0) {
            singleGiftId = appliedCoupons.get(0).getCoupon_id();
            for (int i = 0; i < appliedCoupons.size(); i++) {
                if (appliedCoupons.get(i).getDriver_id().equalsIgnoreCase(currentDriverID)) {
                    if (allSelectedCoupons == null) {
                        allSelectedCoupons = new ArrayList<>();
                    }
                    if (appliedCoupons.get(i).getCoupon_type().equalsIgnoreCase("gift")) {
                        giftId = appliedCoupons.get(i).getCoupon_id();
                    }
                    if (appliedCoupons.get(i).getCoupon_type().equalsIgnoreCase("gift")) {
                        appliedCoupons.get(i).setPrice(appliedCoupons.get(i).getDiscount().toString());
                    } else if (appliedCoupons.get(i).getCoupon_type().equalsIgnoreCase("percentage")) {
                        appliedCoupons.get(i).setPrice(String.valueOf(getSelectedCouponPrice(appliedCoupons.get(i))));
                    } else {
                        appliedCoupons.get(i).setPrice(appliedCoupons.get(i).getDiscount().toString());
                    }
                    allSelectedCoupons.add(appliedCoupons.get(i));
                }
            }
        }
        String tipAmount = "0";
        if (selectedDriverTip != null) {
            tipAmount = selectedDriverTip.getTipAmount();
        }
        String selectedLanguage;
        // Language code is "1" for English and "2" for any other stored language.
        if (prefs.getString("langSelected", "en").equalsIgnoreCase("en")) {
            selectedLanguage = "1";
        } else {
            selectedLanguage = "2";
        }

        // Get the device's default time zone
        TimeZone currentTimeZone = TimeZone.getDefault();

        // Get the time zone ID
        String timeZoneId = currentTimeZone.getID();

        // Create a calendar instance
        Calendar calendar = Calendar.getInstance();

        // Compare the calendar's time zone with the device time zone (result unused)
        TimeZone desiredTimeZone = TimeZone.getTimeZone(timeZoneId);
        calendar.getTimeZone().equals(desiredTimeZone);

        // Get the current date and time
        Date currentTime = calendar.getTime();

        // Format the date and time using SimpleDateFormat
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Time is formatted in the device's default zone, matching the timeZoneId sent with the
        // order.
        String formattedDateTime = sdf.format(currentTime);
        Log.i("HTTP_RESPONSE", formattedDateTime);

        CheckoutParamModel mCheckoutParamModel;
        // A single-gift order sends no product lists and no warehouse, uses currentBoxID, an empty
        // tip and a zero discount, and sets giftId from the first coupon. A normal order sends the
        // products, box ID from the products, the tip and totalDiscount, with no gift ID.
        if (isSingleGift) {

            if (appliedCoupons != null) {
                giftId = appliedCoupons.get(0).getCoupon_id();
            }
            mCheckoutParamModel = new CheckoutParamModel("" + timeZoneId, selectedLanguage, singleGiftId, currentBoxID, userID, currentDriverID, deviceID, couponID, total, coinsUsed, null, null, null, payment_method, pickupTime, pickupAddress, pickupTimeWithoutWaitingTime, "", 0.0f, allSelectedCoupons, giftId,transaction_id,formattedDateTime);
        } else {
            mCheckoutParamModel = new CheckoutParamModel("" + timeZoneId, selectedLanguage, singleGiftId, boxID, userID, currentDriverID, deviceID, couponID, total, coinsUsed, currentWarehouseID, selectedProductIDs, selectedProductQtys, payment_method, pickupTime, pickupAddress, pickupTimeWithoutWaitingTime, tipAmount, totalDiscount, allSelectedCoupons, null,transaction_id,formattedDateTime);
        }
        mAPIInterface.checkout(mCheckoutParamModel).enqueue(new Callback<Common>() {
            @Override
            public void onResponse(Call<Common> call, Response<Common> response) {
                pd.dismiss();
                Common mCommonResponse = response.body();

                if (response != null && response.errorBody() != null) {
                    try {
                        if (new JSONObject(response.errorBody().string()).get("status").toString().equalsIgnoreCase("401")) {
                            ((UCApplication) getApplication()).logout();
                        }
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (mCommonResponse != null) {
                    // Success: the cart expiry and this driver's tip are cleared, the next pickup
                    // time is stored, and the driver is notified through the socket if it is
                    // connected. Only payment method "1" navigates to MyOrdersActivity, after a
                    // 200 ms delay; other methods stay on this screen with the basket reset.
                    if (mCommonResponse.getStatus() == 200) {

                        AppPreference.Companion.getInstance(BasketActivity.this).setCartExpiryTime("");
                        AppPreference.Companion.getInstance(BasketActivity.this).deleteDriverTip(currentDriverID);
                        CommonMethods.nextPickupTime = mCommonResponse.getCheckout().getEndTime();
                        if (mSocket != null && mSocket.connected()) {
                            JSONObject object = new JSONObject();
                            try {
                                object.put("driver_id", currentDriverID);
                                Log.e("UC USER", "Emitting new order status : " + object);
                                mSocket.emit("addNewOrder", object);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        if (payment_method.equals("1")) {
                            Handler handler = new Handler();
                            handler.postDelayed(() -> {
                                Intent intent = new Intent(BasketActivity.this, MyOrdersActivity.class);
                                startActivity(intent);
                                finish();
                            }, 200);
                        }
                        if (mBasketItemsAdapter != null) {
                            mBasketItemsAdapter.emptyBasket();
                        }
                        changeNoOnBasket(0);
                        CommonMethods.basketCount = 0;
                        total = 0.0;
                        rvDiscount.setVisibility(View.GONE);
                        clTips.setVisibility(View.GONE);
                        String totalText = getResources().getString(R.string.total) + (int) total;
                        Spannable sbTotal = new SpannableString(totalText);
                        sbTotal.setSpan(new ForegroundColorSpan(Color.BLACK), totalText.indexOf("₪"), totalText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        mTotalTV.setText(sbTotal);
                        mHaveCouponBtn.setClickable(true);
                        mHaveCouponBtn.setText(getResources().getString(R.string.have_a_coupon));
                        // selectedDriverTip is not cleared here, so a remaining tip of 5 makes 0 <
                        // 5 and the button is greyed after a successful order.
                        if ((selectedDriverTip != null && total < Float.parseFloat(selectedDriverTip.getTipAmount())) || total < 0) {
                            mCheckoutBtn.setEnabled(false);
                            mCheckoutBtn.setBackgroundColor(getResources().getColor(R.color.grey_color));
                        } else {
                            mCheckoutBtn.setEnabled(true);
                            mCheckoutBtn.setBackgroundColor(getResources().getColor(R.color.theme_yellow));
                        }

                    } else {
                        // Non-200 body: 401 logs out, and anything else shows the server message.
                        if (mCommonResponse.getStatus() != null && mCommonResponse.getStatus() == 401) {
                            ((UCApplication) getApplication()).logout();
                        } else {

                            CommonMethods.showPopUpWithOk(mCommonResponse.getMessage(), BasketActivity.this);
                        }
                    }
                }

            }

            @Override
            public void onFailure(Call<Common> call, Throwable t) {
                pd.dismiss();
                CommonMethods.showPopUpWithOk(getResources().getString(R.string.something_wrong_message), BasketActivity.this);

            }
        });

    }

    /**
     * Looks up a coupon's computed amount in discountList by ID, ignoring case, and returns 0 when
     * absent. discountList must be non-null. callCheckoutApi only calls this for percentage
     * coupons of the shown driver, for which calculateAndShowTotal built the list.
     */
    public float getSelectedCouponPrice(AppliedCouponModel appliedCoupon) {
        float couponPrice = 0;
        for (int i = 0; i < discountList.size(); i++) {
            if (discountList.get(i).getDiscountID().equalsIgnoreCase(appliedCoupon.getCoupon_id())) {
                couponPrice = (float) discountList.get(i).getDiscountPrice();
                break;
            }
        }
        return couponPrice;
    }

    /**
     * Opens the coupon entry dialog for signed-in users. Scanning sets isBackFromQrScanner and
     * clears the stored QR code before starting the scanner. onResume then calls this method
     * again, which pre-fills the scanned code and clears the flag. An empty code is ignored on
     * apply.
     */
    public void onCouponClick(View view) {
        if (prefs.getBoolean("isUserSignedIn", false)) {
            Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.pop_up_enter_coupon);
            dialog.setCancelable(true);

            EditText couponCodeEdtTxt = dialog.findViewById(R.id.coupon_code_edtTxt);
            Button applyCouponBtn = dialog.findViewById(R.id.apply_btn);
            Button scanQRCodeBtn = dialog.findViewById(R.id.scan_qr_btn);

            if (isBackFromQrScanner) {
                couponCodeEdtTxt.setText(CommonMethods.couponCodeFromQR);
                isBackFromQrScanner = false;
            }
            scanQRCodeBtn.setOnClickListener(view1 -> {
                dialog.dismiss();
                CommonMethods.couponCodeFromQR = "";
                isBackFromQrScanner = true;
                Intent i = new Intent(BasketActivity.this, QrCodeScannerActivity.class);
                startActivity(i);
            });


            applyCouponBtn.setOnClickListener(view12 -> {
                dialog.dismiss();
                String couponCode = couponCodeEdtTxt.getText().toString();
                if (!couponCode.equals("")) {
                    callApplyCouponApi(couponCode);
                }
            });
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.show();
        } else {
            Toast.makeText(this, getResources().getString(R.string.sign_in_first), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends a coupon code with one driver ID, a box ID and the current total, which includes tip
     * and coins. The driver is the shown one if set; otherwise it falls back to the
     * application-wide nearest driver and box, or "" when none is known. On success the returned
     * coupon is only logged, and the cart reload brings it into appliedCoupons.
     */
    public void callApplyCouponApi(String couponCode) {
        pd = CommonMethods.showProgressDialog(this, getResources().getString(R.string.please_wait));
        RetroApiInterface mAPIInterface = RetroApiClient.getClient().create(RetroApiInterface.class);
        String driverID = null, boxID = "";
        if (currentDriverID != null && !currentDriverID.equals("")) {
            driverID = currentDriverID;
            boxID = selectedDrivers.get(currentDriverIndex).getBoxId();
        } else {
            currentDriverID = "";
            if (UCApplication.nearestDriverID != null) {
                driverID = UCApplication.nearestDriverID;

            } else {
                driverID = "";
            }
            if (UCApplication.boxID != null) {
                boxID = UCApplication.boxID;
            }
        }
        List<String> driverIDs = new ArrayList<>();
        driverIDs.add(driverID);

        mAPIInterface.applyCoupon(new ApplyCouponParams(deviceID, couponCode, driverIDs,boxID,total)).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                pd.dismiss();

                // Same error-body handling as callGetCartApi: a 401 status logs out, and parse
                // failures are printed.
                if (response != null && response.errorBody() != null) {
                    try {
                        if (new JSONObject(response.errorBody().string()).get("status").toString().equalsIgnoreCase("401")) {
                            ((UCApplication) getApplication()).logout();
                        }
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (response.body() != null) {
                    // A body without "message" in the error branch would make get return null and
                    // throw.
                    if (response.body().has("status") && (response.body().get("status").getAsInt() == 200)) {
                        GiftItemModel giftItem = new Gson().fromJson(response.body().getAsJsonObject("coupon").toString(), new TypeToken<GiftItemModel>() {
                        }.getType());
                        Log.e("UC_USER", "GIFT ITEM " + giftItem.toString() + " Current Driver : " + currentDriverID);
                        callGetCartApi();
                    } else if (response.body().has("status") && (response.body().get("status").getAsInt() == 401)) {
                        ((UCApplication) getApplication()).logout();
                    } else {
                        CommonMethods.showPopUpWithOk(response.body().get("message").getAsString(), BasketActivity.this);
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                pd.dismiss();

                CommonMethods.showPopUpWithOk(getResources().getString(R.string.something_wrong_message), BasketActivity.this);

            }
        });
    }

    public void onPickupLocationHelp(View view) {
        CommonMethods.showPopUpWithOk(getResources().getString(R.string.pickup_location_explanation), this);
    }

    public void onPickupTimeHelp(View view) {
        CommonMethods.showPopUpWithOk(getResources().getString(R.string.pickup_time_explanation), this);
    }

    /**
     * Opens the pickup point in a map app as a location query with the address as label. It only
     * does so when the basket adapter has rows, since the coordinates come from the selected
     * driver.
     */
    public void onLocationIconClick(View view) {
        if (mBasketItemsAdapter != null && mBasketItemsAdapter.getItemCount() != 0) {
            String directionUrl = "http://maps.google.com/maps?q=loc:" + selectedDriverLat + "," + selectedDriverLon + " (" + mPickupAddressTV.getText() + ")";
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(directionUrl));
            startActivity(mapIntent);
        }
    }

    /**
     * Coin use needs a signed-in user, a non-zero total and a non-zero balance; each failed check
     * shows a toast and stops.
     */
    public void onCoinsClick(View view) {

        if (prefs.getBoolean("isUserSignedIn", false)) {
            if (total == 0) {
                Toast.makeText(this, getString(R.string.empty_basket), Toast.LENGTH_SHORT).show();
                return;
            }
            if (coinsBalance == 0) {
                Toast.makeText(this, getString(R.string.no_coins), Toast.LENGTH_SHORT).show();
                return;
            }
            openUseUcCoinsPopUp();
        } else {
            Toast.makeText(this, getString(R.string.sign_in_first), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Lets the user pick between 1 and coinsBalance coins. Minus stops at 1, and plus refuses to
     * go past the balance with a popup. Example: with a balance of 3, pressing plus at 3 gives 4 >
     * 3, so the amount stays 3. The dialog is 65% of the screen width.
     */
    public void openUseUcCoinsPopUp() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.pop_up_for_use_uc_coins);
        dialog.setCancelable(true);

        ImageButton minusBtn = dialog.findViewById(R.id.minus_btn);
        ImageButton plusBtn = dialog.findViewById(R.id.plus_btn);
        TextView amount = dialog.findViewById(R.id.amount_tv);
        Button addBtn = dialog.findViewById(R.id.add_btn);
        TextView availableCoins = dialog.findViewById(R.id.available_coins_tv);

        amount.setText("1");
        availableCoins.setText(getString(R.string.available_coins) + ": " + coinsBalance);

        addBtn.setOnClickListener(v -> {
            callUseCoinsApi(Integer.parseInt(amount.getText().toString()));
            dialog.dismiss();
        });

        minusBtn.setOnClickListener(v -> {
            int temp = Integer.parseInt(amount.getText().toString());
            if (temp > 1) {
                amount.setText(Integer.toString(temp - 1));
            }
        });

        plusBtn.setOnClickListener(v -> {
            int temp = Integer.parseInt(amount.getText().toString());
            temp++;
            if (temp > coinsBalance) {
                CommonMethods.showPopUpWithOk(getResources().getString(R.string.no_more_coins), BasketActivity.this);
            } else {
                amount.setText(Integer.toString(temp));
            }
        });
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int width = (int) (displayMetrics.widthPixels * 0.65);
        dialog.getWindow().setLayout(width, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    /**
     * Applies coins locally; no request is made here. Balance and total drop by the amount and
     * coinsUsed grows, and later recalculations subtract coinsUsed from scratch, so coins are not
     * counted twice. Example: total 50 with 5 coins gives 45 and coinsUsed 5.
     */
    public void callUseCoinsApi(int amount) {
        coinsBalance = coinsBalance - amount;
        total = total - amount;
        String totalText = getString(R.string.total) + (int) total;
        Spannable sbTotal = new SpannableString(totalText);
        sbTotal.setSpan(new ForegroundColorSpan(Color.BLACK), totalText.indexOf("₪"), totalText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTotalTV.setText(sbTotal);
        coinsUsed = coinsUsed + amount;
        Toast.makeText(this, getString(R.string.coins_used_successfully), Toast.LENGTH_LONG).show();
        if ((selectedDriverTip != null && total < Float.parseFloat(selectedDriverTip.getTipAmount())) || total < 0) {
            mCheckoutBtn.setEnabled(false);
            mCheckoutBtn.setBackgroundColor(getResources().getColor(R.color.grey_color));
        } else {
            mCheckoutBtn.setEnabled(true);
            mCheckoutBtn.setBackgroundColor(getResources().getColor(R.color.theme_yellow));
        }
    }

    public void onBack(View view) {
        finish();
    }

    /**
     * Builds a Google Pay request for the current total, sent as String.valueOf(total), so 45.0
     * becomes "45.0". AutoResolveHelper shows the payment sheet and returns its result to
     * onActivityResult under LOAD_PAYMENT_DATA_REQUEST_CODE. Any exception is shown as a toast.
     */
    public void requestPayment() {

        try {
            Optional<JSONObject> paymentDataRequestJson = PaymentUtils.INSTANCE.getPaymentDataRequest(String.valueOf(total));
            if (!paymentDataRequestJson.isPresent()) {
                return;
            }

            PaymentDataRequest request =
                    PaymentDataRequest.fromJson(paymentDataRequestJson.get().toString());
            if (request != null) {
                AutoResolveHelper.resolveTask(
                        paymentsClient.loadPaymentData(request), this, LOAD_PAYMENT_DATA_REQUEST_CODE);
            }
        } catch (Exception e) {
            Toast.makeText(this, " Exception : " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Google Pay results: OK with data goes to handlePaymentSuccess, RESULT_ERROR shows the
        // status code, and a cancel does nothing. For BIT_PAYMENT_REQUEST_CODE, a "success" extra
        // of true places the order with method "6".
        switch (requestCode) {

            case LOAD_PAYMENT_DATA_REQUEST_CODE:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        PaymentData paymentData = null;

                        if (data != null) {
                            paymentData = PaymentData.getFromIntent(data);
                        }

                        if (paymentData != null) {

                            handlePaymentSuccess(paymentData);
                        }

                        break;
                    case AutoResolveHelper.RESULT_ERROR:
                        Status status = AutoResolveHelper.getStatusFromIntent(data);
                        if (status != null) {
                            handleError(status.getStatusCode());
                        }
                        break;
                }
                break;

            case BIT_PAYMENT_REQUEST_CODE:
                if(data != null) {
                    if (data.getBooleanExtra("success", false)) {
                        Toast.makeText(this, "Payment completed!", Toast.LENGTH_SHORT).show();
                        callCheckoutApi("6","");
                    }
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows the Google Pay error status code to the user.
     *
     * @param statusCode status code returned by the failed loadPaymentData call
     */
    private void handleError(int statusCode) {

        Toast.makeText(this, "loadPaymentData failed , status code :-> " + statusCode, Toast.LENGTH_SHORT).show();

    }

    /**
     * Reads the tokenization data from the Google Pay result and places the order with method "5"
     * whenever the JSON parses. The token itself is not sent to callCheckoutApi. A JSON error ends
     * silently without an order.
     */
    private void handlePaymentSuccess(PaymentData paymentData) {

        final String paymentInfo = paymentData.toJson();
        if (paymentInfo == null) {
            return;
        }

        try {
            JSONObject paymentDataJson = new JSONObject(paymentInfo);
            JSONObject paymentMethodData;

            paymentMethodData = paymentDataJson.getJSONObject("paymentMethodData");
            Log.e("UC_USER", "Payment Info ::: received");


            //TODO : FOR SUCCESS PAYMENT
            JSONObject tokenizationData = paymentMethodData.getJSONObject("tokenizationData");
            String tokenizationType = tokenizationData.getString("type");
            String token = tokenizationData.getString("token");

            // If the gateway is set to example, no payment information is returned - instead, the
            // token will only consist of "examplePaymentMethodToken".

            if ("PAYMENT_GATEWAY".equals(tokenizationType) && "examplePaymentMethodToken".equals(token)) {

                AlertDialog alertDialog =
                        new AlertDialog.Builder(this)
                                .setTitle("Warning")
                                .setMessage("Got result!")
                                .setPositiveButton("OK", null)
                                .create();
                alertDialog.show();
            }
            callCheckoutApi("5", "");

        } catch (JSONException e) {

        }
    }


    /**
     * Creates a hosted payment process for the current total with the stored phone, name and
     * email. On status 1 it opens the returned page and stores the process ID, token and page
     * code. When the page closes, paymentCallback uses them to look up the transaction.
     */
    public void getBitPaymentURL() {
        pd = CommonMethods.showProgressDialog(this, getString(R.string.please_wait));
        pd.show();
        Log.i("HTTP_RESPONSE", prefs.getString("user_phone", ""));
        Log.i("HTTP_RESPONSE", prefs.getString("user_name", ""));
        Log.i("HTTP_RESPONSE", prefs.getString("user_email", ""));
        // The payer name is used as stored only if it is non-empty and splits into exactly two
        // space-separated parts. Otherwise " sample" is appended: one word becomes "word sample",
        // and a three-part name also gets the suffix.
        String payerName = (prefs.getString("user_name", "") != null && !prefs.getString("user_name", "").equalsIgnoreCase("") && prefs.getString("user_name", "").split(" ").length == 2) ? prefs.getString("user_name", "") : prefs.getString("user_name", "") + (" sample");
        RetroApiInterface mAPIInterface = RetroApiClient.getClient().create(RetroApiInterface.class);
        mAPIInterface.getBitPaymentUrl("https://secure.meshulam.co.il/api/light/server/1.0/createPaymentProcess", "BIT_PAGE_CODE_PLACEHOLDER", "MESHULAM_USER_ID_PLACEHOLDER", "http://203.0.113.10:8000/payment/success", prefs.getString("user_phone", ""), String.valueOf(total), "1", "http://203.0.113.10:8000/payment/cancel", "", "", "Payment to Sample Merchant", payerName, prefs.getString("user_email", "")).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                pd.dismiss();

                if (response != null && response.errorBody() != null) {
                    try {
                        if (new JSONObject(response.errorBody().string()).get("status").toString().equalsIgnoreCase("401")) {
                            ((UCApplication) getApplication()).logout();
                        }
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                    }
                }
                if ((response.body() != null) && (response.body().get("status").getAsInt()) == 1) {
                    JsonObject data = response.body().getAsJsonObject("data");
                    // launch only starts the web activity, so the process fields below are set
                    // before any result can come back to HitApiToGetTransactionId.
                    openBrowserForBitPayment(data.get("url").getAsString());
                    PROCESS_ID = data.get("processId").getAsString();
                    PROCESS_TOKEN = data.get("processToken").getAsString();
                    PAGE_CODE = "BIT_PAGE_CODE_PLACEHOLDER";


                    Log.i("HTTP_RESPONSE", "URL :->  " + data.get("url").getAsString());
                    Log.i("HTTP_RESPONSE", "PROCESS_ID :->  " + data.get("processId").getAsString());

                } else if (response.body() != null && response.body().has("status") && (response.body().get("status").getAsInt()) == 401) {
                    ((UCApplication) getApplication()).logout();
                } else {
                    Toast.makeText(getApplicationContext(), "something went wrong", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                pd.dismiss();
                CommonMethods.showPopUpWithOk(getResources().getString(R.string.something_wrong_message), BasketActivity.this);

            }
        });
    }


    /**
     * Same flow as getBitPaymentURL with the credit-card page code and the stored name as is. A
     * body status of 401 is not treated separately here; any status other than 1 shows a toast.
     */
    public void getCreditCardPaymentURL() {
        pd = CommonMethods.showProgressDialog(this, getString(R.string.please_wait));
        pd.show();
        RetroApiInterface mAPIInterface = RetroApiClient.getClient().create(RetroApiInterface.class);
        mAPIInterface.getBitPaymentUrl("https://secure.meshulam.co.il/api/light/server/1.0/createPaymentProcess", "CC_PAGE_CODE_PLACEHOLDER", "MESHULAM_USER_ID_PLACEHOLDER", "http://203.0.113.10:8000/payment/success", prefs.getString("user_phone", ""), String.valueOf(total), "1", "http://203.0.113.10:8000/payment/cancel", "", "", "Payment to Sample Merchant", prefs.getString("user_name", ""), prefs.getString("user_email", "")).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                pd.dismiss();

                if (response != null && response.errorBody() != null) {
                    try {
                        if (new JSONObject(response.errorBody().string()).get("status").toString().equalsIgnoreCase("401")) {
                            ((UCApplication) getApplication()).logout();
                        }
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                    }
                }

                Log.e("UC_USER", "RESPONSE ----- " + response);
                // The body must contain "status", or get returns null and getAsInt throws inside
                // the callback.
                if ((response.body() != null) && (response.body().get("status").getAsInt()) == 1) {
                    JsonObject data = response.body().getAsJsonObject("data");
                    openBrowserForBitPayment(data.get("url").getAsString());
                    PROCESS_ID = data.get("processId").getAsString();
                    PROCESS_TOKEN = data.get("processToken").getAsString();
                    PAGE_CODE = "CC_PAGE_CODE_PLACEHOLDER";
                    Log.i("HTTP_RESPONSE", "URL :->  " + data.get("url").getAsString());
                    Log.i("HTTP_RESPONSE", "PROCESS_ID :->  " + data.get("processId").getAsString());

                } else {
                    Toast.makeText(getApplicationContext(), "something went wrong", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                pd.dismiss();
                CommonMethods.showPopUpWithOk(getResources().getString(R.string.something_wrong_message), BasketActivity.this);

            }
        });
    }

    /**
     * Layout click handler that removes the shown driver's tip: total goes back to totalFinal and
     * the stored tip is deleted. handleTipVisibility then runs its no-tip branch and applies the
     * checkout rule again.
     */
    public void deleteTip(View view) {
        selectedDriverTip = null;
        AppPreference.Companion.getInstance(BasketActivity.this).deleteDriverTip(currentDriverID);
        total = totalFinal;
        String totalText = getString(R.string.total) + (int) total;
        Spannable sbTotal = new SpannableString(totalText);
        sbTotal.setSpan(new ForegroundColorSpan(Color.BLACK), totalText.indexOf("₪"), totalText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTotalTV.setText(sbTotal);
        clTips.setVisibility(View.GONE);
        handleTipVisibility();
        btnTip.setBackground(getResources().getDrawable(R.drawable.tip_selected_background));

        if ((selectedDriverTip != null && total < Float.parseFloat(selectedDriverTip.getTipAmount())) || total < 0) {
            mCheckoutBtn.setEnabled(false);
            mCheckoutBtn.setBackgroundColor(getResources().getColor(R.color.grey_color));
        } else {
            mCheckoutBtn.setEnabled(true);
            mCheckoutBtn.setBackgroundColor(getResources().getColor(R.color.theme_yellow));
        }
    }

    @Override
    public void emitData(ProductItem productItem) {
        // Sends the changed product as JSON only while the socket is connected; when disconnected
        // the update is not sent.
        if (mSocket != null && mSocket.connected()) {
            mSocket.emit("update_product_quantity", new Gson().toJson(productItem));
        }
    }

    @Override
    public void stopTimer() {

    }

    @Override
    public void startTimer(long pickupTime) {
        // Adapter callback; the countdown replaces any timer already running.
        showCartExpiryTimerLayout(pickupTime);
    }

    @Override
    protected void onDestroy() {
        // Stops the cart refresh receiver and the socket connection when the activity goes away,
        // so neither calls back into a destroyed screen.
        super.onDestroy();
        if (mReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        }
        if (mSocket != null && mSocket.connected()) {
            mSocket.disconnect();
        }
    }

    /**
     * Reuses the exit-app dialog layout with coupon texts. Yes closes it and calls
     * removeCouponApi, and no just closes it.
     */
    public void openDeleteCouponConfirmation(DiscountModel selectedCoupon) {
        Dialog sampleDialog = new Dialog(this);
        sampleDialog.setContentView(R.layout.dialog_exit_app);
        sampleDialog.show();
        sampleDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView mTitleTV = sampleDialog.findViewById(R.id.tv_title);
        TextView mMessageTV = sampleDialog.findViewById(R.id.tv_message);
        mTitleTV.setText(getText(R.string.confirm_delete));
        mMessageTV.setText(getText(R.string.msg_confirm_coupon_delete));
        TextView exitApp = sampleDialog.findViewById(R.id.btn_yes);
        exitApp.setOnClickListener(view -> {
            sampleDialog.dismiss();
            removeCouponApi(selectedCoupon);
        });
        TextView cancel = sampleDialog.findViewById(R.id.btn_no);
        cancel.setOnClickListener(view ->
                sampleDialog.dismiss());
    }

    /**
     * Choice in the tip dialog: -1 none, 1 a tip of 5, 2 a tip of 10, 3 a custom amount from the
     * text field. It lives on the activity, so it keeps the last choice between dialogs unless a
     * stored tip re-seeds it.
     */
    int selectedOption = -1;


    /**
     * Opens the tip dialog for the shown driver. Option taps only change selectedOption and the
     * highlights. The dismiss listener commits the choice, so closing with done, the cancel icon
     * or back all save the current selection.
     */
    public void onTipClick(View view) {


        Dialog dialog = new Dialog(BasketActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_tip);
        dialog.setCancelable(true);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int width = (int) (displayMetrics.widthPixels * 0.8);
        dialog.getWindow().setLayout(width, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.show();

        dialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.flag_transparent));

        if (selectedDriverTip != null) {
            selectedOption = selectedDriverTip.getSelectedOption();
        }

        TextView tvOption1, tvOption2, tvOption4;
        tvOption1 = dialog.findViewById(R.id.tv_option_1);
        tvOption2 = dialog.findViewById(R.id.tv_option_2);
        tvOption4 = dialog.findViewById(R.id.tv_option_4);

        EditText etAmount = dialog.findViewById(R.id.et_amount);
        TextView tvCurrency = dialog.findViewById(R.id.tv_currency);

        Button btnDone = dialog.findViewById(R.id.btn_done);
        ImageView ivCancel = dialog.findViewById(R.id.iv_cancel);

        // Commits the choice. No option, or an empty custom amount, deletes any stored tip.
        // Otherwise total becomes totalFinal plus the tip, and the tip is created or updated for
        // currentDriverID and stored. Example: option 2 with totalFinal 40 gives total 50. A
        // non-integer custom amount makes Integer.parseInt throw.
        dialog.setOnDismissListener(dialog1 -> {
            btnTip.setBackground(getResources().getDrawable(R.drawable.tip_selected_background));

            String tipValue = null;
            switch (selectedOption) {
                case 1: {
                    tipValue = "5";
                    break;
                }
                case 2: {
                    tipValue = "10";
                    break;
                }
                case 3: {
                    tipValue = etAmount.getText().toString();
                    break;
                }
            }

            if (tipValue == null || tipValue.equalsIgnoreCase("")) {
                if (selectedDriverTip != null) {
                    AppPreference.Companion.getInstance(BasketActivity.this).deleteDriverTip(selectedDriverTip.getDriverID());

                }
                selectedDriverTip = null;
            } else {
                total = totalFinal + Integer.parseInt(tipValue);
                if (selectedDriverTip == null) {

                    selectedDriverTip = new AddedTipModel(currentDriverID, tipValue, selectedOption);
                } else {
                    selectedDriverTip.setSelectedOption(selectedOption);
                    selectedDriverTip.setTipAmount(tipValue);
                }

                AppPreference.Companion.getInstance(BasketActivity.this).addTip(selectedDriverTip);
            }
            handleTipVisibility();

        });

        ivCancel.setOnClickListener(v -> {

            dialog.dismiss();
        });
        btnDone.setOnClickListener(v -> {
                dialog.dismiss();
        });


        // Highlights the stored option and restores a custom amount into the text field; tvOption4
        // is the view for option 3.
        if (selectedDriverTip != null) {
            switch (selectedDriverTip.getSelectedOption()) {
                case 1: {
                    tvOption1.setBackground(getResources().getDrawable(R.drawable.tip_selected_background));
                    tvOption2.setBackground(getResources().getDrawable(R.drawable.tip_unselected_background));
                    tvOption4.setBackground(getResources().getDrawable(R.drawable.tip_unselected_background));

                    break;
                }
                case 2: {
                    tvOption2.setBackground(getResources().getDrawable(R.drawable.tip_selected_background));
                    tvOption1.setBackground(getResources().getDrawable(R.drawable.tip_unselected_background));
                    tvOption4.setBackground(getResources().getDrawable(R.drawable.tip_unselected_background));
                    break;
                }
                case 3: {
                    tvOption4.setBackground(getResources().getDrawable(R.drawable.tip_selected_background));
                    tvOption2.setBackground(getResources().getDrawable(R.drawable.tip_unselected_background));
                    tvOption1.setBackground(getResources().getDrawable(R.drawable.tip_unselected_background));
                    etAmount.setVisibility(View.VISIBLE);
                    tvCurrency.setVisibility(View.VISIBLE);
                    etAmount.setText(selectedDriverTip.getTipAmount());

                    break;
                }
                default: {
                    tvOption2.setBackground(getResources().getDrawable(R.drawable.tip_unselected_background));
                    tvOption1.setBackground(getResources().getDrawable(R.drawable.tip_unselected_background));
                    tvOption4.setBackground(getResources().getDrawable(R.drawable.tip_unselected_background));
                    etAmount.setVisibility(View.INVISIBLE);
                    tvCurrency.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            tvOption2.setBackground(getResources().getDrawable(R.drawable.tip_unselected_background));
            tvOption1.setBackground(getResources().getDrawable(R.drawable.tip_unselected_background));
            tvOption4.setBackground(getResources().getDrawable(R.drawable.tip_unselected_background));
            etAmount.setVisibility(View.INVISIBLE);
            tvCurrency.setVisibility(View.INVISIBLE);
        }
        // Tapping the selected option again clears it to -1, and choosing 1 or 2 hides the custom
        // amount field.
        tvOption1.setOnClickListener(v -> {


            if (selectedOption == 1) {
                selectedOption = -1;
            } else {
                selectedOption = 1;
            }
            if (selectedOption == 1) {
                tvOption1.setBackground(getResources().getDrawable(R.drawable.tip_selected_background));
            } else {
                tvOption1.setBackground(getResources().getDrawable(R.drawable.tip_unselected_background));
            }
            etAmount.setVisibility(View.INVISIBLE);
            tvCurrency.setVisibility(View.INVISIBLE);
            tvOption2.setBackground(getResources().getDrawable(R.drawable.tip_unselected_background));
            tvOption4.setBackground(getResources().getDrawable(R.drawable.tip_unselected_background));
        });

        tvOption2.setOnClickListener(v -> {

            if (selectedOption == 2) {
                selectedOption = -1;
            } else {
                selectedOption = 2;
            }
            if (selectedOption == 2) {
                tvOption2.setBackground(getResources().getDrawable(R.drawable.tip_selected_background));
            } else {
                tvOption2.setBackground(getResources().getDrawable(R.drawable.tip_unselected_background));
            }
            etAmount.setVisibility(View.INVISIBLE);
            tvCurrency.setVisibility(View.INVISIBLE);
            tvOption1.setBackground(getResources().getDrawable(R.drawable.tip_unselected_background));
            tvOption4.setBackground(getResources().getDrawable(R.drawable.tip_unselected_background));
        });
        // The custom option shows the amount field and its currency only while selected.
        tvOption4.setOnClickListener(v -> {


            if (selectedOption == 3) {
                selectedOption = -1;
            } else {
                selectedOption = 3;
            }

            if (selectedOption == 3) {
                tvOption4.setBackground(getResources().getDrawable(R.drawable.tip_selected_background));
                etAmount.setVisibility(View.VISIBLE);
                tvCurrency.setVisibility(View.VISIBLE);
            } else {
                tvOption4.setBackground(getResources().getDrawable(R.drawable.tip_unselected_background));
                etAmount.setVisibility(View.INVISIBLE);
                tvCurrency.setVisibility(View.INVISIBLE);
            }
            tvOption2.setBackground(getResources().getDrawable(R.drawable.tip_unselected_background));
            tvOption1.setBackground(getResources().getDrawable(R.drawable.tip_unselected_background));
        });


    }

    @Override
    public void onRemove(DiscountModel selectedCoupon) {

        openDeleteCouponConfirmation(selectedCoupon);

    }

    /**
     * Shows a countdown of pickupTime milliseconds, updated each second, that displays minutes
     * within the hour. Example: 125000 ms shows "2 min", and 3,900,000 ms shows 65 % 60 = "5 min".
     * An earlier timer is cancelled first so two timers never write the same view. onFinish leaves
     * the last text in place.
     */
    private void showCartExpiryTimerLayout(long pickupTime) {

        cmPickupTime.setVisibility(View.VISIBLE);
        if (mCountDownTimer != null)
            mCountDownTimer.cancel();
        mCountDownTimer = new CountDownTimer(pickupTime, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                long seconds = millisUntilFinished;
                long actualMinutes = (seconds / 1000 / 60) % 60;
                cmPickupTime.setText(actualMinutes + " " + getString(R.string.txtMin));
            }

            @Override
            public void onFinish() {
            }
        }.start();
    }

    /**
     * Builds a GET request with the terminal name from resources, a fixed sum of 1 and the card
     * fields as query parameters. The response is only logged; a failure shows a toast.
     */
    private void initiateTranzillaPayment(String idNumber, String creditCardNumber, String date, String cvc) {
        String url = "https://secure5.tranzila.com/cgi-bin/tranzila71u.cgi?supplier=" +getString(R.string.tranzilla_terminal_name)+ "&sum=1&currency=1&ccno="+creditCardNumber+"&expdate="+date +"&mycvv="+ cvc+"&tranmode=V&myid=" + idNumber;
        RetroApiClient.getClient().create(RetroApiInterface.class).initiateTranzillaPayment(url).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                Log.e("UC", "Success response " + response);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Toast.makeText(getApplicationContext(), "card api fail :" + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Registered as a field initializer, so registration happens when the activity is constructed,
     * before it starts, as the Activity Result API requires. Any return from WebViewActivity,
     * including back, triggers the transaction lookup.
     */
    ActivityResultLauncher<Intent> paymentCallback = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> HitApiToGetTransactionId()
    );
    /**
     * Fetches the state of the last created payment process using the static page code, process ID
     * and token. Nothing happens beyond dismissing pd when the body status is not 1. Missing
     * fields throw into the catch, which shows the generic error popup.
     */
    private void HitApiToGetTransactionId() {
        pd = CommonMethods.showProgressDialog(this, getString(R.string.please_wait));
        pd.show();
        RetroApiInterface mAPIInterface = RetroApiClient.getClient().create(RetroApiInterface.class);
        mAPIInterface.getPaymentProcessInfo("https://secure.meshulam.co.il/api/light/server/1.0/getPaymentProcessInfo", PAGE_CODE, PROCESS_ID, PROCESS_TOKEN).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                pd.dismiss();
                Log.e("UC_USER", "RESPONSE ----- " + response);
                try {
                    if ((response.body() != null) && (response.body().get("status").getAsInt()) == 1) {
                        JsonObject data = response.body().getAsJsonObject("data");
                        // Only the first transaction of the process is examined.
                        JsonObject transactions = data.get("transactions").getAsJsonArray().get(0).getAsJsonObject();
                        String ProcessId = data.get("processId").getAsString();
                        String ProcessToken = data.get("processToken").getAsString();
                        Log.i("HTTP_RESPONSE", "TRANSACTION_ID :->  " + transactions.get("asmachta").getAsString());
                        Log.i("HTTP_RESPONSE", "TRANSACTION_STATUS :->  " + transactions.get("status").getAsString());
                        // Only a status equal to this fixed literal counts as paid; any other
                        // status shows the cancel dialog and no order is placed.
                        if(transactions.get("status").getAsString().equalsIgnoreCase("שולם"))
                        {
                            // The order's payment code follows the mode chosen in the popup: 1
                            // sends "6" and 0 sends "0", both with the transaction reference. Any
                            // other mode sends "1" with no reference.
                            if(paymentMode == 1){
                                callCheckoutApi("6",transactions.get("asmachta").getAsString());
                            }else if(paymentMode == 0){
                                callCheckoutApi("0",transactions.get("asmachta").getAsString());
                            }else{
                                callCheckoutApi("1","");
                            }

                            // Approval is requested right after the checkout call is queued; the
                            // two requests run independently of each other.
                            hitApiToApproveTransaction(transactions,ProcessId,ProcessToken);
                        }
                        else{
                            showCancelDialog();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    CommonMethods.showPopUpWithOk(getResources().getString(R.string.something_wrong_message), BasketActivity.this);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                pd.dismiss();
                CommonMethods.showPopUpWithOk(getResources().getString(R.string.something_wrong_message), BasketActivity.this);
            }
        });
    }
    /**
     * Sends every field of the paid transaction back, together with the process ID, token and
     * PAGE_CODE, to approve it. Each field must be present: a missing one makes get return null
     * and throw before the request is sent, and the exception reaches the caller's catch. A
     * successful HTTP response shows the success dialog.
     */
    private void hitApiToApproveTransaction(JsonObject transactions,String ProcessId,String ProcessToken) {
        RetroApiClient.getClient().create(RetroApiInterface.class)
                .approveTransaction("https://secure.meshulam.co.il/api/light/server/1.0/approveTransaction",
                        transactions.get("transactionId").getAsString(),
                        transactions.get("transactionToken").getAsString(),
                        transactions.get("sum").getAsString(),
                        transactions.get("transactionTypeId").getAsString(),
                        transactions.get("firstPaymentSum").getAsString(),
                        transactions.get("periodicalPaymentSum").getAsString(),
                        transactions.get("paymentsNum").getAsString(),
                        transactions.get("allPaymentsNum").getAsString(),
                        transactions.get("paymentDate").getAsString(),
                        transactions.get("asmachta").getAsString(),
                        transactions.get("description").getAsString(),
                        transactions.get("fullName").getAsString(),
                        transactions.get("payerPhone").getAsString(),
                        transactions.get("payerEmail").getAsString(),
                        transactions.get("cardSuffix").getAsString(),
                        transactions.get("cardType").getAsString(),
                        transactions.get("cardTypeCode").getAsString(),
                        transactions.get("cardBrand").getAsString(),
                        transactions.get("cardBrandCode").getAsString(),
                        transactions.get("cardExp").getAsString(),
                        ProcessId,
                        ProcessToken,
                        PAGE_CODE).enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if (response.isSuccessful()) {
                            showSuccessDialog();
                            Toast.makeText(getApplicationContext(), "Transaction Approved", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), "Transaction Failed::::" + response.message(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Toast.makeText(getApplicationContext(), "Transaction Failed::::" + t.getMessage(), Toast.LENGTH_SHORT).show();

                    }
                });
    }

    /**
     * Non-cancellable dialog shown when the transaction is not paid; its button only closes it,
     * leaving the basket as it was.
     */
    private void showCancelDialog() {
        final Dialog dialog = new Dialog(this, R.style.Dialog1);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_cancel);
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        TextView btnHome = dialog.findViewById(R.id.btnHome);

        btnHome.setOnClickListener(v -> {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }
    /**
     * Non-cancellable dialog after approval; its button opens MyOrdersActivity and finishes this
     * screen.
     */
    private void showSuccessDialog() {
        final Dialog dialog = new Dialog(this, R.style.Dialog1);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_success);
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        TextView btnHome = dialog.findViewById(R.id.btnHome);
        btnHome.setOnClickListener(v -> {
            if (dialog.isShowing()) {
                dialog.dismiss();
                Intent i = new Intent(BasketActivity.this, MyOrdersActivity.class);
                startActivity(i);
                finish();
            }
        });

        dialog.show();
    }

    /**
     * Used for both credit-card and getBitPaymentURL pages. The URL is passed in the "URL" extra,
     * and launching through paymentCallback ties the page's return to HitApiToGetTransactionId.
     */
    public void openBrowserForBitPayment(String iframeSrc) {
        Intent intent = new Intent(BasketActivity.this, WebViewActivity.class);
        intent.putExtra("URL", iframeSrc);
        paymentCallback.launch(intent);
    }
}
