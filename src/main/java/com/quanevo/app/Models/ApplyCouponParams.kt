/*
 * Parameter holder carrying a session, coupon code, driver ID list, box ID and nullable total.
 */
package com.quanevo.app.Models

class ApplyCouponParams(
    val session_id:String,
    val discount_coupon: String,
    val driver_ids: List<String>,
    val box_id: String,
    val total: Double?
)
