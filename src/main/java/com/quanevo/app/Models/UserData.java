/*
 * Gson target for a user record: both id keys, name, email and phone number, all strings.
 */
package com.quanevo.app.Models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * "user_data" of the sign-in and registration calls. Sign-in reads user_id, registration _id.
 */
public class UserData {
    /**
     * _id and user_id map to separate fields, so a response carrying only one of them leaves the
     * other null.
     */
    @SerializedName("_id")
    @Expose
    private String id;
    @SerializedName("user_id")
    @Expose
    private String userId;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("email")
    @Expose
    private String email;
    /**
     * phone_number is kept as text, so leading zeros and a plus sign survive.
     */
    @SerializedName("phone_number")
    @Expose
    private String phoneNumber;

    public String getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
