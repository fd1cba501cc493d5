/*
 * Shows the user's favourite products and keeps the basket counter beside them current. Every
 * onResume and every local REFRESH_SCREEN broadcast calls callGetFavProducts, which queries by the
 * stored user and device ids and passes the list to FavListAdapter. The adapter is given this
 * activity as its FavListInterface, whose methods here refresh the basket count and offer a
 * continue-or-checkout pop-up. The receiver registered in onCreate is unregistered in onDestroy,
 * and changeNoOnBasket drives both the counter text and the checkout shimmer.
 */
package com.quanevo.app.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.quanevo.app.Interfaces.FavListInterface;
import com.quanevo.app.Models.Common;
import com.quanevo.app.Models.FavouriteProductItem;
import com.quanevo.app.R;
import com.quanevo.app.Utils.BroadCastConstant;
import com.quanevo.app.Utils.CommonMethods;
import com.quanevo.app.adapters.FavListAdapter;
import com.quanevo.app.api.RetroApiClient;
import com.quanevo.app.api.RetroApiInterface;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FavoritesActivity extends AppCompatActivity implements FavListInterface {

    RecyclerView mFavRV;
    FavListAdapter mFavListAdapter;

    ProgressDialog pd;

    TextView mNoOnBasketTV;


    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    String deviceID;
    String userID;
    TextView tvTitle;
    private ShimmerFrameLayout shimmerCheckout;

    BroadcastReceiver mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setStatusBarColor(getResources().getColor(R.color.statusBarColor));
        setContentView(R.layout.activity_favorites);

        editor = getSharedPreferences("my_prefs", MODE_PRIVATE).edit();
        prefs = getSharedPreferences("my_prefs", MODE_PRIVATE);
        // Both ids default to empty strings and are not created here. The device id is whatever an
        // earlier screen stored under "deviceID".
        deviceID = prefs.getString("deviceID", "");
        userID = prefs.getString("userID", "");

        tvTitle = findViewById(R.id.title);
        tvTitle.setText(getString(R.string.my_favorites_title));

        shimmerCheckout = findViewById(R.id.shimmer_checkout);

        mNoOnBasketTV = findViewById(R.id.number_on_basket_tv);
        mFavRV = findViewById(R.id.favorites_list_rv);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(FavoritesActivity.this);
        mFavRV.setLayoutManager(linearLayoutManager);

        // The receiver stays registered from here until onDestroy, so a broadcast reloads the list
        // even while this screen is in the background.
        initReceiver();
    }

    public void initReceiver() {
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                callGetFavProducts();

            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BroadCastConstant.Companion.getREFRESH_SCREEN());
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,intentFilter);
    }


    @Override
    protected void onResume() {
        super.onResume();

        changeNoOnBasket(CommonMethods.basketCount);
        // The first load also happens here, because onCreate does not fetch. Reloading on each
        // resume picks up favourites that changed on other screens.
        callGetFavProducts();
    }

    public void callGetFavProducts() {
        pd = CommonMethods.showProgressDialog(FavoritesActivity.this, getResources().getString(R.string.loading_data));
        final ProgressDialog loading = pd; // a later load replaces pd; each call closes its own dialog

        RetroApiInterface apiService = RetroApiClient.getClient().create(RetroApiInterface.class);
        Call<Common> call = apiService.getFavProducts(userID,deviceID);
        call.enqueue(new Callback<Common>() {
            @Override
            public void onResponse(Call<Common> call, Response<Common> response) {
                loading.dismiss();

                Common common = response.body();

                // Retrofit leaves the body null on non-2xx responses and puts the payload in
                // errorBody. A 401 there logs out, and any other error status ends silently
                // because common is null.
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

                if(common != null) {
                    // Status 200 shows the list, 401 logs out, and any other status shows the
                    // server's message in a pop-up.
                    if(common.getStatus() != null && common.getStatus() == 200) {
                        List<FavouriteProductItem> favouriteProducts = common.getFavouriteProducts();
                        showData(favouriteProducts);
                    } else if(common.getStatus() != null && common.getStatus() == 401) {
                        ((UCApplication) getApplication()).logout();
                    } else {
                        CommonMethods.showPopUpWithOk(common.getMessage(), FavoritesActivity.this);
                    }
                }
            }

            @Override
            public void onFailure(Call<Common> call, Throwable t) {
                Log.e("UC User", "Exception : "+t.getMessage());
                loading.dismiss();

                CommonMethods.showPopUpWithOk(getResources().getString(R.string.something_wrong_message), FavoritesActivity.this);
            }
        });
    }

    public void showData(List<FavouriteProductItem> favoritesList) {
        // A null list leaves the RecyclerView's current adapter unchanged; an empty one shows no rows.
        if(favoritesList != null) {
            mFavListAdapter = new FavListAdapter(FavoritesActivity.this, favoritesList, FavoritesActivity.this);
            mFavRV.setAdapter(mFavListAdapter);
        }
    }

    public void onBack(View view) {
        this.finish();
    }

    public void onBasketClick(View view) {
        Intent basketIntent = new Intent(FavoritesActivity.this, BasketActivity.class);
        startActivity(basketIntent);
    }

    public void onProductClick(View view) {

    }

    public void changeNoOnBasket(int number) {
        // A positive count starts the shimmer and makes it visible. Zero stops the shimmer and
        // removes it with GONE, so it takes no space.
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

        mNoOnBasketTV.setText(Integer.toString(number));
    }

    @Override
    public void callGetBasketCountApi() {

        RetroApiInterface apiService = RetroApiClient.getClient().create(RetroApiInterface.class);

        Call<Common> call = apiService.getBasketCount(userID, deviceID);
        call.enqueue(new Callback<Common>() {
            @Override
            public void onResponse(Call<Common> call, Response<Common> response) {

                Common common = response.body();

                if (common == null) {
                    return;
                }

                if(common.getStatus() != null && common.getStatus() == 200) {
                    // Updates both the visible counter and the static CommonMethods.basketCount,
                    // which other screens read in their onResume.
                    changeNoOnBasket(common.getBasketCount());
                    CommonMethods.basketCount = common.getBasketCount();
                } else if(common.getStatus() != null && common.getStatus() == 401) {
                    ((UCApplication) getApplication()).logout();
                }
            }

            // A failed count request is ignored, so the counter keeps its previous value.
            @Override
            public void onFailure(Call<Common> call, Throwable t) {

            }
        });
    }

    @Override
    public void showContinueOrCheckoutPopUp() {
        final Dialog  dialog = new Dialog(FavoritesActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.pop_up_continue_or_checkout);
        dialog.setCancelable(true);

        Button continueShoppingBtn = dialog.findViewById(R.id.continue_btn_on_pop_up);
        Button goToCheckoutBtn = dialog.findViewById(R.id.checkout_btn_on_pop_up);

        continueShoppingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        goToCheckoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Passes the counter view only because onBasketClick takes a View parameter. That
                // call opens BasketActivity without checking the count.
                onBasketClick(mNoOnBasketTV);
            }
        });

        // The dialog takes three quarters of the screen width. For example, a 1080 px wide display
        // gives an 810 px wide dialog.
        int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.75);

        dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mReceiver is set only in initReceiver, so the check skips unregistering when it was
        // never created.
        if (mReceiver!=null){
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        }
    }
}
