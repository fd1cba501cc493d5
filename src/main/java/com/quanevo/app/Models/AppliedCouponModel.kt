package com.quanevo.app.Models

/**
 * discount is a Float, so it holds whole or fractional values. price is null unless supplied.
 */
data class AppliedCouponModel(
    val coupon_code: String,
    val coupon_name: String,
    val coupon_name_h: String,
    val coupon_id: String,
    val coupon_type: String,
    var discount: Float?,
    val driver_id: String,
    var price: String? = null
)
