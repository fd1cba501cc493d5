/*
 * Displays a list of ProductNotification coupons in a RecyclerView. onCreateViewHolder inflates
 * one row layout per holder, and onBindViewHolder hands the position to ViewHolder.bind, which
 * fills the row according to the notification's type. Each row's view-more button expands or
 * collapses the long description locally, reading its label strings through the context passed to
 * the constructor. The list is kept by reference, so getItemCount follows the caller's list size.
 */
package com.quanevo.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quanevo.app.Models.ProductNotification;
import com.quanevo.app.R;

import java.util.List;

/**
 * Recycler View Adapter that displays the list of available coupons to the logged-in user.
 */

public class AvailableCouponsListAdapter extends RecyclerView.Adapter<AvailableCouponsListAdapter.ViewHolder> {

    /**
     * Held by reference and read by position in bind; the adapter never adds to or removes from
     * it.
     */
    private List<ProductNotification> productNotifications;
    private LayoutInflater mInflater;
    private Context context;


    // data is passed into the constructor
    public AvailableCouponsListAdapter(Context context, List<ProductNotification> productNotifications) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.productNotifications = productNotifications;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.available_coupons_list_item, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the textview in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(position);
    }

    // gets the number of rows
    @Override
    public int getItemCount() {
        return productNotifications.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        TextView couponTitleTV;
        TextView couponCodeTV;
        TextView couponShortDescTV;
        TextView couponLongDescTV;
        TextView viewMoreBtn;

        ViewHolder(View itemView) {
            super(itemView);
            couponTitleTV = itemView.findViewById(R.id.coupon_title_tv);
            couponCodeTV = itemView.findViewById(R.id.coupon_code_tv);
            couponShortDescTV = itemView.findViewById(R.id.coupon_short_desc_tv);
            couponLongDescTV = itemView.findViewById(R.id.coupon_long_desc_tv);
            viewMoreBtn = itemView.findViewById(R.id.view_more_btn);
            // The holder is its own click listener, and onClick only acts when the clicked view's
            // id matches the view-more button.
            viewMoreBtn.setOnClickListener(this);
        }

        void bind(int position){
            ProductNotification productNotification = productNotifications.get(position);
            String type = productNotification.getType();
            // A "user_discount" row titles itself with the coupon type and shows the code. It sets
            // the code view VISIBLE again because a recycled holder may have hidden it while
            // showing a "product_discount" row. A product discount titles the row with the product
            // name and hides the code. Both types put the content in the long description.
            if (type.equals("user_discount")){
                couponTitleTV.setText(productNotification.getCouponType());
                couponCodeTV.setText(productNotification.getCouponCode());
                couponCodeTV.setVisibility(View.VISIBLE);
                couponLongDescTV.setText(productNotification.getContent());
            } else if (type.equals("product_discount")){
                couponTitleTV.setText(productNotification.getProductName());
                couponCodeTV.setVisibility(View.GONE);
                couponLongDescTV.setText(productNotification.getContent());
            }
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == viewMoreBtn.getId()){
                // The max-lines value is the only expanded or collapsed state. At exactly 2 the
                // text opens to 100 lines and the label becomes view_less. Any other value
                // collapses it back to 2 lines with the view_more label.
                if (couponLongDescTV.getMaxLines() == 2) {
                    couponLongDescTV.setMaxLines(100);
                    viewMoreBtn.setText(context.getResources().getString(R.string.view_less));
                } else {
                    couponLongDescTV.setMaxLines(2);
                    viewMoreBtn.setText(context.getResources().getString(R.string.view_more));
                }
            }
        }
    }
}
