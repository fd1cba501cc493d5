/*
 * Immutable item record whose start and expire times are plain strings, not parsed dates.
 */
package com.quanevo.app.Models

data class GiftItemModel(
    val _id: String,
    val name: String,
    val type: String,
    val start_time: String,
    val expire_time: String,
    val code: String
)
