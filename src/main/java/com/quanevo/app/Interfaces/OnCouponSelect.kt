/*
 * Callback interface that hands a selected CouponModel to whoever implements it.
 */
package com.quanevo.app.Interfaces

import com.quanevo.app.Models.CouponModel

interface OnCouponSelect {
    fun onSelect(coupon: CouponModel)
}
