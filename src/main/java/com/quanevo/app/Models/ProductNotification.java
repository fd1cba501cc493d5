/*
 * Gson target for one notification entry: its type, coupon type and code, text content and product
 * name, all strings and null when absent.
 */
package com.quanevo.app.Models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One entry of "user_notification" or "product_notification"; type is "user_discount" or
 * "product_discount".
 */
public class ProductNotification {
    @SerializedName("type")
    @Expose
    private String type;
    @SerializedName("coupon_type")
    @Expose
    private String couponType;
    /**
     * coupon_code as sent; nothing here checks its format.
     */
    @SerializedName("coupon_code")
    @Expose
    private String couponCode;
    @SerializedName("content")
    @Expose
    private String content;
    /**
     * Null whenever the entry has no product_name key.
     */
    @SerializedName("product_name")
    @Expose
    private String productName;

    public String getType() {
        return type;
    }

    public String getCouponType() {
        return couponType;
    }

    public String getCouponCode() {
        return couponCode;
    }

    public String getContent() {
        return content;
    }

    public String getProductName() {
        return productName;
    }
}
