/*
 * Gson target for the new account's "_id"; getId returns null when that key is absent.
 */
package com.quanevo.app.Models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * "register_data" of a new account.
 */
public class RegisterData {
    @SerializedName("_id")
    @Expose
    private String id;

    public String getId() {
        return id;
    }
}
