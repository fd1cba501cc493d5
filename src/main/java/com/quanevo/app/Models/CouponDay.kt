/*
 * Data class pairing an identifier string with a day string.
 */
package com.quanevo.app.Models

data class CouponDay(
    val _id:String,
    val day:String) {
}
