/*
 * Immutable data class for one coupon, with equality, hashing, copy and toString generated from
 * all fifteen properties.
 */
package com.quanevo.app.Models

/**
 * The three name fields and both discount amounts are nullable, and start_time and expire_time
 * stay as strings rather than parsed times.
 */
data class CouponModel  (
         val _id: String,

           val name: String,

           val type: String,

           val status: Int,

           val driver_name: String?,

           val location_name: String?,

           val product_name: String?,

           val apply_on: String,

           val start_time: String,

           val expire_time: String,

           val code: String,

           val working_days: List<CouponDay>,

           val fixeddiscount: String?,

         val percentage: String?,

         val isApplied: Boolean
    )
