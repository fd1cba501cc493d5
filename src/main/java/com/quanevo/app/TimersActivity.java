/*
 * Shows timer durations for the signed-in user. On creation it reads the user id from "my_prefs"
 * and binds the list and its empty-state label. It then requests durations for that user and the
 * driver id held in CommonMethods. The asynchronous reply either goes to showTimersData, which
 * chooses between the list and the empty-state label, logs the user out on status 401, or shows an
 * error popup.
 */
package com.quanevo.app;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quanevo.app.Models.Common;
import com.quanevo.app.Models.DurationDatum;
import com.quanevo.app.Utils.CommonMethods;
import com.quanevo.app.activities.UCApplication;
import com.quanevo.app.adapters.TimersListAdapter;
import com.quanevo.app.api.RetroApiClient;
import com.quanevo.app.api.RetroApiInterface;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TimersActivity extends AppCompatActivity {

    public String userID, deviceID;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    TextView tvNoTimerFound;
    RecyclerView mTimersListRV;
    TimersListAdapter mTimersListAdapter;

    ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(getResources().getColor(R.color.statusBarColor));
        setContentView(R.layout.activity_timers);

        prefs = getSharedPreferences("my_prefs", MODE_PRIVATE);
        editor = getSharedPreferences("my_prefs", MODE_PRIVATE).edit();
        // This is null when no id is stored; it is sent unchanged to the server.
        userID = prefs.getString("userID", null);

        mTimersListRV = findViewById(R.id.timers_list_rv);
        LinearLayoutManager manager = new LinearLayoutManager(TimersActivity.this);
        mTimersListRV.setLayoutManager(manager);

        // Must be looked up before the request starts, since showTimersData changes its visibility
        // from the callback.
        tvNoTimerFound =findViewById(R.id.tv_no_timer_found);

        callGetTimersDurationsApi();
    }

    public void callGetTimersDurationsApi() {
        pd = CommonMethods.showProgressDialog(this, getString(R.string.please_wait));

        RetroApiInterface retroApiInterface = RetroApiClient.getClient().create(RetroApiInterface.class);

        // The driver id is read from a static field in CommonMethods when the call is built, so it
        // uses whatever value that field holds when the screen opens.
        Call<Common> call = retroApiInterface.getTimersDurations(userID, CommonMethods.currentDriverID);
        call.enqueue(new Callback<Common>() {
            @Override
            public void onResponse(Call<Common> call, Response<Common> response) {
                // Dismissed before any branch so that the 401 early return also clears the dialog.
                pd.dismiss();
                Common common = response.body();
                if (common != null) {
                    if (common.getStatus() != null && common.getStatus() == 200) {
                        showTimersData(common.getDurationData());
                    } else if (common.getStatus() != null){
                        if (common.getStatus() == 401) {
                            ((UCApplication) getApplication()).logout();
                            return;
                        }
                        CommonMethods.showPopUpWithOk(common.getMessage(), TimersActivity.this);
                    }
                } else {
                    CommonMethods.showPopUpWithOk(getString(R.string.something_wrong_message), TimersActivity.this);
                }
            }

            @Override
            public void onFailure(Call<Common> call, Throwable t) {
                pd.dismiss();
                // String.valueOf turns a null failure message into the text "null" before it is
                // logged.
                Log.e("UC", String.valueOf(t.getMessage()));
                CommonMethods.showPopUpWithOk(getString(R.string.something_wrong_message), TimersActivity.this);
            }
        });
    }

    /**
     * Null or empty data hides the list and shows the empty-state label, so a list of 0 items
     * takes the else branch. A list of 1 item or more gets a new adapter and is shown. The two
     * views always end with opposite visibilities.
     */
    public void showTimersData(List<DurationDatum> durationData) {
        if (durationData != null && durationData.size()>0) {
            mTimersListRV.setVisibility(View.VISIBLE);
            tvNoTimerFound.setVisibility(View.GONE);
            mTimersListAdapter = new TimersListAdapter(this, durationData);
            mTimersListRV.setAdapter(mTimersListAdapter);
        } else {
            mTimersListRV.setVisibility(View.GONE);
            tvNoTimerFound.setVisibility(View.VISIBLE);
        }
    }

    public void onBack(View view) {
        finish();
    }
}
