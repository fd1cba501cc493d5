/*
 * Shows the user's favourite products as cards, each linked to a list of drivers (boxes) offering
 * it, and lets the user act on each card. A tap on the card, image or bottom button opens a
 * driver-picker dialog when several drivers exist. With one driver, it writes that driver's
 * details into static fields of CommonMethods, starts ProductListActivity and finishes the host
 * activity. The heart button asks for confirmation, sends a favourite status of 0 to the server
 * and drops the item from the list at once. The basket helpers call the server and, on status 200,
 * copy the returned cart and stock quantities into the list item and ask the listener to refresh
 * the basket count.
 */
package com.quanevo.app.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.quanevo.app.Interfaces.FavListInterface;
import com.quanevo.app.Models.Common;
import com.quanevo.app.Models.FavouriteProductItem;
import com.quanevo.app.Models.ProductItem;
import com.quanevo.app.R;
import com.quanevo.app.Utils.CommonMethods;
import com.quanevo.app.activities.ProductListActivity;
import com.quanevo.app.api.RetroApiClient;
import com.quanevo.app.api.RetroApiInterface;

import java.lang.reflect.Type;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FavListAdapter extends RecyclerView.Adapter<FavListAdapter.ViewHolder> {

    /**
     * Backing list for the rows, kept as the reference the caller passed in, so removals made by
     * the unfavourite dialog change the caller's list too.
     */
    private List<FavouriteProductItem> favProducts;
    private LayoutInflater mInflater;
    private Context context;
    private FavListInterface listener;
    private int currentAmountSet;
    private ProgressDialog pd;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private String userID;
    private String deviceID;
    /**
     * Chooses the product name shown in bind: "en", ignoring case, selects getName and any other
     * value selects getNameH.
     */
    String languageToLoad;
    /**
     * Holds the most recently opened driver-picker dialog; each call to openDriversListDialog
     * replaces it.
     */
    Dialog mDialog;

    /**
     * Language, device ID and user ID are read from "my_prefs" once here. Later changes to those
     * preferences are not seen until a new adapter is built, so every server call uses the values
     * from construction time.
     */
    public FavListAdapter(Context context, List<FavouriteProductItem> favProducts, FavListInterface listener) {
        this.mInflater = LayoutInflater.from(context);
        this.favProducts = favProducts;
        this.context = context;
        this.listener = listener;
        editor = context.getSharedPreferences("my_prefs", Context.MODE_PRIVATE).edit();
        prefs = context.getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        languageToLoad = prefs.getString("langSelected", "en");
        deviceID = prefs.getString("deviceID", "");
        userID = prefs.getString("userID", "");
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view itself; attaching here
        // would add it twice.
        View view = mInflater.inflate(R.layout.items_favourite, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FavListAdapter.ViewHolder holder, int position) {
        // All row setup lives in the holder so the bind logic can reach the holder's views and the
        // adapter's fields together.
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        return favProducts.size();
    }

    /**
     * Image, heart and bottom-button clicks go through onClick; whole-card clicks use a separate
     * anonymous listener. Every handler reads the item through getAdapterPosition at click time
     * rather than the bound position, so a handler still finds the right item after earlier rows
     * are removed.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView productIV;
        Button bottomButton;
        ImageButton favBtn;
        FrameLayout dealFL;
        TextView productNameTV;
        TextView priceTV;
        TextView amountTV;
        FrameLayout flImage;
        ConstraintLayout clEditQuantity;

        ViewHolder(View itemView) {
            super(itemView);
            clEditQuantity = itemView.findViewById(R.id.cl_edit_quantity);
            productIV = itemView.findViewById(R.id.product_ImgVw);
            bottomButton = itemView.findViewById(R.id.btn_addToBasket);
            favBtn = itemView.findViewById(R.id.btn_Favorite);
            dealFL = itemView.findViewById(R.id.deal_FL);
            productNameTV = itemView.findViewById(R.id.product_name_TxtVw);
            priceTV = itemView.findViewById(R.id.price_TV);
            amountTV = itemView.findViewById(R.id.amount_tv);
            favBtn.setOnClickListener(this);
            bottomButton.setOnClickListener(this);
            flImage = itemView.findViewById(R.id.fl_image);
            flImage.setOnClickListener(this);
            // With more than one driver, the picker opens. Otherwise the first driver is used,
            // which needs a non-empty list; bind makes the card unclickable when the driver list
            // is null or empty.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (favProducts.get(getAdapterPosition()).getDriversList().size() > 1) {
                        openDriversListDialog(favProducts.get(getAdapterPosition()));
                    } else {
                        // The chosen driver is handed to ProductListActivity only through these
                        // static fields, since the intent below carries no extras, so they must
                        // all be set before startActivity.
                        CommonMethods.dataNeedsRefreshedAfterDriversScreen = true;
                        CommonMethods.currentDriverID = favProducts.get(getAdapterPosition()).getDriversList().get(0).getDriver_id();
                        try {
                            // Distance from the stored current position to the driver's
                            // coordinates; any exception sets it to 0.0 so that navigation still
                            // goes ahead.
                            CommonMethods.currentDriverDistance = CommonMethods.getDistance(CommonMethods.currentLat, CommonMethods.currentLon, favProducts.get(getAdapterPosition()).getDriversList().get(0).getLat(),
                                    favProducts.get(getAdapterPosition()).getDriversList().get(0).getLon());
                        } catch (Exception e) {
                            CommonMethods.currentDriverDistance = 0.0;
                        }
                        CommonMethods.currentDriverBoxId = favProducts.get(getAdapterPosition()).getDriversList().get(0).getBox_id();
                        CommonMethods.currentDriverBoxUniqueId = favProducts.get(getAdapterPosition()).getDriversList().get(0).getBox_unique_id();
                        CommonMethods.currentDriverName = favProducts.get(getAdapterPosition()).getDriversList().get(0).getBox_name();
                        CommonMethods.currentDriverProductType = favProducts.get(getAdapterPosition()).getDriversList().get(0).getBox_name();
                        CommonMethods.currentDriverProductTypeH = favProducts.get(getAdapterPosition()).getDriversList().get(0).getBox_name_h();
                        Intent mainIntent = new Intent(context, ProductListActivity.class);
                        // CLEAR_TASK with NEW_TASK makes ProductListActivity the only activity in
                        // the task. The cast on the next line requires the adapter's context to be
                        // an Activity, or it throws ClassCastException.
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(mainIntent);
                        ((Activity) context).finish();
                    }
                }
            });
        }

        /**
         * Fills one row from favProducts at the given position; position must be within the list's
         * bounds.
         */
        void bind(int position) {
            FavouriteProductItem item = favProducts.get(position);

            String imageStr;
            // A path that starts with "http" is used as it is; any other path is added to a fixed
            // server base. For example, "img/a.png" becomes the base followed by "img/a.png".
            if (item.getImage().startsWith("http")) {
                imageStr = item.getImage();
            } else {
                imageStr = "http://203.0.113.10:8000/" +item.getImage();
            }
            Log.e("UC", "Product Image : " + imageStr);

            // The same white placeholder serves as the error image. DiskCacheStrategy.ALL caches
            // both the downloaded source and the transformed result, so rebinding a scrolled-back
            // row avoids a new download.
            RequestOptions myOptions = new RequestOptions()
                    .centerCrop()
                    .placeholder(R.drawable.ic_placeholder_white)
                    .error(R.drawable.ic_placeholder_white)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .priority(Priority.HIGH);

            // The spinner is passed to placeholder after apply(myOptions), so it replaces the
            // white placeholder while loading; the white drawable is still shown on error.
            CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(context);
            circularProgressDrawable.setStrokeWidth(5f);
            circularProgressDrawable.setCenterRadius(30f);
            circularProgressDrawable.start();

            Glide.with(itemView.getContext())
                    .load(Uri.parse(imageStr))
                    .apply(myOptions)
                    .circleCrop()
                    .placeholder(circularProgressDrawable)
                    .into(productIV);

            // Button text, colour and clickability follow driver availability: a non-empty list
            // shows "go to menu" in the theme colour, and a null or empty list shows "not
            // available" in grey and disables clicks on both the button and the card.
            if (item.getDriversList() != null && item.getDriversList().size() > 0) {
                bottomButton.setText(itemView.getContext().getResources().getString(R.string.go_to_menu));
                bottomButton.setBackgroundColor(context.getResources().getColor(R.color.theme_yellow));
                bottomButton.setClickable(true);
                itemView.setClickable(true);
            } else {
                bottomButton.setText(itemView.getContext().getResources().getString(R.string.not_available));
                bottomButton.setBackgroundColor(Color.parseColor("#EAEAEA"));
                bottomButton.setClickable(false);
                itemView.setClickable(false);
            }

            // intValue drops the fraction, so a price of 12.9 is shown as "₪12".
            String priceStr = "₪" + item.getPrice().intValue();
            priceTV.setText(priceStr);

            if (languageToLoad.equalsIgnoreCase("en")) {
                productNameTV.setText(item.getName());
            } else {
                productNameTV.setText(item.getNameH());
            }

            if (item.getQuantity().intValue() <= 5) {
                String remainingQuantityStr;
                if (item.getQuantity().intValue() < 0) {
                    remainingQuantityStr = context.getResources().getString(R.string.pieces_left);
                } else {
                    remainingQuantityStr = item.getQuantity() + " " + context.getResources().getString(R.string.pieces_left);
                }
            }

            // Every row here is a favourite, so the heart always gets ic_fav and the deal frame is
            // always hidden.
            favBtn.setImageResource(R.drawable.ic_fav);
            dealFL.setVisibility(View.GONE);
        }

        /**
         * Routes a click by comparing the clicked view's id with the image, heart and bottom
         * button.
         */
        @Override
        public void onClick(View view) {

            // The image path checks for a null or empty driver list first and does nothing in that
            // case.
            if (view.getId() == flImage.getId()) {
                if (favProducts.get(getAdapterPosition()).getDriversList() != null && favProducts.get(getAdapterPosition()).getDriversList().size() > 0) {
                    if (favProducts.get(getAdapterPosition()).getDriversList().size() > 1) {
                        openDriversListDialog(favProducts.get(getAdapterPosition()));
                    } else {
                        CommonMethods.dataNeedsRefreshedAfterDriversScreen = true;
                        CommonMethods.currentDriverID = favProducts.get(getAdapterPosition()).getDriversList().get(0).getDriver_id();
                        try {
                            CommonMethods.currentDriverDistance = CommonMethods.getDistance(CommonMethods.currentLat, CommonMethods.currentLon, favProducts.get(getAdapterPosition()).getDriversList().get(0).getLat(),
                                    favProducts.get(getAdapterPosition()).getDriversList().get(0).getLon());
                        } catch (Exception e) {
                            CommonMethods.currentDriverDistance = 0.0;
                        }
                        CommonMethods.currentDriverBoxId = favProducts.get(getAdapterPosition()).getDriversList().get(0).getBox_id();
                        CommonMethods.currentDriverBoxUniqueId = favProducts.get(getAdapterPosition()).getDriversList().get(0).getBox_unique_id();
                        CommonMethods.currentDriverName = favProducts.get(getAdapterPosition()).getDriversList().get(0).getBox_name();
                        CommonMethods.currentDriverProductType = favProducts.get(getAdapterPosition()).getDriversList().get(0).getBox_name();
                        CommonMethods.currentDriverProductTypeH = favProducts.get(getAdapterPosition()).getDriversList().get(0).getBox_name_h();
                        Intent mainIntent = new Intent(context, ProductListActivity.class);
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(mainIntent);
                        ((Activity) context).finish();
                    }
                }
            } else if (view.getId() == favBtn.getId()) {
                // The position is taken now and read again only when the user confirms in the
                // dialog.
                openConfirmUnfavPopUp(getAdapterPosition());
            } else if (view.getId() == bottomButton.getId()) {

                // Unlike the card and image paths, this one starts ProductListActivity without the
                // clear-task flags, though the host activity is still finished.
                if (favProducts.get(getAdapterPosition()).getDriversList().size() > 1) {
                    openDriversListDialog(favProducts.get(getAdapterPosition()));
                } else {
                    CommonMethods.dataNeedsRefreshedAfterDriversScreen = true;
                    CommonMethods.currentDriverID = favProducts.get(getAdapterPosition()).getDriversList().get(0).getDriver_id();
                    try {
                        CommonMethods.currentDriverDistance = CommonMethods.getDistance(CommonMethods.currentLat, CommonMethods.currentLon, favProducts.get(getAdapterPosition()).getDriversList().get(0).getLat(),
                                favProducts.get(getAdapterPosition()).getDriversList().get(0).getLon());
                    } catch (Exception e) {
                        CommonMethods.currentDriverDistance = 0.0;
                    }
                    CommonMethods.currentDriverBoxId = favProducts.get(getAdapterPosition()).getDriversList().get(0).getBox_id();
                    CommonMethods.currentDriverBoxUniqueId = favProducts.get(getAdapterPosition()).getDriversList().get(0).getBox_unique_id();
                    CommonMethods.currentDriverName = favProducts.get(getAdapterPosition()).getDriversList().get(0).getBox_name();
                    CommonMethods.currentDriverProductType = favProducts.get(getAdapterPosition()).getDriversList().get(0).getBox_name();
                    CommonMethods.currentDriverProductTypeH = favProducts.get(getAdapterPosition()).getDriversList().get(0).getBox_name_h();
                    context.startActivity(new Intent(context, ProductListActivity.class));
                    ((Activity) context).finish();
                }
            }
        }
    }

    /**
     * Shows a yes/no dialog; yes unfavourites the item at adapterPos. That index is not re-read on
     * confirmation, so it must still point at the same item when yes is pressed.
     */
    public void openConfirmUnfavPopUp(final int adapterPos) {
        final Dialog dialog = new Dialog(this.context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.pop_up_confirm_unfav);
        dialog.setCancelable(true);
        Button yesBtn = dialog.findViewById(R.id.yes_btn);
        Button noBtn = dialog.findViewById(R.id.no_btn);
        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                FavouriteProductItem item = favProducts.get(adapterPos);
                // The status is set before the call because callUpdateFavStatusApi sends
                // item.getFavStatus(). The row is then removed locally without waiting for the
                // server's answer.
                item.setFavStatus(0);
                callUpdateFavStatusApi(item);
                favProducts.remove(adapterPos);
                // A full refresh redraws all rows so that the positions after the removed item are
                // bound again.
                notifyDataSetChanged();
            }
        });
        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // The width matches the screen; the height wraps the dialog's content.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    /**
     * Sends the item's current favourite status together with its product, driver and box IDs.
     * Both callbacks are empty, so no result or failure reaches the user or the list.
     */
    public void callUpdateFavStatusApi(FavouriteProductItem item) {
        Log.d("onclickcalled ", " new fav status = " + item.getFavStatus());
        RetroApiClient.getClient().create(RetroApiInterface.class).updateFavStatus(deviceID, item.getFavStatus(), item.getProductID(), item.getDriverId(), item.getBoxId(), userID).enqueue(new Callback<Common>() {
            @Override
            public void onResponse(Call<Common> call, Response<Common> response) {
            }

            @Override
            public void onFailure(Call<Common> call, Throwable t) {
            }
        });
    }


    /**
     * Success means the body has "status" equal to 200. Then the basket count is refreshed, and if
     * a "payload" is present it is parsed as a ProductItem whose cart and stock quantities are
     * copied into the favourite at productIndex before that row alone is rebound. The amount
     * parameter is not sent.
     */
    public void callAdd2BasketApi(String productID, int amount, String driverID, String boxID, int productIndex) {
        // The server is always asked to add a single piece
        RetroApiClient.getClient().create(RetroApiInterface.class).addToBasketNew("coupon_status", userID, deviceID, productID, 1, driverID, boxID).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                // There are three outcomes: status 200 updates the row, any other status shows a
                // popup, and a null response or body shows the generic error popup.
                if (response != null && response.body() != null) {
                    if (response.body().has("status") && response.body().get("status").getAsInt() == 200) {

                        listener.callGetBasketCountApi();

                        if (response.body().has("payload")) {
                            Gson gson = new Gson();
                            JsonObject payloadObj = response.body().get("payload").getAsJsonObject();
                            // ProductItem is not generic, so this TypeToken resolves to the same
                            // type as ProductItem.class.
                            Type type = new TypeToken<ProductItem>() {
                            }.getType();
                            ProductItem currentProductItem = gson.fromJson(payloadObj.toString(), type);

                            favProducts.get(productIndex).setCartQuantity(currentProductItem.getCartQuantity());
                            favProducts.get(productIndex).setQuantity(currentProductItem.getQuantity());

                            notifyItemChanged(productIndex);
                        }

                    } else {
                        String message = context.getResources().getString(R.string.something_wrong_message);

                        // The server's message replaces the generic text when present.
                        // The basket count is still refreshed, since the server state may have
                        // changed.
                        if (response.body().get("message") != null) {
                            message = response.body().get("message").getAsString();
                        }
                        CommonMethods.showPopUpWithOk(message, context);
                        listener.callGetBasketCountApi();
                    }
                } else {
                    CommonMethods.showPopUpWithOk(context.getResources().getString(R.string.something_wrong_message), context);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Network or conversion failures show the generic error; no quantities change.
                CommonMethods.showPopUpWithOk(context.getResources().getString(R.string.something_wrong_message), context);
            }
        });
    }


    /**
     * Works like callAdd2BasketApi, with the same success test, payload copy, row rebind and
     * popups, but calls deleteQuantityOfProduct. The type parameter is not sent to the server.
     */
    public void callRemoveQuantityOfProductApi(String productID, int type, String driverID, String boxID, int productIndex) {
        RetroApiClient.getClient().create(RetroApiInterface.class).deleteQuantityOfProduct(userID, deviceID, productID, driverID, boxID).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response != null && response.body() != null) {
                    if (response.body().has("status") && response.body().get("status").getAsInt() == 200) {

                        listener.callGetBasketCountApi();

                        if (response.body().has("payload")) {
                            Gson gson = new Gson();
                            JsonObject payloadObj = response.body().get("payload").getAsJsonObject();
                            // Shadows the int parameter named type inside this block; the
                            // parameter itself is not read anywhere.
                            Type type = new TypeToken<ProductItem>() {
                            }.getType();
                            ProductItem currentProductItem = gson.fromJson(payloadObj.toString(), type);

                            favProducts.get(productIndex).setCartQuantity(currentProductItem.getCartQuantity());
                            favProducts.get(productIndex).setQuantity(currentProductItem.getQuantity());

                            notifyItemChanged(productIndex);
                        }

                    } else {
                        String message = context.getResources().getString(R.string.something_wrong_message);

                        // The server's message replaces the generic text when present; the count
                        // refresh follows because basket state may still have changed.
                        if (response.body().get("message") != null) {
                            message = response.body().get("message").getAsString();
                        }
                        CommonMethods.showPopUpWithOk(message, context);
                        listener.callGetBasketCountApi();
                    }
                } else {
                    CommonMethods.showPopUpWithOk(context.getResources().getString(R.string.something_wrong_message), context);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                CommonMethods.showPopUpWithOk(context.getResources().getString(R.string.something_wrong_message), context);
            }
        });
    }


    /**
     * On status 200, sets the cart quantity of the row at adapterPosition to 0, redraws every row
     * and refreshes the basket count. Any other status shows the server's message, and a missing
     * body shows the generic error.
     */
    public void callRemoveItemApi(String productID, int adapterPosition, String driverId, String boxId) {
        RetroApiClient.getClient().create(RetroApiInterface.class).removeProduct(userID, deviceID, productID, driverId, boxId).enqueue(new Callback<Common>() {
            @Override
            public void onResponse(Call<Common> call, Response<Common> response) {
                Common common = response.body();
                if (common != null) {
                    if (common.getStatus().intValue() == 200) {
                        favProducts.get(adapterPosition).setCartQuantity(0);
                        notifyDataSetChanged();
                        listener.callGetBasketCountApi();
                    } else {
                        CommonMethods.showPopUpWithOk(common.getMessage(), context);
                    }
                } else {
                    CommonMethods.showPopUpWithOk(context.getResources().getString(R.string.something_wrong_message), context);
                }
            }

            @Override
            public void onFailure(Call<Common> call, Throwable t) {
                // The progress dialog is dismissed only if one has been assigned.
                if (pd != null) {
                    pd.dismiss();
                }
                CommonMethods.showPopUpWithOk(context.getResources().getString(R.string.something_wrong_message), context);
            }
        });
    }

    /**
     * Opens a borderless, full-screen-flagged dialog with a transparent background and half the
     * screen's width; a 1080-pixel-wide display gives 540 pixels. The content view is set before
     * findViewById, which needs the layout inflated to find the RecyclerView.
     */
    private void openDriversListDialog(FavouriteProductItem item) {
        mDialog = new Dialog(context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mDialog.setContentView(R.layout.pick_drivers_list_dialog);
        mDialog.setCancelable(true);
        mDialog.getWindow().setBackgroundDrawable(context.getDrawable(R.drawable.flag_transparent));
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int screenWidth = (int) (displayMetrics.widthPixels * 0.50);
        mDialog.getWindow().setLayout(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        mDialog.show();
        RecyclerView rv_drivers = mDialog.findViewById(R.id.rv_drivers);
        rv_drivers.setLayoutManager(new LinearLayoutManager(context));
        rv_drivers.setHasFixedSize(true);
        // The item's own driver list is passed to FavProductsDriverAdapter, which fills the
        // picker.
        FavProductsDriverAdapter driversListAdapter = new FavProductsDriverAdapter(context, item.getDriversList());
        rv_drivers.setAdapter(driversListAdapter);
    }

}
