/*
 * Fixed values for the payment flow: merchant identity fields, the payment API base URL, page
 * codes for two payment methods, result request codes, redirect URLs for success and cancellation,
 * and an intent prefix for opening an external payment app.
 */
package com.quanevo.app.activities;

public class Constants {
     public static final String USER_ID = "YOUR_USER_ID";
     public static final String DESCRIPTION = "Payment to Sample Merchant";
     public static final String USER_PHONE_NUMBER = "0500";
     public static final String USER_EMAIL = "merchant@shop.example";
     public static final String BASE_URL = "https://secure.meshulam.co.il/api/light/server/1.0/";
     public static final String PAGE_CODE_FOR_CREDIT_CARD_PAYMENT = "YOUR_CREDIT_CARD_PAGE_CODE";
     public static final String PAGE_CODE_FOR_BIT_PAYMENT = "YOUR_BIT_PAGE_CODE";
     /**
      * Distinct codes tell success, cancellation and neither apart when a payment screen returns.
      */
     public static final int SUCCESS_REQUEST_CODE = 910;
     public static final int CANCEL_REQUEST_CODE = 920;
     public static final int NOTHING_REQUEST_CODE = 930;
     public static final String SUCCESS_URL = "http://203.0.113.10:8000/payment/success";
     public static final String CANCEL_URL = "http://203.0.113.10:8000/payment/cancel";
     public static final String CANCEL_CALLBACK_URL = "http://203.0.113.10:8000/payment/cancel#";
     public static final String OPEN_BIT_APP = "intent://bitpay.page.link/?link=";

}
