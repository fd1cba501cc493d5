package com.quanevo.app.Models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * "coins" of cart/cart-list: the user's balance.
 */
public class Coins {
    @SerializedName("coins")
    @Expose
    private int coins;

    public int getCoins() {
        return coins;
    }
}
