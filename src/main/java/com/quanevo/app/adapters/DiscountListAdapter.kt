/*
 * Shows applied discount coupons in a RecyclerView, either in the cart (fromOrders false) or in an
 * order view (fromOrders true). onCreateViewHolder picks the row layout from fromOrders, and
 * onBindViewHolder hands each DiscountModel to the holder. The holder fills in the name in the
 * stored language, formats the amount and sets up the delete button. Removal is delegated: the
 * adapter only calls onRemoveCoupon and never changes discountList, so the caller must update the
 * list and notify the adapter.
 */
package com.quanevo.app.adapters

import android.content.Context
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.quanevo.app.Interfaces.OnRemoveCoupon
import com.quanevo.app.Models.DiscountModel
import com.quanevo.app.R

import kotlin.math.floor

class DiscountListAdapter(
    var mContext: Context,
    var discountList: ArrayList<DiscountModel>,
    val total: Double,
    val fromOrders: Boolean,
    val orderStatus: String,
    var onRemoveCoupon: OnRemoveCoupon
) :
    RecyclerView.Adapter<DiscountListAdapter.DiscountListViewHolder>() {


    var prefs: SharedPreferences? = mContext.getSharedPreferences("my_prefs",
        Context.MODE_PRIVATE)
    /**
     * The language is read once, when the adapter is built, so a later language change only shows
     * in a newly created adapter.
     */
    var languageToLoad: String? = prefs!!.getString("langSelected", "en")

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DiscountListViewHolder {

        // Both layouts must contain every id looked up in DiscountListViewHolder, because the
        // name, amount and delete views are dereferenced with !! on each bind.
        val layout: Int = if (fromOrders) {
            R.layout.discount_coupon_orders
        } else {
            R.layout.discount_item
        }
        return DiscountListViewHolder(
            LayoutInflater.from(parent.context).inflate(layout, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return discountList.size

    }

    override fun onBindViewHolder(holder: DiscountListViewHolder, position: Int) {
        holder.bindViews(discountList[position])
    }

    inner class DiscountListViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var tvCouponName: TextView? = itemView.findViewById(R.id.tv_coupon_name)
        var tvCouponDiscount: TextView? = itemView.findViewById(R.id.tv_coupon_discount)
        var btnDeleteCoupon: ImageButton? = itemView.findViewById(R.id.btn_delete_coupon)
        var ivCouponImage: ImageView = itemView.findViewById(R.id.iv_coupon_image)


        fun bindViews(discount: DiscountModel) {
            Log.e("UC_USER", discount.toString())
            // Any language other than "en" prefers discountNameH and falls back to discountName
            // when discountNameH is empty.
            if (languageToLoad == "en") {
                tvCouponName!!.text = discount.discountName
            } else if (discount.discountNameH.isNotEmpty()) {
                tvCouponName!!.text = discount.discountNameH
            } else {
                tvCouponName!!.text = discount.discountName
            }
            when {
                discount.discountType == "gift" -> {
                    tvCouponDiscount!!.text =
                        mContext.resources.getString(R.string.currency_symbol) + floor(discount.discountPrice).toInt()

                }
                discount.discountType == "percentage" -> {      //============================= for percentage discount
                    // In the order view a percentage coupon shows its stored price string as a
                    // number, so "7.9" shows "-7". It falls back to discountPrice only when price
                    // is null.
                    val discountAmount: Double = if (fromOrders) {
                        if (discount.price != null) {
                            discount.price!!.toDouble()
                        } else {
                            discount.discountPrice
                        }
                    } else {
                        Log.e("UC_USER", "TOTAL :: $total")
                        discount.discountPrice
                    }
                    tvCouponDiscount!!.text =
                        mContext.resources.getString(R.string.currency_symbol) + "-" + floor(
                            discountAmount
                        ).toInt()

                }
                else -> {
                    tvCouponDiscount!!.text =
                        mContext.resources.getString(R.string.currency_symbol) + "-" + floor(discount.discountPrice).toInt()
                }
            }

            // Each bind replaces the listener, so a recycled row always reports the coupon it
            // currently shows.
            btnDeleteCoupon!!.setOnClickListener {
                onRemoveCoupon.onRemove(discount)

            }
            // Order rows keep the button visibility from the inflated layout and are only
            // recoloured. They use the primary colour when the order status matches the active
            // string, ignoring case, and grey otherwise.
            if (fromOrders) {
                if (orderStatus.equals(mContext.getString(R.string.active), true)) {
                    enableViews()
                } else {
                    disableViews()
                }
            } else {
                // Cart rows show the delete button for percentage, fixeddiscount and gift coupons.
                // Any other type gets INVISIBLE, which hides the button but keeps its space in the
                // layout.
                if (discount.discountType == "percentage" || discount.discountType == "fixeddiscount") {

                    btnDeleteCoupon!!.visibility = View.VISIBLE
                } else if (fromOrders) {
                    btnDeleteCoupon!!.visibility = View.GONE
                } else if (discount.discountType == "gift") {
                    btnDeleteCoupon!!.visibility = View.VISIBLE
                } else {
                    btnDeleteCoupon!!.visibility = View.INVISIBLE
                }

            }
        }

        /**
         * The text colour and icon tint are changed together so the row reads as one state;
         * disableViews does the same in grey.
         */
        private fun enableViews() {
            tvCouponName!!.setTextColor(mContext.resources.getColor(R.color.colorPrimary))
            tvCouponDiscount!!.setTextColor(mContext.resources.getColor(R.color.colorPrimary))

            ivCouponImage.imageTintList = ColorStateList.valueOf(mContext.resources.getColor(R.color.colorPrimary))

        }

        private fun disableViews() {

            tvCouponName!!.setTextColor(mContext.resources.getColor(R.color.grey_color_2))
            tvCouponDiscount!!.setTextColor(mContext.resources.getColor(R.color.grey_color_2))

            ivCouponImage.imageTintList = ColorStateList.valueOf(mContext.resources.getColor(R.color.grey_color_2))

        }

    }
}
