/*
 * Mutable holder pairing a driver ID with a string tip amount and an option index.
 */
package com.quanevo.app.Models

data class AddedTipModel(
    var driverID: String,
    var tipAmount: String,
    var selectedOption: Int,
)
