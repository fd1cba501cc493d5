/*
 * Lists the drivers nearest to the current location and lets the user pick one, returning that
 * choice to the caller. onCreate makes sure a device ID is stored in the preferences, shows a
 * progress dialog and calls fetchData. The response fills a vertical list through the adapter,
 * which reports a pick through goBackToHomeScreenWithDriverId. That callback writes the driver's
 * details into shared CommonMethods fields, such as the driver and box IDs DealsActivity sends
 * with a coupon, and also returns them as result extras with RESULT_OK. onResume refreshes the
 * basket badge.
 */
package com.quanevo.app.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.quanevo.app.Interfaces.DriversListInterface;
import com.quanevo.app.Models.CommonTemp;
import com.quanevo.app.Models.Driver;
import com.quanevo.app.R;
import com.quanevo.app.Utils.CommonMethods;
import com.quanevo.app.adapters.DriversListAdapter;
import com.quanevo.app.api.RetroApiClient;
import com.quanevo.app.api.RetroApiInterface;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DriversListActivity extends AppCompatActivity implements DriversListInterface {
    RecyclerView mDriversListRV;
    TextView mNoOnBasketTV, title;
    String deviceID;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    DriversListAdapter mDriversListAdapter;
    /**
     * Created in onCreate and dismissed by the fetchData callbacks, so it must be set before
     * fetchData runs.
     */
    ProgressDialog pd;
    private ShimmerFrameLayout shimmerCheckout;
    boolean showExitDialog = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(this.getResources().getColor(R.color.statusBarColor));
        setContentView(R.layout.activity_drivers_list);

        editor = getSharedPreferences("my_prefs", MODE_PRIVATE).edit();

        prefs = getSharedPreferences("my_prefs", MODE_PRIVATE);

        // On first run the platform's ANDROID_ID is stored under "deviceID", so later reads of
        // that key on this and other screens find it; apply() writes the value in the background.
        if ((prefs.getString("deviceID", "")).equals("")) {
            @SuppressLint("HardwareIds") String android_id = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            deviceID = android_id;
            editor.putString("deviceID", deviceID);
            editor.apply();
        } else {
            deviceID = prefs.getString("deviceID", "");
        }

        shimmerCheckout = findViewById(R.id.shimmer_checkout);
        mNoOnBasketTV = findViewById(R.id.number_on_basket_tv);
        mDriversListRV = findViewById(R.id.drivers_list_rv);

        LinearLayoutManager mDriversListLayoutManager = new LinearLayoutManager(DriversListActivity.this);
        mDriversListRV.setLayoutManager(mDriversListLayoutManager);

        title = findViewById(R.id.title);
        title.setText(R.string.menu_item_menus);

        // fetchData creates no dialog of its own, so it is shown here before the request starts.
        pd = CommonMethods.showProgressDialog(DriversListActivity.this, getResources().getString(R.string.loading_data));
        fetchData();
    }

    public void fetchData() {
        RetroApiInterface apiService = RetroApiClient.getClient().create(RetroApiInterface.class);
        // The location comes from the shared CommonMethods fields, and the device ID identifies
        // this install to the server.
        Call<CommonTemp> call = apiService.getNearestDriverMultiple(CommonMethods.currentLat, CommonMethods.currentLon, 1, deviceID);
        call.enqueue(new Callback<CommonTemp>() {
            @Override
            public void onResponse(Call<CommonTemp> call, Response<CommonTemp> response) {
                pd.dismiss();
                CommonTemp data = response.body();

                // A 401 "status" in the error body logs the user out. An error body that is not
                // JSON or has no "status" is only logged.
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

                // A null body produces no popup; only the error-body check above can act on it.
                if (data != null) {
                    if (data.getStatus() != null && data.getStatus() == 200) {
                        List<Driver> driversList = data.getDriversList();
                        showData(driversList);
                    } else {
                        if (data.getStatus() != null && data.getStatus() == 401) {
                            ((UCApplication) getApplication()).logout();
                        } else {
                            // For any status other than 200 or 401, the server's own message is
                            // shown in a popup.
                            CommonMethods.showPopUpWithOk(data.getMessage(), DriversListActivity.this);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<CommonTemp> call, Throwable t) {
                t.printStackTrace();
                pd.dismiss();

                CommonMethods.showPopUpWithOk(getResources().getString(R.string.something_wrong_message), DriversListActivity.this);
            }
        });
    }

    public void showData(List<Driver> driversList) {
        // A null or empty list keeps whatever adapter was set before, or none, and no empty-state
        // view is shown.
        if (driversList != null && driversList.size() > 0) {
            // This activity is passed as the DriversListInterface listener that receives the
            // picked driver.
            mDriversListAdapter = new DriversListAdapter(this, driversList.size(), driversList, this, false);
            mDriversListRV.setAdapter(mDriversListAdapter);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the badge on every return, since the basket may have changed on another
        // screen.
        changeNoOnBasket(CommonMethods.basketCount);
    }

    public void onBack(View view) {
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    public void goBackToHomeScreenWithDriverId(Driver data) {
        // The shared fields are written before finish(), so the chosen driver's values are in
        // place when the caller resumes.
        CommonMethods.dataNeedsRefreshedAfterDriversScreen = true;
        CommonMethods.currentDriverID = data.getDriverId();
        CommonMethods.currentDriverDistance = data.getDistance();
        CommonMethods.currentDriverBoxId = data.getBoxId();
        CommonMethods.currentDriverBoxUniqueId = data.getBoxUniqueId();
        CommonMethods.currentDriverName = data.getDriverName();
        CommonMethods.currentDriverProductType = data.getProductType();
        CommonMethods.currentDriverProductTypeH = data.getProductTypeH();

        // The caller reads these extras in onActivityResult under the keys used here.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("dID", data.getDriverId());
        returnIntent.putExtra("dName", data.getDriverName());
        returnIntent.putExtra("dProductType", data.getProductType());
        returnIntent.putExtra("dDistance", data.getDistance());
        returnIntent.putExtra("dBoxID", data.getBoxId());
        returnIntent.putExtra("dBoxUniqueID", data.getBoxUniqueId());

        // RESULT_OK is set only on this path; leaving by the back button or onBack returns no
        // result.
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    public void onBasketClick(View view) {
        Intent intent = new Intent(DriversListActivity.this, BasketActivity.class);
        startActivity(intent);
    }

    /**
     * Same badge logic as in DealsActivity: a positive count shows the shimmering checkout bar and
     * zero or less hides it. No basket total is recomputed here.
     */
    public void changeNoOnBasket(int number) {
        String noOnBasket;
        if (number > 0) {

            mNoOnBasketTV.setTextColor(getResources().getColor(R.color.white));
            shimmerCheckout.startShimmer();
            shimmerCheckout.showShimmer(true);
            shimmerCheckout.setVisibility(View.VISIBLE);
        } else {
            mNoOnBasketTV.setTextColor(Color.parseColor("#FFFFFF"));
            shimmerCheckout.stopShimmer();
            shimmerCheckout.hideShimmer();
            shimmerCheckout.setVisibility(View.GONE);
        }
        noOnBasket = Integer.toString(number);
        mNoOnBasketTV.setText(noOnBasket);
    }

}
