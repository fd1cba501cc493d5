/*
 * Shows the deals offered to this device and user in a two-column grid and lets the user apply one
 * to the basket. Each onResume fetches the deals, keeps only percentage and fixed-discount coupons
 * and hands them to the adapter, which calls back onSelect. onResume also refreshes the basket
 * badge; when the count is positive, processUserBasketTotal fetches the cart and recomputes the
 * total field. onSelect reads that total to refuse a fixed discount larger than the basket.
 * Otherwise it posts the coupon for the driver and box held in CommonMethods, then opens the
 * basket and closes this screen. A 401 status in a response body logs the user out.
 */
package com.quanevo.app.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.quanevo.app.Interfaces.OnCouponSelect;
import com.quanevo.app.Models.AppliedCouponModel;
import com.quanevo.app.Models.ApplyCouponParams;
import com.quanevo.app.Models.Common;
import com.quanevo.app.Models.CouponModel;
import com.quanevo.app.Models.Driver;
import com.quanevo.app.Models.ProductItem;
import com.quanevo.app.R;
import com.quanevo.app.Utils.CommonMethods;
import com.quanevo.app.adapters.DealsListAdapter;
import com.quanevo.app.api.RetroApiClient;
import com.quanevo.app.api.RetroApiInterface;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DealsActivity extends AppCompatActivity implements OnCouponSelect {
    /**
     * Read from preferences in onCreate and sent with the deals, coupon and cart requests;
     * deviceID defaults to an empty string and userID to null when nothing is stored.
     */
    public String deviceID, userID;
    RecyclerView mDealsListRV;
    SharedPreferences prefs;
    private ShimmerFrameLayout shimmerCheckout;
    TextView mNoOnBasketTV, tvTitle;
    SharedPreferences.Editor editor;
    DealsListAdapter mDealsListAdapter;

    /**
     * Shared by both request flows: callGetMyDealsApi and onSelect each replace it with a new
     * dialog, and every callback dismisses whichever dialog the field holds when the response
     * arrives.
     */
    ProgressDialog pd;
    ConstraintLayout emptyView;
    /**
     * Basket total for the current driver after discounts, written only by processUserBasketTotal;
     * it stays 0 until a cart response with both products and a selected driver has been
     * processed.
     */
    double total = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = this.getWindow();
        window.setStatusBarColor(this.getResources().getColor(R.color.statusBarColor));
        setContentView(R.layout.activity_deals);

        editor = getSharedPreferences("my_prefs", MODE_PRIVATE).edit();

        prefs = getSharedPreferences("my_prefs", MODE_PRIVATE);

        // DriversListActivity stores the device ID under this same key when none is present.
        deviceID = prefs.getString("deviceID", "");
        userID = prefs.getString("userID", null);

        tvTitle = findViewById(R.id.title);
        tvTitle.setText(getString(R.string.menu_item_deals));
        mNoOnBasketTV = findViewById(R.id.number_on_basket_tv);
        shimmerCheckout = findViewById(R.id.shimmer_checkout);
        mDealsListRV = findViewById(R.id.deals_list_rv);
        emptyView = findViewById(R.id.empty_view);
        // Two columns, so deals are laid out side by side in a grid.
        GridLayoutManager mDealsListLayoutManager = new GridLayoutManager(DealsActivity.this, 2);
        mDealsListRV.setLayoutManager(mDealsListLayoutManager);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs on first display and on every return to this screen, so both the deals and
        // the basket badge are refreshed each time.
        callGetMyDealsApi();
        // The count comes from shared static state, not from a request made here.
        changeNoOnBasket(CommonMethods.basketCount);
    }

    /**
     * Shows a progress dialog and requests the deals for deviceID and userID; the response fills
     * the grid, shows the empty view, or logs the user out.
     */
    public void callGetMyDealsApi() {
        pd = CommonMethods.showProgressDialog(DealsActivity.this, getResources().getString(R.string.loading_data));
        RetroApiInterface apiService = RetroApiClient.getClient().create(RetroApiInterface.class);
        Call<JsonObject> call = apiService.getMyDeals(deviceID, userID);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Dismissed before any branch, so the dialog closes whether the response succeeds,
                // fails or is ignored.
                pd.dismiss();

                // A 401 "status" inside the error body logs the user out. A body that is not JSON
                // or has no "status" is only logged.
                if (response.errorBody() != null) {
                    try {
                        JSONObject errorObject = new JSONObject(response.errorBody().string());
                        if (errorObject.get("status").toString().equalsIgnoreCase("401")) {
                            ((UCApplication) getApplication()).logout();
                        }
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Only a body whose "status" is 200 is treated as success; its "data" array is
                // turned into CouponModel objects by Gson.
                if (response.body() != null && response.body().has("status") && response.body().get("status").getAsInt() == 200) {
                    //the response contains all the deals
                    List<CouponModel> mCouponsList;

                    // The anonymous TypeToken subclass keeps the generic List<CouponModel> type at
                    // runtime, which Gson needs to build the list elements.
                    Type listType = new TypeToken<List<CouponModel>>() {
                    }.getType();
                    mCouponsList = new Gson().fromJson(response.body().getAsJsonArray("data"), listType);

                    // A missing or empty "data" list shows the empty view and leaves the current
                    // adapter as it was.
                    if (mCouponsList != null && mCouponsList.size() > 0) {
                        emptyView.setVisibility(View.GONE);
                        Log.e("UC", "Coupons list size " + mCouponsList.size());
                        List<CouponModel> couponsList = new ArrayList<>();
                        for (int index = 0; index < mCouponsList.size(); index++) {
                            // The type match is case-sensitive. From three coupons of types
                            // "percentage", "gift" and "fixeddiscount", two reach the grid; if
                            // none match, showDealsData receives an empty list and shows the empty
                            // view.
                            if (mCouponsList.get(index).getType().equals("percentage")
                                    || mCouponsList.get(index).getType().equals("fixeddiscount")) {
                                couponsList.add(mCouponsList.get(index));
                            }
                        }
                        showDealsData(couponsList);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Apart from 401, a non-200 status gives no visible feedback.
                    if (response.body() != null && response.body().has("status") && response.body().get("status").getAsInt() == 401) {
                        ((UCApplication) getApplication()).logout();
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A network or conversion failure shows a generic popup instead of the grid.
                pd.dismiss();
                CommonMethods.showPopUpWithOk(getResources().getString(R.string.something_wrong_message), DealsActivity.this);
            }
        });
    }

    /**
     * Builds a new adapter on every call instead of updating the old one, and registers this
     * activity as the listener the adapter calls with the chosen coupon.
     */
    public void showDealsData(List<CouponModel> mCouponsList) {
        if (mCouponsList.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        mDealsListAdapter = new DealsListAdapter(DealsActivity.this, mCouponsList, this);
        mDealsListRV.setAdapter(mDealsListAdapter);
    }

    public void onBasketClick(View view) {
        Intent intent = new Intent(DealsActivity.this, BasketActivity.class);
        startActivity(intent);
    }

    /**
     * A positive count shows the shimmering checkout bar and starts a recompute of total; zero or
     * a negative count hides the bar. Both branches set white text, and the number is shown as
     * given.
     */
    public void changeNoOnBasket(int number) {
        String noOnBasket;
        if (number > 0) {

            mNoOnBasketTV.setTextColor(getResources().getColor(R.color.white));
            shimmerCheckout.startShimmer();
            shimmerCheckout.showShimmer(true);
            shimmerCheckout.setVisibility(View.VISIBLE);
            // This is the only call that refreshes total, so total is recomputed only when the
            // badge count is positive.
            processUserBasketTotal();

        } else {
            mNoOnBasketTV.setTextColor(Color.parseColor("#FFFFFF"));
            shimmerCheckout.stopShimmer();
            shimmerCheckout.hideShimmer();
            shimmerCheckout.setVisibility(View.GONE);
        }

        noOnBasket = Integer.toString(number);
        mNoOnBasketTV.setText(noOnBasket);
    }

    public void onBack(View view) {
        finish();
    }

    @Override
    public void onSelect(CouponModel data) {
        // A fixed-discount coupon is refused when the basket total is below its amount. With total
        // 8.5, "10" is refused and "8" or "5.5" goes ahead.
        if (data.getType().equalsIgnoreCase("fixeddiscount") && total < Double.parseDouble(data.getFixeddiscount())) {
            Toast.makeText(this, "Coupon price is higher then basket total", Toast.LENGTH_SHORT).show();
        } else {
            // The coupon is sent for a single driver: the one held in
            // CommonMethods.currentDriverID, together with that driver's box ID.
            pd = CommonMethods.showProgressDialog(DealsActivity.this, getResources().getString(R.string.loading_data));
            RetroApiInterface apiService = RetroApiClient.getClient().create(RetroApiInterface.class);
            List<String> driverIDs = new ArrayList<String>();
            driverIDs.add(CommonMethods.currentDriverID);
            Call<JsonObject> call = apiService.applyCoupon(new ApplyCouponParams(deviceID, data.getCode(), driverIDs, CommonMethods.currentDriverBoxId, null));
            call.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    pd.dismiss();
                    // On success the deals are requested again, the basket opens and this screen
                    // finishes.
                    if (response.body() != null && response.body().has("status") && response.body().get("status").getAsInt() == 200) {
                        callGetMyDealsApi();
                        startActivity(new Intent(DealsActivity.this, BasketActivity.class));
                        finish();
                    } else {
                        if (response.body() != null && response.body().has("status") && response.body().get("status").getAsInt() == 401) {
                            ((UCApplication) getApplication()).logout();
                        } else {
                            // Shows the server's "message" when a body exists, and a generic
                            // message when the body is null.
                            Toast.makeText(getApplicationContext(), response.body() != null ? response.body().get("message").getAsString() : getResources().getString(R.string.something_wrong_message), Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    pd.dismiss();
                    CommonMethods.showPopUpWithOk(getResources().getString(R.string.something_wrong_message), DealsActivity.this);
                }
            });
        }
    }

    /**
     * Fetches the cart for the user, device and current location, then recomputes total for the
     * first selected driver. Item prices are summed first, discounted per item where the item's
     * coupon type asks for it. Coupons applied to that driver are then subtracted. The result is
     * stored in total for onSelect.
     */
    private void processUserBasketTotal() {
        RetroApiClient.getClient().create(RetroApiInterface.class).getCart(String.valueOf(userID), deviceID, "" + CommonMethods.currentLat, "" + CommonMethods.currentLon).enqueue(new Callback<Common>() {
            @Override
            public void onResponse(Call<Common> call, Response<Common> response) {
                pd.dismiss();
                Common data = response.body();
                if (data != null) {
                    if (data.getStatus() == 200) {
                        // the total is recomputed from the current basket
                        total = 0;
                        // Products, selected drivers and applied coupons all come from the same
                        // cart response.
                        List<ProductItem> basketProducts = data.getBasketProducts();
                        List<Driver> selectedDrivers = data.getSelectedDrivers();

                        List<AppliedCouponModel> appliedCoupons = data.getAppliedCoupons();

                        if (basketProducts != null && basketProducts.size() > 0) {
                            for (int i = 0; i < basketProducts.size(); i++) {
                                // Only the first item whose product ID is "0" is dropped: the
                                // break ends the scan after one removal, which also avoids
                                // skipping the element that shifts into index i.
                                if (basketProducts.get(i).getProductID().equalsIgnoreCase("0")) {
                                    basketProducts.remove(i);
                                    break;
                                }
                            }
                        }

                        boolean isCouponFreeItem = false;
                        // Without both products and a selected driver nothing more is added, so
                        // total stays at the 0 set above.
                        if (basketProducts != null && basketProducts.size() > 0 && selectedDrivers != null && selectedDrivers.size() > 0) {
                            // Only the first selected driver counts; items of other drivers are
                            // left out of the sum.
                            Driver currentDriver = selectedDrivers.get(0);
                            for (int j = 0; j < basketProducts.size(); j++) {
                                ProductItem item = basketProducts.get(j);
                                if (basketProducts.get(j).getDriverId().equalsIgnoreCase(currentDriver.getDriverId())) {
                                    // calculate price
                                    if (item.getCouponType() != null && item.getCouponType().equalsIgnoreCase("specificproductpercentage")) {
                                        // special discounted price
                                        double specialPrice = item.getPrice();
                                        try {
                                            // The special price is a percentage off, and the
                                            // result is floored before multiplying by quantity.
                                            // Price 10.5 with "20" gives 10.5 - 2.1 = 8.4, floored
                                            // to 8, so quantity 3 adds 24. If the percentage does
                                            // not parse, the full price is floored instead.
                                            specialPrice = item.getPrice() - (item.getPrice() * (Float.parseFloat(item.getSpecialPrice()) / 100f));
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                        total = total + (Math.floor(specialPrice) * item.getCartQuantity());

                                    } else {
                                        // without discount
                                        total = total + (item.getPrice() * item.getCartQuantity());

                                    }
                                }
                            }
                            // Sums the discount amounts of all coupons applied to the current
                            // driver.
                            float totalDiscount = 0;
                            if (appliedCoupons != null && appliedCoupons.size() > 0 && selectedDrivers != null && selectedDrivers.size() > 0) {
                                for (int j = 0; j < appliedCoupons.size(); j++) {
                                    // Coupons applied to any other driver are skipped.
                                    if (currentDriver.getDriverId().equalsIgnoreCase(appliedCoupons.get(j).getDriver_id())) {
                                        AppliedCouponModel temp_driverCoupon = appliedCoupons.get(j);
                                        float temp_discount = 0;
                                        if (temp_driverCoupon.getCoupon_type().equalsIgnoreCase("percentage")) {
                                            // A percentage is taken of the item total summed
                                            // above, not of the amount left after other coupons.
                                            // With total 40 and discount 15, this adds 6.
                                            temp_discount = (float) ((temp_driverCoupon.getDiscount() == null || temp_driverCoupon.getDiscount().equals("")) ? 0 : total * (temp_driverCoupon.getDiscount() / 100));
                                            // A 100 percent coupon makes the basket free: total
                                            // becomes 0, the flag is set, and break stops looking
                                            // at further coupons.
                                            if (temp_driverCoupon.getDiscount() != null && temp_driverCoupon.getDiscount() == 100) {
                                                total = 0;
                                                isCouponFreeItem = true;
                                                break;
                                            }
                                        } else if (temp_driverCoupon.getCoupon_type().equalsIgnoreCase("fixeddiscount")) {
                                            // A fixed discount is subtracted as its stored amount.
                                            temp_discount = temp_driverCoupon.getDiscount();
                                        } else if (temp_driverCoupon.getCoupon_type().equalsIgnoreCase("gift")) {
                                            // A gift coupon takes nothing off the total.
                                            temp_discount = 0;
                                        } else {
                                            // Any other coupon type is treated like a fixed
                                            // amount.
                                            temp_discount = temp_driverCoupon.getDiscount();
                                        }

                                        totalDiscount = totalDiscount + temp_discount;
                                    }

                                }
                            }

                            // With total 40, a 15 percent coupon (6) and a fixed coupon of 5 give
                            // 40 - 11 = 29; a free-item coupon gives 0 whatever else was applied.
                            if (isCouponFreeItem) {
                                total = 0;
                            } else {
                                total = total - totalDiscount;
                            }
                            Log.e("UC_USER", "Basket Total : " + total);
                        }
                    } else {
                        // A status other than 200 or 401 leaves total unchanged.
                        if (data.getStatus() != null && data.getStatus() == 401) {
                            ((UCApplication) getApplication()).logout();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<Common> call, Throwable t) {
                // A failed cart request is only logged, so total keeps its previous value.
                Log.e("UC User", "Error: " + t.getMessage());
            }
        });
    }
}
