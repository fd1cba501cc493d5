/*
 * Gson target naming which driver and which product a deal discount applies to, along with its
 * type string.
 */
package com.quanevo.app.Models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * "deal_discount" of cart/cart-list, e.g. "buy 9 get 10" on one product of one driver.
 */
public class DealDiscount {
    @SerializedName("discount_type")
    @Expose
    private String discountType;
    @SerializedName("driver_id")
    @Expose
    private String driverID;
    /**
     * An int here, while ProductItem keeps product_id as a string, so matching the two needs a
     * conversion.
     */
    @SerializedName("product_id")
    @Expose
    private int productID;

    public String getDiscountType() {
        return discountType;
    }

    public String getDriverID() {
        return driverID;
    }

    public int getProductID() {
        return productID;
    }
}
