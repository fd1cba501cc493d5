/*
 * Builds Google Pay request JSON, starting from two fresh base objects on each call: baseRequest
 * sets the API version, and baseCardPaymentMethod sets the allowed card auth methods and networks.
 * The ready-to-pay request lists the card method alone. The payment-data request adds gateway
 * tokenization, the transaction total and merchant info. Both are wrapped in an Optional that is
 * never empty.
 */
package com.quanevo.app.Utils

import android.app.Activity
import com.google.android.gms.wallet.PaymentsClient
import com.google.android.gms.wallet.Wallet
import com.google.android.gms.wallet.WalletConstants
import org.json.JSONArray
import org.json.JSONObject
import java.util.Optional

/**
 * Google Pay: the client and the request JSON (API version 2, cards, test gateway "example").
 */
object PaymentUtils {
    /**
     * A new object on each call, because JSONObject.put changes an object in place and the two
     * requests add different keys.
     */
    private fun baseRequest(): JSONObject =
        JSONObject().put("apiVersion", 2).put("apiVersionMinor", 0)

    private fun baseCardPaymentMethod(): JSONObject {
        val parameters = JSONObject()
            .put("allowedAuthMethods", JSONArray(listOf("PAN_ONLY", "CRYPTOGRAM_3DS")))
            .put("allowedCardNetworks", JSONArray(listOf("AMEX", "DISCOVER", "JCB", "MASTERCARD", "VISA")))
        return JSONObject().put("type", "CARD").put("parameters", parameters)
    }

    /**
     * Uses the Wallet test environment, which pairs with the example gateway used below.
     */
    fun createPaymentsClient(activity: Activity): PaymentsClient {
        val walletOptions = Wallet.WalletOptions.Builder()
            .setEnvironment(WalletConstants.ENVIRONMENT_TEST)
            .build()
        return Wallet.getPaymentsClient(activity, walletOptions)
    }

    /**
     * Needs no tokenization, only the card auth methods and networks the device must support.
     */
    fun getIsReadyToPayRequest(): Optional<JSONObject> =
        Optional.of(baseRequest().put("allowedPaymentMethods", JSONArray().put(baseCardPaymentMethod())))

    /**
     * [price] is the total in shekels, e.g. "42.0".
     */
    fun getPaymentDataRequest(price: String): Optional<JSONObject> {
        val tokenization = JSONObject()
            .put("type", "PAYMENT_GATEWAY")
            .put("parameters", JSONObject()
                .put("gateway", "example")
                .put("gatewayMerchantId", "exampleGatewayMerchantId"))
        val cardPaymentMethod = baseCardPaymentMethod().put("tokenizationSpecification", tokenization)
        // The price string is inserted unchanged, and the total is marked FINAL for country IL.
        val transactionInfo = JSONObject()
            .put("totalPrice", price)
            .put("totalPriceStatus", "FINAL")
            .put("countryCode", "IL")
            .put("currencyCode", "ILS")
        return Optional.of(baseRequest()
            .put("allowedPaymentMethods", JSONArray().put(cardPaymentMethod))
            .put("transactionInfo", transactionInfo)
            .put("merchantInfo", JSONObject().put("merchantName", "Quanevo")))
    }
}
