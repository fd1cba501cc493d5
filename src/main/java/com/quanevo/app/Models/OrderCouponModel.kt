/*
 * Mutable coupon record tied to a driver; discount is stored as text and price as a Float.
 */
package com.quanevo.app.Models

data class OrderCouponModel(
    var coupon_id: String,
    var coupon_name: String,
    var coupon_name_h: String,
    var coupon_type: String,
    var coupon_code: String,
    var discount: String,
    var driver_id: String,
    var price: Float
)
