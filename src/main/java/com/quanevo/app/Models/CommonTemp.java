/*
 * Gson target for the drivers-list response: a message, a numeric status and the list of Driver
 * entries under driver_location_data.
 */
package com.quanevo.app.Models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * user_app/location_driver as read by the drivers list: the same keys as Common.
 */
public class CommonTemp {
    @SerializedName("message")
    @Expose
    private String message;
    /**
     * Boxed, so an absent status stays null; check for null before unboxing it into an int
     * comparison.
     */
    @SerializedName("status")
    @Expose
    private Integer status;
    @SerializedName("driver_location_data")
    @Expose
    private List<Driver> driversList;

    public String getMessage() {
        return message;
    }

    public Integer getStatus() {
        return status;
    }

    public List<Driver> getDriversList() {
        return driversList;
    }
}
