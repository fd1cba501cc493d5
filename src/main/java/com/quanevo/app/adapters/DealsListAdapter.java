/*
 * A RecyclerView adapter that shows coupon deals from a list of CouponModel and picks one of three
 * row layouts for each coupon type string. getItemViewType maps the type to 0, 1 or 2,
 * onCreateViewHolder inflates the matching holder, and onBindViewHolder casts the holder back by
 * that same code and calls its bind. The percentage-style and buy-X-get-one rows check the static
 * CommonMethods.basketCount on click. The percentage row then passes the coupon to the
 * OnCouponSelect callback, and the buy-X row opens BasketActivity. The language read from shared
 * preferences at construction sets the expiry text prefix.
 */
package com.quanevo.app.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.quanevo.app.Interfaces.OnCouponSelect;
import com.quanevo.app.Models.CouponModel;
import com.quanevo.app.R;
import com.quanevo.app.Utils.CommonMethods;
import com.quanevo.app.activities.BasketActivity;

import org.jetbrains.annotations.NotNull;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class DealsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private LayoutInflater mInflater;
    private List<CouponModel> dealsList;
    private Context context;
    private ProgressDialog pd;
    private OnCouponSelect onCouponSelect;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private String languageToLoad,deviceID,userID;
    /**
     * Preferences are read once here, so later changes to langSelected or the stored IDs only show
     * up in a newly built adapter.
     */
    public DealsListAdapter(Context context, List<CouponModel> dealsList, OnCouponSelect onCouponSelect) {
        mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dealsList = dealsList;
        this.onCouponSelect = onCouponSelect;
        prefs = context.getSharedPreferences(
                "my_prefs", Context.MODE_PRIVATE);
        editor = prefs.edit();
        prefs = context.getSharedPreferences(
                "my_prefs", Context.MODE_PRIVATE);
        languageToLoad = prefs.getString("langSelected", "en"); // en for default

        deviceID = prefs.getString("deviceID", "");
        userID = prefs.getString("userID",null);

    }
    @NotNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case 0:
                view = mInflater.inflate(R.layout.deals_rv_item_0, parent, false);
                return new PercentageTypeViewHolder(view);
            case 1:
                view = mInflater.inflate(R.layout.deals_rv_item_1, parent, false);
                return new GiftTypeViewHolder(view);
            case 2:
                view = mInflater.inflate(R.layout.deals_rv_item_2, parent, false);
                return new BuyXgetXViewHolder(view);
            default:
                view = mInflater.inflate(R.layout.deals_rv_item_0, parent, false);
                return new PercentageTypeViewHolder(view);
        }
    }
    @Override
    public int getItemViewType(int position) {
        // getType() must not be null, or equals throws a NullPointerException while the list is
        // laid out.
        String type = dealsList.get(position).getType();
        Log.e("UC", "Coupon Type :" + type);
        // Matching is exact and case-sensitive here, while bind uses equalsIgnoreCase. So
        // "twoplusone" maps to 2 and "percentage" to 0, but "Percentage" or any unknown string
        // falls to 1, the gift row.
        if (type.equals("percentage") || type.equals("fixeddiscount")) {
            return 0;
        }
        else if (type.equals("nineplusone") || type.equals("twoplusone") || type.equals("threeplusone") || type.equals("oneplusone")) {
            return 2;
        }
        else return 1;
    }

    /**
     * The cast is safe only because onCreateViewHolder built the holder class for the same code
     * that getItemViewType returned for this row.
     */
    @Override
    public void onBindViewHolder(@NotNull RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case 0:
                PercentageTypeViewHolder viewHolder0 = (PercentageTypeViewHolder) holder;
                viewHolder0.bind(position);
                break;
            case 1:
                GiftTypeViewHolder viewHolder1 = (GiftTypeViewHolder) holder;
                viewHolder1.bind(position);
                break;
            case 2:
                BuyXgetXViewHolder viewHolder2 = (BuyXgetXViewHolder) holder;
                viewHolder2.bind(position);
                break;
        }
    }

    public int getItemCount() {
        return dealsList.size();
    }

    public class PercentageTypeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView bigCenterTextTV, dealDescTV;
        Button add2BasketBtn;
        PercentageTypeViewHolder(View itemView) {
            super(itemView);
            bigCenterTextTV = itemView.findViewById(R.id.big_center_text_tv);
            dealDescTV = itemView.findViewById(R.id.deal_description_tv);
            add2BasketBtn = itemView.findViewById(R.id.btn_addToBasket);
            add2BasketBtn.setOnClickListener(this);
        }

        void bind(int position) {
            CouponModel model = dealsList.get(position);
            // Both branches set text, colour and enabled state because holders are reused. A row
            // that was bound as used must be reset when it is rebound to an unused coupon.
            if (model.isApplied()) {
                add2BasketBtn.setText(context.getResources().getString(R.string.txt_used_coupon));
                add2BasketBtn.setBackgroundColor(context.getResources().getColor(R.color.grey_color));
                add2BasketBtn.setEnabled(false);
                add2BasketBtn.setClickable(false);
            } else {
                add2BasketBtn.setText(context.getResources().getString(R.string.apply_coupon));
                add2BasketBtn.setBackgroundColor(context.getResources().getColor(R.color.theme_yellow));
                add2BasketBtn.setEnabled(true);
                add2BasketBtn.setClickable(true);
            }
            String tmpBigCenterText = "";
            // For example, type "percentage" with percentage 20 shows "20%" followed by the off
            // string. Any other type routed here, such as "fixeddiscount" with 15, shows the
            // currency symbol, then 15, then the off string.
            if (model.getType().equalsIgnoreCase("Percentage")) {
                tmpBigCenterText += model.getPercentage() + "%" + context.getResources().getString(R.string.off);
            } else {
                tmpBigCenterText += context.getResources().getString(R.string.currency_symbol) + model.getFixeddiscount() + context.getResources().getString(R.string.off);
            }
            bigCenterTextTV.setText(tmpBigCenterText);
            SimpleDateFormat formatter = null;
            try {
                String dealDescription = "";
                // Both languages use the same dd/MM/yy output pattern, and only the prefix text
                // changes. A new formatter is built on each bind.
                if ("en".equals(languageToLoad)) {
                    formatter = new SimpleDateFormat("dd/MM/yy");
                    dealDescription = "Expires on ";
                }else{
                    formatter = new SimpleDateFormat("dd/MM/yy");
                    dealDescription = "פג תוקף ב ";
                }
                // expire_time must match this pattern, a UTC time. If it does not, ParseException
                // skips setText and the description view keeps its previous text.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date date = dateFormat.parse(model.getExpire_time());
                dealDescription += formatter.format(date);
                dealDescTV.setText(dealDescription);
            } catch (ParseException e) {
                e.printStackTrace();
            }


        }

        /**
         * An empty basket, shown by the shared static basketCount being 0, only gets a toast.
         * Otherwise the coupon at the holder's current adapter position goes to onCouponSelect,
         * which then handles applying it.
         */
        @Override
        public void onClick(View view) {
            if (view.getId() == add2BasketBtn.getId()) {
                if (CommonMethods.basketCount == 0) {
                    Toast.makeText(context, context.getResources().getString(R.string.empty_basket), Toast.LENGTH_SHORT).show();
                } else {
                    CouponModel model = dealsList.get(getAdapterPosition());
                    onCouponSelect.onSelect(model);
                }
            }
        }
    }

    public class GiftTypeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        Button btn_addToBasket;
        TextView pieces_TxtVw;

        GiftTypeViewHolder(View itemView) {
            super(itemView);
            pieces_TxtVw = itemView.findViewById(R.id.pieces_TxtVw);
            btn_addToBasket = itemView.findViewById(R.id.btn_addToBasket);
            btn_addToBasket.setOnClickListener(this);
        }

        void bind(int position) {
        }

        @Override
        public void onClick(View view) {

        }
    }

    public class BuyXgetXViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        Button add2BasketBtn;
        TextView tvDealDescription, tvFreeProductCount, tvFreeProductOrdinal;

        BuyXgetXViewHolder(View itemView) {
            super(itemView);
            add2BasketBtn = itemView.findViewById(R.id.btn_addToBasket);
            tvDealDescription = itemView.findViewById(R.id.deal_description_tv);
            tvFreeProductCount = itemView.findViewById(R.id.tv_free_product);
            tvFreeProductOrdinal = itemView.findViewById(R.id.tv_free_product_ordinal);
            add2BasketBtn.setOnClickListener(this);
        }

        /**
         * The type string sets three texts. For example, "twoplusone" gives count "3", suffix "rd"
         * and "Buy 2 products and get the 3rd FREE". Description texts are fixed English strings
         * whatever language is set. The button shows the coupon code rather than an apply label.
         */
        void bind(int position) {
            CouponModel model = dealsList.get(position);
            String freeProductOrdinal = "", dealDescription = "", freeItemsCount = "";
            if (model.getType().equalsIgnoreCase("oneplusone")) {
                freeProductOrdinal = "nd";
                freeItemsCount = "2";
                dealDescription = "Buy 1 product and get the 2nd FREE";
            } else if (model.getType().equalsIgnoreCase("twoplusone")) {
                freeProductOrdinal = "rd";
                freeItemsCount = "3";
                dealDescription = "Buy 2 products and get the 3rd FREE";
            } else if (model.getType().equalsIgnoreCase("threeplusone")) {
                freeProductOrdinal = "th";
                freeItemsCount = "4";
                dealDescription = "Buy 3 products and get the 4th FREE";
            } else if (model.getType().equalsIgnoreCase("nineplusone")) {
                freeProductOrdinal = "th";
                freeItemsCount = "10";
                dealDescription = "Buy 9 products and get the 10th FREE";
            }
            tvFreeProductCount.setText(freeItemsCount);
            tvFreeProductOrdinal.setText(freeProductOrdinal);
            tvDealDescription.setText(dealDescription);
            add2BasketBtn.setText(model.getCode());
        }

        /**
         * Unlike the percentage row, a non-empty basket opens BasketActivity directly and the
         * coupon is not passed to the callback.
         */
        @Override
        public void onClick(View v) {
            if (v.getId() == add2BasketBtn.getId()) {
                if (CommonMethods.basketCount == 0) {
                    Toast.makeText(context, context.getResources().getString(R.string.empty_basket), Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(context, BasketActivity.class);
                    context.startActivity(intent);
                }
            }
        }
    }

}
