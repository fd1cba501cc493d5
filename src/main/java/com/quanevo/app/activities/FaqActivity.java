/*
 * Loads the FAQ list from the server and shows it in a RecyclerView. onCreate hides the cart area,
 * sets the title and calls getFAQs. getFAQs shows a progress dialog and queues a Retrofit request
 * that returns a raw JsonObject. The callback dismisses the dialog and logs out when either the
 * error body or the body carries status 401. On status 200 it converts the "data" array into
 * FAQModel objects with Gson and hands them to FaqAdapter.
 */
package com.quanevo.app.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.quanevo.app.Models.FAQModel;
import com.quanevo.app.R;
import com.quanevo.app.Utils.CommonMethods;
import com.quanevo.app.adapters.FaqAdapter;
import com.quanevo.app.api.RetroApiClient;
import com.quanevo.app.api.RetroApiInterface;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FaqActivity extends AppCompatActivity {

    RecyclerView mFaqRV;
    FaqAdapter mFaqAdapter;
    ProgressDialog pd;
    List<FAQModel> faqList;
    ConstraintLayout flCart;
    TextView tvTitle;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(getResources().getColor(R.color.statusBarColor));
        setContentView(R.layout.activity_faq);

        flCart = findViewById(R.id.cl_cart);

        // INVISIBLE keeps the cart's space in the layout, which GONE would not.
        flCart.setVisibility(View.INVISIBLE);

        mFaqRV = findViewById(R.id.faq_list_rv);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        mFaqRV.setLayoutManager(llm);

        tvTitle = findViewById(R.id.title);
        tvTitle.setText(getString(R.string.help_item_faq));

        getFAQs();

    }

    private void getFAQs(){
        pd = CommonMethods.showProgressDialog(FaqActivity.this, getResources().getString(R.string.please_wait));

        RetroApiInterface apiService = RetroApiClient.getClient().create(RetroApiInterface.class);
        Call<JsonObject> call = apiService.getFAQs();
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                pd.dismiss();
                // For non-2xx responses the body is null and the JSON is in errorBody. A read or
                // parse failure here is only printed, and the null body then leads to the pop-up
                // below.
                if (response.errorBody() != null) {
                    try {
                        JSONObject json = new JSONObject(response.errorBody().string());
                        if (json.get("status").toString().equalsIgnoreCase("401")) {
                            ((UCApplication) getApplication()).logout();
                        }
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                    }
                }
                if(response != null && response.body() != null) {
                    // A body with status 200 but no "data" key, or with any status other than 200
                    // and 401, leaves the list empty and shows no message.
                    if (response.body().has("status") && response.body().get("status").getAsInt() == 200) {

                        if (response.body().has("data")) {
                            JsonArray faqs = response.body().getAsJsonArray("data");
                            Gson gson = new Gson();
                            // The anonymous TypeToken subclass keeps the generic List<FAQModel>
                            // type at runtime, so Gson builds FAQModel elements instead of generic
                            // maps.
                            faqList = gson.fromJson(faqs, new TypeToken<List<FAQModel>>() {}.getType());
                            mFaqAdapter = new FaqAdapter(FaqActivity.this, faqList);
                            mFaqRV.setAdapter(mFaqAdapter);
                        }
                    }  else if (response.body().has("status") && response.body().get("status").getAsInt() == 401) {
                        ((UCApplication) getApplication()).logout();
                    }
                } else {
                    CommonMethods.showPopUpWithOk("Ooppss.. something went wrong", FaqActivity.this);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                pd.dismiss();
                // A network or conversion failure closes the dialog first, so the pop-up is not
                // hidden behind it.
                CommonMethods.showPopUpWithOk(getResources().getString(R.string.something_wrong_message), FaqActivity.this);

            }
        });
    }


    public void onBack(View view) {
        this.finish();
    }


}
