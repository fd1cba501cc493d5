/*
 * Builds the settings screen: it applies the saved language before inflating the layout, then
 * loads the user's profile from the server to fill the name, phone and email fields and the three
 * notification switches. Switch toggles, the clear-history action and account deletion each send
 * their own request through RetroApiClient, and a 401 result logs out through UCApplication. The
 * "my_prefs" preferences hold the language, user ID and signed-in flag that every request and the
 * spinner depend on. Choosing a language writes it to preferences and restarts this activity so
 * that onCreate picks it up.
 */
package com.quanevo.app.activities

import android.app.Dialog
import android.app.ProgressDialog
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.JsonObject
import com.suke.widget.SwitchButton
import com.quanevo.app.Models.Common
import com.quanevo.app.Models.UserDetail
import com.quanevo.app.R
import com.quanevo.app.Utils.CommonMethods
import com.quanevo.app.api.RetroApiClient
import com.quanevo.app.api.RetroApiInterface
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SettingsActivity : AppCompatActivity() {

    var currentLangSelected: String? = null // en | iw
    var isUserSignedIn = false
    /**
     * Set by a touch on the spinner and cleared after each handled selection, so only selections
     * the user makes trigger a language change and restart.
     */
    var didUserSelectLanguage = false
    var userID: String? = null
    /**
     * Writes to the same "my_prefs" file that prefs reads, so values written here are read back by
     * the next onCreate.
     */
    var editor: SharedPreferences.Editor? = null
    var prefs: SharedPreferences? = null
    var mOrdersNotifSwitch: SwitchButton? = null
    var mDiscountNotifSwitch: SwitchButton? = null
    var mOffersNotifSwitch: SwitchButton? = null
    var mLangSpinner: Spinner? = null
    var languagesArray: Array<String>? = null

    var tvUserName: TextView? = null
    var tvUserPhone: TextView? = null
    var tvUserEmail: TextView? = null
    var tvOSVersion: TextView? = null
    var tvAppVersion: TextView? = null
    var mCoinsBalanceTV: TextView? = null
    var delete_account_ll: LinearLayout? = null
    /**
     * Shown while the profile request runs; both profile callbacks dismiss it before doing
     * anything else.
     */
    var pd: ProgressDialog? = null

    /**
     * Kept as a field so the delete request's callbacks can dismiss the dialog once the request
     * finishes.
     */
    var dialog: Dialog? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = resources.getColor(R.color.statusBarColor)
        editor = getSharedPreferences("my_prefs", MODE_PRIVATE).edit()
        prefs = getSharedPreferences("my_prefs", MODE_PRIVATE)
        // The locale is applied before setContentView so the layout's strings resolve in the
        // chosen language; with nothing stored, "en" is used.
        val selectedLang = prefs!!.getString("langSelected", "en")
        val locale = Locale(selectedLang)
        Locale.setDefault(locale)
        val config = Configuration()
        config.setLocale(locale)
        baseContext.resources.updateConfiguration(config, baseContext.resources.displayMetrics)
        setContentView(R.layout.activity_settings)
        userID = prefs!!.getString("userID", null)
        isUserSignedIn = prefs!!.getBoolean("isUserSignedIn", false)
        // Unlike the read above, this defaults to "", so on a first launch
        // showCurrentLanguageInSpinner matches neither code and the spinner keeps its first item.
        currentLangSelected = prefs!!.getString("langSelected", "")
        tvUserName = findViewById(R.id.tv_user_name)
        tvUserPhone = findViewById(R.id.tv_user_phone)
        tvUserEmail = findViewById(R.id.tv_user_email)
        mOrdersNotifSwitch = findViewById(R.id.order_notif_switch)
        mDiscountNotifSwitch = findViewById(R.id.discount_notif_switch)
        mOffersNotifSwitch = findViewById(R.id.offers_notif_switch)
        mLangSpinner = findViewById(R.id.lang_spinner)
        delete_account_ll = findViewById(R.id.delete_account_ll)
        // The order must match the positions used by showCurrentLanguageInSpinner and
        // onItemSelected: 0 is "en" and 1 is "iw".
        languagesArray = arrayOf("English", "Hebrew")
        val spinnerAdapter = ArrayAdapter(this, R.layout.lang_spinner_item, languagesArray!!)
        mLangSpinner!!.adapter = spinnerAdapter
        // The saved selection is set before the listener is attached, and the touch flag also
        // blocks it from counting as a user choice.
        showCurrentLanguageInSpinner()
        setUpSpinnerListener()
        // The switch listeners are attached here, before the profile request below sets the switch
        // states from the server.
        setupSwitches()
        // The user fields stay blank until the profile response fills them in showProfileData.
        tvUserEmail!!.text = ""
        tvUserName!!.text = ""
        tvUserPhone!!.text = ""
        delete_account_ll?.setOnClickListener {
            openDeleteAccountDialog()
        }
        //show user data
        callGetMyProfileApi()
    }

    private fun openDeleteAccountDialog() {

        // The dialog is not cancelable, so it closes only through the Cancel button or through a
        // callback of the delete request.
        dialog = Dialog(this)
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog?.setContentView(R.layout.pop_up_delete_account_options)
        dialog?.setCancelable(false)

        dialog?.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        val tvCancel =
            dialog?.findViewById<TextView>(R.id.tvCancel)
        val deleteAccount =
            dialog?.findViewById<TextView>(R.id.tvDeleteAccount)
        tvCancel?.setOnClickListener {
            dialog?.dismiss()
        }
        deleteAccount?.setOnClickListener {
            // The delete button does not dismiss the dialog itself; the request's callbacks do.
            callDeleteAccountApi()
        }
        // The window is widened to the full screen width after its content is set, with its height
        // wrapping the content.
        dialog?.window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        dialog?.show()



    }

    private fun callDeleteAccountApi() {

        val endUrl = "user_app/deleteUser/$userID"
        val service = RetroApiClient.getClient()
            .create(
                RetroApiInterface::class.java
            )
        service.delete(endUrl).enqueue(object : Callback<JsonObject> {
            override fun onResponse(
                call: Call<JsonObject?>,
                response: Response<JsonObject?>
            ) {
                // Only a successful HTTP response acts: it shows the toast, closes the dialog and
                // logs out. Any other response leaves the dialog open with no message.
                if (response.isSuccessful()) {
                    Toast.makeText(
                        applicationContext,
                        "Account delete successfully",
                        Toast.LENGTH_SHORT
                    ).show()
                    dialog?.dismiss()
                    (application as UCApplication).logout()
                }
            }

            // On a network or conversion failure, the dialog closes and the toast shows the
            // throwable's message.
            override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                Toast.makeText(
                    applicationContext,
                    "delete api fail :" + t.message,
                    Toast.LENGTH_SHORT
                ).show()
                dialog?.dismiss()
            }
        })
    }

    /**
     * A value of "0" means the notification is on, the same mapping setupSwitches sends. Any other
     * value leaves the switch in its layout state.
     */
    fun setSwitchesStates(userDetail: UserDetail) {
        if (userDetail.orderNotification == "0") {
            mOrdersNotifSwitch!!.isChecked = true
        }
        if (userDetail.discountNotification == "0") {
            mDiscountNotifSwitch!!.isChecked = true
        }
        if (userDetail.offerNotification == "0") {
            mOffersNotifSwitch!!.isChecked = true
        }
    }

    fun setupSwitches() {
        // Signed-out users get disabled switches and no listeners, so no status request can be
        // sent without a session.
        if (!isUserSignedIn) {
            mOrdersNotifSwitch!!.isEnabled = false
            mDiscountNotifSwitch!!.isEnabled = false
            mOffersNotifSwitch!!.isEnabled = false
            return
        }
        // a checked switch is sent as status 0, an unchecked one as 1
        mOrdersNotifSwitch!!.setOnCheckedChangeListener { view, isChecked ->
            callChangeNotifStatusApi("order", if (isChecked) 0 else 1)
        }
        mDiscountNotifSwitch!!.setOnCheckedChangeListener { view, isChecked ->
            callChangeNotifStatusApi("discount", if (isChecked) 0 else 1)
        }
        mOffersNotifSwitch!!.setOnCheckedChangeListener { view, isChecked ->
            callChangeNotifStatusApi("offer", if (isChecked) 0 else 1)
        }
    }

    /**
     * Only a 401 in the response body is acted on, by logging out. Other statuses and failures are
     * ignored, and the switch keeps its new position.
     */
    fun callChangeNotifStatusApi(notifType: String?, notifStatus: Int) {
        val service = RetroApiClient.getClient()
            .create(
                RetroApiInterface::class.java
            )
        val call =
            service.changeNotifStatus(userID, notifType, notifStatus)
        call.enqueue(object : Callback<Common> {
            override fun onResponse(call: Call<Common>, response: Response<Common>) {
                val common = response.body()
                // This branch needs a body whose status is present and not 200; only 401 then
                // leads anywhere.
                if (common != null && common.status != 200 && common.status != null) {
                    if (common.status!! == 401) {
                        (application as UCApplication).logout()
                    }
                }
            }

            override fun onFailure(call: Call<Common>, t: Throwable) {
            }
        })
    }

    fun onMyUcCoins(view: View?) {
    }

    fun onClearHistory(view: View?) {
        // Signed-out users only see a toast and send no request.
        if (isUserSignedIn) {
            callClearOrderHistoryApi()
        } else {
            Toast.makeText(this, resources.getString(R.string.sign_in_first), Toast.LENGTH_SHORT)
                .show()
        }
    }

    fun callClearOrderHistoryApi() {
        val service = RetroApiClient.getClient()
            .create(
                RetroApiInterface::class.java
            )
        val call =
            service.clearOrderHistory(userID)
        call.enqueue(object : Callback<Common> {
            override fun onResponse(call: Call<Common>, response: Response<Common>) {
                val common = response.body()
                // A 401 logs out without a toast. Every other outcome shows the server message (with no body,
                // the generic error).
                if (common?.status != null && common.status == 200) {
                    Toast.makeText(
                        this@SettingsActivity,
                        common.message,
                        Toast.LENGTH_SHORT
                    ).show()
                } else if (common?.status != null) {
                    if (common.status!! == 401) {
                        (application as UCApplication).logout()
                        return
                    }
                    Toast.makeText(this@SettingsActivity, common.message, Toast.LENGTH_SHORT)
                        .show()
                } else {
                    // The status is null here, so the body's message is shown if a body exists;
                    // otherwise the generic error message is shown.
                    Toast.makeText(this@SettingsActivity, common?.message ?: resources.getString(R.string.something_wrong_message), Toast.LENGTH_SHORT)
                        .show()
                }
            }

            override fun onFailure(call: Call<Common>, t: Throwable) {
                Toast.makeText(
                    this@SettingsActivity,
                    resources.getString(R.string.something_wrong_message),
                    Toast.LENGTH_SHORT
                ).show()
            }
        })
    }

    fun onBack(view: View?) {
        finish()
    }

    /**
     * Any stored code other than "en" or "iw" leaves the spinner on its current item.
     */
    private fun showCurrentLanguageInSpinner() {
        if (currentLangSelected == "en") {
            mLangSpinner!!.setSelection(0, false)
        } else if (currentLangSelected == "iw") {
            mLangSpinner!!.setSelection(1, false)
        }
    }

    private fun setUpSpinnerListener() {
        // only selections that follow a touch count as a user choice
        mLangSpinner!!.setOnTouchListener(View.OnTouchListener { v, event ->
            didUserSelectLanguage = true
            false
        })
        mLangSpinner!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View,
                position: Int,
                id: Long
            ) {
                // Selections without a prior touch, such as one set in code, return here without
                // changing anything.
                if (!didUserSelectLanguage) {
                    return
                }
                when (position) {
                    0 -> {
                        currentLangSelected = "en"
                        editor!!.putString("langSelected", "en").apply()
                        // finish followed by startActivity with the same intent recreates the
                        // screen so onCreate applies the new locale. apply() updates the in-memory
                        // preferences at once, so the new instance reads "en". The zero
                        // transitions hide the restart animation.
                        finish()
                        overridePendingTransition(0, 0)
                        startActivity(intent)
                        overridePendingTransition(0, 0)
                    }
                    1 -> {
                        // Same restart as the English case, with "iw" stored.
                        currentLangSelected = "iw"
                        editor!!.putString("langSelected", "iw").apply()
                        finish()
                        overridePendingTransition(0, 0)
                        startActivity(intent)
                        overridePendingTransition(0, 0)
                    }
                }
                // resetting the flag
                didUserSelectLanguage = false
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    private fun callGetMyProfileApi() {
        // The dialog appears before the request is enqueued and is dismissed first in both
        // callbacks.
        pd = CommonMethods.showProgressDialog(this, resources.getString(R.string.please_wait))
        val service = RetroApiClient.getClient()
            .create(
                RetroApiInterface::class.java
            )
        val call =
            service.getMyProfile(userID)
        call.enqueue(object : Callback<Common> {
            override fun onResponse(call: Call<Common>, response: Response<Common>) {
                pd!!.dismiss()
                val common = response.body()
                var jObjError: JSONObject
                var status: String? = null
                // Non-2xx responses have no parsed body, so the "status" field is read from the
                // error body as a string. A missing field or invalid JSON leaves status null.
                if (response.errorBody() != null) {
                    val jsonString = response.errorBody()!!.string()
                    if (jsonString != null) {
                        try {
                            jObjError = JSONObject(jsonString)
                            status = jObjError.getString("status")
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                }
                // After this logout, execution continues. For example, an HTTP 401 with
                // {"status":"401"} logs out, finds common null, and then also shows the generic
                // error popup below.
                if (status == "401") {
                    (application as UCApplication).logout()
                }
                // A body status of 200 fills both the text fields and the switches from the same
                // userDetail.
                if (common != null && common.status != null && common.status == 200) {
                    showProfileData(common.userDetail)
                    setSwitchesStates(common.userDetail)
                } else if (common != null && common.status != null) {
                    // A 401 in the body logs out without a popup. Any other body status shows the
                    // server's message.
                    if (common.status!! == 401) {
                        (application as UCApplication).logout()
                        return
                    }
                    CommonMethods.showPopUpWithOk(common.message, this@SettingsActivity)
                } else {
                    if (common != null) {
                        CommonMethods.showPopUpWithOk(common.message, this@SettingsActivity)
                    } else {
                        CommonMethods.showPopUpWithOk(
                            resources.getString(R.string.something_wrong_message),
                            this@SettingsActivity
                        )
                    }
                }
            }

            override fun onFailure(call: Call<Common>, t: Throwable) {
                pd!!.dismiss()
                CommonMethods.showPopUpWithOk(
                    resources.getString(R.string.something_wrong_message),
                    this@SettingsActivity
                )
            }
        })
    }

    /**
     * The name is skipped when CommonMethods.isEmptyString rejects it. Phone and email are only
     * null-checked, so an empty value still replaces the blank text with an empty string.
     */
    fun showProfileData(userDetail: UserDetail) {
        if (!CommonMethods.isEmptyString(userDetail.name)) {
            tvUserName!!.text = userDetail.name
        }
        if (userDetail.phoneNumber != null) {
            tvUserPhone!!.text = userDetail.phoneNumber
        }
        if (userDetail.email != null) {
            tvUserEmail!!.text = userDetail.email
        }
    }
}
