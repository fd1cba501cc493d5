// Stand-in for Google Pay (com.google.android.gms:play-services-wallet, not served here): the result of a payment. No payment is ever
// made here, so no result intent carries one.
package com.google.android.gms.wallet;

import android.content.Intent;

public class PaymentData {

    private final String json;

    private PaymentData(String json) {
        this.json = json;
    }

    public static PaymentData getFromIntent(Intent data) {
        return null;
    }

    public String toJson() {
        return json;
    }
}
