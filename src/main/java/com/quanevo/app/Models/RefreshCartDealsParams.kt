/*
 * Plain parameter holder for one user id plus a mutable list of driver ids.
 */
package com.quanevo.app.Models

import java.util.ArrayList

class RefreshCartDealsParams(
    val user_id: String,
    val driver_ids: ArrayList<String>
)
