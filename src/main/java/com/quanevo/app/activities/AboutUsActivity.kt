/*
 * Shows an About screen with the app version name, OS release and device maker and model, and
 * loads the about text from the server each time the screen resumes. onCreate binds the views and
 * fills the fields that come from the device; onResume refreshes the basket badge from
 * CommonMethods.basketCount and starts the network load. The load shows a progress dialog and
 * enqueues the appData call. Both callbacks dismiss that same dialog, then fill the about text,
 * log out on a 401 status, or show an error.
 */
package com.quanevo.app.activities

import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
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

class AboutUsActivity : AppCompatActivity() {
    var pd: ProgressDialog? = null

    var title: TextView? = null
    var mNoOnBasketTV: TextView? = null
    var tvAppVersion: TextView? = null
    var tvOSVersion: TextView? = null
    var tvDeviceVersion: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = resources.getColor(R.color.statusBarColor)
        setContentView(R.layout.activity_about_us)

        title = findViewById(R.id.title)
        title!!.text = resources.getString(R.string.menu_item_about_us)

        mNoOnBasketTV = findViewById(R.id.number_on_basket_tv)
        val flCart = findViewById<ConstraintLayout>(R.id.fl_cart)
        // The cart container is hidden here, but onResume still writes the count into
        // mNoOnBasketTV.
        flCart.visibility = View.INVISIBLE

        tvAppVersion = findViewById(R.id.tv_app_version)
        tvOSVersion = findViewById(R.id.tv_os_version)
        tvDeviceVersion = findViewById(R.id.tv_device_version)
        tvOSVersion!!.text = Build.VERSION.RELEASE

        // A NameNotFoundException is only printed, so the version view keeps whatever text the
        // layout gives it.
        try {
            val pInfo = this.packageManager.getPackageInfo(packageName, 0)
            tvAppVersion!!.text = pInfo.versionName.toString()
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        tvDeviceVersion!!.text = Build.MANUFACTURER + " - " + Build.MODEL
    }


    override fun onResume() {
        super.onResume()
        Log.e("UC", "onResume B")
        // Because this runs in onResume, the badge and the about text are refreshed again after
        // returning from BasketActivity.
        changeNoOnBasket(CommonMethods.basketCount)
        getAboutUsData()
    }

    private fun changeNoOnBasket(noOfProductsInBasket: Int) {
        // The badge is yellow only for a positive count; zero or a negative count shows in white.
        if (noOfProductsInBasket > 0) {
            mNoOnBasketTV!!.setTextColor(resources.getColor(R.color.theme_yellow))
        } else {
            mNoOnBasketTV!!.setTextColor(Color.parseColor("#FFFFFF"))
        }
        mNoOnBasketTV!!.text = noOfProductsInBasket.toString() + ""
    }

    fun onBack(view: View) {
        finish()
    }

    fun onBasketClick(view: View) {
        startActivity(Intent(this, BasketActivity::class.java))
    }


    private fun getAboutUsData() {

        pd = CommonMethods.showProgressDialog(this, "Please wait...")
        val loading = pd // a later load (on resume) replaces pd; each call closes its own dialog

        val retroApiInterface =
            RetroApiClient.getClient().create(RetroApiInterface::class.java)
        val call = retroApiInterface.appData

        call.enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {

                // Dismissing before any checks closes the dialog for every HTTP status, including
                // error responses.
                loading!!.dismiss()
                val json = response.body()

                // An unauthorized session is reported through the error body's status
                val errorMessage = response.errorBody()
                // errorCode stays null when there is no error body, when it is not JSON, or when
                // it has no "status" field, so none of these cases logs out.
                var errorCode: String? = null
                if (errorMessage != null) {
                    val responseBody = errorMessage.string()

                    if (responseBody != null) {
                        errorCode = try {
                            JSONObject(responseBody).getString("status")
                        } catch (e: JSONException) {
                            null
                        }
                    }
                }
                // getString turns a numeric status into text, so an error body with status 401 or
                // "401" both match.
                if (errorCode == "401") {
                    (application as UCApplication).logout()
                }

                Log.e("UC", json.toString())

                // Retrofit gives a null body for non-2xx responses, so this block handles only
                // successful HTTP replies; a body without "status" shows nothing.
                if (json != null && json.has("status")) {
                    // For status 200 the text comes from data.about_us.
                    if (json["status"].asInt == 200) {
                        val jsonData = json.getAsJsonObject("data")

                        findViewById<TextView>(R.id.tv_about_data).text = jsonData["about_us"].asString

                    } else if (json["status"].asInt == 401) {
                        (application as UCApplication).logout()

                    } else {
                        // Any other status, for example 500, only shows this toast, and the about
                        // text stays unchanged.
                        Toast.makeText(
                            this@AboutUsActivity,
                            "Ooppss.. something went wrong, please try again",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }

            // This runs when no response arrives at all, such as a network error, and shows a
            // popup instead of a toast.
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                loading!!.dismiss()
                t.message?.let { Log.e("UC", it) }
                CommonMethods.showPopUpWithOk(resources.getString(R.string.something_wrong_message), this@AboutUsActivity)
            }
        })
    }

}
