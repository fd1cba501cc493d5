/*
 * Lists the user's notifications. On creation it reads the user id from "my_prefs", requests the
 * notifications asynchronously and shows a progress dialog until the reply arrives. A 200 response
 * passes both notification lists to processData, which merges them into one list for showData to
 * bind to the RecyclerView. Status 401 logs the user out, and other statuses or a failed call show
 * a popup.
 */
package com.quanevo.app;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quanevo.app.Models.Common;
import com.quanevo.app.Models.ProductNotification;
import com.quanevo.app.Utils.CommonMethods;
import com.quanevo.app.activities.UCApplication;
import com.quanevo.app.adapters.AvailableCouponsListAdapter;
import com.quanevo.app.api.RetroApiClient;
import com.quanevo.app.api.RetroApiInterface;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NotifActivity extends AppCompatActivity {

    public String userID;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    AvailableCouponsListAdapter mAvailableCouponsAdapter;
    RecyclerView mAvailableCouponsRV;

    ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(getResources().getColor(R.color.statusBarColor));
        setContentView(R.layout.activity_notif);

        prefs = getSharedPreferences("my_prefs", MODE_PRIVATE);
        editor = getSharedPreferences("my_prefs", MODE_PRIVATE).edit();
        // This is null if no id is stored; it is passed as-is to the request.
        userID = prefs.getString("userID", null);

        mAvailableCouponsRV = findViewById(R.id.available_coupons_rv);
        LinearLayoutManager manager = new LinearLayoutManager(NotifActivity.this);
        mAvailableCouponsRV.setLayoutManager(manager);

        callGetProductNotificationsApi();
    }

    public void callGetProductNotificationsApi() {
        pd = CommonMethods.showProgressDialog(this, getResources().getString(R.string.loading_data));

        RetroApiInterface retroApiInterface = RetroApiClient.getClient().create(RetroApiInterface.class);

        Call<Common> call = retroApiInterface.getProductNotifications(userID);
        call.enqueue(new Callback<Common>() {
            @Override
            public void onResponse(Call<Common> call, Response<Common> response) {
                // Dismissed first so that every outcome, including the early return for 401,
                // removes the dialog.
                pd.dismiss();
                Common common = response.body();
                // body() is null for a non-success HTTP code or an unparsable reply; that case
                // gets the generic error message.
                if (common != null) {
                    if (common.getStatus() != null && common.getStatus() == 200) {
                        processData(common.getUserNotifications(), common.getProductNotifications());
                    } else if (common.getStatus() != null){
                        if (common.getStatus() == 401) {
                            ((UCApplication) getApplication()).logout();
                            return;
                        }
                        CommonMethods.showPopUpWithOk(common.getMessage(), NotifActivity.this);
                    }
                } else {
                    CommonMethods.showPopUpWithOk(getResources().getString(R.string.something_wrong_message), NotifActivity.this);
                }
            }

            @Override
            public void onFailure(Call<Common> call, Throwable t) {
                pd.dismiss();
                CommonMethods.showPopUpWithOk(getResources().getString(R.string.something_wrong_message), NotifActivity.this);
            }
        });
    }

    /**
     * Both lists must be non-null. The method appends the product notifications to the user
     * notification list in place, so user entries come first: 2 user and 3 product entries give
     * one list of 5, with the product entries at positions 2 to 4.
     */
    public void processData(List<ProductNotification> userNotifications, List<ProductNotification> productNotifications) {

        userNotifications.addAll(productNotifications);

        // The merged list is the same object received as userNotifications, now extended.
        showData(userNotifications);
    }

    public void showData(List<ProductNotification> userNotifications) {
        // Each call builds a new adapter that replaces any earlier one on the list.
        mAvailableCouponsAdapter = new AvailableCouponsListAdapter(this, userNotifications);
        mAvailableCouponsRV.setAdapter(mAvailableCouponsAdapter);
        // Keeps the list from taking focus once it is filled.
        mAvailableCouponsRV.setFocusable(false);
    }


    public void onBack(View view) {
        finish();
    }
}
