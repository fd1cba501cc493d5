/*
 * Gson target for one driver entry: identity, box, display names with their _h variants, position,
 * distance and pickup times, all kept as the server sends them. The intro screen takes the first
 * entry of the list and shows its product type, name, id and distance. It then passes id, name,
 * product type, distance, box id, product_type_h and box_unique_id on to the product list.
 */
package com.quanevo.app.Models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One driver (box) of "driver_location_data" and "driver_data".
 */
public class Driver {
    @SerializedName("driver_id")
    @Expose
    private String driverId;
    @SerializedName("driver_name")
    @Expose
    private String driverName;
    @SerializedName("image")
    @Expose
    private String image;
    @SerializedName("product_type")
    @Expose
    private String productType;
    @SerializedName("product_type_h")
    @Expose
    private String productTypeH;
    /**
     * box_id and box_unique_id are separate keys; the intro screen forwards both to the product
     * list.
     */
    @SerializedName("box_id")
    @Expose
    private String boxId;
    @SerializedName("box_unique_id")
    @Expose
    private String boxUniqueId;
    @SerializedName("box_name")
    @Expose
    private String boxName;
    @SerializedName("box_name_h")
    @Expose
    private String boxNameH;
    /**
     * box_address and real_address are both kept; which one to display depends on realLocation.
     */
    @SerializedName("box_address")
    @Expose
    private String boxAddress;
    /**
     * "1" when the real address is to be shown instead of the box address.
     */
    @SerializedName("real_location")
    @Expose
    private String realLocation;
    @SerializedName("real_address")
    @Expose
    private String realAddress;
    /**
     * Primitive doubles, so a missing lat, lon or distance reads as 0.0 rather than null.
     */
    @SerializedName("lat")
    @Expose
    private double lat;
    @SerializedName("lon")
    @Expose
    private double lon;
    /**
     * In km.
     */
    @SerializedName("distance")
    @Expose
    private double distance;
    /**
     * Whole seconds, as a string.
     */
    @SerializedName("pickup_time")
    @Expose
    private String pickupTime;
    @SerializedName("time_without_waiting")
    @Expose
    private String pickupTimeWithoutWaiting;
    /**
     * "" or a whole number.
     */
    @SerializedName("count_on_wheel")
    @Expose
    private String countOnWheel;

    /**
     * A string, shown after the driver's name as "name | id" on the intro screen.
     */
    public String getDriverId() {
        return driverId;
    }

    public String getDriverName() {
        return driverName;
    }

    public String getImage() {
        return image;
    }

    public String getProductType() {
        return productType;
    }

    public String getProductTypeH() {
        return productTypeH;
    }

    public String getBoxId() {
        return boxId;
    }

    public String getBoxUniqueId() {
        return boxUniqueId;
    }

    public String getBoxName() {
        return boxName;
    }

    public String getBoxNameH() {
        return boxNameH;
    }

    public String getBoxAddress() {
        return boxAddress;
    }

    public String getRealLocation() {
        return realLocation;
    }

    public String getRealAddress() {
        return realAddress;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    /**
     * Printed as is by the intro screen, so a distance of 2 shows as "2.0" before the km text.
     */
    public double getDistance() {
        return distance;
    }

    public String getPickupTime() {
        return pickupTime;
    }

    public String getPickupTimeWithoutWaiting() {
        return pickupTimeWithoutWaiting;
    }

    public String getCountOnWheel() {
        return countOnWheel;
    }
}
