/*
 * Gson target for one product line of an order: its order id, names, image string, price, quantity
 * and coupon fields, read-only.
 */
package com.quanevo.app.Models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One product of an order ("product_data").
 */
public class ProductInOrderExpansion {
    @SerializedName("order_id")
    @Expose
    private String orderId;
    @SerializedName("product_name")
    @Expose
    private String productName;
    @SerializedName("product_name_h")
    @Expose
    private String productNameH;
    /**
     * Read as a single string; a JSON array under this key would fail to parse.
     */
    @SerializedName("product_images")
    @Expose
    private String productImages;
    /**
     * price and quantity are boxed, so either is null when its key is absent.
     */
    @SerializedName("price")
    @Expose
    private Float price;
    @SerializedName("quantity")
    @Expose
    private Integer quantity;
    @SerializedName("coupon_type")
    @Expose
    private String couponType;
    /**
     * A string, while price is a Float.
     */
    @SerializedName("special_price")
    @Expose
    private String specialPrice;

    public String getOrderId() {
        return orderId;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductNameH() {
        return productNameH;
    }

    public String getProductImages() {
        return productImages;
    }

    public Float getPrice() {
        return price;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public String getCouponType() {
        return couponType;
    }

    public String getSpecialPrice() {
        return specialPrice;
    }
}
