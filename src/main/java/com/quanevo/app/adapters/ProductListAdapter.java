/*
 * Shows products in a RecyclerView and lets the user add, decrement, remove and favourite them
 * through Retrofit requests. Each ViewHolder binds one ProductItem from the shared list, and its
 * buttons start asynchronous calls. Their callbacks write the server's returned cart and stock
 * quantities back into that same list, call notifyItemChanged and pass the item to the
 * UpdateProductListener. Successful add and decrement calls also raise the shared
 * currentExpiryTime to the largest item expiry seen, store the resulting date in AppPreference and
 * restart the cart timer, while a successful remove stops it. A 401 status, read from the body or
 * the error body depending on the request, triggers logoutFromApp on the MethodCallerInterface.
 */
package com.quanevo.app.adapters;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.quanevo.app.Interfaces.MethodCallerInterface;
import com.quanevo.app.Interfaces.UpdateProductListener;
import com.quanevo.app.Models.Common;
import com.quanevo.app.Models.ProductItem;
import com.quanevo.app.R;
import com.quanevo.app.Utils.CommonMethods;
import com.quanevo.app.api.RetroApiClient;
import com.quanevo.app.api.RetroApiInterface;
import com.quanevo.app.customInterface.OnTimerStart;
import com.quanevo.app.prefernce.AppPreference;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import xyz.hanks.library.bang.SmallBangView;

/**
 * Adapter whose row count comes from the constructor's noOfProducts rather than from the list, so
 * callers must pass a count no larger than productsList.size(); otherwise bind's
 * productsList.get(position) throws IndexOutOfBoundsException.
 */
public class ProductListAdapter extends RecyclerView.Adapter<ProductListAdapter.ViewHolder> {

    private final LayoutInflater mInflater;
    /**
     * Fixed at construction; it drives both getItemCount and the choice of row layout in
     * onCreateViewHolder.
     */
    private final int noOfProducts;
    /**
     * Shared with the caller and changed in place by the network callbacks, so quantity edits made
     * here are visible to whoever owns the list.
     */
    private final List<ProductItem> productsList;
    private final Context context;
    private final MethodCallerInterface listener;
    private final SharedPreferences prefs;
    /**
     * Read once from "my_prefs"; a language change after construction is not seen until a new
     * adapter is built.
     */
    private final String languageToLoad;
    /**
     * deviceID and userID go with every basket and favourite request; a missing preference yields
     * an empty string rather than null.
     */
    private final String deviceID;
    public String userID;
    public UpdateProductListener updateProductListener;
    /**
     * Written by the add-to-basket click handler just before the request is sent; these public
     * fields hold the last product the user tried to add.
     */
    public String clickedProductID;
    public String clickedProduct_driverID;
    public String clickedProduct_boxID;
    private int clickedProduct_cartQuantity;
    /**
     * Seconds until the cart expires; -1 means no add or decrement has succeeded yet, and each
     * success only ever raises it.
     */
    public int currentExpiryTime = -1;
    private final OnTimerStart timerStart;
    /**
     * Set to the clicked product's base price on each add-to-basket click.
     */
    public float currentAmountSet = 1.0f;

    public StartFlyAnimation startFlyAnimation;
    private int clickedProductIndex;


    /**
     * Reads language, device and user identifiers from SharedPreferences here, so they must be
     * stored before the adapter is created.
     */
    public ProductListAdapter(Context context, UpdateProductListener updateProductListener, int noOfProducts, List<ProductItem> productsList, MethodCallerInterface listener, OnTimerStart timerStart, StartFlyAnimation startFlyAnimation) {
        this.mInflater = LayoutInflater.from(context);
        this.updateProductListener = updateProductListener;
        this.noOfProducts = noOfProducts;
        this.productsList = productsList;
        this.context = context;
        this.listener = listener;
        prefs = context.getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        languageToLoad = prefs.getString("langSelected", "en");
        deviceID = prefs.getString("deviceID", "");
        userID = prefs.getString("userID", "");
        this.timerStart = timerStart;
        this.startFlyAnimation = startFlyAnimation;
    }

