/*
 * Shows a list of orders as rows, each with its status, amount, payment method, pickup address
 * and, while the order is pending, a live countdown to its pickup time. The full list passed in
 * stays in myOrdersList, and createAndShowFilteredList copies either the pending or the finished
 * orders into filteredList. getItemCount and every binding read filteredList. Each ViewHolder
 * binds one order; tapping its expansion area flips the order's own expanded flag, so a later bind
 * redraws the same open or closed state. An open row nests a product list, a discount list built
 * from the order's coupons and per-product percentage discounts, and a tip line.
 */
package com.quanevo.app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quanevo.app.Interfaces.OnRemoveCoupon;
import com.quanevo.app.Models.DiscountModel;
import com.quanevo.app.Models.OrderCouponModel;
import com.quanevo.app.Models.OrderDatum;
import com.quanevo.app.Models.ProductInOrderExpansion;
import com.quanevo.app.R;
import com.quanevo.app.Utils.CommonMethods;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The transaction type decides the status shown, the filter tab and whether a countdown runs: 0,
 * 1, 4, 5, 6 and 7 mean pending, 3 means cancelled, and any other non-null value means delivered.
 */
public class OrdersListAdapter extends RecyclerView.Adapter<OrdersListAdapter.ViewHolder> {

    /**
     * Created once from the constructor's context and reused for every row inflation.
     */
    private LayoutInflater mInflater;
    /**
     * Used for strings, colours, drawables, toasts and the nested adapters, and held for the
     * adapter's whole life.
     */
    private Context context;
    /**
     * The rows on screen. createAndShowFilteredList replaces this list with a new one, so adapter
     * positions index this list and never myOrdersList.
     */
    public List<OrderDatum> filteredList;
    /**
     * The unfiltered source. The filter reads it on every call and does not change it.
     */
    public List<OrderDatum> myOrdersList;

