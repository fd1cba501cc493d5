/*
 * Shows the products of one order as rows of image, name, quantity and line total. The constructor
 * stores the product list and the order status, and reads the chosen language once from shared
 * preferences. Each bind then loads the image with Glide and picks the name by that language. It
 * also works out a discounted unit price for percentage coupons and colours the row by comparing
 * the status with the active string resource.
 */
package com.quanevo.app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.quanevo.app.Models.ProductInOrderExpansion;
import com.quanevo.app.R;

import java.util.List;

public class OrderExpansionAdapter extends RecyclerView.Adapter<OrderExpansionAdapter.ViewHolder> {


    /**
     * Rows are read straight from this list by position, so its size sets the row count and it
     * must not change without the adapter being notified.
     */
    private List<ProductInOrderExpansion> productsList;
    private LayoutInflater mInflater;
    private Context context;
    SharedPreferences prefs;
    /**
     * Read only in the constructor, so a language picked later shows up only in a new adapter. Any
     * value other than en, in any case, selects the alternate name.
     */
    String languageToLoad;
    /**
     * Compared, ignoring case, with the active string resource on each bind to choose the normal
     * or greyed look for the row.
     */
    private String orderStatus;

    // data is passed into the constructor
    OrderExpansionAdapter(Context context, List<ProductInOrderExpansion> productsList, String orderStatus) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.productsList = productsList;
        this.orderStatus = orderStatus;
        prefs = context.getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        languageToLoad = prefs.getString("langSelected", "en");

    }

    // inflates the row layout from xml when needed
    @Override
    public OrderExpansionAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.order_expansion_rv_item, parent, false);
        return new OrderExpansionAdapter.ViewHolder(view);
    }

    // binds the data to the view object in each row
    @Override
    public void onBindViewHolder(OrderExpansionAdapter.ViewHolder holder, int position) {
        holder.bind(position);

    }

    @Override
    public int getItemCount() {
        return this.productsList.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        ImageView productIV;
        TextView productNameTV;
        TextView productQuantityTV, priceTV;

        ViewHolder(View itemView) {
            super(itemView);

            productIV = itemView.findViewById(R.id.item_ImgVw);
            productNameTV = itemView.findViewById(R.id.item_name_txtVw);
            productQuantityTV = itemView.findViewById(R.id.quantity_TxtVw);
            priceTV = itemView.findViewById(R.id.price_TxtVw);

        }

        public void bind(int position) {
            ProductInOrderExpansion product = productsList.get(position);

            // The stored image path is appended to a fixed server base to form the full address
            // that Glide loads.
            String productImageUrl = "http://203.0.113.10:8000/" + product.getProductImages();

            Log.e("UC", "Image URL : " + productImageUrl);

            // The placeholder shows while loading and also replaces a failed load.
            // DiskCacheStrategy.ALL keeps both the downloaded data and the decoded result on disk,
            // so rows scrolled back into view need not fetch again.
            RequestOptions requestOptions = new RequestOptions()
                    .centerCrop()
                    .placeholder(R.drawable.ic_placeholder_white)
                    .error(R.drawable.ic_placeholder_white)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .priority(Priority.HIGH);

            Glide.with(itemView.getContext())
                    .load(Uri.parse(productImageUrl))
                    .apply(requestOptions)
                    .circleCrop()
                    .into(productIV);

            // English shows the base name. Any other language uses the alternate name and falls
            // back to the base name when the alternate one is null.
            if(languageToLoad.equalsIgnoreCase("en")){
                productNameTV.setText(product.getProductName());
            }
            else {
                if(product.getProductNameH() != null){
                    productNameTV.setText(product.getProductNameH());
                }else {
                    productNameTV.setText(product.getProductName());
                }
            }

            // Starts at the list price, which stays the unit price unless a percentage coupon
            // applies and its value parses.
            double newPrice = product.getPrice();
            if (product.getCouponType() != null && product.getCouponType().equalsIgnoreCase("specificproductpercentage")) {

                if (product.getSpecialPrice() != null) {
                    try {
                        // The special price holds a percent. For example, price 50 with special
                        // price 20 gives a discount of 20 / 100 * 50 = 10 and a unit price of 40.
                        // Text that does not parse as a number lands in the catch, and the full
                        // price is kept.
                        double discount = Float.parseFloat(product.getSpecialPrice()) / 100 * product.getPrice();
                        newPrice = product.getPrice() - discount;
                        Log.e("UC User","New Price :"+ newPrice);


                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }

            productQuantityTV.setText(product.getQuantity().toString());
            // The line total is unit price times quantity, rounded down to a whole number. For
            // example, unit price 12.5 with quantity 3 gives 37.5 and shows as ₪ 37.
            priceTV.setText("₪ " +(int) Math.floor(newPrice * product.getQuantity()));

            if(orderStatus.equalsIgnoreCase(context.getString(R.string.active)))
            { enableViews(); }
            else {disableViews();}

        }

        /**
         * Sets only the three text colours; the image colour filter is left as it is.
         */
        private void enableViews() {
            productNameTV.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            productQuantityTV.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            priceTV.setTextColor(context.getResources().getColor(R.color.colorPrimary));
        }

        /**
         * Greys the text and drains all colour from the image. It is used for any order whose
         * status does not match the active string.
         */
        private void disableViews() {
            productNameTV.setTextColor(context.getResources().getColor(R.color.grey_color_2));
            productQuantityTV.setTextColor(context.getResources().getColor(R.color.grey_color_2));
            priceTV.setTextColor(context.getResources().getColor(R.color.grey_color_2));

            // Make the image grey
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);  //0 means grayscale

            ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);
            productIV.setColorFilter(cf);
        }

        @Override
        public void onClick(View view) {

        }
    }
}
