/*
 * Holds one line of a checkout request, the product _id, box_id, driver_id and quantity, with
 * plain getters and setters. All four fields carry @Expose, so a Gson built to write only exposed
 * fields still sends every one of them.
 */
package com.quanevo.app.Models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CheckoutProductParamModel {
    @SerializedName("_id")
    @Expose
    String id;
    @SerializedName("box_id")
    @Expose
    String boxId;
    @SerializedName("driver_id")
    @Expose
    String driverId;
    /**
     * quantity is a primitive int, so it can never be null; if the key is absent on read, it holds
     * 0.
     */
    @SerializedName("quantity")
    @Expose
    int quantity;

    /**
     * The only constructor, so code must supply all four values at once. Gson can still fill an
     * instance on read without calling it.
     */
    public CheckoutProductParamModel(String id, String boxId, String driverId, int quantity) {
        this.id = id;
        this.boxId = boxId;
        this.driverId = driverId;
        this.quantity = quantity;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBoxId() {
        return boxId;
    }

    public void setBoxId(String boxId) {
        this.boxId = boxId;
    }

    public String getDriverId() {
        return driverId;
    }

    public void setDriverId(String driverId) {
        this.driverId = driverId;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }
}
