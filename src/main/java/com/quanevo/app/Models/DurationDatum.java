/*
 * Holds one entry of a timer list: a driver id and name, plus two boxed counts, duration and
 * time_left, each with a getter and a setter.
 */
package com.quanevo.app.Models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DurationDatum {
    @SerializedName("driver_id")
    @Expose
    private String driverId;
    /**
     * Both counts are boxed Integers, so a reply lacking either key leaves it null, and unboxing
     * that value throws NullPointerException.
     */
    @SerializedName("duration")
    @Expose
    private Integer duration;
    @SerializedName("time_left")
    @Expose
    private Integer timeLeft;
    @SerializedName("name")
    @Expose
    private String name;

    public String getDriverId() {
        return driverId;
    }

    public void setDriverId(String driverId) {
        this.driverId = driverId;
    }

    public Integer getDuration() {
        return duration;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public Integer getTimeLeft() {
        return timeLeft;
    }

    public void setTimeLeft(Integer timeLeft) {
        this.timeLeft = timeLeft;
    }
}
