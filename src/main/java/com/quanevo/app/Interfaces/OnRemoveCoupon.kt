/*
 * Callback interface that passes a DiscountModel to its implementer's onRemove method.
 */
package com.quanevo.app.Interfaces

import com.quanevo.app.Models.DiscountModel

interface OnRemoveCoupon {
    fun onRemove(coupon : DiscountModel)
}
