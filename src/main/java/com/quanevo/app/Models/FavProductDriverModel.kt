/*
 * Immutable record tying a driver and product type to a box's identifiers and lat/lon position.
 */
package com.quanevo.app.Models

data class FavProductDriverModel(
    val driver_id: String,
    val driver_name: String,
    val product_type: String,
    val box_unique_id: String,
    val lat: Double,
    val lon: Double,
    val box_id: String,
    val box_name: String,
    val box_name_h: String
)
