/*
 * Holds the checkout's end_time as the raw string the server sends; null when the key is absent.
 */
package com.quanevo.app.Models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * "checkout" of order/checkout.
 */
public class Checkout {
    @SerializedName("end_time")
    @Expose
    private String endTime;

    public String getEndTime() {
        return endTime;
    }
}
