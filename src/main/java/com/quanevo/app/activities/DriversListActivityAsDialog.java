/*
 * Shows a list of nearby drivers on a dialog-styled screen and returns the chosen driver through
 * shared static fields rather than an activity result. onCreate resolves a stable device id, hides
 * the toolbar and basket views, shows a progress dialog and then calls fetchData. The Retrofit
 * callback in fetchData dismisses that dialog and then fills the RecyclerView through showData,
 * logs out on status 401, or shows a pop-up. Tapping a row reaches goBackToHomeScreenWithDriverId
 * through DriversListInterface, which copies the driver's fields into CommonMethods and closes the
 * screen.
 */
package com.quanevo.app.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quanevo.app.Interfaces.DriversListInterface;
import com.quanevo.app.Models.CommonTemp;
import com.quanevo.app.Models.Driver;
import com.quanevo.app.R;
import com.quanevo.app.Utils.CommonMethods;
import com.quanevo.app.adapters.DriversListAdapter;
import com.quanevo.app.api.RetroApiClient;
import com.quanevo.app.api.RetroApiInterface;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DriversListActivityAsDialog extends AppCompatActivity implements DriversListInterface {

    RecyclerView mDriversListRV;
    DriversListAdapter mDriversListAdapter;

    /**
     * Created in onCreate just before fetchData runs, and dismissed by whichever callback of that
     * request fires, so it must exist before the request is queued.
     */
    ProgressDialog pd;


    LinearLayout mTopBlackBarLL;
    ImageButton mBackImgBtn;
    TextView mNoOnBasketTV;
    FrameLayout mBasketFL;

    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    /**
     * Sent with the driver request. It is read from preferences, or taken from ANDROID_ID on first
     * run and stored there so later launches reuse the same value.
     */
    String deviceID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, which is why this call comes
        // before the layout is inflated.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setStatusBarColor(getResources().getColor(R.color.statusBarColor));
        setContentView(R.layout.activity_drivers_list);

        editor = getSharedPreferences("my_prefs", MODE_PRIVATE).edit();
        prefs = getSharedPreferences("my_prefs", MODE_PRIVATE);
        // An empty string is the default returned for a missing key, so it means that no id has
        // been saved yet.
        if (prefs.getString("deviceID", "").equals("")) {
            deviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            editor.putString("deviceID", deviceID);
            editor.apply();
        } else {
            deviceID = prefs.getString("deviceID", "");
        }

        mTopBlackBarLL = findViewById(R.id.top_black_bar_ll);
        mBackImgBtn = findViewById(R.id.back_btn);
        mBasketFL = findViewById(R.id.basket_fl);
        mNoOnBasketTV = findViewById(R.id.number_on_basket_tv);

        //Hide these things
        mTopBlackBarLL.setVisibility(View.GONE);
        mBackImgBtn.setVisibility(View.GONE);
        mBasketFL.setVisibility(View.GONE);

        mDriversListRV = findViewById(R.id.drivers_list_rv);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(DriversListActivityAsDialog.this);
        mDriversListRV.setLayoutManager(linearLayoutManager);

        pd = CommonMethods.showProgressDialog(DriversListActivityAsDialog.this, getResources().getString(R.string.loading_data));

        // The progress dialog created above is already on screen, so the response callback can
        // always dismiss it.
        fetchData();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshes the counter text from the static CommonMethods.basketCount on every resume,
        // even though its container is hidden in onCreate.
        changeNoOnBasket(CommonMethods.basketCount);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    private void openExitAppDialog(){
        final Dialog dialog = new Dialog(DriversListActivityAsDialog.this);
        dialog.setContentView(R.layout.dialog_exit_app);
        dialog.show();
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        TextView yes = dialog.findViewById(R.id.btn_yes);
        TextView no = dialog.findViewById(R.id.btn_no);
        yes.setOnClickListener(view -> {
            dialog.dismiss();
            // finishAndRemoveTask exists only from API 21, so older versions just finish this
            // activity.
            if (Build.VERSION.SDK_INT >= 21){
                finishAndRemoveTask();
            }else {
                finish();
            }
        });
        no.setOnClickListener(view -> dialog.dismiss());
    }

    public void onBack(View view) {
        this.finish();
    }

    public void onBasketClick(View view) {
        if(CommonMethods.basketCount == 0) {
            Toast.makeText(DriversListActivityAsDialog.this, getResources().getString(R.string.empty_basket), Toast.LENGTH_SHORT).show();
        } else {
            Intent basketIntent = new Intent(DriversListActivityAsDialog.this, BasketActivity.class);
            startActivity(basketIntent);
        }
    }

    public void fetchData() {
        RetroApiInterface apiService = RetroApiClient.getClient().create(RetroApiInterface.class);

        // Uses the last position stored in CommonMethods. Retrofit delivers the callback on the
        // main thread, so the callback can touch views directly.
        Call<CommonTemp> call = apiService.getNearestDriverMultiple(CommonMethods.currentLat, CommonMethods.currentLon, 1, deviceID);
        call.enqueue(new Callback<CommonTemp>() {
            @Override
            public void onResponse(Call<CommonTemp> call, Response<CommonTemp> response) {
                pd.dismiss();

                CommonTemp common = response.body();

                // A null body, as on a non-2xx response whose payload goes to errorBody, falls to
                // the generic error pop-up. A body whose status is neither 200 nor 401 shows the
                // server's own message.
                if(common != null) {
                    if(common.getStatus() != null && common.getStatus() == 200) {
                        List<Driver> driversList = common.getDriversList();
                        showData(driversList);
                    } else if(common.getStatus() != null && common.getStatus() == 401) {
                        ((UCApplication) getApplication()).logout();
                    } else {
                        CommonMethods.showPopUpWithOk(common.getMessage(), DriversListActivityAsDialog.this);
                    }
                } else {
                    CommonMethods.showPopUpWithOk(getResources().getString(R.string.something_wrong_message), DriversListActivityAsDialog.this);
                }
            }

            @Override
            public void onFailure(Call<CommonTemp> call, Throwable t) {
                t.printStackTrace();
                pd.dismiss();

                CommonMethods.showPopUpWithOk(getResources().getString(R.string.something_wrong_message), DriversListActivityAsDialog.this);
            }
        });
    }

    public void showData(List<Driver> driversList) {
        // A null list leaves the RecyclerView without an adapter, so the screen stays blank with
        // no message. Each call replaces the adapter instead of updating the old one.
        if (driversList == null) return;
        mDriversListAdapter = new DriversListAdapter(DriversListActivityAsDialog.this, driversList.size(), driversList, DriversListActivityAsDialog.this, true);
        mDriversListRV.setAdapter(mDriversListAdapter);
    }

    @Override
    public void goBackToHomeScreenWithDriverId(Driver driver) {

        // The selection travels only through these statics plus the refresh flag, so all of them
        // must be set before finish() closes the screen.
        CommonMethods.dataNeedsRefreshedAfterDriversScreen = true;
        CommonMethods.currentDriverID = driver.getDriverId();
        CommonMethods.currentDriverDistance = driver.getDistance();
        CommonMethods.currentDriverBoxId = driver.getBoxId();
        CommonMethods.currentDriverName = driver.getDriverName();
        CommonMethods.currentDriverProductType = driver.getProductType();
        CommonMethods.currentDriverProductTypeH = driver.getProductTypeH();
        CommonMethods.currentDriverBoxUniqueId = driver.getBoxUniqueId();

        this.finish();
    }

    public void changeNoOnBasket(int number) {
        // Positive counts are drawn in the theme yellow, and zero or negative counts in white. For
        // example, 3 shows "3" in yellow and 0 shows "0" in white.
        if(number > 0) {
            mNoOnBasketTV.setTextColor(getResources().getColor(R.color.theme_yellow));
        } else {
            mNoOnBasketTV.setTextColor(Color.parseColor("#FFFFFF"));
        }

        mNoOnBasketTV.setText(Integer.toString(number));
    }
}