    // data is passed into the constructor
    public OrdersListAdapter(Context context, List<OrderDatum> myOrdersList) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        // The source list must be set before the filter call below, because that call loops over
        // it.
        this.myOrdersList = myOrdersList;
        // Starts on tab 1, so only pending orders show until another tab is chosen. This call also
        // makes filteredList non-null before getItemCount can run.
        createAndShowFilteredList(1);
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.orders_rv_item_2, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // bind looks up the order itself in filteredList by this position.
        holder.bind(position);
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // Counts the filtered rows, not the full order list.
        return filteredList.size();
    }

    // a row leaving the list (scrolled away, filtered out, the list replaced) stops its countdown
    @Override
    public void onViewRecycled(ViewHolder holder) {
        if (holder.timer != null) holder.timer.cancel();
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, OnRemoveCoupon {

        TextView driverNameTV, deliveryDateTV, orderStatusTV, orderIdTV, orderAmountTV, paymentTypeTV, addressTV, tvTimeLeft, invoice_no;
        TextView ivTipImage, tvTipAmount, tvTip;
        ConstraintLayout tipLayout;
        ImageView orderExpandBtn, ivCouponImage, ivLocation;
        RecyclerView orderExpansionRV;
        LinearLayout llExpansion;
        SharedPreferences prefs;
        String languageToLoad;
        RecyclerView orderDiscountRV;
        // The countdown this holder runs for the order it shows; stopped when it shows another
        CountDownTimer timer;

        /**
         * Looks up every view once per holder. Only llExpansion gets this holder as its click
         * listener.
         */
        ViewHolder(View itemView) {
            super(itemView);
            driverNameTV = itemView.findViewById(R.id.driver_name_tv);
            deliveryDateTV = itemView.findViewById(R.id.delivery_date_tv);
            orderStatusTV = itemView.findViewById(R.id.order_status_tv);
            orderIdTV = itemView.findViewById(R.id.order_id_tv);
            orderAmountTV = itemView.findViewById(R.id.order_amount_tv);
            paymentTypeTV = itemView.findViewById(R.id.payment_type_tv);
            addressTV = itemView.findViewById(R.id.address_tv);
            tvTimeLeft = itemView.findViewById(R.id.tv_time_left);
            orderExpandBtn = itemView.findViewById(R.id.expand_order_imgBtn);
            ivLocation = itemView.findViewById(R.id.iv_location);
            orderExpansionRV = itemView.findViewById(R.id.order_expansion_rv);
            llExpansion = itemView.findViewById(R.id.ll_expansion);
            llExpansion.setOnClickListener(this);
            orderDiscountRV = itemView.findViewById(R.id.order_discount_rv);
            invoice_no = itemView.findViewById(R.id.invoice_no);
            tipLayout = itemView.findViewById(R.id.tip_layout);
            tvTipAmount = itemView.findViewById(R.id.tv_tip_amount);
            ivTipImage = itemView.findViewById(R.id.iv_tip_image);
            tvTip = itemView.findViewById(R.id.tv_tip);

            // The language is read once, when the holder is created, so a holder keeps the name
            // language it started with even if the stored choice changes later.
            prefs = context.getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
            languageToLoad = prefs.getString("langSelected", "en");



        }

        /**
         * Fills every view from the order at this filtered position. For an order flagged as
         * expanded, it also rebuilds the nested product and discount lists, which onClick
         * otherwise builds when the row is opened.
         */
        void bind(final int position) {
            final OrderDatum myOrder = filteredList.get(position);
            // Stops the countdown left over from the order this holder showed before, so that
            // countdown cannot keep writing into tvTimeLeft over the new order.
            if (timer != null) timer.cancel();
            // Only "en" (in any case) shows getBoxName; any other stored language shows
            // getBoxNameH.
            if(languageToLoad.equalsIgnoreCase("en")) {
                driverNameTV.setText(myOrder.getBoxName());
            }else{
                driverNameTV.setText(myOrder.getBoxNameH());
            }
            invoice_no.setText(myOrder.getInvoice());
            String dateToDisplay = CommonMethods.timestampStringToDateString(myOrder.getOrderTime());
            deliveryDateTV.setText(Html.fromHtml(dateToDisplay));

            String orderStatus = "";
            // With a null type this whole block is skipped: the status text, its icon, the colours
            // and tvTimeLeft keep whatever the holder had, and orderStatus stays empty for the
            // nested adapters.
            if(myOrder.getTransactionType() != null) {
                // The same set of pending types also decides the tab in createAndShowFilteredList
                // and the status in onClick, so a change here has to be made in all three places.
                if (myOrder.getTransactionType() == 0 || myOrder.getTransactionType() == 1 ||
                        myOrder.getTransactionType() == 4 || myOrder.getTransactionType() == 5 ||
                        myOrder.getTransactionType() == 6 || myOrder.getTransactionType() == 7) {
                    orderStatus = context.getString(R.string.active);
                    tvTimeLeft.setVisibility(View.VISIBLE);

                    Date currentDate = new Date();

                    // Order times arrive as UTC text without a zone suffix, which is why the
                    // parser gets a fixed zone.
                    SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    sourceFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                    SimpleDateFormat targetFormat = new SimpleDateFormat("EEEE, dd MMM yyyy HH:mm", Locale.US);
                    targetFormat.setTimeZone(TimeZone.getDefault());

                    try {
                        // Parse the order time

                        Date orderTime = sourceFormat.parse(myOrder.getOrderTime());
                        // Reformat the order time in the target format and time zone
                        String orderTimeString = targetFormat.format(orderTime);
                        // The round trip through targetFormat, which has minutes but no seconds,
                        // truncates the time to the whole minute in the device zone. For example,
                        // 10:15:42 becomes 10:15:00, so the countdown counts from the start of
                        // that minute.
                        orderTime = targetFormat.parse(orderTimeString);
                        // Log the order time
                        Log.e("UC_USER", "ORDER TIME :: " + sourceFormat.format(orderTime));

                        // Add the pickup time (in seconds) to the order time
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(orderTime);
                        // The pickup time is a number of seconds held as text, and only its whole
                        // part is added. For example, "90.5" parses to 90.5, prints as "90.5", and
                        // splits to 90 seconds.
                        Double d_pickupTime = Double.parseDouble(myOrder.getPickupTime());
                        String numAsString = String.valueOf(d_pickupTime);
                        String[] arr = numAsString.split("\\.");
                        int n_pickupTime = Integer.parseInt(arr[0]);

                        calendar.add(Calendar.SECOND, n_pickupTime);

                        // Format the pickup time
                        String pickupTimeString = targetFormat.format(calendar.getTime());

                        // Format the current time and log both
                        String currentDateString = sourceFormat.format(currentDate);

                        Log.e("UC_USER", "CURRENT TIME ::" + currentDateString + "PICKUP TIME :: " + pickupTimeString);

                        // Check if the pickup time is after the current time
                        if (currentDate.before(calendar.getTime())) {
                            // Start a timer with the time between now and the pickup time
                            startTimer(calendar.getTime().getTime() - currentDate.getTime());
                        } else {
                            // If the pickup time is not after the current time, set the time left to "00:00" and show the view
                            tvTimeLeft.setText("00:00");
                            tvTimeLeft.setVisibility(View.VISIBLE);
                        }
                    } catch (ParseException e) {
                        // Handle any parsing exceptions
                        e.printStackTrace();
                    }


                } else if (myOrder.getTransactionType() == 3) {
                    orderStatus = context.getString(R.string.cancelled);
                    // Finished orders hide the countdown with INVISIBLE, which keeps its space in
                    // the row layout.
                    tvTimeLeft.setVisibility(View.INVISIBLE);
                } else {
                    orderStatus = context.getString(R.string.delivered);
                    tvTimeLeft.setVisibility(View.INVISIBLE);
                }
                // The status string chosen above picks the look: pending rows get the yellow dot
                // and primary colours, all others get no icon and grey.
                if (orderStatus.equalsIgnoreCase(context.getString(R.string.active))) {
                    Drawable img = ContextCompat.getDrawable(context, R.drawable.yellow_circle);
                    orderStatusTV.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
                    enableItem();
                } else {
                    orderStatusTV.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    disableItem();
                }
                orderStatusTV.setText(orderStatus);
            }

            orderIdTV.setText("" + myOrder.getOrderNo());
            double orderTotalAmount = myOrder.getTotal();
            // The cast drops the fraction without rounding, so a total of 49.9 shows as 49 after
            // the currency symbol.
            int roundedOffAmount = (int) orderTotalAmount;
            String currencySymbol = context.getResources().getString(R.string.currency_symbol);
            currencySymbol = currencySymbol + roundedOffAmount;
            orderAmountTV.setText(currencySymbol);

            // Payment method codes 0, 4, 5, 6 and 7 each have their own label; every other code
            // shows the cod string.
            if(myOrder.getTransaction_method() == 0) {
                paymentTypeTV.setText("credit card");
            } else if (myOrder.getTransaction_method() == 4) {
                paymentTypeTV.setText(context.getResources().getString(R.string.paid));
            } else if (myOrder.getTransaction_method() == 5) {
                paymentTypeTV.setText(context.getResources().getString(R.string.google_pay));
            } else if (myOrder.getTransaction_method() == 6) {
                paymentTypeTV.setText("bit");
            } else if (myOrder.getTransaction_method() == 7) {
                paymentTypeTV.setText(context.getResources().getString(R.string.txt_Tranzilla));
            } else {
                paymentTypeTV.setText(context.getResources().getString(R.string.cod));
            }

            addressTV.setText(myOrder.getPickupAddress());

            // The expanded flag lives on the order model, so a holder reused for another order
            // draws that order's state, not the state of the order it showed before.
            if(myOrder.getIsExpanded()) {
                orderExpandBtn.setImageDrawable(context.getDrawable(R.drawable.ic_arrow_up_new));
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
                orderExpansionRV.setLayoutManager(linearLayoutManager);
                // The nested product adapter is rebuilt on each bind and given the status text,
                // which is empty when the type is null.
                OrderExpansionAdapter adapter = new OrderExpansionAdapter(context, myOrder.getProducts(), orderStatus);
                orderExpansionRV.setAdapter(adapter);

                // Stays null when there are no coupons, though withProductDiscounts may still
                // create it.
                ArrayList<DiscountModel> discountList = null;
                if (myOrder.getCoupons() != null && myOrder.getCoupons().size() > 0) {
                    for (int index = 0; index < myOrder.getCoupons().size(); index++) {
                        if (discountList == null)
                            discountList = new ArrayList<DiscountModel>();
                        double couponDisc = 0;
                        // A percentage coupon's amount is that share of the order total: discount
                        // "10" on a total of 200 gives 20.
                        if (myOrder.getCoupons().get(index).getCoupon_type().equalsIgnoreCase("percentage")) {
                            double total = myOrder.getTotal();
                            couponDisc = Float.parseFloat(myOrder.getCoupons().get(index).getDiscount()) / 100 * total;
                            couponDisc = (float) couponDisc;
                            // A zero result falls back to the order total itself, so a "0"
                            // percentage on a total of 200 lists 200. With a zero total the amount
                            // stays 0.
                            if (couponDisc == 0) {
                                couponDisc = orderTotalAmount;
                            }
                        } else if (myOrder.getCoupons().get(index).getCoupon_type().equalsIgnoreCase("fixeddiscount")) {
                            couponDisc = Float.parseFloat(myOrder.getCoupons().get(index).getDiscount());
                        } else {
                            couponDisc = Float.parseFloat(myOrder.getCoupons().get(index).getDiscount());
                        }

                        // Only percentage coupons carry their raw percent in this field, such as
                        // 10f for "10"; every other type passes 0.
                        float discPrice = 0f;
                        if (myOrder.getCoupons().get(index).getCoupon_type().equalsIgnoreCase("percentage")) {
                            discPrice = Float.parseFloat(myOrder.getCoupons().get(index).getDiscount());
                        }
                        Log.e("UC_USER", "Total discount " + couponDisc);
                        discountList.add(new DiscountModel(myOrder.getCoupons().get(index).getCoupon_name(),
                                myOrder.getCoupons().get(index).getCoupon_name_h(), couponDisc,
                                myOrder.getCoupons().get(index).getCoupon_type(),
                                "", discPrice, myOrder.getCoupons().get(index).getDriver_id(), myOrder.getCoupons().get(index).getPrice()));

                    }
                }
                // The products' own percentage discounts are appended after the coupons, so
                // coupons always come first in the list.
                discountList = withProductDiscounts(myOrder, discountList);

                // A null tip hides the tip line; otherwise the tip is shown as a whole number.
                if(myOrder.getTip() != null) {
                    tipLayout.setVisibility(View.VISIBLE);
                    String total = "";
                    try{
                        float tip = Float.parseFloat(myOrder.getTip());
                        // floor drops the fraction, so "12.7" shows as 12. Text that does not
                        // parse is shown unchanged.
                        int wholeTip = (int) Math.floor(tip);
                        total = ""+wholeTip;
                    } catch (Exception e) {
                        e.printStackTrace();
                        total = myOrder.getTip();
                    }
                    tvTipAmount.setText(context.getString(R.string.currency_symbol) + " " + total);

                    tvTipAmount.setText(context.getString(R.string.currency_symbol) + " " + total);
                    // A tip that comes out as "0", such as "0.4" after flooring, hides the line
                    // again.
                    if (total.equalsIgnoreCase("0")){
                        tipLayout.setVisibility(View.GONE);
                    } else {
                        tipLayout.setVisibility(View.VISIBLE);
                    }
                } else { tipLayout.setVisibility(View.GONE); }
                
                if (discountList != null && discountList.size() > 0) {
                    // Finds the first percentage entry whose discount is exactly 100. For that
                    // entry, the list shows the amount computed by getFullDiscountPrice instead of
                    // its own price.
                    int selectedItem = -1;
                    for (int index = 0; index < discountList.size(); index++) {
                        if (discountList.get(index).getDiscountType().equalsIgnoreCase("percentage") && discountList.get(index).getDiscount() == 100f) {
                            selectedItem = index;
                            break;
                        }
                    }
                    if (selectedItem != -1) {
                        discountList.get(selectedItem).setDiscountPrice(getFullDiscountPrice(myOrder));
                    }
                    orderDiscountRV.setHasFixedSize(true);
                    LinearLayoutManager layoutManager = new LinearLayoutManager(context);
                    orderDiscountRV.setLayoutManager(layoutManager);
                    // The holder itself is passed to the discount adapter as its OnRemoveCoupon
                    // listener.
                    DiscountListAdapter discountAdapter = new DiscountListAdapter(context, discountList, 0.0, true, orderStatus, this);
                    orderDiscountRV.setAdapter(discountAdapter);
                    orderDiscountRV.setVisibility(View.VISIBLE);
                } else {
                    orderDiscountRV.setVisibility(View.GONE);
                }
            } else {
                orderExpandBtn.setImageDrawable(context.getDrawable(R.drawable.ic_arrow_down_new));
                // A collapsed row drops the nested product adapter and hides the discount and tip
                // views.
                orderExpansionRV.setAdapter(null);
                orderDiscountRV.setVisibility(View.GONE);
                tipLayout.setVisibility(View.GONE);
            }
        }

        /**
         * Shows a countdown of duration milliseconds in tvTimeLeft, ticking once a second. The
         * timer is kept in the field so that bind and onViewRecycled can cancel it.
         */
        public void startTimer(long duration) {
            try {
                tvTimeLeft.setVisibility(View.VISIBLE);
                // A duration of 1 ms or less shows "00:00" without starting a timer.
                if (duration > 1) {
                    timer = new CountDownTimer(duration, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            Log.e("UC_USER", "Remaining Seconds :: " + millisUntilFinished);
                            // Splits the remaining time into hours, minutes and seconds. For
                            // example, 3725000 ms is 3725 s, which gives 1 hour, then 125 s for 2
                            // minutes and 5 seconds, shown as "01:02:05". Under an hour it shows
                            // only minutes and seconds, such as "02:05".
                            int seconds = (int) (millisUntilFinished / 1000);
                            int minutes, hours;
                            hours = seconds / 3600;
                            seconds = seconds - (hours * 60 * 60);
                            minutes = seconds / 60;
                            seconds = seconds - minutes * 60;

                            if (hours > 0)
                                tvTimeLeft.setText(String.format("%02d", hours) + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
                            else
                                tvTimeLeft.setText(String.format("%02d", minutes) + ":" + String.format("%02d", seconds));

                            // show message now
                            if (hours == 0 && minutes == 0 && seconds == 10) {
                                // Only a tick that reads exactly ten seconds left, with zero hours
                                // and minutes, shows this toast.
                                Toast.makeText(context, context.getString(R.string.pickup_time_over), Toast.LENGTH_SHORT).show();
                            }
                        }

                        // Finishing does not reset the text, so tvTimeLeft keeps whatever the last
                        // tick wrote.
                        @Override
                        public void onFinish() {
                            // Timer finished
                            Log.e("UC_USER", "Timer finished");
                        }
                    }.start();

                } else {
                    tvTimeLeft.setText("00:00");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Works out the amount left on an order that has a 100% percentage coupon: the product
         * prices after their own percentage discounts, minus every non-percentage coupon.
         */
        public float getFullDiscountPrice(OrderDatum myOrder) {
            float total = 0, discount = 0;
            int couponCount = 0;
            // Each product adds price times quantity. A specificproductpercentage product first
            // loses its percent, so a price of 20 with special "25" adds 15 per unit.
            for (int index = 0; index < myOrder.getProducts().size(); index++) {
                if (myOrder.getProducts().get(index).getCouponType() != null &&
                        myOrder.getProducts().get(index).getCouponType().equalsIgnoreCase("specificproductpercentage")) {
                    double price = myOrder.getProducts().get(index).getPrice();
                    try {
                        price = myOrder.getProducts().get(index).getPrice() -
                                (myOrder.getProducts().get(index).getPrice() * (Float.parseFloat(myOrder.getProducts().get(index).getSpecialPrice()) / 100));
                    } catch (Exception e) {
                        // A special price that does not parse leaves that product at full price.
                        e.printStackTrace();
                    }
                    total += price * myOrder.getProducts().get(index).getQuantity();
                } else {
                    total += myOrder.getProducts().get(index).getPrice() * myOrder.getProducts().get(index).getQuantity();
                }
            }
            // getCoupons is read without a null check. bind and onClick only call this method
            // after finding a "percentage" entry, and such entries come only from coupons, so the
            // list exists at that point.
            for (couponCount = 0; couponCount < myOrder.getCoupons().size(); couponCount++) {
                // Percentage coupons are skipped; fixeddiscount and any other type subtract their
                // value. For example, products totalling 50 with a fixed coupon "5" give 45.
                if (!myOrder.getCoupons().get(couponCount).getCoupon_type().equalsIgnoreCase("percentage")) {
                    if (myOrder.getCoupons().get(couponCount).getCoupon_type().equalsIgnoreCase("fixeddiscount"))
                        discount += Float.parseFloat(myOrder.getCoupons().get(couponCount).getDiscount());
                    else
                        discount += Float.parseFloat(myOrder.getCoupons().get(couponCount).getDiscount());
                }
            }
            // The result is not clamped, so it goes below zero when the coupons exceed the
            // products.
            float actualTotal = total - discount;
            Log.e("UC_USER", "Total : " + total + " Total Discount : " + discount + " Result : " + actualTotal);
            return actualTotal;
        }


        /** discountList (made if null) with the order's products' own percentage discounts added after it. */
        ArrayList<DiscountModel> withProductDiscounts(OrderDatum myOrder, ArrayList<DiscountModel> discountList) {
            // Returns the list it was given, or null when it was given null and no product
            // qualifies. Putting the constant first in equalsIgnoreCase means a product with a
            // null coupon type is simply skipped.
            if (myOrder.getProducts() != null && myOrder.getProducts().size() > 0) {
                for (int index = 0; index < myOrder.getProducts().size(); index++) {
                    ProductInOrderExpansion orderExp = myOrder.getProducts().get(index);
                    if ("specificproductpercentage".equalsIgnoreCase(orderExp.getCouponType())) {
                        if (discountList == null)
                            discountList = new ArrayList<DiscountModel>();
                        // The amount is price times percent times quantity: a price of 20, special
                        // "25" and quantity 2 give 10.
                        float discPrices = orderExp.getPrice() * (Float.parseFloat(orderExp.getSpecialPrice()) / 100) * orderExp.getQuantity();
                        Log.e("UC", "Discount Price : " + discPrices);
                        // The first name is the percent followed by "% OFF", such as "25% OFF",
                        // and the second is the product's H name followed by "% OFF". The percent
                        // field is 0, and the amount is passed again as the last value.
                        discountList.add(new DiscountModel(orderExp.getSpecialPrice() + "% OFF",
                                orderExp.getProductNameH() + "% OFF", discPrices,
                                orderExp.getCouponType(), "", 0f, myOrder.getDriverId(), discPrices));
                    }
                }
            }
            return discountList;
        }

        /**
         * Toggles the order between open and closed. Opening builds the same nested lists as bind
         * and stores the flag on the order, so later binds of this position agree with what was
         * shown.
         */
        @Override
        public void onClick(View view){
            // A row being laid out again (the list just refreshed) has no position yet
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            OrderDatum myOrder = filteredList.get(getAdapterPosition());
            // Only clicks whose view id matches the expansion views do anything.
            if (view.getId() == llExpansion.getId() || view.getId() == orderExpandBtn.getId()){
                if (!myOrder.getIsExpanded()){
                    orderExpandBtn.setImageDrawable(context.getDrawable(R.drawable.ic_arrow_up_new));
                    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
                    orderExpansionRV.setLayoutManager(linearLayoutManager);
                    String orderStatus = "";
                    // The product list is attached only when the type is known; with a null type,
                    // neither the product list nor the discount list is set up.
                    if (myOrder.getTransactionType() != null) {
                        if (myOrder.getTransactionType() == 0 || myOrder.getTransactionType() == 1 ||
                                myOrder.getTransactionType() == 4 || myOrder.getTransactionType() == 5 ||
                                myOrder.getTransactionType() == 6 || myOrder.getTransactionType() == 7) {
                            orderStatus = context.getString(R.string.active);
                        } else if (myOrder.getTransactionType() == 3) {
                            orderStatus = context.getString(R.string.cancelled);
                        } else {
                            orderStatus = context.getString(R.string.delivered);
                        }
                        OrderExpansionAdapter adapter = new OrderExpansionAdapter(context, myOrder.getProducts(), orderStatus);
                        orderExpansionRV.setAdapter(adapter);
                    }
                    ArrayList<DiscountModel> discountList = null;
                    // The flag is stored on the order, so a later bind of this position redraws
                    // the row open.
                    myOrder.setIsExpanded(true);

                    if (myOrder.getCoupons() != null && myOrder.getCoupons().size() > 0) {
                        for (int index = 0; index < myOrder.getCoupons().size(); index++) {
                            if (discountList == null)
                                discountList = new ArrayList<DiscountModel>();
                            double couponDisc = 0;
                            // Unlike bind, a parse failure here is caught and leaves that coupon's
                            // amount at 0.
                            try {
                                if (myOrder.getCoupons().get(index).getCoupon_type().equalsIgnoreCase("percentage")) {
                                    double total = myOrder.getTotal();
                                    couponDisc = Float.parseFloat(myOrder.getCoupons().get(index).getDiscount()) / 100 * total;
                                    couponDisc = (float) couponDisc;
                                    // Here a zero percentage amount falls back to
                                    // getOrderActualTotal, the sum over products, rather than the
                                    // order's stored total that bind uses.
                                    if (couponDisc == 0)
                                        couponDisc = getOrderActualTotal(myOrder);
                                } else if (myOrder.getCoupons().get(index).getCoupon_type().equalsIgnoreCase("fixeddiscount"))
                                    couponDisc = Float.parseFloat(myOrder.getCoupons().get(index).getDiscount());
                                else
                                    couponDisc = Float.parseFloat(myOrder.getCoupons().get(index).getDiscount());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            float discPrice = 0f;
                            if (myOrder.getCoupons().get(index).getCoupon_type().equalsIgnoreCase("percentage"))
                                discPrice = Float.parseFloat(myOrder.getCoupons().get(index).getDiscount());

                            // A null H name becomes empty text here, whereas bind passes the name
                            // through as it is.
                            String couponName = "";
                            if (myOrder.getCoupons().get(index).getCoupon_name_h() != null)
                                couponName = myOrder.getCoupons().get(index).getCoupon_name_h();
                            Log.e("UC_USER", "Total discount " + couponDisc);
                            discountList.add(new DiscountModel(myOrder.getCoupons().get(index).getCoupon_name(),
                                    couponName, couponDisc, myOrder.getCoupons().get(index).getCoupon_type(),
                                    "", discPrice, myOrder.getCoupons().get(index).getDriver_id(), myOrder.getCoupons().get(index).getPrice()));
                        }
                    }
                    // The products' own percentage discounts follow the coupons, as bind lists them
                    discountList = withProductDiscounts(myOrder, discountList);

                    if (myOrder.getTip() != null) {
                        tipLayout.setVisibility(View.VISIBLE);
                        String total = "";
                        try {
                            // Here the tip is rounded rather than floored, so "12.7" shows as 13,
                            // and "0.4" shows as 0, which hides the line.
                            total = String.format("%.0f", Float.parseFloat(myOrder.getTip()));
                        } catch (Exception e) {
                            e.printStackTrace();
                            total = myOrder.getTip();
                        }
                        tvTipAmount.setText(context.getString(R.string.currency_symbol) + " " + total);

                        if (total.equalsIgnoreCase("0")){
                            tipLayout.setVisibility(View.GONE);
                        } else {
                            tipLayout.setVisibility(View.VISIBLE);
                        }
                    } else { tipLayout.setVisibility(View.GONE); }

                    // The status is worked out again, with the same mapping, for the discount
                    // adapter.
                    if (myOrder.getTransactionType() != null) {
                        if (myOrder.getTransactionType() == 0 || myOrder.getTransactionType() == 1 ||
                                myOrder.getTransactionType() == 4 || myOrder.getTransactionType() == 5 ||
                                myOrder.getTransactionType() == 6 || myOrder.getTransactionType() == 7) {
                            orderStatus = context.getString(R.string.active);
                        } else if (myOrder.getTransactionType() == 3) {
                            orderStatus = context.getString(R.string.cancelled);
                        } else {
                            orderStatus = context.getString(R.string.delivered);
                        }
                        if (discountList != null && discountList.size() > 0) {
                            int selectedItem = -1;
                            for (int index = 0; index < discountList.size(); index++) {
                                if (discountList.get(index).getDiscountType().equalsIgnoreCase("percentage") && discountList.get(index).getDiscount() == 100f) {
                                    selectedItem = index;
                                    break;
                                }
                            }
                            if (selectedItem != -1) {
                                discountList.get(selectedItem).setDiscountPrice(getFullDiscountPrice(myOrder));
                            }
                            orderDiscountRV.setHasFixedSize(true);
                            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
                            orderDiscountRV.setLayoutManager(layoutManager);
                            DiscountListAdapter discountAdapter = new DiscountListAdapter(context, discountList, 0.0, true, orderStatus, this);
                            orderDiscountRV.setAdapter(discountAdapter);
                            orderDiscountRV.setVisibility(View.VISIBLE);
                        } else {
                            orderDiscountRV.setVisibility(View.GONE);
                        }
                    }

                } else {
                    // Closing clears the flag on the order and hides the nested lists and tip
                    // line, matching what a collapsed bind draws.
                    orderExpandBtn.setImageDrawable(context.getDrawable(R.drawable.ic_arrow_down_new));
                    orderExpansionRV.setAdapter(null);
                    myOrder.setIsExpanded(false);

                    orderDiscountRV.setVisibility(View.GONE);
                    tipLayout.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onRemove(DiscountModel discountData) {
        }

        /**
         * Greys the texts and icon tints of finished orders. bind calls either this or enableItem
         * for every order whose type is set, so a reused holder does not carry over the previous
         * row's colours.
         */
        private void disableItem() {
            tvTip.setTextColor(context.getResources().getColor(R.color.grey_color_2));
            ivTipImage.setTextColor(context.getResources().getColor(R.color.grey_color_2));

            driverNameTV.setTextColor(context.getResources().getColor(R.color.grey_color_2));
            deliveryDateTV.setTextColor(context.getResources().getColor(R.color.grey_color_2));
            orderStatusTV.setTextColor(context.getResources().getColor(R.color.grey_color_2));

            orderIdTV.setTextColor(context.getResources().getColor(R.color.grey_color_2));
            orderAmountTV.setTextColor(context.getResources().getColor(R.color.grey_color_2));
            paymentTypeTV.setTextColor(context.getResources().getColor(R.color.grey_color_2));

            addressTV.setTextColor(context.getResources().getColor(R.color.grey_color_2));
            tvTipAmount.setTextColor(context.getResources().getColor(R.color.grey_color_2));

            orderExpandBtn.setImageTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.grey_color_2)));
            ivLocation.setImageTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.grey_color_2)));
        }

        /**
         * Pending orders get primary-coloured text and theme_yellow icon tints.
         */
        private void enableItem() {
            tvTip.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            ivTipImage.setTextColor(context.getResources().getColor(R.color.colorPrimary));

            driverNameTV.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            deliveryDateTV.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            orderStatusTV.setTextColor(context.getResources().getColor(R.color.colorPrimary));

            orderIdTV.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            orderAmountTV.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            paymentTypeTV.setTextColor(context.getResources().getColor(R.color.colorPrimary));

            addressTV.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            tvTipAmount.setTextColor(context.getResources().getColor(R.color.colorPrimary));

            orderExpandBtn.setImageTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.theme_yellow)));
            ivLocation.setImageTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.theme_yellow)));
        }

    }

    /**
     * Builds a fresh filteredList from myOrdersList and redraws every row. An order with a null
     * type counts as not pending, so it lands on tab 0, and any tab value other than 1 behaves
     * like 0.
     */
    public void createAndShowFilteredList(int selectedTab){
        filteredList = new ArrayList<>();
        // 0 keeps the delivered and cancelled orders, 1 the pending (active) ones, as bind tells them
        for (OrderDatum order : myOrdersList) {
            Integer type = order.getTransactionType();
            boolean active = type != null && (type == 0 || type == 1 || type == 4 || type == 5 || type == 6 || type == 7);
            if (active == (selectedTab == 1)) filteredList.add(order);
        }
        notifyDataSetChanged();
    }




    /**
     * Sums each product's quantity times its unit price, where a non-empty special price replaces
     * the price. For example, a price of 20 with special "15" and quantity 2 adds 30. Only onClick
     * uses it, as the fallback for a zero percentage coupon.
     */
    float getOrderActualTotal(OrderDatum datum) {
        float total = 0;
        for (int index = 0; index < datum.getProducts().size(); index++) {
            float price = datum.getProducts().get(index).getPrice();
            if (datum.getProducts().get(index).getSpecialPrice() != null && !datum.getProducts().get(index).getSpecialPrice().equalsIgnoreCase(""))
                price = Float.parseFloat(datum.getProducts().get(index).getSpecialPrice());
            total += price * datum.getProducts().get(index).getQuantity();
        }
        return total;
    }


    private String getCouponText(OrderCouponModel model) {
        {
            return "";
        }
    }
}
