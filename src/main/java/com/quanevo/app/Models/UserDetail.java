/*
 * Gson target for the profile: picture, name, contact details, address parts, description and
 * three notification flags, all read-only strings.
 */
package com.quanevo.app.Models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * "user_detail" of user_app/my_profile. The notification flags are "0" when on.
 */
public class UserDetail {
    /**
     * Read as a string; no URL handling happens here.
     */
    @SerializedName("profile_picture")
    @Expose
    private String profilePicture;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("phone_number")
    @Expose
    private String phoneNumber;
    @SerializedName("email")
    @Expose
    private String email;
    /**
     * address, city, state and post_code are separate keys; nothing here joins them into one line.
     */
    @SerializedName("address")
    @Expose
    private String address;
    @SerializedName("city")
    @Expose
    private String city;
    @SerializedName("state")
    @Expose
    private String state;
    /**
     * post_code is text, so leading zeros survive.
     */
    @SerializedName("post_code")
    @Expose
    private String postCode;
    @SerializedName("description")
    @Expose
    private String description;
    /**
     * The flags are strings, not booleans, and a missing flag is null, so compare with
     * "0".equals(...) to avoid a NullPointerException.
     */
    @SerializedName("order_notification")
    @Expose
    private String orderNotification;
    @SerializedName("discount_notification")
    @Expose
    private String discountNotification;
    @SerializedName("offer_notification")
    @Expose
    private String offerNotification;

    /**
     * No setters exist, so an instance only ever holds what Gson read.
     */
    public String getProfilePicture() {
        return profilePicture;
    }

    public String getName() {
        return name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getEmail() {
        return email;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getPostCode() {
        return postCode;
    }

    public String getDescription() {
        return description;
    }

    public String getOrderNotification() {
        return orderNotification;
    }

    public String getDiscountNotification() {
        return discountNotification;
    }

    public String getOfferNotification() {
        return offerNotification;
    }
}
