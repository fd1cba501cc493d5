package com.quanevo.app.Models;

/**
 * Common's "discount". No screen reads its fields.
 */
public class CouponDiscount {
}
