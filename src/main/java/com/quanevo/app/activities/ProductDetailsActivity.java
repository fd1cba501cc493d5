/*
 * Shows the detail screen for one product and lets the user change its quantity in the basket.
 * Product, driver and box ids and starting quantities come from the launching intent, and user and
 * device ids come from shared preferences. On every resume the screen fetches the basket count and
 * the product detail, then draws them through showData, which also wires the favorite, plus and
 * minus buttons to API calls. Those callbacks update the shared fields maxQuantity,
 * currentQuantity and productDetail, refresh the basket count and emit the product over a socket
 * when one is connected. A local refresh broadcast and a socket "updateQuantity" event both
 * trigger a new detail fetch; the socket lives from onResume to onPause and the receiver from
 * onCreate to onDestroy.
 */
package com.quanevo.app.activities;

import android.animation.Animator;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.quanevo.app.Models.Common;
import com.quanevo.app.Models.ProductDetail;
import com.quanevo.app.Models.ProductItem;
import com.quanevo.app.R;
import com.quanevo.app.Utils.BroadCastConstant;
import com.quanevo.app.Utils.CircleAnimationUtil;
import com.quanevo.app.Utils.CommonMethods;
import com.quanevo.app.adapters.ProductTagsAdapter;
import com.quanevo.app.api.RetroApiClient;
import com.quanevo.app.api.RetroApiInterface;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.lang.reflect.Type;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import xyz.hanks.library.bang.SmallBangView;

public class ProductDetailsActivity extends AppCompatActivity {

    /**
     * Keys and default for shared preferences; the language defaults to "en", which showData
     * treats as the one language that uses the plain name and description fields.
     */
    private static final String LANG_KEY = "langSelected";
    private static final String LANG_DEFAULT = "en";
    private static final String USER_SIGNED_IN_PREF = "isUserSignedIn";

    RecyclerView mProductTagsRV;
    Button btnAction;
    ImageView mProductIV;
    TextView mDealTV;
    TextView title;
    TextView mPriceTV;
    TextView mProductNameTV;
    TextView mProductDescTV;
    TextView mNoOnBasketTV;
    ConstraintLayout mDealFL;
    SmallBangView btnFavorite;
    ConstraintLayout clAddItem;
    ImageButton btnPlus;
    ImageButton btnMinus;
    TextView tvProductQuantity;
    TextView tvItemsLeft;
    TextView tvSpecialPrice;

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private String languageToLoad;
    String deviceID;
    String userID;
    String productID;
    String driverID;
    /**
     * Starts from the intent's "cartQuantity" extra; the plus handler increments it before adding,
     * the minus handler decrements it before a partial removal, and onAddToBasketClick resets it
     * to 1.
     */
    int currentQuantity = 1;
    /**
     * Remaining stock for this product, first from the intent and then replaced by every server
     * response; 0 makes the add button show "not available" and values 0 to 5 show the items-left
     * label.
     */
    int maxQuantity;
    /**
     * boxID is set from each successful detail response and passed to the add and partial-remove
     * calls, while box_id comes from the intent and is sent only with the detail request.
     */
    String boxID;
    String box_id;
    boolean isItemOnBasket = false;

    ProductTagsAdapter mProductTagsAdapter;

    /**
     * Shared progress dialog; every callback dismisses whichever dialog was last stored here.
     */
    ProgressDialog pd;

    /**
     * Null until the first successful detail response; callGetProductDetailApi uses that null
     * state to decide whether to show the loading dialog.
     */
    ProductDetail productDetail;

    private FrameLayout flImage;
    private ConstraintLayout flCart;
    private ShimmerFrameLayout shimmerCheckout;
    BroadcastReceiver mReceiver;

    /**
     * Cart expiry in milliseconds, taken from the intent in seconds; in this class it is only
     * logged.
     */
    long productCartTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(getResources().getColor(R.color.statusBarColor));
        setContentView(R.layout.activity_product_details);
        // The receiver is registered before the views are looked up, but it only runs later when a
        // refresh broadcast arrives.
        initReceiver();
        tvSpecialPrice = findViewById(R.id.special_price_TV);

        tvItemsLeft = findViewById(R.id.tv_items_left);

