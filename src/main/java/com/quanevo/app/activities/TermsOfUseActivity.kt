/*
 * Shows the terms of use from the shared appData request, reading its "terms_of_use" field into
 * tv_terms_data. onResume sets the header basket counter from CommonMethods.basketCount, then
 * getTermsData opens a progress dialog and enqueues the call. The response path dismisses that
 * dialog and logs the user out on a 401 status from the error body or the success body. A body
 * status of 200 fills the text, any other body status shows a toast, and a transport failure shows
 * a popup.
 */
package com.quanevo.app.activities

import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.google.gson.JsonObject
import com.quanevo.app.R
import com.quanevo.app.Utils.CommonMethods
import com.quanevo.app.api.RetroApiClient
import com.quanevo.app.api.RetroApiInterface

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TermsOfUseActivity : AppCompatActivity() {
    var pd: ProgressDialog? = null
    var mNoOnBasketTV: TextView? = null
    var tvTitle: TextView? = null
    var flCart: ConstraintLayout? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = resources.getColor(R.color.statusBarColor)
        setContentView(R.layout.activity_terms_of_use)
        mNoOnBasketTV = findViewById(R.id.number_on_basket_tv)
        tvTitle = findViewById(R.id.title)
        tvTitle!!.text = getString(R.string.help_item_terms)
        flCart = findViewById(R.id.fl_cart)
        // INVISIBLE keeps the cart icon's space in the layout while hiding it, unlike GONE.
        flCart!!.visibility = View.INVISIBLE

    }

    override fun onResume() {
        super.onResume()
        changeNoOnBasket(CommonMethods.basketCount)
        getTermsData()

    }
    /**
     * Sets both colour and text: a positive count such as 2 shows "2" in theme_yellow, and 0 shows
     * "0" in white.
     */
    fun changeNoOnBasket(noOfProductsInBasket: Int) {
        if (noOfProductsInBasket > 0) {
            mNoOnBasketTV!!.setTextColor(resources.getColor(R.color.theme_yellow))
        } else {
            mNoOnBasketTV!!.setTextColor(Color.parseColor("#FFFFFF"))
        }
        mNoOnBasketTV!!.text = Integer.toString(noOfProductsInBasket)
    }

    /**
     * The unused View parameter gives this the signature a layout onClick attribute needs.
     */
    fun onBack(view: View?) {
        finish()
    }

    fun onBasketClick(view: View?) {
        startActivity(Intent(this, BasketActivity::class.java))
    }

    private fun getTermsData() {
        pd = CommonMethods.showProgressDialog(this, "Please wait...")
        val loading = pd // a later load (on resume) replaces pd; each call closes its own dialog
        val retroApiInterface = RetroApiClient.getClient().create(
            RetroApiInterface::class.java
        )
        retroApiInterface.appData.enqueue(object : Callback<JsonObject?> {
            override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                loading!!.dismiss()
                val data = response.body()
                var statusCode = ""
                // For non-2xx replies the status is taken from the error body's JSON; a body like
                // {"status":"401"} triggers logout below, while invalid JSON leaves statusCode
                // empty.
                if (response.errorBody() != null) {
                    statusCode = try {
                        JSONObject(response.errorBody()!!.string()).getString("status")
                    } catch (e: JSONException) {
                        ""
                    }
                }
                if (statusCode == "401") {
                    (application as UCApplication).logout()
                }
                Log.e("UC", data.toString())
                // error responses carry no body
                if (data != null && data.has("status")) {
                    // With {"status":200,"data":{"terms_of_use":"..."}} the text is shown, with
                    // status 401 the user is logged out, and with any other status the retry toast
                    // appears.
                    if (data.get("status").asInt == 200) {
                        val tvTermsData = findViewById<TextView>(R.id.tv_terms_data)
                        tvTermsData.text =
                            data.getAsJsonObject("data").get("terms_of_use").asString
                    } else if (data.has("status") && data.get("status").asInt == 401){
                        (application as UCApplication).logout()
                    }
                    else {
                        Toast.makeText(
                            this@TermsOfUseActivity,
                            "Ooppss.. something went wrong, please try again",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }

            override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                // Reached on network errors or unreadable responses; the popup shows
                // something_wrong_message after the dialog closes.
                loading!!.dismiss()
                Log.e("UC", t.message.toString())
                CommonMethods.showPopUpWithOk(
                    resources.getString(R.string.something_wrong_message),
                    this@TermsOfUseActivity
                )
            }
        })
    }
}
