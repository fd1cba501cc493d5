/*
 * Response wrapper that can be built with no arguments: null data, empty message, status 0.
 */
package com.quanevo.app.Models

data class DriverBoxResponse(
    val data: List<DriverBoxesData>?=null,
    val message: String = "",
    val status: Int? = 0,
)
