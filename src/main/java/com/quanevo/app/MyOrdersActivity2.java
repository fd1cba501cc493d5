/*
 * Shows the signed-in user's orders in a list. On creation it reads the stored user id from
 * "my_prefs", shows a progress dialog and requests the orders asynchronously. The response
 * callback dismisses the dialog and then does one of three things: it fills the list with an
 * adapter over the order and product data, logs the user out on status 401, or shows a popup with
 * the server's message or a generic one. The timers button opens TimersActivity and the back
 * button closes this screen.
 */
package com.quanevo.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quanevo.app.Models.Common;
import com.quanevo.app.Utils.CommonMethods;
import com.quanevo.app.activities.UCApplication;
import com.quanevo.app.adapters.OrdersListAdapter2;
import com.quanevo.app.api.RetroApiClient;
import com.quanevo.app.api.RetroApiInterface;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyOrdersActivity2 extends AppCompatActivity {

    public String userID;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    RecyclerView mOrdersListRV;
    OrdersListAdapter2 mOrdersListAdapter;

    ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(getResources().getColor(R.color.statusBarColor));
        setContentView(R.layout.activity_my_orders_2);

        prefs = getSharedPreferences("my_prefs", MODE_PRIVATE);
        editor = getSharedPreferences("my_prefs", MODE_PRIVATE).edit();
        // This is null when no user id is stored; it is sent unchanged in the request.
        userID = prefs.getString("userID", null);

        mOrdersListRV = findViewById(R.id.orders_list_expandable_item_rv);
        LinearLayoutManager manager = new LinearLayoutManager(MyOrdersActivity2.this);
        mOrdersListRV.setLayoutManager(manager);

        callGetMyOrdersApi();

    }

    public void callGetMyOrdersApi() {

        // Kept in a field so that both callbacks can dismiss it; each call replaces the previous
        // dialog reference.
        pd = CommonMethods.showProgressDialog(this, getResources().getString(R.string.loading_data));

        RetroApiInterface retroApiInterface = RetroApiClient.getClient().create(RetroApiInterface.class);

        // The session id is always sent as an empty string from this screen.
        Call<Common> call = retroApiInterface.getMyOrders("", userID);
        call.enqueue(new Callback<Common>() {
            @Override
            public void onResponse(Call<Common> call, Response<Common> response) {
                pd.dismiss();
                // The body is null for an unparsable reply and for any non-success HTTP code,
                // since Retrofit only fills body() for success responses.
                Common common = response.body();
                if (common == null) {
                    CommonMethods.showPopUpWithOk(getResources().getString(R.string.something_wrong_message), MyOrdersActivity2.this);
                    return;
                }
                // Status is a nullable boxed value, so it is null-checked before unboxing; a null
                // status matches neither branch, and only the dialog is dismissed.
                if (common.getStatus() != null && common.getStatus() == 200) {
                    // A 200 reply without order data shows the server's message instead of a list.
                    if (common.getOrderData() == null){
                        CommonMethods.showPopUpWithOk(common.getMessage(), MyOrdersActivity2.this);
                    } else {
                        mOrdersListAdapter = new OrdersListAdapter2(MyOrdersActivity2.this, common.getOrderData(), common.getProductData());
                        mOrdersListRV.setAdapter(mOrdersListAdapter);
                    }

                } else if (common.getStatus() != null){
                    // Status 401 ends the session through the application's logout and skips the
                    // popup.
                    if (common.getStatus() == 401) {
                        ((UCApplication) getApplication()).logout();
                        return;
                    }
                    CommonMethods.showPopUpWithOk(common.getMessage(), MyOrdersActivity2.this);
                }
            }

            @Override
            public void onFailure(Call<Common> call, Throwable t) {
                pd.dismiss();
                CommonMethods.showPopUpWithOk(getResources().getString(R.string.something_wrong_message), MyOrdersActivity2.this);
            }
        });
    }

    public void onTimersBtnClick(View view) {
        Intent i = new Intent(MyOrdersActivity2.this, TimersActivity.class);
        startActivity(i);
    }

    public void onBack(View view) {
        finish();
    }
}