        // Missing device and user ids default to empty strings, and these values are sent as they
        // are in every API call.
        prefs = getSharedPreferences("my_prefs", MODE_PRIVATE);
        languageToLoad = prefs.getString(LANG_KEY, LANG_DEFAULT);
        deviceID = prefs.getString("deviceID", "");
        userID = prefs.getString("userID", "");
        btnAction = findViewById(R.id.btn_action);
        mProductIV = findViewById(R.id.product_imgVw);
        mDealTV = findViewById(R.id.deal_tv);
        mPriceTV = findViewById(R.id.price_tv);
        mProductNameTV = findViewById(R.id.product_name_tv);
        mProductDescTV = findViewById(R.id.product_desc_tv);
        title = findViewById(R.id.title);
        mDealFL = findViewById(R.id.deal_fl);
        mNoOnBasketTV = findViewById(R.id.number_on_basket_tv);
        btnFavorite = findViewById(R.id.btn_Favorite);
        mProductTagsRV = findViewById(R.id.product_tags_rv);
        mProductTagsRV.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        flCart = findViewById(R.id.fl_cart);
        flImage = findViewById(R.id.fl_image);
        // Assumes the intent carries extras; missing int extras such as cartQuantity and
        // maxQuantity read as 0.
        productID = getIntent().getExtras().getString("productID");
        driverID = getIntent().getExtras().getString("driverID");
        currentQuantity = getIntent().getExtras().getInt("cartQuantity");
        maxQuantity = getIntent().getExtras().getInt("maxQuantity");
        box_id = getIntent().getExtras().getString("box_id");
        shimmerCheckout = findViewById(R.id.shimmer_checkout);
        // The multiplication is done in int before widening to long, so 90 seconds becomes 90000.
        productCartTime = getIntent().getExtras().getInt("productCartTime") * 1000;
        Log.e("UC", "Product Cart Expire Time : " + productCartTime);
        title.setText(getIntent().getExtras().getString("productType"));
        clAddItem = findViewById(R.id.cl_add_item);
        tvProductQuantity = findViewById(R.id.amount_tv);
        btnPlus = findViewById(R.id.plus_btn);
        btnMinus = findViewById(R.id.minus_btn);
        // Same rule as updateLeftQuantity, applied to the intent value before any server data
        // arrives: stock 3 shows "3" plus the pieces-left text, while 6 or -1 hides the label.
        if (maxQuantity <= 5 && maxQuantity >= 0) {
            tvItemsLeft.setVisibility(View.VISIBLE);
            String pieceLeftStr = " " + getResources().getString(R.string.pieces_left);
            if (maxQuantity == 1) {
                pieceLeftStr = " " + getResources().getString(R.string.pieces_left);
            }
            tvItemsLeft.setText(maxQuantity + pieceLeftStr);
        } else {
            tvItemsLeft.setVisibility(View.GONE);
        }
    }

    /**
     * Every refresh broadcast re-fetches both the basket count and the product detail, using the
     * field values at the moment it arrives.
     */
    public void initReceiver() {
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                callGetBasketCountApi();
                callGetProductDetailApi(productID, driverID, deviceID);
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BroadCastConstant.Companion.getREFRESH_SCREEN());
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, intentFilter);
    }

    @Override
    protected void onResume() {
        // Shows the cached static basket count at once so the badge is not blank, then the API
        // call replaces it; a new socket is configured on every resume.
        changeNoOnBasket(CommonMethods.basketCount);
        callGetBasketCountApi();
        callGetProductDetailApi(productID, driverID, deviceID);
        configureSocket();
        super.onResume();
    }

    /**
     * Shows the loading dialog only on the first load, so refreshes from broadcasts or socket
     * events update silently. On status 200 the server's stock replaces maxQuantity and
     * updateLeftQuantity runs before showData, because showData reads maxQuantity to choose the
     * button state. Status 401 logs the user out; any other status shows the server message, or a
     * generic one when there is no body.
     */
    public void callGetProductDetailApi(String productID, String driverId, String deviceID) {
        if (productDetail == null) {
            pd = CommonMethods.showProgressDialog(this, getResources().getString(R.string.loading_data));
        }
        RetroApiInterface apiInterface = RetroApiClient.getClient().create(RetroApiInterface.class);
        Call<Common> call = apiInterface.getProductDetail(userID, driverId, productID, deviceID, box_id);

        call.enqueue(new Callback<Common>() {
            @Override
            public void onResponse(Call<Common> call, Response<Common> response) {
                // Dismisses the dialog stored in pd before the body is inspected, so every outcome
                // below ends with the dialog closed.
                pd.dismiss();
                Common common = response.body();
                if (common != null && common.getStatus() == 200) {
                    productDetail = common.getProductDetail();
                    boxID = productDetail.getBoxId();
                    maxQuantity = productDetail.getQuantity();
                    updateLeftQuantity();
                    showData();
                } else if (common != null && (common.getStatus() != null) && common.getStatus() == 401) {
                    ((UCApplication) getApplication()).logout();
                } else {
                    if (common != null) {
                        CommonMethods.showPopUpWithOk(common.getMessage(), ProductDetailsActivity.this);
                    } else {
                        CommonMethods.showPopUpWithOk(getResources().getString(R.string.something_wrong_message), ProductDetailsActivity.this);
                    }
                }
            }

            @Override
            public void onFailure(Call<Common> call, Throwable t) {
                // Network or parse failure: logs the cause, closes the dialog and shows the
                // generic error pop-up.
                Log.e("UC USER", "Exception : " + t.getMessage());
                pd.dismiss();
                CommonMethods.showPopUpWithOk(getResources().getString(R.string.something_wrong_message), ProductDetailsActivity.this);
            }
        });
    }

    /**
     * Rebuilds the whole screen from productDetail and reattaches the click listeners, so callers
     * such as the favorite callback can call it again to redraw after a local change.
     */
    public void showData() {

        String mainImage;

        // Prefers the detail image and falls back to the product image. A value starting with
        // "http" is used as is; any other value is treated as a relative path and prefixed with
        // the server base, so "img/a.png" becomes base plus "img/a.png".
        if (productDetail.getDetailImage() != null && !productDetail.getDetailImage().equalsIgnoreCase("")) {
            if (productDetail.getDetailImage().startsWith("http")) {
                mainImage = productDetail.getDetailImage();
            } else {
                mainImage = "http://203.0.113.10:8000/" + productDetail.getDetailImage();
            }
        } else {
            // This fallback path calls startsWith on the product image directly, so it expects
            // that field to be non-null whenever the detail image is empty.
            if (productDetail.getProductImage().startsWith("http")) {
                mainImage = productDetail.getProductImage();
            } else {
                mainImage = "http://203.0.113.10:8000/" + productDetail.getProductImage();
            }
        }

        // Glide requests the image cropped, cached on disk in both original and resized forms and
        // at high priority; the placeholder set here is replaced below by the spinner.
        RequestOptions requestOptions = new RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.ic_placeholder_white)
                .error(R.drawable.ic_placeholder_white)
                .diskCacheStrategy(DiskCacheStrategy.ALL) // cache both original & resized image
                .priority(Priority.HIGH);
        // A spinning circle with stroke width 5 and radius 30 is shown while the image loads.
        CircularProgressDrawable progressDrawable = new CircularProgressDrawable(this);
        progressDrawable.setStrokeWidth(5f);
        progressDrawable.setCenterRadius(30f);
        progressDrawable.start();
        Glide.with(this)
                .load(Uri.parse(mainImage))
                .apply(requestOptions)
                .placeholder(progressDrawable).centerCrop()
                .into(mProductIV);

        // The display metrics are only written to the log and do not affect the layout.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;
        Log.e("UC_USER", "Width " + width + " height " + height + " HEIGHT" + mProductIV.getHeight());


        // The horizontal tag list gets a fresh adapter and is shown only when the product has at
        // least one icon; otherwise it is hidden.
        if (productDetail.getProductIcons() != null && productDetail.getProductIcons().size() > 0) {
            mProductTagsRV.setHasFixedSize(true);
            mProductTagsAdapter = new ProductTagsAdapter(this, productDetail.getProductIcons());
            mProductTagsRV.setAdapter(mProductTagsAdapter);
            mProductTagsRV.setVisibility(View.VISIBLE);
        } else {
            mProductTagsRV.setVisibility(View.GONE);
        }

        // An empty coupon text hides the deal banner as INVISIBLE, so it keeps its space in the
        // layout.
        if (!getCouponText(productDetail).equals("")) {
            mDealFL.setVisibility(View.VISIBLE);
            mDealTV.setText(getCouponText(productDetail));
        } else {
            mDealFL.setVisibility(View.INVISIBLE);
        }
        // For a percentage coupon, the special price is read as a percent: price 40 with "25"
        // gives 40 - 40 × 0.25 = 30, and the original 40 is shown struck through. If parsing
        // fails, the full price is kept and the struck-through label is hidden.
        float price = productDetail.getProductPrice().floatValue();
        if (productDetail.getCouponType() != null && productDetail.getCouponType().equalsIgnoreCase("specificproductpercentage")) {
            try {
                price = productDetail.getProductPrice() - ((productDetail.getProductPrice() * (Float.parseFloat(productDetail.getSpecialPrice()) / 100)));
                tvSpecialPrice.setText("₪" + (int) Math.floor(productDetail.getProductPrice().floatValue()));
                tvSpecialPrice.setVisibility(View.VISIBLE);
                tvSpecialPrice.setPaintFlags(tvSpecialPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } catch (Exception e) {
                e.printStackTrace();
                price = productDetail.getProductPrice().floatValue();
                tvSpecialPrice.setVisibility(View.GONE);
            }
        } else {
            tvSpecialPrice.setVisibility(View.GONE);
        }
        // The price is floored to a whole number behind the currency sign, so 29.9 shows as 29.
        mPriceTV.setText("₪" + (int) Math.floor(price));
        String productName = "";
        String productDesc = "";
        // Any language other than "en" uses the H name and description only when both are
        // non-null; otherwise both fall back to the plain fields together.
        if (languageToLoad.equalsIgnoreCase("en")) {
            productName = productDetail.getProductName();
            productDesc = productDetail.getProductDesc();
        } else {
            if (productDetail.getProductNameH() != null && productDetail.getProductDescH() != null) {
                productName = productDetail.getProductNameH();
                productDesc = productDetail.getProductDescH();
            } else {
                productName = productDetail.getProductName();
                productDesc = productDetail.getProductDesc();
            }
        }
        mProductNameTV.setText(productName);
        mProductDescTV.setText(productDesc);

        // A non-zero cart quantity from the server shows the plus/minus stepper with that count.
        // Zero shows the add button, which is greyed and made unclickable when stock is 0. The
        // not-available branch leaves the visibility of the stepper and the button unchanged.
        if (productDetail.getCartQuantity() != 0) {  //ITEM ALREADY ON BASKET
            btnAction.setVisibility(View.GONE);
            clAddItem.setVisibility(View.VISIBLE);
            tvProductQuantity.setText("" + productDetail.getCartQuantity());
        } else {  //ITEM NOT ON BASKET
            if (maxQuantity == 0) {
                btnAction.setText(getResources().getString(R.string.not_available));
                btnAction.setBackgroundColor(Color.parseColor("#EAEAEA"));
                btnAction.setClickable(false);
            } else {
                btnAction.setText(getResources().getString(R.string.add_to_basket));
                clAddItem.setVisibility(View.GONE);
                btnAction.setVisibility(View.VISIBLE);
                btnAction.setBackgroundColor(ContextCompat.getColor(this, R.color.theme_yellow));
                btnAction.setClickable(true);
            }
        }

        // The like animation plays on every render while the item is a favorite, including the
        // redraw after a toggle.
        if (productDetail.getFavStatus() == 1) {
            btnFavorite.setSelected(true);
            btnFavorite.likeAnimation();
        } else {
            btnFavorite.setSelected(false);
        }

        btnFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggling a favorite needs the signed-in flag in preferences; otherwise only a
                // toast is shown.
                if (!prefs.getBoolean(USER_SIGNED_IN_PREF, false)) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.sign_in_first), Toast.LENGTH_SHORT).show();
                } else {
                    callUpdateFavStatusApi(productDetail);
                }
            }
        });
        btnPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks the stock known locally before adding. The button stays disabled until
                // the add callback re-enables it, so repeated taps cannot start overlapping
                // requests.
                if (maxQuantity <= 0) {
                    CommonMethods.showPopUpWithOk(getResources().getString(R.string.no_more_in_box), ProductDetailsActivity.this);
                } else {
                    btnPlus.setClickable(false);
                    btnPlus.setEnabled(false);
                    ++currentQuantity;
                    callAdd2BasketApi(productID, currentQuantity, driverID, boxID, false);
                }
            }
        });
        btnMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnMinus.setClickable(false);
                btnMinus.setEnabled(false);
                // Decides from the server cart quantity in productDetail, not from
                // currentQuantity: above 1 removes one unit, and at 1 removes the whole item. The
                // button is re-enabled in either call's callbacks.
                if (productDetail.getCartQuantity() > 1) {
                    currentQuantity--;
                    callRemoveQuantityOfProductApi(productID, currentQuantity, driverID, boxID);
                } else {
                    callRemoveItemApi(productID, driverID);
                }

            }
        });
    }

    /**
     * Maps known coupon types to badge text, returns any unknown type as it is, and returns "" for
     * a null or empty type. For example "specificproductpercentage" with special price "20" gives
     * "20%\nOFF".
     */
    private String getCouponText(ProductDetail productDetail) {

        if (productDetail.getCouponType() == null || productDetail.getCouponType().equalsIgnoreCase("")) {
            return "";
        }

        switch (productDetail.getCouponType()) {
            case "oneplusone":
                return "1+1";

            case "twoplusone":
                return "2+1";

            case "threeplusone":
                return "3+1";

            case "specificproductpercentage":
                return productDetail.getSpecialPrice() + "%\nOFF";
        }

        return productDetail.getCouponType();
    }

    /**
     * Adds the first unit: resets the quantity to 1, locks the button until the callback, and
     * passes true so the fly animation plays on success.
     */
    public void onAddToBasketClick(View view) {
        currentQuantity = 1;
        btnAction.setClickable(false);
        btnAction.setEnabled(false);
        callAdd2BasketApi(productID, currentQuantity, driverID, boxID, true);
    }

    /**
     * On status 200 the badge and the static CommonMethods.basketCount are both updated, so the
     * next resume starts from this value. Status 401 logs out, and failures are ignored.
     */
    public void callGetBasketCountApi() {
        RetroApiInterface apiInterface = RetroApiClient.getClient().create(RetroApiInterface.class);
        Call<Common> call = apiInterface.getBasketCount(userID, deviceID);

        call.enqueue(new Callback<Common>() {
            @Override
            public void onResponse(Call<Common> call, Response<Common> response) {
                Common common = response.body();
                if (common != null && common.getStatus() == 200) {
                    changeNoOnBasket(common.getBasketCount());
                    CommonMethods.basketCount = common.getBasketCount();
                } else if (common != null && common.getStatus() != null && common.getStatus() == 401) {
                    ((UCApplication) getApplication()).logout();
                }
            }

            @Override
            public void onFailure(Call<Common> call, Throwable t) {

            }
        });


    }

    /**
     * A positive count turns the badge text yellow and starts the checkout shimmer; zero or a
     * negative count turns it white and stops and hides the shimmer.
     */
    public void changeNoOnBasket(int noOnBasket) {
        if (noOnBasket > 0) {
            mNoOnBasketTV.setTextColor(getResources().getColor(R.color.theme_yellow));
            shimmerCheckout.startShimmer();
            shimmerCheckout.showShimmer(true);
            shimmerCheckout.setVisibility(View.VISIBLE);
        } else {
            mNoOnBasketTV.setTextColor(Color.parseColor("#FFFFFF"));
            shimmerCheckout.stopShimmer();
            shimmerCheckout.hideShimmer();
            shimmerCheckout.setVisibility(View.GONE);
        }
        mNoOnBasketTV.setText(Integer.toString(noOnBasket));

    }

    /**
     * Opens the basket screen, and onBack below simply finishes this one.
     */
    public void onBasketClick(View view) {
        startActivity(new Intent(this, BasketActivity.class));
    }

    public void onBack(View view) {
        finish();
    }

    /**
     * Sends the flipped status: a current status of 0 sends 1, and any other value sends 0. Only a
     * response with status 200 flips the local flag and calls showData to redraw the heart; other
     * responses and failures leave the screen unchanged.
     */
    public void callUpdateFavStatusApi(ProductDetail productDetail) {

        int status = productDetail.getFavStatus() == 0 ? 1 : 0;

        RetroApiInterface apiInterface = RetroApiClient.getClient().create(RetroApiInterface.class);
        HashMap<String, Object> params = new HashMap<>();
        params.put("session_id", deviceID);
        params.put("status", status);
        params.put("product_id", productDetail.getProductId());
        params.put("driver_id", productDetail.getDriverId());
        params.put("box_id", productDetail.getBoxId());
        params.put("user_id", userID);
        Call<Common> call = apiInterface.updateFavStatusNew(params);
        call.enqueue(new Callback<Common>() {
            @Override
            public void onResponse(Call<Common> call, Response<Common> response) {
                Common common = response.body();
                if (common == null || common.getStatus() == null || common.getStatus() != 200) return;
                if (ProductDetailsActivity.this.productDetail.getFavStatus() == 0) {
                    ProductDetailsActivity.this.productDetail.setFavStatus(1);
                } else {
                    ProductDetailsActivity.this.productDetail.setFavStatus(0);
                }
                showData();
            }

            @Override
            public void onFailure(Call<Common> call, Throwable t) {
            }
        });
    }

    /**
     * Shows a dialog, posts the add request and, on success, takes both the cart quantity and the
     * remaining stock from the response payload instead of computing them locally.
     */
    public void callAdd2BasketApi(String productID, int quantity, String driverId, String box_id, boolean animation) {
        pd = CommonMethods.showProgressDialog(this, getResources().getString(R.string.loading_data));
        RetroApiInterface apiInterface = RetroApiClient.getClient().create(RetroApiInterface.class);
        Call<JsonObject> call = apiInterface.addToBasketNew("coupon_status", userID, deviceID, productID, 1, driverId, box_id);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // The buttons are re-enabled before the body is checked, so no outcome leaves them
                // locked; the add button is touched only while it is visible.
                pd.dismiss();
                btnPlus.setClickable(true);
                btnPlus.setEnabled(true);
                if (btnAction.getVisibility() == View.VISIBLE) {
                    btnAction.setClickable(true);
                    btnAction.setEnabled(true);
                }
                if (response == null || response.body() == null) {
                    CommonMethods.showPopUpWithOk(getResources().getString(R.string.something_wrong_message), ProductDetailsActivity.this);
                    return;
                }
                // A status of 200 with a payload is parsed into ProductItem. A status of 200
                // without a payload only closes the dialog and unlocks the buttons.
                if (response.body().has("status") && response.body().get("status").getAsInt() == 200) {
                    if (response.body().has("payload")) {
                        Gson gsonExpose = new Gson();
                        Type responseType = new TypeToken<ProductItem>() {
                        }.getType();
                        ProductItem productItem = gsonExpose.fromJson(response.body().get("payload").getAsJsonObject().toString(), responseType);
                        // Only onAddToBasketClick passes true, so the image flies to the cart only
                        // on the first add and not on plus taps.
                        if (animation) {
                            startFlyAnimation();
                        }
                        tvProductQuantity.setText("" + productItem.getCartQuantity());
                        maxQuantity = productItem.getQuantity();
                        productDetail.setCartQuantity(productItem.getCartQuantity());
                        updateLeftQuantity();
                        // After the first add, the add button is swapped for the stepper.
                        if (clAddItem.getVisibility() == View.GONE) {
                            clAddItem.setVisibility(View.VISIBLE);
                            btnAction.setVisibility(View.GONE);
                        }
                        // Refreshes the basket badge, then emits the updated productDetail as JSON
                        // on "update_product_quantity" if the socket is connected.
                        callGetBasketCountApi();
                        if (mSocket != null && mSocket.connected()) {
                            Log.e("UC USER", "Emitting product : " + new Gson().toJson(productDetail));
                            mSocket.emit("update_product_quantity", new Gson().toJson(productDetail));
                        }
                    }


                } else if (response.body().has("status") && response.body().get("status").getAsInt() == 401) {
                    ((UCApplication) getApplication()).logout();
                } else {
                    // For any other status, the server's "message" field is shown if present,
                    // otherwise the generic error.
                    String errorMessage = getResources().getString(R.string.something_wrong_message);
                    if (response.body().get("message") != null) {
                        errorMessage = response.body().get("message").getAsString();
                    }
                    CommonMethods.showPopUpWithOk(errorMessage, ProductDetailsActivity.this);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                pd.dismiss();
                btnPlus.setClickable(true);
                btnPlus.setEnabled(true);
                if (btnAction.getVisibility() == View.VISIBLE) {
                    btnAction.setClickable(true);
                    btnAction.setEnabled(true);
                }
                CommonMethods.showPopUpWithOk(getResources().getString(R.string.something_wrong_message), ProductDetailsActivity.this);
            }
        });
    }

    /**
     * Removes the whole product from the basket, taking the box id from productDetail. On status
     * 200 it swaps the stepper back to the add button, refreshes the badge and takes the new stock
     * from the deleted item.
     */
    public void callRemoveItemApi(String productId, String driverId) {
        RetroApiInterface apiInterface = RetroApiClient.getClient().create(RetroApiInterface.class);
        Call<Common> call = apiInterface.removeProduct(userID, deviceID, productId, productDetail.getBoxId(), driverId);

        call.enqueue(new Callback<Common>() {
            @Override
            public void onResponse(Call<Common> call, Response<Common> response) {
                btnMinus.setClickable(true);
                btnMinus.setEnabled(true);
                Common common = response.body();
                if (common != null) {
                    if (common.getStatus() == 200) {
                        clAddItem.setVisibility(View.GONE);
                        btnAction.setVisibility(View.VISIBLE);
                        callGetBasketCountApi();
                        maxQuantity = common.getDeletedItem().getQuantity();
                        updateLeftQuantity();
                        if (mSocket != null && mSocket.connected()) {
                            Log.e("UC USER", "Emitting product : " + new Gson().toJson(productDetail));
                            mSocket.emit("update_product_quantity", new Gson().toJson(productDetail));
                        }
                    } else if (common != null && (common.getStatus() != null) && common.getStatus() == 401) {
                        ((UCApplication) getApplication()).logout();
                    } else {
                        // Non-200 and non-401 responses show the server's message; a missing body
                        // falls to the generic error below.
                        CommonMethods.showPopUpWithOk(common.getMessage(), ProductDetailsActivity.this);
                    }
                } else {
                    CommonMethods.showPopUpWithOk(getResources().getString(R.string.something_wrong_message), ProductDetailsActivity.this);
                }
            }

            @Override
            public void onFailure(Call<Common> call, Throwable t) {
                // The minus button is unlocked on failure as well as on response.
                btnMinus.setClickable(true);
                btnMinus.setEnabled(true);
                CommonMethods.showPopUpWithOk(getResources().getString(R.string.something_wrong_message), ProductDetailsActivity.this);
            }
        });
    }

    /**
     * Removes one unit on the server; the new cart count and stock come from the payload. The
     * basket badge is refreshed as soon as the status is 200, before the payload is read.
     */
    public void callRemoveQuantityOfProductApi(String productId, int quantity, String driverId, String box_id) {
        RetroApiInterface apiInterface = RetroApiClient.getClient().create(RetroApiInterface.class);
        Call<JsonObject> call = apiInterface.deleteQuantityOfProduct(userID, deviceID, productId, driverId, box_id);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                btnMinus.setClickable(true);
                btnMinus.setEnabled(true);
                if (response == null || response.body() == null) {
                    CommonMethods.showPopUpWithOk(getResources().getString(R.string.something_wrong_message), ProductDetailsActivity.this);
                    return;
                }
                if (response.body().has("status") && response.body().get("status").getAsInt() == 200) {
                    callGetBasketCountApi();
                    if (response.body().has("payload")) {
                        Gson gsonExpose = new Gson();
                        Type responseType = new TypeToken<ProductItem>() {
                        }.getType();
                        ProductItem productItem = gsonExpose.fromJson(response.body().get("payload").getAsJsonObject().toString(), responseType);
                        // A cart count of 0 returns to the add button, and any other count updates
                        // the stepper label and productDetail. The stock and socket update that
                        // follow apply in both cases.
                        if (productItem.getCartQuantity() == 0) {
                            if (clAddItem.getVisibility() == View.VISIBLE) {
                                clAddItem.setVisibility(View.GONE);
                                btnAction.setVisibility(View.VISIBLE);
                            }
                        } else {
                            tvProductQuantity.setText("" + productItem.getCartQuantity());
                            productDetail.setCartQuantity(productItem.getCartQuantity());
                        }
                        maxQuantity = productItem.getQuantity();
                        updateLeftQuantity();
                        if (mSocket != null && mSocket.connected()) {
                            Log.e("UC USER", "Emitting product : " + new Gson().toJson(productDetail));
                            mSocket.emit("update_product_quantity", new Gson().toJson(productDetail));
                        }
                    }
                } else if (response.body() != null && response.body().has("status") && response.body().get("status").getAsInt() == 401) {
                    ((UCApplication) getApplication()).logout();
                } else {
                    // Error handling mirrors the add call: the server's "message" field if
                    // present, otherwise the generic text.
                    String errorMessage = getResources().getString(R.string.something_wrong_message);
                    if (response.body().get("message") != null) {
                        errorMessage = response.body().get("message").getAsString();
                    }
                    CommonMethods.showPopUpWithOk(errorMessage, ProductDetailsActivity.this);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                btnMinus.setClickable(true);
                btnMinus.setEnabled(true);
                CommonMethods.showPopUpWithOk(getResources().getString(R.string.something_wrong_message), ProductDetailsActivity.this);
            }
        });
    }

    /**
     * Copies maxQuantity into productDetail before updating the label, so later socket emits carry
     * the current stock; productDetail must already be loaded when this runs.
     */
    void updateLeftQuantity() {
        productDetail.setQuantity(maxQuantity);
        if (maxQuantity <= 5 && maxQuantity >= 0) {
            tvItemsLeft.setVisibility(View.VISIBLE);
            String pieceLeftStr = " " + getResources().getString(R.string.pieces_left);
            if (maxQuantity == 1) {
                pieceLeftStr = " " + getResources().getString(R.string.pieces_left);
            }
            tvItemsLeft.setText(maxQuantity + pieceLeftStr);
        } else {
            tvItemsLeft.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the refresh receiver registered in initReceiver so it cannot fire after the
        // activity is gone.
        super.onDestroy();
        if (mReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        }
    }

    /**
     * Animates the image container toward the cart container over 300 ms; the listener callbacks
     * do nothing.
     */
    private void startFlyAnimation() {
        new CircleAnimationUtil().attachActivity(this)
                .setTargetView(flImage)
                .setMoveDuration(300)
                .setDestView(flCart)
                .setAnimationListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                }).startAnimation();
    }

    /**
     * Replaced on every onResume by configureSocket and disconnected in onPause.
     */
    private Socket mSocket;

    /**
     * Creates a client for the server base and registers the connect and "updateQuantity" handlers
     * before calling connect, so no events arrive before the handlers are attached.
     */
    public void configureSocket() {
        try {
            mSocket = IO.socket("http://203.0.113.10:8000");
            Log.e("UC User", mSocket.id());
        } catch (Exception nse) {
            nse.printStackTrace();
            Log.e("UC User", nse.getMessage());
        }
        mSocket.on(Socket.EVENT_CONNECT, onConnect);
        mSocket.on("updateQuantity", onProductUpdate);
        mSocket.connect();
    }

    /**
     * Only logs the connection, posted to the UI thread.
     */
    private Emitter.Listener onConnect = new Emitter.Listener() {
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

    /**
     * Socket events arrive on a background thread, so parsing and the re-fetch run on the UI
     * thread. The first argument is parsed as a ProductItem, and the detail is re-fetched only
     * when a detail is loaded and its product id matches, ignoring case.
     */
    private Emitter.Listener onProductUpdate = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(() -> {
                Gson gson = new Gson();
                Type type = new TypeToken<ProductItem>() {
                }.getType();
                ProductItem productItem = gson.fromJson(args[0].toString(), type);
                Log.e("UC User", "Recieved data :" + productItem.toString());
                if (productDetail != null && productDetail.getProductId().equalsIgnoreCase(productItem.getProductID())) {
                    callGetProductDetailApi(productID, driverID, deviceID);
                }
            });
        }
    };

    @Override
    protected void onPause() {
        // Disconnects while paused; onResume configures a fresh socket.
        super.onPause();
        if (mSocket != null && mSocket.connected()) {
            mSocket.disconnect();
        }
    }
}
