/*
 * Plain parameter holder that gathers session, user, order, pickup, tip, discount and
 * applied-coupon values in one object. Only discount_coupons and transaction_id are var, so only
 * those two can be reassigned after construction.
 */
package com.quanevo.app.Models

/**
 * Because this is not a data class, equality and toString use identity-based defaults.
 */
class CheckoutParamModel(
    val time_zone: String,
    val selected_language: String,
    val discount_coupon: String,
    val box_id: String,
    val user_id: String,
    val driver_id: String,
    val session_id: String,
    val discount_id: String,
    val product_total: Double,
    val coins: Int,
    val warehouse_id: String?,
    val product_id: List<String>?,
    val quantity: List<Int>?,
    val transaction_type: String,
    val pickup_time: String,
    val pickup_address: String,
    val time_without_waiting: String,
    val tip: String,
    val discount: Float,
    var discount_coupons: ArrayList<AppliedCouponModel>?,
    val gift_id: String?,
    var transaction_id: String,
    val time: String?
)
