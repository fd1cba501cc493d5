/*
 * Collects a phone number, asks the server to send a one-time code to it, and signs the user in
 * once that code is verified. The Next button checks the typed number and calls sendOTPToMobile.
 * On a 200 status that call opens the code-entry dialog, whose Check button calls verifyOTP; on
 * success verifyOTP saves the returned user fields to shared preferences and opens
 * ProductListActivity. A 401 status opens a second dialog whose buttons either resend with
 * forceOTP or mark the user signed in and call deleteAccount. The fields userID, editor, pd and
 * otpDialog are shared by these callbacks, so initView must run before any request.
 */
package com.quanevo.app.activities

import android.annotation.SuppressLint
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import com.google.gson.JsonObject
import com.hbb20.CountryCodePicker
import com.mukesh.OtpView
import com.quanevo.app.Models.SendOTPParam
import com.quanevo.app.R
import com.quanevo.app.Utils.CommonMethods
import com.quanevo.app.api.RetroApiClient
import com.quanevo.app.api.RetroApiInterface
import kotlinx.android.synthetic.main.activity_enter_mobile.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EnterMobileActivity : AppCompatActivity() {
    private var didUserSelectedCode = false
    private var mobileCodeArray = arrayOf("+972", "+91")
    private var selectedCode = ""
    /**
     * Id sent with every code request. initView sets it from the launching intent, and a forced
     * send replaces it with the server's new_user_id.
     */
    private lateinit var userID : String
    /**
     * Editor over the "my_prefs" preferences, created in initView. Each write below is applied at
     * once with apply().
     */
    var editor: SharedPreferences.Editor? = null
    /**
     * Holds the progress dialog shown most recently. Each request overwrites it, so a callback
     * dismisses whichever dialog was shown last.
     */
    private lateinit var pd : ProgressDialog
    /**
     * Code-entry dialog, assigned by openOTPCodeVerifyDialog. verifyOTP reads it, so that dialog
     * must have been opened first.
     */
    private lateinit var otpDialog : Dialog



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = resources.getColor(R.color.statusBarColor)
        setContentView(R.layout.activity_enter_mobile)

        initView()
    }

    /**
     * Resolves the user id, prepares preference editing, wires the Next button and starts the
     * country picker on the "IL" region code.
     */
    private fun initView() {

        // With no user_id extra, the id falls back to the fixed value "4".
        if (intent.hasExtra("user_id")){
            userID = intent.getStringExtra("user_id")!!
        }else{
            userID = "4"
        }

        val pref = getSharedPreferences("my_prefs", MODE_PRIVATE)
        editor = pref.edit()

        next_btn.setOnClickListener {
            // The raw text needs 9 or more characters, and still 9 or more after one leading zero
            // is stripped. For example, "0521234567" (10 characters) passes as 521234567, while
            // "012345678" (9 characters) shrinks to 8 and gets the same popup.
            if (et_mobile_number.text.toString() != ""&&et_mobile_number.text.toString().length>=9){

                var number = et_mobile_number.text.toString()

                // Only a single leading zero is removed.
                if (number.startsWith("0")){
                    number = number.subSequence(1,number.length).toString()
                }

                if (number.length<9){
                    CommonMethods.showPopUpWithOk(resources.getString(R.string.mobile_empty),this@EnterMobileActivity)
                }else{
                    // The checked number is not passed on; sendOTPToMobile rereads the field and
                    // strips the zero itself.
                    sendOTPToMobile(false,false)
                }

            }else{
                CommonMethods.showPopUpWithOk(resources.getString(R.string.mobile_empty),this@EnterMobileActivity)
            }
        }

        cc_country_code.setCountryForNameCode("IL")

    }

    /**
     * fromResend is true when called from the code dialog's resend button, so no second dialog
     * opens. forceOTP is true when called from the update-email dialog's Yes button.
     */
    private fun sendOTPToMobile(fromResend : Boolean,forceOTP:Boolean) {

        val rai = RetroApiClient.getClient().create(RetroApiInterface::class.java)

        var mNum = et_mobile_number.text.toString()

        if (mNum.startsWith("0")){
            mNum = mNum.subSequence(1,mNum.length).toString()
        }

        // Assigned to pd before the request is queued, so either callback can dismiss it.
        pd = CommonMethods.showProgressDialog(this@EnterMobileActivity,"Sending OTP...")

       // The country code goes with its plus sign; the number goes without the leading zero.
       val phoneCode = cc_country_code.getSelectedCountryCodeWithPlus()

        rai.sendOTP(SendOTPParam(phoneCode,mNum,userID,forceOTP)).enqueue(object : Callback<JsonObject> {
            override fun onResponse(
                call: Call<JsonObject>,
                response: Response<JsonObject>
            ) {
                pd.dismiss()
                // A missing body, as on an HTTP error status, becomes an empty object and falls
                // through to the generic error popup.
                val jo = response.body() ?: JsonObject()
                Log.e("Palm Market", "SEND OTP RESPONSE : $jo")

                if (jo.has("status") && jo.get("status").asInt == 200) {
                    Toast.makeText(applicationContext,"An OTP is sent to your number",Toast.LENGTH_SHORT).show()

                    if (!fromResend){
                        openOTPCodeVerifyDialog(mNum)
                    }


                    // After a forced send the server returns both a new and an old id. The new id
                    // is used for verification, and the old account is deleted in the background
                    // without leaving this screen.
                    if (forceOTP){
                        userID = jo.get("new_user_id").asString
                        deleteAccount(true,jo.get("user_id").asString)
                    }

                } else if (jo.has("status")&&jo.get("status").asInt == 401){
                    val message = jo.get("message").asString

                    openUpdateEmailDialog(message,jo)


                }else{


                    CommonMethods.showPopUpWithOk(
                        resources.getString(R.string.something_wrong_message),
                        this@EnterMobileActivity
                    )

                }
            }

            // A network or parsing failure shows the generic error popup.
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                pd.dismiss()
                CommonMethods.showPopUpWithOk(
                    resources.getString(R.string.something_wrong_message),
                    this@EnterMobileActivity
                )
            }
        })


    }

    /**
     * Shows the code-entry dialog with "NUMBER" in the header text replaced by the stripped phone
     * number. finalOTP, captured by the listeners, holds the last completed code.
     */
    @SuppressLint("SetTextI18n")
    fun openOTPCodeVerifyDialog(phone: String?) {
        var finalOTP = ""

        otpDialog = Dialog(this@EnterMobileActivity)
        otpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        otpDialog.setContentView(R.layout.dialog_otp_verify)
        otpDialog.setCancelable(true)
        otpDialog.show()
        otpDialog.window!!.setLayout(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )


        val tvHeader = otpDialog.findViewById<TextView>(R.id.tv_header_msg)
        var headerStr = getString(R.string.msg_sent_code_to_number)
        headerStr = headerStr.replace("NUMBER",phone!!)
        Log.e("UC",headerStr)
        tvHeader.text = headerStr
        val otpView = otpDialog.findViewById<OtpView>(R.id.otp_code)


        // The listener fires only once every box is filled, so finalOTP stays empty until then.
        otpView.setOtpCompletionListener { otp -> finalOTP = otp }

        otpDialog.findViewById<ImageView>(R.id.iv_cancel).setOnClickListener {
            otpDialog.dismiss()
        }

        otpDialog.findViewById<Button>(R.id.btn_resend).setOnClickListener {
            // Requests a new code with fromResend true, so this dialog stays open and is reused.
            sendOTPToMobile(true,false)
        }

        otpDialog.findViewById<Button>(R.id.btn_check).setOnClickListener {
            // A tap on Check does nothing unless a 4-character code has been completed.
            if (finalOTP.length == 4) {
                verifyOTP(phone, finalOTP)
            }
        }
    }


    /**
     * Shows the server's 401 message with two choices. Yes requests a forced code; No keeps the
     * existing account's stored details and signs in.
     */
    fun openUpdateEmailDialog(message: String, jo: JsonObject) {

        val dialog = Dialog(this@EnterMobileActivity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.update_email_dialog)
        dialog.setCancelable(true)
        dialog.show()
        dialog.window!!.setLayout(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )

        dialog.findViewById<TextView>(R.id.tv_msg).text = message

        // On No, any user_data fields are saved, the user is marked signed in, and deleteAccount
        // runs in the foreground. On a 200 status that call navigates to the product list.
        dialog.findViewById<AppCompatButton>(R.id.btn_no).setOnClickListener {
            dialog.dismiss()

            if (jo.has("user_data")) {
                // This local userID shadows the field, but only inside this block.
                val userID = jo.getAsJsonObject("user_data")["_id"].asString
                val userName = jo.getAsJsonObject("user_data")["name"].asString
                val userMail = jo.getAsJsonObject("user_data")["email"].asString
                val userPhone = jo.getAsJsonObject("user_data")["phone_number"].asString

                editor!!.putString("userID", userID).apply()
                editor!!.putString("user_name", userName).apply()
                editor!!.putString("user_email", userMail).apply()
                editor!!.putString("user_phone", userPhone).apply()
            }

            editor!!.putBoolean("isUserSignedIn", true).apply()
            // Here userID is the activity's field, not the id read from user_data.
            deleteAccount(false,userID)
        }

        dialog.findViewById<AppCompatButton>(R.id.btn_yes).setOnClickListener {
            sendOTPToMobile(false,true)
            dialog.dismiss()
        }
    }

    /**
     * When inBackground is true, no progress dialog is shown and success does not navigate. The
     * callback still dismisses pd, which then refers to the dialog from the preceding send.
     */
    private fun deleteAccount(inBackground: Boolean, user_id :String) {

        val rai = RetroApiClient.getClient().create(RetroApiInterface::class.java)

        if (!inBackground){
            pd = CommonMethods.showProgressDialog(this@EnterMobileActivity, "Getting Details...")
        }

        rai.deleteAccount(user_id).enqueue(object : Callback<JsonObject> {
            override fun onResponse(
                call: Call<JsonObject>,
                response: Response<JsonObject>
            ) {
                pd.dismiss()
                val jo = response.body() ?: JsonObject()
                // A non-200 status or a failure leaves the user on this screen with no popup.
                if (jo.has("status") && jo.get("status").asInt == 200) {
                   if (!inBackground){
                       val i = Intent(this@EnterMobileActivity, ProductListActivity::class.java)
                       // Together with finish(), these flags keep Back from returning to this
                       // screen.
                       i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                       startActivity(i)
                       finish()
                   }
                }
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                pd.dismiss()
                Log.i("TAG", "::::::" + t.message)
            }
        })


    }

    /**
     * Sends the stripped number without its country code, the current userID and the entered code.
     */
    private fun verifyOTP(phone_number: String, otp: String) {
        val rai = RetroApiClient.getClient().create(RetroApiInterface::class.java)

        pd = CommonMethods.showProgressDialog(this@EnterMobileActivity, "Verifying OTP...")

        rai.verifyOTP(phone_number, userID, otp).enqueue(object : Callback<JsonObject> {
            override fun onResponse(
                call: Call<JsonObject>,
                response: Response<JsonObject>
            ) {
                pd.dismiss()
                // Any non-2xx response shows the invalid-code popup. A 2xx response whose status
                // is not 200 shows the server's message when both status and message are present.
                if (response.isSuccessful) {
                    val jo = response.body()
                    Log.e("Palm Market", "SEND OTP RESPONSE : $jo")

                    if (jo!!.has("status") && jo.get("status").asInt == 200) {

                        if (jo.has("user")) {
                            // Same preference keys as the update-email path, so later screens read
                            // one set of values.
                            val userID = jo.getAsJsonObject("user")["_id"].asString
                            val userName = jo.getAsJsonObject("user")["name"].asString
                            val userMail = jo.getAsJsonObject("user")["email"].asString
                            val userPhone = jo.getAsJsonObject("user")["phone_number"].asString

                            editor!!.putString("userID", userID).apply()
                            editor!!.putString("user_name", userName).apply()
                            editor!!.putString("user_email", userMail).apply()
                            editor!!.putString("user_phone", userPhone).apply()
                        }

                        // The check avoids dismissing a dialog the user has already closed with
                        // the cancel icon.
                        if (otpDialog.isShowing){
                            otpDialog.dismiss()
                        }


                        // The signed-in flag is set even when the response has no user object.
                        editor!!.putBoolean("isUserSignedIn", true).apply()
                        val i = Intent(this@EnterMobileActivity, ProductListActivity::class.java)
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(i)
                        finish()
                    } else {

                        val errorMsg = if (jo.has("status")&&jo.has("message")) {
                            jo.get("message").asString
                        } else {
                            resources.getString(R.string.something_wrong_message)
                        }
                        CommonMethods.showPopUpWithOk(
                            errorMsg,
                            this@EnterMobileActivity
                        )
                    }
                }else{

                    pd.dismiss()
                    CommonMethods.showPopUpWithOk(
                        resources.getString(R.string.invalid_otp),
                        this@EnterMobileActivity
                    )

                }
            }

            // A network failure keeps the code dialog open so the user can retry.
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                pd.dismiss()
                CommonMethods.showPopUpWithOk(
                    resources.getString(R.string.something_wrong_message),
                    this@EnterMobileActivity
                )
            }
        })

    }
}
