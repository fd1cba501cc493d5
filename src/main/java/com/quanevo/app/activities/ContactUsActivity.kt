/*
 * Shows a contact form whose name and email come from saved preferences and cannot be edited; only
 * the message is typed. On send, the form is checked and the text is posted through Retrofit. When
 * the server answers with status 200, a Socket.IO event carries the message out as well. On start,
 * the phone number is read from preferences, or fetched from the profile endpoint if missing. A
 * layout listener hides the bottom bar while the soft keyboard is open, and the socket opened in
 * onCreate is closed in onDestroy.
 */
package com.quanevo.app.activities

import android.app.Dialog
import android.app.ProgressDialog
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.google.gson.JsonObject
import com.quanevo.app.Models.Common
import com.quanevo.app.R
import com.quanevo.app.Utils.CommonMethods
import com.quanevo.app.api.RetroApiClient
import com.quanevo.app.api.RetroApiInterface

import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter

import java.net.URLEncoder

import kotlinx.android.synthetic.main.activity_contact_us.*

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ContactUsActivity : AppCompatActivity() {

    /**
     * Holds the progress dialog of the most recent request; both response callbacks dismiss it on
     * success and on failure.
     */
    var pd: ProgressDialog? = null
    var prefs: SharedPreferences? = null
    var userID: String? = null
    /**
     * Sent with every contact request as it stands at send time; getUserPhoneNo fills it in
     * asynchronously when preferences lack it.
     */
    var phoneNo:String?=null

    // SOCKET
    private var mSocket: Socket? = null

    var editor: SharedPreferences.Editor? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = resources.getColor(R.color.statusBarColor)
        setContentView(R.layout.activity_contact_us)

        editor = getSharedPreferences("my_prefs", MODE_PRIVATE).edit()

        prefs = getSharedPreferences("my_prefs", MODE_PRIVATE)
        userID = prefs!!.getString("userID", null)
        phoneNo=prefs!!.getString("user_phone",null)
        if(phoneNo==null)
        {
            getUserPhoneNo()
        }

        // Runs on every layout pass, so the bottom bar follows the keyboard as it opens and
        // closes.
        root_layout.viewTreeObserver.addOnGlobalLayoutListener {
            val r = Rect()

            root_layout.getWindowVisibleDisplayFrame(r)
            val screenHeight = root_layout.rootView.height

            // r.bottom is the position above soft keypad or device button.
            // if keypad is shown, the r.bottom is smaller than that before.
            val keypadHeight: Int = screenHeight - r.bottom

            // Example: screen 2000 px and r.bottom 1400 give 600 > 300, so the bar hides; a 120 px
            // navigation bar stays below 300, so it shows.
            if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
                // keyboard is opened
                cl_bottom.visibility = View.GONE
            } else {
                // keyboard is closed
                cl_bottom.visibility = View.VISIBLE
            }
        }

        findViewById<TextView>(R.id.title).setText(getResources().getText(R.string.menu_item_contact))
        fl_cart.visibility = View.INVISIBLE

        // Empty when the preference is missing, and onHitSend then refuses to send because input
        // is disabled.
        cu_name_edtTxt.setText(prefs!!.getString("user_name", ""))
        disableInput(cu_name_edtTxt)
        cu_email_edtTxt.setText(prefs!!.getString("user_email", ""))
        disableInput(cu_email_edtTxt)

        prefs = getSharedPreferences("my_prefs", MODE_PRIVATE)
        if (prefs!!.getString("langSelected", "en").equals("en")) {
            val span = SpannableString(
                "We’d love to hear from you!\nHave a special request?\nWant to share your service experience?\nSend us your message and we’ll be in touch with you as soon as possible!"
            )
            // Offsets 0–27 and 91–163 cover exactly the first line and the last line, enlarging
            // them by 1.5×; they must change with the text, or setSpan throws for out-of-range
            // offsets.
            span.setSpan(RelativeSizeSpan(1.5f), 0, 27, 0)
            span.setSpan(RelativeSizeSpan(1.5f), 91, 163, 0)

            tv_header.text = span
        } else {
            val span = SpannableString(
                "כיף לשמוע ממך!\nבקשות מיוחדות?\nרוצה לשתף לגבי חוויית השירות?\nנשמח לקבל את ההודעה ונהיה\nבקשר בהקדם האפשרי!"
            )
            // Enlarges the first line (0–14) and the closing text from offset 60, the start of its
            // fourth line.
            span.setSpan(RelativeSizeSpan(1.5f), 0, 14, 0)
            span.setSpan(RelativeSizeSpan(1.5f), 60, 104, 0)

            tv_header.text = span

        }

        configureSocket()

        btn_whatsapp.setOnClickListener{
            var intent=Intent(Intent.ACTION_VIEW)
            try {
                val url = "https://api.whatsapp.com/send?phone=" + "919999999999"+ "&text=" +URLEncoder.encode("Hello", "UTF-8")
                intent.setPackage("com.whatsapp")
                intent.setData(Uri.parse(url))
                // Starts the chat only when an app can handle the intent; otherwise the tap does
                // nothing.
                if (intent.resolveActivity(packageManager) != null) {
                    startActivity(intent)
                }
            }catch (e:Exception){
                e.printStackTrace()
            }
        }

    }


    // Disabling any modification to the EditText
    fun disableInput(editText: EditText?) {
        // TYPE_NULL keeps the soft keyboard from opening, and the listener returns true so every
        // hardware key is consumed.
        editText!!.inputType = InputType.TYPE_NULL
        editText.setTextIsSelectable(false)
        editText.setOnKeyListener { v, keyCode, event -> true }
    }


    fun configureSocket() {
        try {
            // Connection happens later via connect(); an exception here is logged, and mSocket
            // stays null.
            mSocket = IO.socket("http://203.0.113.10:8000");
            Log.e("UC User", mSocket!!.id());
        } catch (e: Exception) {
            e.printStackTrace();
            Log.e("UC User", e.message!!);
        }

        // The listener is registered before connect() so the connect event cannot be missed.
        mSocket!!.on(Socket.EVENT_CONNECT, onConnect)
        mSocket!!.connect()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches the same listener instance so it does not outlive the activity.
        mSocket?.off(Socket.EVENT_CONNECT, onConnect)
        mSocket?.disconnect()
    }


    /**
     * Socket.IO calls this off the main thread, so the work is posted back with runOnUiThread.
     */
    private val onConnect = Emitter.Listener {
        runOnUiThread {
            Log.e("UC User", "Socket is connected")
        }
    }

    /**
     * Linked from the layout as a click handler. Each field is checked in order, and the first
     * empty one shows its own toast and stops.
     */
    fun onHitSend(view: View) {
        // The predicate drops every character at or below space, the same rule as Java's
        // String.trim.
        val cuName_temp: String = cu_name_edtTxt.getText().toString().trim({ it <= ' ' })
        if (cuName_temp.equals("")) {
            Toast.makeText(this, resources.getString(R.string.no_name), Toast.LENGTH_SHORT).show()
            return
        }
        val cuEmail_temp: String = cu_email_edtTxt.getText().toString().trim({ it <= ' ' })
        if (cuEmail_temp.equals("")) {
            Toast.makeText(this, resources.getString(R.string.no_email), Toast.LENGTH_SHORT).show()
            return
        }
        val cuMessage_temp: String = cu_message_edtTxt.getText().toString().trim({ it <= ' ' })
        if (cuMessage_temp.equals("")) {
            Toast.makeText(this, resources.getString(R.string.no_message), Toast.LENGTH_SHORT).show()
            return
        }


        // The untrimmed text is what gets sent; trimming above is used only for the emptiness
        // check.
        val cuName: String = cu_name_edtTxt.getText().toString()
        val cuEmail: String = cu_email_edtTxt.getText().toString()
        val cuMessage: String = cu_message_edtTxt.getText().toString()

        callContactUsApi(cuName, cuEmail, cuMessage)
    }


    /**
     * Each outcome of the response is handled on the main thread by Retrofit's enqueue callback.
     */
    private fun callContactUsApi(cuName: String, cuEmail: String, cuMessage: String) {

        pd = CommonMethods.showProgressDialog(this, resources.getString(R.string.please_wait))
        val contactUsCall =
            RetroApiClient.getClient().create(RetroApiInterface::class.java)
                .contactUs(userID, cuMessage, cuEmail, cuName,phoneNo)

        contactUsCall.enqueue(object : Callback<JsonObject?> {

            override fun onResponse(call: Call<JsonObject?>?, response: Response<JsonObject?>) {

                pd!!.dismiss()
                // A missing body, such as from a non-2xx reply, ends here with the generic error
                // popup.
                val body = response.body()
                    ?: return CommonMethods.showPopUpWithOk(resources.getString(R.string.something_wrong_message), this@ContactUsActivity)

                if (body.get("status").asInt == 200) {

                    clearInfo()
                    CommonMethods.showPopUpWithOk("Message is sent successfully!", this@ContactUsActivity)


                    // The socket event goes out only after the server accepts the message and only
                    // while connected; otherwise it is skipped.
                    if (mSocket != null && mSocket!!.connected()) {

                        Log.e("UC USER", "Emitting data : New Data")

                        val userData = JSONObject()
                        try {

                            userData.put("id", userID)
                            userData.put("message", cuMessage)

                            // Payload example: {"id": userID, "message": cuMessage}, emitted under
                            // the "ContactMessage" event.
                            mSocket!!.emit("ContactMessage", userData)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }

                } else if (body.get("status") != null && body.get("status").asInt == 401) {

                    (application as UCApplication).logout()

                } else {
                    CommonMethods.showPopUpWithOk(body.get("message").asString, this@ContactUsActivity)

                }
            }


            override fun onFailure(call: Call<JsonObject?>, t: Throwable) {

                pd!!.dismiss()
                CommonMethods.showPopUpWithOk(resources.getString(R.string.something_wrong_message), this@ContactUsActivity)

            }
        })
    }


    /**
     * Keeps name and email so the user can send another message at once.
     */
    fun clearInfo() {
        cu_message_edtTxt.setText("")
     }


    fun onBack(view: View) {
       finish()
    }

    private fun getUserPhoneNo() {

        pd = CommonMethods.showProgressDialog(this, resources.getString(R.string.please_wait))
        val profileCall =
            RetroApiClient.getClient().create(RetroApiInterface::class.java)
                .getMyProfile(userID)

        profileCall.enqueue(object : Callback<Common?> {

            override fun onResponse(call: Call<Common?>?, response: Response<Common?>) {

                pd!!.dismiss()
                // A missing body becomes an empty Common, so it falls into the error branch below.
                val profile = response.body() ?: Common()

                if (profile.userDetail != null) {
                    phoneNo=profile.userDetail.phoneNumber
                } else {
                    val dialog = Dialog(this@ContactUsActivity)
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                    dialog.setContentView(R.layout.pop_up_ok)
                    // Not cancelable, so the only way out is OK, which also closes this screen.
                    dialog.setCancelable(false)

                    val tv_message = dialog.findViewById<TextView>(R.id.messageTV)
                    val btn_ok = dialog.findViewById<Button>(R.id.ok_btn)

                    tv_message.setText("Ooppss.. something went wrong, please try again")

                    btn_ok.setOnClickListener {
                        dialog.dismiss()
                        finish()
                    }

                    val displayMetrics = resources.displayMetrics
                    // Example: a 1080 px wide display gives a 918 px dialog.
                    val dialogWidth = (displayMetrics.widthPixels * (85.0 / 100.0)).toInt()
                    dialog.window!!.setLayout(dialogWidth, ConstraintLayout.LayoutParams.WRAP_CONTENT)

                    dialog.show()
                }
            }


            override fun onFailure(call: Call<Common?>, t: Throwable) {

                pd!!.dismiss()
                CommonMethods.showPopUpWithOk(resources.getString(R.string.something_wrong_message), this@ContactUsActivity)

            }
        })
    }
}
