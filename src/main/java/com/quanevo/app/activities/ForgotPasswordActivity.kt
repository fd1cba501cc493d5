/*
 * Lets a user request a password reset by email. A tap on the sign-in button checks that the email
 * field is not empty, then sends its text through the Retrofit forgotPassword call and shows a
 * progress dialog until the callback dismisses it. Any response whose JSON body holds a "status"
 * key shows that body's "message" as a toast. A network or conversion failure shows a generic
 * pop-up instead.
 */
package com.quanevo.app.activities

import android.app.ProgressDialog
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.JsonObject
import com.quanevo.app.R
import com.quanevo.app.Utils.CommonMethods
import com.quanevo.app.api.RetroApiClient
import com.quanevo.app.api.RetroApiInterface
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ForgotPasswordActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Set in callForgotPassAPI before the request is enqueued, because both callbacks dismiss it
     * with a non-null assertion.
     */
    var pd : ProgressDialog?= null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.statusBarColor = resources.getColor(R.color.statusBarColor)
        setContentView(R.layout.activity_forgot_password)

        initView()

    }

    private fun initView() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener(this)
        findViewById<Button>(R.id.btn_sign_in).setOnClickListener(this)


    }

    override fun onClick(v: View?) {
        // Only the back arrow and the sign-in button register this listener in initView, so v is
        // one of those two views.
        when(v!!.id){
            R.id.iv_back -> finish()
            R.id.btn_sign_in -> {
                val edt = findViewById<EditText>(R.id.email_editText).text

                // Only an empty field is rejected; whitespace or a malformed address still goes to
                // the server.
                if(edt.isEmpty()){
                    Toast.makeText(this, "Please enter your registered email id", Toast.LENGTH_SHORT).show()
                }else{
                    callForgotPassAPI()
                }
            }
        }
    }

    private fun callForgotPassAPI() {

        pd = CommonMethods.showProgressDialog(this,"Please wait...");

        val apiService = RetroApiClient.getClient().create(RetroApiInterface::class.java)
        val call = apiService.forgotPassword(findViewById<EditText>(R.id.email_editText).text.toString())
        call.enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                pd!!.dismiss()
                // A missing body, as on a non-2xx reply, becomes an empty object, which has no
                // "status" and so shows no message.
                val jsObj = response.body() ?: JsonObject()
                Log.e("UC",jsObj.toString())

                if(jsObj.has("status")){
                    Toast.makeText(this@ForgotPasswordActivity,jsObj.get("message").asString,Toast.LENGTH_SHORT).show()
                }else{
                    if(jsObj.has("status") && jsObj.get("status").asInt == 401){

                        (application as UCApplication).logout()

                    }
                }
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                pd!!.dismiss()
                Log.e("UC" , t.message.toString())

                CommonMethods.showPopUpWithOk(resources.getString(R.string.something_wrong_message) , this@ForgotPasswordActivity)

            }
        })
    }
}
