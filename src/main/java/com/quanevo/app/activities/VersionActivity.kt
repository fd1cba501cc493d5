/*
 * Shows the device model, OS release and installed app version name, then fetches the server
 * version over the network and appends it to the same text. onCreate fills the text view with a
 * block whose last line is an empty "Server version:" label and then enqueues the request. The
 * callback reads that view's current text and adds the returned version after it, so the base text
 * has to be set before the request goes out. A 401 status logs the user out, and a missing body or
 * a failed call shows an error popup.
 */
package com.quanevo.app.activities

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.gson.JsonObject
import com.quanevo.app.R
import com.quanevo.app.Utils.CommonMethods
import com.quanevo.app.api.RetroApiClient
import com.quanevo.app.api.RetroApiInterface
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class VersionActivity : AppCompatActivity() {

    var tvTitle: TextView? = null
    var flCart: ConstraintLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = resources.getColor(R.color.statusBarColor)
        setContentView(R.layout.activity_version)

        val pInfo: PackageInfo
        var version = ""

        // If the package lookup throws, version stays empty and the line reads "App version:" with
        // nothing after it.
        try {
            pInfo =
                packageManager.getPackageInfo(packageName, 0)
            version = pInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        // The block ends on the server label so that the callback can append the version straight
        // after it.
        var versionText = """
            Device Model: ${Build.MODEL}
            OS version: ${Build.VERSION.RELEASE}
            App version: $version
            Server version: 
            """.trimIndent()

        findViewById<TextView>(R.id.device_info_tv).text = versionText

        callGetServerVersionApi()

        tvTitle = findViewById(R.id.title)
        tvTitle!!.text = resources.getString(R.string.version)
        // The cart container stays in the layout but is hidden on this screen.
        flCart = findViewById(R.id.flCart)
        flCart!!.visibility = View.INVISIBLE

    }

    private fun callGetServerVersionApi() {

        val retroApiInterface = RetroApiClient.getClient()!!.create(RetroApiInterface::class.java)
        val serverVersionCall = retroApiInterface!!.serverVersion
        serverVersionCall!!.enqueue(object : Callback<JsonObject?> {
            override fun onResponse(
                call: Call<JsonObject?>,
                response: Response<JsonObject?>
            ) {
                // Retrofit leaves the body null for unsuccessful HTTP responses, so these take the
                // popup branch.
                if (response.body() !== null) {
                    // A body with a status other than 200 or 401 changes nothing on screen.
                    if (response.body()!!.has("status") && response.body()!!["status"].asInt == 200) {
                        if (response.body()!!.has("data") && response.body()!!["data"] != null) {
                            val versionObject = response.body()!!.getAsJsonObject("data")

                            // The version is appended to the view's current text, so "Server
                            // version: " plus "2.3" reads "Server version: 2.3".
                            var versionText = "" +
                                    "${findViewById<TextView>(R.id.device_info_tv).text}" +
                                    "${versionObject["version"].asString}"


                            findViewById<TextView>(R.id.device_info_tv).text = versionText

                        }
                    } else if (response.body()!!.has("status") && response.body()!!["status"].asInt == 401) {
                        (application as UCApplication).logout()
                    }
                } else {
                    CommonMethods.showPopUpWithOk(resources.getString(R.string.something_wrong_message), this@VersionActivity)
                }
            }

            // Called for network errors or a body that cannot be converted, and shows the same
            // popup as a null body.
            override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                CommonMethods.showPopUpWithOk(resources.getString(R.string.something_wrong_message),this@VersionActivity)
            }
        })

    }

    /**
     * Closes the screen; the view argument is not used.
     */
    fun onBack(view: View?) {
        finish()
    }
}
