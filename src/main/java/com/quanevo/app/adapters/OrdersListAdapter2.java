/*
 * Lists orders with date, driver, delivery status and id, each with a button that opens a nested
 * list of that order's products. The products of all orders arrive in one list, and an order's
 * products are picked out by matching order id whenever its row is opened. Whether a row is open
 * is stored on the order itself. Bind therefore rebuilds the nested list for open orders after
 * recycling, while a click flips the flag and updates the holder's views directly.
 */
package com.quanevo.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quanevo.app.Models.OrderDatum;
import com.quanevo.app.Models.ProductInOrderExpansion;
import com.quanevo.app.R;
import com.quanevo.app.Utils.CommonMethods;

import java.util.ArrayList;
import java.util.List;

public class OrdersListAdapter2 extends RecyclerView.Adapter<OrdersListAdapter2.ViewHolder> {

    private LayoutInflater mInflater;
    private Context context;
    private List<OrderDatum> ordersList;
    /**
     * Holds the products of every order together; getProductsWithOrderId filters it each time a
     * row is opened or bound open.
     */
    private List<ProductInOrderExpansion> allProductsList;

    public OrdersListAdapter2(Context context, List<OrderDatum> ordersList, List<ProductInOrderExpansion> allProductsList) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.ordersList = ordersList;
        this.allProductsList = allProductsList;

    }

    // inflates the row layout from xml when needed
    @Override
    public OrdersListAdapter2.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.orders_rv_item_expandable, parent, false);
        return new OrdersListAdapter2.ViewHolder(view);
    }

    // binds the data to the view object in each row
    @Override
    public void onBindViewHolder(OrdersListAdapter2.ViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        return this.ordersList.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView dateTV;
        TextView driverNameTV;
        TextView statusTV;
        TextView orderIdTV;

        ImageButton orderExpandBtn;
        RecyclerView orderExpansionRV;

        ViewHolder(final View itemView) {
            super(itemView);

            dateTV = itemView.findViewById(R.id.date_tv);
            driverNameTV = itemView.findViewById(R.id.driver_name_tv);
            statusTV = itemView.findViewById(R.id.status_tv);
            orderIdTV = itemView.findViewById(R.id.order_id_tv);

            orderExpandBtn = itemView.findViewById(R.id.expand_order_imgBtn);
            orderExpansionRV = itemView.findViewById(R.id.order_expansion_rv);

            orderExpandBtn.setOnClickListener(this);

        }

        public void bind(int position) {

            final OrderDatum order = ordersList.get(position);

            String dateString = CommonMethods.timestampStringToDateString(order.getOrderTime());
            dateTV.setText(dateString);
            driverNameTV.setText(order.getDriverName());

            // Only the exact text 1 counts as delivered; every other value shows as pending.
            if(order.getDeliveredStatus().equals("1")){
                statusTV.setText(context.getString(R.string.delivered));
            } else{
                statusTV.setText(context.getString(R.string.pending));
            }

            orderIdTV.setText(order.getOrderId().toString());

            // Open rows get a fresh layout manager and nested adapter on every bind, because the
            // holder may have shown a different order before being recycled.
            if (order.getIsExpanded()) {
                orderExpandBtn.setImageDrawable(context.getDrawable(R.mipmap.dropdown_arrow_yellow_up));
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
                orderExpansionRV.setLayoutManager(linearLayoutManager);

                List<ProductInOrderExpansion> productInOrderExpansionList = getProductsWithOrderId(order.getOrderId());

                // The empty status passed here is what the nested adapter compares with the active
                // string resource to pick its row colours.
                OrderExpansionAdapter orderExpansionAdapter = new OrderExpansionAdapter(context, productInOrderExpansionList,"");
                orderExpansionRV.setAdapter(orderExpansionAdapter);

            } else {
                orderExpandBtn.setImageDrawable(context.getDrawable(R.mipmap.dropdown_arrow_yellow_down));
                // Removing the adapter empties the nested list, so a recycled holder shows no
                // products from an order it displayed earlier.
                orderExpansionRV.setAdapter(null);
            }
        }

        @Override
        public void onClick(View v) {

            // Reads the order at the holder's current position, not the one that was bound; a row
            // being laid out again or removed has none.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            OrderDatum order = ordersList.get(getAdapterPosition());

            // The holder is registered only on the expand button, so this check is what routes a
            // click to the open and close toggle.
            if (v.getId() == orderExpandBtn.getId()) {
                if (!order.getIsExpanded()) {
                    orderExpandBtn.setImageDrawable(context.getDrawable(R.mipmap.dropdown_arrow_yellow_up));
                    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
                    orderExpansionRV.setLayoutManager(linearLayoutManager);

                    List<ProductInOrderExpansion> productInOrderExpansionList = getProductsWithOrderId(order.getOrderId());

                    OrderExpansionAdapter orderExpansionAdapter = new OrderExpansionAdapter(context, productInOrderExpansionList,"");
                    orderExpansionRV.setAdapter(orderExpansionAdapter);
                    // The flag is set on the order rather than the holder, so the next bind of
                    // this position keeps the row open.
                    order.setIsExpanded(true);
                } else {
                    orderExpandBtn.setImageDrawable(context.getDrawable(R.mipmap.dropdown_arrow_yellow_down));
                    orderExpansionRV.setAdapter(null);
                    order.setIsExpanded(false);
                }
            }
        }

        /**
         * A linear scan over all products that keeps their list order. It returns an empty list
         * when no product has a matching id, which leaves the nested list blank.
         */
        public List<ProductInOrderExpansion> getProductsWithOrderId(String orderId) {
            List<ProductInOrderExpansion> productInOrderExpansionList = new ArrayList<>();

            for(int i = 0; i < allProductsList.size(); i++){
                ProductInOrderExpansion productInOrderExpansion = allProductsList.get(i);
                if(productInOrderExpansion.getOrderId().equals(orderId)){
                    productInOrderExpansionList.add(productInOrderExpansion);
                }
            }

            return productInOrderExpansionList;
        }
    }
}