    // inflates the row layout from xml when needed
    @Override
    public ProductListAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // Three or fewer products use product_list_item; four or more use product_list_item_2.
        // Both layouts must contain every view id the ViewHolder looks up, or findViewById returns
        // null and the listener setup fails.
        if (noOfProducts <= 3) {
            view = mInflater.inflate(R.layout.product_list_item, parent, false);
        } else {
            view = mInflater.inflate(R.layout.product_list_item_2, parent, false);
        }
        return new ViewHolder(view);
    }

    // binds the data to each row
    @Override
    public void onBindViewHolder(ProductListAdapter.ViewHolder holder, int position) {
        // All binding lives in the holder so that the click lambdas set up in its constructor can
        // reach the same views.
        holder.bind(position);
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return noOfProducts;
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Views are looked up once in the constructor and reused on every bind; bind must reset
         * each visibility and text it changes because holders are recycled between products.
         */
        LinearLayout llItem;
        ImageView productIV;
        SmallBangView favBtn;
        FrameLayout dealFL;
        TextView dealTV;
        TextView productNameTV;
        TextView priceTV;
        TextView specialPriceTv;
        TextView piecesTV;
        Button add2BasketBtn;

        ConstraintLayout clEditQuantity;
        ImageButton minusBtn;
        ImageButton plusBtn;
        TextView amountTv;


        ViewHolder(View itemView) {
            super(itemView);
            llItem = itemView.findViewById(R.id.ll_item);
            clEditQuantity = itemView.findViewById(R.id.cl_edit_quantity);
            minusBtn = itemView.findViewById(R.id.minus_btn);
            plusBtn = itemView.findViewById(R.id.plus_btn);
            amountTv = itemView.findViewById(R.id.amount_tv);
            specialPriceTv = itemView.findViewById(R.id.special_price_TV);
            productIV = itemView.findViewById(R.id.product_ImgVw);
            dealFL = itemView.findViewById(R.id.deal_FL);
            dealTV = itemView.findViewById(R.id.deal_TV);
            priceTV = itemView.findViewById(R.id.price_TV);
            productNameTV = itemView.findViewById(R.id.product_name_TxtVw);
            piecesTV = itemView.findViewById(R.id.pieces_TxtVw);
            favBtn = itemView.findViewById(R.id.btn_Favorite);
            add2BasketBtn = itemView.findViewById(R.id.btn_addToBasket);
            // The image and the favourite button share this holder's onClick, which tells them
            // apart by view id.
            productIV.setOnClickListener(this);
            favBtn.setOnClickListener(this);
            add2BasketBtn.setOnClickListener(view -> {
                // The tag is the position stored by bind, so a click reads the product that was
                // last bound to this row. The cast unboxes the Integer tag and would fail if bind
                // had not run yet.
                clickedProductIndex = (int) view.getTag();

                ProductItem currentSelectedProduct = productsList.get(clickedProductIndex);
                clickedProductID = currentSelectedProduct.getProductID();
                clickedProduct_driverID = currentSelectedProduct.getDriverId();
                clickedProduct_boxID = currentSelectedProduct.getBoxId();
                clickedProduct_cartQuantity = currentSelectedProduct.getCartQuantity();
                currentAmountSet = currentSelectedProduct.getPrice();
                clickedProduct_cartQuantity += 1;

                // Disabling the button until the callback re-enables it stops repeated taps from
                // sending several add requests for one press.
                add2BasketBtn.setClickable(false);
                add2BasketBtn.setEnabled(false);

                // The image view is passed only from this button so the fly-to-cart animation runs
                // for a first add and not for the plus button.
                callAdd2BasketApi(add2BasketBtn, clickedProductID, clickedProduct_driverID, clickedProduct_boxID, getPosition(), productIV);


                // Clears the visible count until the response triggers notifyItemChanged and bind
                // writes the server's quantity back.
                amountTv.setText(" ");
            });


            // Chooses between the add button and the quantity editor from the cart quantity when
            // the holder already has a position; bind makes the same choice on every bind.
            if (getPosition() != RecyclerView.NO_POSITION) {
                if (productsList.get(getPosition()).getCartQuantity() != null && productsList.get(getAdapterPosition()).getCartQuantity() > 0) {
                    add2BasketBtn.setVisibility(View.GONE);
                    clEditQuantity.setVisibility(View.VISIBLE);
                } else {
                    add2BasketBtn.setVisibility(View.VISIBLE);
                    clEditQuantity.setVisibility(View.GONE);
                }
            }

            // Adds one more unit through the same add-to-basket request. It goes ahead only while
            // stock is above zero; at zero or below it shows the no-more-in-box popup and sends
            // nothing.
            plusBtn.setOnClickListener(view -> {

                ProductItem currentSelectedProduct = productsList.get(getPosition());
                int amountEntered = currentSelectedProduct.getCartQuantity();
                if (currentSelectedProduct.getQuantity() > 0) {

                    plusBtn.setClickable(false);
                    plusBtn.setEnabled(false);

                    callAdd2BasketApi(plusBtn, currentSelectedProduct.getProductID(), currentSelectedProduct.getDriverId(), currentSelectedProduct.getBoxId(), getPosition(), null);
                } else {
                    CommonMethods.showPopUpWithOk(context.getResources().getString(R.string.no_more_in_box), context);
                }
            });

            // With more than one unit in the cart, decrements by one through the quantity
            // endpoint; at one unit or fewer it removes the whole product through the remove
            // endpoint. Either way the button stays disabled until the response or failure
            // callback re-enables it.
            minusBtn.setOnClickListener(view -> {
                ProductItem currentSelectedProduct = productsList.get(getPosition());

                if (currentSelectedProduct.getCartQuantity() > 1) {
                    minusBtn.setEnabled(false);
                    minusBtn.setClickable(false);
                    callRemoveQuantityOfProductApi(minusBtn, currentSelectedProduct.getProductID(), currentSelectedProduct.getDriverId(), currentSelectedProduct.getBoxId(), getPosition());
                } else {
                    minusBtn.setEnabled(false);
                    minusBtn.setClickable(false);
                    callRemoveItemApi(minusBtn, productsList.get(getPosition()).getProductID(), getPosition(), productsList.get(getPosition()).getBoxId(), productsList.get(getPosition()).getDriverId());
                }


            });
        }

        void bind(int position) {
            // Only the last row gets 30 pixels of bottom padding; the else branch resets it so a
            // recycled holder that was last does not keep the extra space.
            if (position == (productsList.size() - 1)) {
                llItem.setPadding(0, 0, 0, 30);
            } else {
                llItem.setPadding(0, 0, 0, 0);
            }
            llItem.invalidate();

            ProductItem item = productsList.get(position);

            String correctURL;
            // Image paths not starting with "http" are treated as relative and prefixed with the
            // server base URL.
            if (item.getImage().startsWith("http")) {
                correctURL = item.getImage();
            } else {
                correctURL = "http://203.0.113.10:8000/" + item.getImage();
            }


            // Errors fall back to the white placeholder, while the spinning progress drawable set
            // on the request builder below is what shows during loading.
            RequestOptions requestOptions = new RequestOptions()
                    .centerCrop()
                    .placeholder(R.drawable.ic_placeholder_white)
                    .error(R.drawable.ic_placeholder_white)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .priority(Priority.HIGH);

            CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(context);
            circularProgressDrawable.setStrokeWidth(5f);
            circularProgressDrawable.setCenterRadius(30f);
            circularProgressDrawable.start();

            Glide.with(itemView.getContext())
                    .load(Uri.parse(correctURL))
                    .apply(requestOptions)
                    .circleCrop()
                    .placeholder(circularProgressDrawable)
                    .into(productIV);
            // Stores the position for the add-to-basket lambda, which reads it back through
            // getTag.
            add2BasketBtn.setTag(position);

            // getCouponText returns an empty string for no coupon; INVISIBLE rather than GONE
            // keeps the badge's space so rows line up.
            String showCouponText = getCouponText(item);
            if (!showCouponText.equals("")) {
                dealFL.setVisibility(View.VISIBLE);
                dealTV.setText(getCouponText(item));
            } else {
                dealFL.setVisibility(View.INVISIBLE);
            }

            // favStatus 1 means favourite; any other value shows the button unselected.
            favBtn.setSelected(item.getFavStatus() == 1);
            float currentPrice = 0f;

            // Only the percentage coupon type changes the shown price. For it, getSpecialPrice is
            // read as a percent: price 50 with special "20" gives 50 - 50 × 0.20 = 40.
            boolean isAbleToSetSpecialPrice = "specificproductpercentage".equalsIgnoreCase(item.getCouponType());
            if (isAbleToSetSpecialPrice) {
                try {
                    currentPrice = item.getPrice() - (item.getPrice() * (Float.parseFloat(item.getSpecialPrice())/100));
                } catch (Exception exception) {
                    exception.printStackTrace();
                    currentPrice = item.getPrice();
                }
                // The original price is shown struck through next to the discounted one; in the
                // example above "₪50" is struck and "₪40" is the main price.
                String intPriceString = "₪" + (int) Math.floor(item.getPrice());
                specialPriceTv.setVisibility(View.VISIBLE);
                specialPriceTv.setText(intPriceString);
                specialPriceTv.setPaintFlags(specialPriceTv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                currentPrice = item.getPrice();
                specialPriceTv.setVisibility(View.GONE);
            }
            // Math.floor plus the int cast drops the fraction, so 39.9 shows as "₪39".
            String intPriceString = "₪" + (int) Math.floor(currentPrice);
            priceTV.setText(intPriceString);

            String updatedDescriptionString;
            // Any language other than "en" uses the alternate name, falling back to the default
            // name when it is null.
            if (languageToLoad.equalsIgnoreCase("en")) {
                updatedDescriptionString = item.getName();
            } else {
                updatedDescriptionString = item.getNameH() != null ? item.getNameH() : item.getName();
            }

            productNameTV.setText(updatedDescriptionString);

            String piecesString = "";
            // Stock of five or fewer shows a "pieces left" note, with negative stock shown as 0;
            // above five the note is an empty string so recycled rows lose any old text.
            if (item.getQuantity() <= 5) {
                if (item.getQuantity() < 0) {
                    piecesString = "0 " + context.getResources().getString(R.string.pieces_left);
                } else {
                    piecesString = item.getQuantity() + " " + context.getResources().getString(R.string.pieces_left);
                }
            }

            piecesTV.setText(piecesString);

            // A cart quantity of one or more swaps the add button for the quantity editor showing
            // that count; null counts as not in the cart.
            if ((item.getCartQuantity() != null && item.getCartQuantity() >= 1)) {
                add2BasketBtn.setVisibility(View.GONE);
                clEditQuantity.setVisibility(View.VISIBLE);
                amountTv.setText(String.valueOf(item.getCartQuantity()));
            } else {
                add2BasketBtn.setVisibility(View.VISIBLE);
                clEditQuantity.setVisibility(View.GONE);

                // With no stock the button shows "not available" on a grey background and stops
                // taking clicks; the else branch restores the yellow style, text and clickability
                // for recycled rows.
                if (item.getQuantity() <= 0) {
                    add2BasketBtn.setText(itemView.getContext().getResources().getString(R.string.not_available));
                    add2BasketBtn.setBackgroundColor(Color.parseColor("#EAEAEA"));
                    add2BasketBtn.setClickable(false);
                } else {
                    add2BasketBtn.setBackgroundColor(context.getResources().getColor(R.color.theme_yellow));
                    add2BasketBtn.setClickable(true);

                    add2BasketBtn.setText(itemView.getContext().getResources().getString(R.string.add_to_basket));
                    add2BasketBtn.setVisibility(View.VISIBLE);
                    clEditQuantity.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onClick(View v) {
            // Tapping the image opens details for the product at the holder's current binding
            // position.
            if (v.getId() == productIV.getId()) {
                Log.d("onclickcalled ", getBindingAdapterPosition() + " prdct imgvw");
                ProductItem item = productsList.get(getBindingAdapterPosition());
                listener.goToProductDetails(item);
            } else if (v.getId() == favBtn.getId()) {
                Log.d("onclickcalled ", getBindingAdapterPosition() + " fav btn");
                // Favouriting needs the stored isUserSignedIn flag; without it only a toast is
                // shown and nothing changes.
                boolean isUserSignedIn = prefs.getBoolean("isUserSignedIn", false);
                if (!isUserSignedIn) {
                    Toast.makeText(context, context.getResources().getString(R.string.sign_in_first), Toast.LENGTH_SHORT).show();
                } else {
                    ProductItem item = productsList.get(getBindingAdapterPosition());
                    // Adding a favourite is applied locally first (selected state, animation,
                    // favStatus 1) and then sent; removing one goes through a confirmation dialog.
                    if (item.getFavStatus() == 0) {
                        favBtn.setSelected(true);
                        favBtn.likeAnimation();
                        item.setFavStatus(1);
                        callUpdateFavStatusApi(item);
                    } else {
                        openConfirmUnfavPopUp(getBindingAdapterPosition());
                    }
                }
            }
        }
    }

    /**
     * Shows a yes/no dialog for removing a favourite. Yes sets favStatus to 0 for the item at the
     * given position, sends the update and redraws every row so the button loses its selected
     * state; no only closes the dialog.
     */
    public void openConfirmUnfavPopUp(int favStatusToChangePosition) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.pop_up_confirm_unfav);
        dialog.setCancelable(true);

        // Sets the window width after setContentView so the dialog spans the screen width.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Button yesBtn = dialog.findViewById(R.id.yes_btn);
        Button noBtn = dialog.findViewById(R.id.no_btn);
        yesBtn.setOnClickListener(view -> {
            dialog.dismiss();
            ProductItem item = productsList.get(favStatusToChangePosition);
            item.setFavStatus(0);
            callUpdateFavStatusApi(item);
            notifyDataSetChanged();
        });
        noBtn.setOnClickListener(view -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Sends an add of one unit for the product and re-enables clickedBtn when any response or
     * failure arrives. On status 200 it refreshes the basket count, updates the cart expiry and
     * timer, and, if a payload is present, copies its cart and stock quantities into the list item
     * at productToChangePosition. productIV may be null, which skips the fly animation.
     */
    public void callAdd2BasketApi(View clickedBtn, String productID, String driverID, String boxID, int productToChangePosition, ImageView productIV) {
        RetroApiInterface apiService =
                RetroApiClient.getClient().create(RetroApiInterface.class);

        // The quantity sent is always 1; the new total comes back in the payload.
        Call<JsonObject> call = apiService.addToBasketNew("coupon_status", userID, deviceID, productID, 1, driverID, boxID);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                clickedBtn.setClickable(true);
                clickedBtn.setEnabled(true);
                //Normal responses
                if (response.body() != null) {
                    // The body's own "status" field decides the outcome, separate from the HTTP
                    // code, which only decides whether a body is present.
                    if (response.body().has("status") && response.body().get("status").getAsInt() == 200) {
                        listener.callGetBasketCountApi();


                        // keep the longest cart expiry seen so far
                        if (currentExpiryTime != -1) {
                            if (currentExpiryTime < productsList.get(productToChangePosition).getCartExpireTime()) {
                                currentExpiryTime = productsList.get(productToChangePosition).getCartExpireTime();
                            }
                        } else {
                            currentExpiryTime = productsList.get(productToChangePosition).getCartExpireTime();
                        }

                        long currentTime = Calendar.getInstance().getTimeInMillis();
                        Date currentDateAndTime = new Date(currentTime);
                        // Expiry is in seconds, so it is multiplied by 1000L; the long literal
                        // keeps the product in long arithmetic.
                        Date expiryDateAndTime = new Date(currentTime + (currentExpiryTime * 1000L));
                        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss a");

                        Log.e("UC", ("Current Time : " + format.format(currentDateAndTime) + " Expiry Time : " + format.format(expiryDateAndTime)));

                        // The expiry date is stored as text in the "dd-MM-yyyy HH:mm:ss a"
                        // pattern, so anything reading it back must parse that pattern; the timer
                        // is then restarted with the full span in milliseconds.
                        AppPreference.Companion.getInstance(context).setCartExpiryTime(format.format(expiryDateAndTime));
                        timerStart.startTimer(currentExpiryTime * 1000L);


                        if (response.body().has("payload")) {
                            if ( productIV != null) {
                                startFlyAnimation.OnStartFlyAnimation(productIV);
                            } //product successfully added to cart
                            // The payload is parsed as a ProductItem only to take its cart and
                            // stock quantities; other fields of the list item are left unchanged.
                            ProductItem newItem = new Gson().fromJson(response.body().get("payload").getAsJsonObject().toString(), new TypeToken<ProductItem>() {
                            }.getType());
                            // The index was captured when the request was sent, so the update goes
                            // to whatever item sits at that position when the response arrives.
                            productsList.get(productToChangePosition).setCartQuantity(newItem.getCartQuantity());
                            productsList.get(productToChangePosition).setQuantity(newItem.getQuantity());
                            notifyItemChanged(productToChangePosition);
                            updateProductListener.emitData(productsList.get(productToChangePosition));

                        }
                    } else if (response.body().has("status") && response.body().get("status").getAsInt() == 401) {
                        listener.logoutFromApp();
                    } else {
                        // Other statuses show the server's "message" if present, else the generic
                        // text, then refresh the basket count so the badge matches the server.
                        String serverResponse = context.getResources().getString(R.string.something_wrong_message);
                        if (response.body().get("message") != null) {
                            serverResponse = response.body().get("message").getAsString();
                        }
                        CommonMethods.showPopUpWithOk(serverResponse, context);
                        listener.callGetBasketCountApi();
                    }
                }

                //Error responses
                else {
                    // No body means a non-success HTTP code; the error body is parsed as Common
                    // only to detect a 401. A read or parse error is only printed, and no popup is
                    // shown.
                    try {
                        ResponseBody errorBody = response.errorBody();
                        Gson gson = new Gson();
                        Common errorResponse = gson.fromJson(errorBody.string(), Common.class);
                        if (errorResponse != null && errorResponse.getStatus() != null && errorResponse.getStatus() == 401) {
                            listener.logoutFromApp();
                        } else {
                            CommonMethods.showPopUpWithOk(context.getResources().getString(R.string.something_wrong_message), context);
                        }
                    } catch (IOException | JsonParseException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                // Network failure restores the button, hides any progress dialog and shows the
                // generic error.
                clickedBtn.setClickable(true);
                clickedBtn.setEnabled(true);
                listener.hidePD();
                CommonMethods.showPopUpWithOk(context.getResources().getString(R.string.something_wrong_message), context);
                //Called when failed to hit the API
            }
        });
    }

    /**
     * Implemented by the screen that owns the adapter; it receives the product image view to
     * animate toward the cart after a first add.
     */
    public interface StartFlyAnimation {
        void OnStartFlyAnimation(View view);
    }

    /**
     * Decrements the product's cart quantity by one. Success follows the same steps as
     * callAdd2BasketApi, minus the fly animation. Status 400 with the message "No Product in cart
     * to delete" reloads the whole product list, since the local count no longer matches the
     * server.
     */
    public void callRemoveQuantityOfProductApi(ImageButton minusBtn, String productID, String driverID, String boxID, int productToChangePosition) {
        RetroApiInterface apiService =
                RetroApiClient.getClient().create(RetroApiInterface.class);

        Call<JsonObject> call = apiService.deleteQuantityOfProduct(userID, deviceID, productID, driverID, boxID);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                minusBtn.setEnabled(true);
                minusBtn.setClickable(true);
                //Normal responses
                if (response.body() != null) {
                    if (response.body().has("status") && response.body().get("status").getAsInt() == 200) {
                        listener.callGetBasketCountApi();

                        if (currentExpiryTime != -1) {
                            if (currentExpiryTime < productsList.get(productToChangePosition).getCartExpireTime()) {
                                currentExpiryTime = productsList.get(productToChangePosition).getCartExpireTime();
                            }
                        } else {
                            currentExpiryTime = productsList.get(productToChangePosition).getCartExpireTime();
                        }

                        long currentTime = Calendar.getInstance().getTimeInMillis();
                        Date expiryDateAndTime = new Date(currentTime + (currentExpiryTime * 1000L));
                        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss a");

                        AppPreference.Companion.getInstance(context).setCartExpiryTime(format.format(expiryDateAndTime));
                        timerStart.startTimer(currentExpiryTime * 1000L);


                        if (response.body().has("payload"))
                        {
                            ProductItem newItem = new Gson().fromJson(response.body().get("payload").getAsJsonObject().toString(), new TypeToken<ProductItem>() {
                            }.getType());
                            productsList.get(productToChangePosition).setCartQuantity(newItem.getCartQuantity());
                            productsList.get(productToChangePosition).setQuantity(newItem.getQuantity());
                            notifyItemChanged(productToChangePosition);
                            updateProductListener.emitData(productsList.get(productToChangePosition));

                        }
                    } else if (response.body().has("status") && response.body().get("status").getAsInt() == 400) {
                        // This reads "message" without a null check, so a 400 body needs that
                        // field.
                        if (response.body().get("message").getAsString().equalsIgnoreCase("No Product in cart to delete")) {
                            listener.getProductsList();
                        } else {
                            CommonMethods.showPopUpWithOk(context.getResources().getString(R.string.something_wrong_message), context);
                            listener.callGetBasketCountApi();
                        }
                    } else {
                        String serverResponse = context.getResources().getString(R.string.something_wrong_message);

                        // Other statuses show the server's message, else the generic text.
                        if (response.body().get("message") != null) {
                            serverResponse = response.body().get("message").getAsString();
                        }
                        CommonMethods.showPopUpWithOk(serverResponse, context);
                        listener.callGetBasketCountApi();
                    }
                }

                //Error responses
                else {
                    try {
                        ResponseBody errorBody = response.errorBody();
                        Gson gson = new Gson();
                        Common errorResponse = gson.fromJson(errorBody.string(), Common.class);
                        if (errorResponse != null && errorResponse.getStatus() != null && errorResponse.getStatus() == 401) {
                            listener.logoutFromApp();
                        } else {
                            CommonMethods.showPopUpWithOk(context.getResources().getString(R.string.something_wrong_message), context);
                        }
                    } catch (IOException | JsonParseException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                minusBtn.setEnabled(true);
                minusBtn.setClickable(true);
                listener.hidePD();
                CommonMethods.showPopUpWithOk(context.getResources().getString(R.string.something_wrong_message), context);
                //Called when failed to hit the API
            }
        });
    }

    /**
     * Sends the item's current favStatus; the local value has already been changed by the caller.
     * Only a 401 in the body has an effect (logout); other responses and failures leave the local
     * state as set.
     */
    public void callUpdateFavStatusApi(ProductItem updatedProductItem) {

        RetroApiInterface apiService =
                RetroApiClient.getClient().create(RetroApiInterface.class);

        Call<Common> call = apiService.updateFavStatus(deviceID, updatedProductItem.getFavStatus(), updatedProductItem.getProductID(), updatedProductItem.getDriverId(), updatedProductItem.getBoxId(), userID);

        call.enqueue(new Callback<Common>() {
            @Override
            public void onResponse(@NonNull Call<Common> call, @NonNull Response<Common> response) {
                if (response.body() != null && response.body().getStatus() != null && response.body().getStatus() == 401) {
                    listener.logoutFromApp();
                }
            }


            @Override
            public void onFailure(@NonNull Call<Common> call, @NonNull Throwable t) {
                //Called when failed to hit the API
            }
        });
    }

    /**
     * Removes the whole product from the cart, used when the minus button is pressed at a quantity
     * of one. On status 200 with a payload it copies the returned quantities, refreshes the basket
     * count, hides the progress dialog and stops the cart timer. Other body statuses show
     * response.message(), the HTTP reason text, instead of a server message.
     */
    public void callRemoveItemApi(ImageButton minusBtn, String productID, int deletedProductItemPosition, String boxID, String driverID) {

        RetroApiInterface apiService =
                RetroApiClient.getClient().create(RetroApiInterface.class);

        Call<JsonObject> call = apiService.removeProductNew(userID, deviceID, productID, boxID, driverID);

        call.enqueue(new Callback<JsonObject>()
        {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                minusBtn.setEnabled(true);
                minusBtn.setClickable(true);
                //Normal responses
                if (response.body() != null) {
                    if (response.body().has("status") && response.body().get("status").getAsInt() == 200) {
                        if (response.body().has("payload"))
                        {
                            ProductItem newItem = new Gson().fromJson(response.body().get("payload").getAsJsonObject().toString(), new TypeToken<ProductItem>() {
                            }.getType());
                            productsList.get(deletedProductItemPosition).setCartQuantity(newItem.getCartQuantity());
                            productsList.get(deletedProductItemPosition).setQuantity(newItem.getQuantity());
                            notifyItemChanged(deletedProductItemPosition);
                            listener.callGetBasketCountApi();
                            listener.hidePD();
                            // Stopping the timer here does not reset currentExpiryTime, so the
                            // next add still compares against the largest expiry seen so far.
                            timerStart.stopTimer();
                            updateProductListener.emitData(productsList.get(deletedProductItemPosition));

                        }
                    } else {
                        listener.hidePD();
                        String serverResponse = context.getResources().getString(R.string.something_wrong_message);
                        CommonMethods.showPopUpWithOk(response.message(), context);
                    }
                }

                //Error responses
                else {
                    try {
                        ResponseBody errorBody = response.errorBody();
                        Gson gson = new Gson();
                        Common errorResponse = gson.fromJson(errorBody.string(), Common.class);
                        if (errorResponse != null && errorResponse.getStatus() != null && errorResponse.getStatus() == 401) {
                            listener.logoutFromApp();
                        } else {
                            CommonMethods.showPopUpWithOk(context.getResources().getString(R.string.something_wrong_message), context);
                        }
                    } catch (IOException | JsonParseException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                minusBtn.setEnabled(true);
                minusBtn.setClickable(true);
                listener.hidePD();
                CommonMethods.showPopUpWithOk(context.getResources().getString(R.string.something_wrong_message), context);
                //Called when failed to hit the API
            }
        });
    }

    /**
     * Maps a coupon type to its badge text: null or empty gives "", the three "N plus one" types
     * give "1+1", "2+1" and "3+1", the percentage type gives for example "20%\nOFF" on two lines,
     * and any unknown type is shown as is.
     */
    private String getCouponText(ProductItem item) {
        String couponText = "";
        if (item.getCouponType() == null || item.getCouponType().equalsIgnoreCase("")) {
            return couponText;
        }
        // The switch on strings matches case-sensitively, unlike the equalsIgnoreCase check in
        // bind, so a percentage type in other letter case falls to default and shows the raw type.
        switch (item.getCouponType()) {
            case "oneplusone":
                couponText = "1+1";
                break;
            case "twoplusone":
                couponText = "2+1";
                break;
            case "threeplusone":
                couponText = "3+1";
                break;
            case "specificproductpercentage":
                couponText = item.getSpecialPrice() + "%\n" + "OFF";
                break;
            default:
                couponText = item.getCouponType();
        }
        return couponText;
    }
}
