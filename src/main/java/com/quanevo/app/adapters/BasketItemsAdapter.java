/*
 * Shows the user's basket in a RecyclerView and pushes quantity changes to the server. Each row's
 * plus, minus and delete buttons go through ViewHolder.onClick to callAdd2BasketApi,
 * callRemoveQuantityOfProductApi or callRemoveItemApi. These enqueue Retrofit calls carrying the
 * user and device IDs read from shared preferences in the constructor. On a 200 reply the
 * callbacks copy the server's counts into the shared list, redraw, pass the item to
 * updateProductListener, restart the cart countdown through productTimer and ask listener to
 * reload the basket. A "401" status in an error body logs the user out, and other failures end in
 * a popup.
 */
package com.quanevo.app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.quanevo.app.Interfaces.BasketItemsInterface;
import com.quanevo.app.Interfaces.UpdateProductListener;
import com.quanevo.app.Models.Common;
import com.quanevo.app.Models.ProductItem;
import com.quanevo.app.R;
import com.quanevo.app.Utils.CommonMethods;
import com.quanevo.app.activities.UCApplication;
import com.quanevo.app.api.RetroApiClient;
import com.quanevo.app.api.RetroApiInterface;
import com.quanevo.app.customInterface.OnTimerStart;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BasketItemsAdapter extends RecyclerView.Adapter<BasketItemsAdapter.ViewHolder> {

    /**
     * Shared with the caller by reference. The callbacks index into it by the position captured at
     * tap time, and emptyBasket clears it in place.
     */
    private List<ProductItem> basketProducts;
    private LayoutInflater mInflater;
    private String clickedProduct_driverID;
    private String clickedProduct_boxID;
    private Context context;
    public int clickedProductID;
    public int clickedProduct_maxQuantity;
    public int currentAmountSet;
    public BasketItemsInterface listener;
    /**
     * Every ViewHolder constructor assigns this field, so it holds the plus button of the most
     * recently created row. The add callbacks toggle the tapped row's button, passed to them.
     */
    ImageButton addButton;
    private SharedPreferences.Editor editor;
    private SharedPreferences prefs;
    private String selectedLanguage = "en";
    private String deviceID = "";
    private String userID = "";
    UpdateProductListener updateProductListener;
    OnTimerStart productTimer;

    // data is passed into the constructor
    public BasketItemsAdapter(Context context, List<ProductItem> basketProducts, String clickedProduct_driverID, String clickedProduct_boxID, BasketItemsInterface listener, UpdateProductListener updateProductListener, OnTimerStart productTimer) {
        this.mInflater = LayoutInflater.from(context);
        this.basketProducts = basketProducts;
        this.context = context;
        this.clickedProduct_driverID =  clickedProduct_driverID;
        this.clickedProduct_boxID =  clickedProduct_boxID;
        this.listener = listener;
        editor = context.getSharedPreferences("my_prefs", Context.MODE_PRIVATE).edit();
        prefs = context.getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        // Language, device ID and user ID are read once here. A later change to these preferences
        // only takes effect in a newly built adapter.
        selectedLanguage = prefs.getString("langSelected", "en");
        deviceID = prefs.getString("deviceID", "");
        userID = prefs.getString("userID", "");
        this.updateProductListener = updateProductListener;
        this.productTimer = productTimer;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.basket_item, parent, false);
        return new ViewHolder(view);
    }
    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        Log.d("adapter position = ", Integer.toString(position));
        holder.bind(position);
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // Shrinks to zero after emptyBasket, because that clears this same list.
        return basketProducts.size();
    }

    /**
     * Sends the literal "coupon_status" with the user, device, product, quantity, driver and box
     * IDs. The addButton parameter shadows the field, so both callbacks re-enable the exact button
     * that onClick disabled before the call. Example: a tap on row 2 captures itemPosition 2. If
     * the reply payload carries cartQuantity 3, row 2 in the list is set to 3 and redrawn.
     */
    public void callAdd2BasketApi(String productId, int quantity, String driverId, String boxId, final int itemPosition, ImageButton addButton) {
        RetroApiInterface retroApiInterface = RetroApiClient.getClient().create(RetroApiInterface.class);
        Call<JsonObject> call = retroApiInterface.addToBasketNew("coupon_status",this.userID, this.deviceID, productId , quantity, driverId, boxId);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                Log.e("ADD BUTTON CLICK","Add button click enable");
                // Runs before any status check, so the button becomes tappable again on success,
                // on server error and on logout alike.
                addButton.setClickable(true);
                // log the user out when the session has expired
                if (response.errorBody() != null) {
                    try {
                        // A "401" status in the error body logs the user out. An unreadable or
                        // non-JSON error body is only logged, and the generic message follows.
                        if (new JSONObject(response.errorBody().string()).get("status").toString().equalsIgnoreCase("401")) {
                            ((UCApplication) addButton.getContext().getApplicationContext()).logout();
                        }
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Retrofit leaves body() null for an unsuccessful HTTP reply. An error reply
                // therefore also reaches the generic popup below, even after the logout above.
                if(response!=null && response.body()!=null) {
                    if (response.body().has("status") && response.body().get("status").getAsInt() == 200) {
                        if(response.body().has("payload")) {
                            Gson gson = new Gson();
                            // The payload is parsed as a whole ProductItem. Only its cart quantity
                            // and remaining stock are copied onto the existing entry, so the
                            // entry's other fields stay as they were.
                            ProductItem productItem = gson.fromJson(response.body().get("payload").getAsJsonObject().toString(), new TypeToken<ProductItem>() {
                            }.getType());
                            basketProducts.get(itemPosition).setCartQuantity(productItem.getCartQuantity());
                            basketProducts.get(itemPosition).setQuantity(productItem.getQuantity());
                            notifyItemChanged(itemPosition);
                            updateProductListener.emitData(basketProducts.get(itemPosition));
                            // The expire time is multiplied by 1000 before being passed on. For
                            // example, 900 becomes 900000.
                            productTimer.startTimer(basketProducts.get(itemPosition).getCartExpireTime() * 1000);
                        }
                        // Runs on every 200 reply, whether or not a payload came back.
                        listener.refreshBasketData();
                    } else {
                        // Falls back to the generic message only when the reply's HTTP status
                        // message is null.
                        String message = context.getResources().getString(R.string.something_wrong_message);
                        if(response.message()!=null)
                            message = response.message();
                        CommonMethods.showPopUpWithOk(message, context);
                    }
                }else{
                    CommonMethods.showPopUpWithOk(context.getResources().getString(R.string.something_wrong_message), context);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Only this failure path hides the progress indicator; the success branches leave
                // that to refreshBasketData or the popup.
                listener.hidePD();
                addButton.setClickable(true);
                Log.e("ADD BUTTON CLICK","Add button click enable");
                CommonMethods.showPopUpWithOk(context.getResources().getString(R.string.something_wrong_message), context);
            }
        });
    }

    /**
     * Reached from the minus button when the cart quantity is above 1. The counts to show come
     * from the reply payload, not from local arithmetic. This path does not disable the minus
     * button, so nothing here re-enables it.
     */
    public void callRemoveQuantityOfProductApi(String productId, int quantity, String driverId, String boxId, final int productIndex) {
        RetroApiInterface retroApiInterface = RetroApiClient.getClient().create(RetroApiInterface.class);
        Call<JsonObject> call = retroApiInterface.deleteQuantityOfProduct(this.userID, this.deviceID, productId , driverId, boxId);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // log the user out when the session has expired
                if (response.errorBody() != null) {
                    try {
                        // The logout context comes from the adapter's addButton field, not from a
                        // parameter.
                        if (new JSONObject(response.errorBody().string()).get("status").toString().equalsIgnoreCase("401")) {
                            ((UCApplication) addButton.getContext().getApplicationContext()).logout();
                        }
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                    }
                }
                if(response != null && response.body() != null) {
                    if (response.body().has("status") && response.body().get("status").getAsInt() == 200) {
                        // Unlike the add call, the basket reload is requested before the payload's
                        // counts are applied to the row.
                        listener.refreshBasketData();
                        if (response.body().has("payload")) {
                            Gson gson = new Gson();
                            ProductItem productItem = gson.fromJson(response.body().get("payload").getAsJsonObject().toString(), new TypeToken<ProductItem>() {
                            }.getType());
                            basketProducts.get(productIndex).setCartQuantity(productItem.getCartQuantity());
                            basketProducts.get(productIndex).setQuantity(productItem.getQuantity());
                            notifyItemChanged(productIndex);
                            updateProductListener.emitData(basketProducts.get(productIndex));
                            productTimer.startTimer(basketProducts.get(productIndex).getCartExpireTime() * 1000);
                        }
                    } else {
                        String message = context.getResources().getString(R.string.something_wrong_message);
                        if (response.message() != null) {
                            message = response.message();
                        }
                        CommonMethods.showPopUpWithOk(message, context);
                    }

                } else {
                    CommonMethods.showPopUpWithOk(context.getResources().getString(R.string.something_wrong_message), context);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                listener.hidePD();
                CommonMethods.showPopUpWithOk(context.getResources().getString(R.string.something_wrong_message), context);
            }
        });
    }

    /**
     * Removes a whole product line. The box ID is passed before the driver ID here, the reverse of
     * the other two calls. The reply is decoded as Common rather than as a raw JsonObject.
     */
    public void callRemoveItemApi(ProductItem Item) {
        RetroApiInterface retroApiInterface = RetroApiClient.getClient().create(RetroApiInterface.class);
        Call<Common> call = retroApiInterface.removeProduct(this.userID, this.deviceID, Item.getProductID(), Item.getBoxId(), Item.getDriverId());
        call.enqueue(new Callback<Common>() {
            @Override
            public void onResponse(Call<Common> call, Response<Common> response) {
                // Null for an error reply, which then falls to the generic popup after the 401
                // check.
                Common common = response.body();
                // log the user out when the session has expired
                if (response.errorBody() != null) {
                    try {
                        if (new JSONObject(response.errorBody().string()).get("status").toString().equalsIgnoreCase("401")) {
                            ((UCApplication) addButton.getContext().getApplicationContext()).logout();
                        }
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (common != null) {
                    if (common.getStatus() == 200) {
                        // The deleted item's remaining stock is copied onto the passed item. This
                        // method does not take the item out of basketProducts itself.
                        // notifyDataSetChanged redraws every row, since the removal can shift
                        // positions.
                        ProductItem productItem = common.getDeletedItem();
                        Item.setQuantity(productItem.getQuantity());
                        updateProductListener.emitData(Item);
                        productTimer.startTimer(Item.getCartExpireTime() * 1000);
                        listener.refreshBasketData();
                        notifyDataSetChanged();

                    } else {
                        // A non-200 status hides the progress indicator and shows the server's own
                        // message.
                        listener.hidePD();
                        CommonMethods.showPopUpWithOk(common.getMessage(), context);
                    }

                } else {
                    CommonMethods.showPopUpWithOk(context.getResources().getString(R.string.something_wrong_message), context);
                }
            }

            @Override
            public void onFailure(Call<Common> call, Throwable t) {
                // A network failure shows only the popup.
                CommonMethods.showPopUpWithOk(context.getResources().getString(R.string.something_wrong_message), context);
            }
        });
    }

    /**
     * A null list does nothing. Otherwise clearing in place also empties the caller's list, and
     * every row is redrawn.
     */
    public void emptyBasket() {
        if(basketProducts != null){
            basketProducts.clear();
            notifyDataSetChanged();
        }
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Timer and flag belong to the holder, not to a basket item.
         */
        private CountDownTimer productDeleteTimer;
        ImageView itemImgVw;
        TextView itemNameTxtVw;
        TextView quantityTxtVw;
        TextView itemPriceTxtVw;
        ImageButton deleteButton;
        ImageButton minusButton;
        boolean isDeleteTimerRunning = false;

        ViewHolder(View itemView) {
            super(itemView);
            itemImgVw = itemView.findViewById(R.id.item_ImgVw);
            itemNameTxtVw = itemView.findViewById(R.id.item_name_txtVw);
            quantityTxtVw = itemView.findViewById(R.id.quantity_TxtVw);
            itemPriceTxtVw = itemView.findViewById(R.id.item_price_txtVw);
            deleteButton = itemView.findViewById(R.id.delete_ImgBtn);
            minusButton = itemView.findViewById(R.id.minus_btn);
            addButton = itemView.findViewById(R.id.plus_btn);
            // All three buttons share this holder as their listener, and onClick tells them apart
            // by view id.
            addButton.setOnClickListener(ViewHolder.this);
            minusButton.setOnClickListener(ViewHolder.this);
            deleteButton.setOnClickListener(ViewHolder.this);
        }

        void bind(int pos) {

            ProductItem productItem = basketProducts.get(pos);

            if (selectedLanguage.equalsIgnoreCase("en")) {
                itemNameTxtVw.setText(productItem.getName());
            } else {
                itemNameTxtVw.setText(productItem.getNameH());
            }

            // With the "specificproductpercentage" coupon, the special price is read as a
            // percentage off. For example, price 50 and special "20" give 50 - 50 × 0.2 = 40,
            // floored and times cart quantity 3, which shows "₪ 120". If the percentage cannot be
            // parsed, the exception is only logged and the full price is used.
            if (productItem.getCouponType()!=null && productItem.getCouponType().equalsIgnoreCase("specificproductpercentage")) {
                double specialPrice = productItem.getPrice();
                try {
                    specialPrice = productItem.getPrice() - productItem.getPrice() * (Float.parseFloat(productItem.getSpecialPrice()) / 100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                itemPriceTxtVw.setText("₪ " + (int)(Math.floor(specialPrice) * productItem.getCartQuantity()));
            } else {
                // The price is floored before multiplying. For example, 19.9 with cart quantity 2
                // shows "₪ 38".
                itemPriceTxtVw.setText("₪ " + (int)(Math.floor(productItem.getPrice()) * productItem.getCartQuantity()));
            }

            // A zero price replaces either computed text with "Free", whatever the coupon.
            if (productItem.getPrice() == 0){
                itemPriceTxtVw.setText("Free");
            }

            // At cart quantity 1 or below, the minus button is greyed and made unclickable, so one
            // unit cannot be removed with it.
            if (productItem.getCartQuantity() <= 1) {
                minusButton.setClickable(false);
                minusButton.setImageResource(R.drawable.minus_grey);
            }else {
                minusButton.setClickable(true);
                minusButton.setVisibility(View.VISIBLE);
                minusButton.setImageResource(R.drawable.minus_black);
            }

            // An empty basket item type means an ordinary product: its image is loaded and its
            // cart quantity shown. Any other type shows the gift icon and a blank quantity.
            String img = productItem.getBasketItemType();
            if (img.equalsIgnoreCase("")) {
                String imageLocation =  productItem.getImage();
                // A relative image path gets the fixed server prefix. A value starting with "http"
                // is used unchanged.
                String fullURL = "http://203.0.113.10:8000/" + imageLocation;
                if (imageLocation.startsWith("http")) {
                    fullURL = imageLocation;
                }
                // Shows the placeholder both while loading and on error, and keeps both original
                // and transformed images in the disk cache. circleCrop below is applied after
                // these options.
                RequestOptions requestOptions = new RequestOptions()
                        .centerCrop()
                        .placeholder(R.drawable.ic_placeholder_white)
                        .error(R.drawable.ic_placeholder_white)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .priority(Priority.HIGH);
                Glide.with(itemView.getContext())
                        .load(Uri.parse(fullURL))
                        .apply(requestOptions)
                        .circleCrop()
                        .into(itemImgVw);
                quantityTxtVw.setText(Integer.toString(productItem.getCartQuantity()));
            } else {
                itemImgVw.setImageDrawable(itemView.getContext().getResources().getDrawable(R.mipmap.offer_gift_icon));
                quantityTxtVw.setText(" ");
            }

        }

        @Override
        public void onClick(View v) {
            switch (v.getId())
            {
                case R.id.plus_btn:
                    ProductItem productItem1 = basketProducts.get(getAdapterPosition());

                    // getQuantity is the stock left to add. At zero or below, only the
                    // no_more_in_box popup appears and no call is made.
                    if(productItem1.getQuantity() <= 0){
                        CommonMethods.showPopUpWithOk(context.getResources().getString(R.string.no_more_in_box), context);
                    }else {
                        Log.e("ADD BUTTON CLICK","Add button click disable");
                        // The tapped button stays disabled until callAdd2BasketApi's callback
                        // re-enables it. This stops a second add from starting while one is still
                        // pending.
                        v.setClickable(false);
                        callAdd2BasketApi(productItem1.getProductID(), 1, productItem1.getDriverId(), productItem1.getBoxId(), getPosition(), (ImageButton) v);
                    }
                    break;
                case R.id.minus_btn:
                    ProductItem productItem2 = basketProducts.get(getAdapterPosition());
                    // Above 1 the quantity is reduced through the server. Otherwise the whole
                    // product is removed.
                    if (productItem2.getCartQuantity() > 1) {
                        callRemoveQuantityOfProductApi(productItem2.getProductID(), 1, productItem2.getDriverId(), productItem2.getBoxId(), getPosition());
                    } else {
                        callRemoveItemApi(productItem2);
                    }
                    break;
                case R.id.delete_ImgBtn:
                    // a second tap within two seconds confirms the delete
                    if (isDeleteTimerRunning) {

                        ProductItem productItem = basketProducts.get(getAdapterPosition());
                        callRemoveItemApi(productItem);
                    } else {
                        Toast.makeText(context, context.getResources().getString(R.string.msg_delete_product), Toast.LENGTH_SHORT).show();
                        // The flag is set from onTick, not here. It turns true when the first tick
                        // arrives just after start and is reset in onFinish after 2000 ms. A tap
                        // before that first tick starts another timer instead of deleting.
                        productDeleteTimer = new CountDownTimer(2000, 1000) {

                            public void onTick(long millisUntilFinished) {
                                Log.e("UC_USER", "PASSED SECONDS :: " + millisUntilFinished);
                                isDeleteTimerRunning = true;
                            }

                            public void onFinish() {
                                Log.e("UC_USER", "TIMER COMPLETED");
                                isDeleteTimerRunning = false;
                            }
                        }.start();

                    }
                    break;
                default:
                    break;
            }

        }
    }
}
