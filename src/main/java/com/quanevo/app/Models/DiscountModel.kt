/*
 * Data class for one discount, with its last four properties nullable.
 */
package com.quanevo.app.Models

/**
 * Every property is var, so an instance can be changed in place.
 */
data class DiscountModel (
    var discountName: String,
    var discountNameH: String,
    var discountPrice: Double,
   var discountType: String,
    var discountID:String?,
    var discount: Float?,
    var driverId: String?,
    var price: Float?,
)
