/*
 * Shows the signed-in user's orders in a RecyclerView split into delivered and pending tabs, and
 * reloads them when a Socket.IO server pushes a matching order update. onCreate reads the stored
 * user ID, loads the list with a progress dialog, then opens the socket. Each "orderStatus" event
 * whose user_id equals that ID runs the same Retrofit load again without the dialog. Every
 * successful load builds a fresh OrdersListAdapter filtered to currentTab, so the selected tab
 * survives a refresh, and onDestroy disconnects the socket.
 */
package com.quanevo.app.activities

import android.app.ProgressDialog
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quanevo.app.Models.Common
import com.quanevo.app.Models.OrderDatum
import com.quanevo.app.R
import com.quanevo.app.TimersActivity
import com.quanevo.app.Utils.CommonMethods
import com.quanevo.app.adapters.OrdersListAdapter
import com.quanevo.app.api.RetroApiClient
import com.quanevo.app.api.RetroApiInterface
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MyOrdersActivity : AppCompatActivity() {


    private val onConnect = Emitter.Listener { os ->
        runOnUiThread {
            val runnable = Runnable {
                Log.e("UC User" , "Socket is connected")

            }
        }
    }

    /**
     * args[0] is parsed as a JSON object, so a payload whose text is not JSON throws JSONException
     * here; events without user_id or for another user are ignored.
     */
    private val onOrderUpdate = object : Emitter.Listener {
        override fun call(vararg args: Any?) {
            Log.e("UC User", "Received Object :: " + args[0])
            val obj = JSONObject(args[0].toString())

            if (obj.has("user_id")) {
                if (obj.getString("user_id") == userID) {
                    callGetMyOrdersApi(false)
                }
            }

        }
    }


    private var mSocket: Socket? = null

    private var prefs: SharedPreferences?= null
    private var editor: SharedPreferences.Editor?= null

    /**
     * 1 is the pending tab and 0 the delivered tab, the same values passed to
     * createAndShowFilteredList; the screen starts on pending.
     */
    private var currentTab: Int = 1

    private var mOrdersListAdapter: OrdersListAdapter?= null
    private var mDeliveredWhiteBar: View?= null
    private var mPendingWhiteBar: View?= null
    private var userID : String?= null

    private var pd: ProgressDialog?= null

    override fun onDestroy() {
        mSocket?.let {
            if(it.connected()){
                it.disconnect()
            }
        }
        super.onDestroy()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.e("UC" , "onCreate A")
        window.statusBarColor = resources.getColor(R.color.statusBarColor)
        setContentView(R.layout.activity_my_orders)

        prefs = getSharedPreferences("my_prefs", MODE_PRIVATE)
        editor = prefs!!.edit()

        userID = getSharedPreferences("my_prefs", MODE_PRIVATE).getString("userID",  "")
        mDeliveredWhiteBar = findViewById(R.id.delivered_white_bar)
        mPendingWhiteBar = findViewById(R.id.pending_white_bar)



        val layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.orders_list_rv).layoutManager = layoutManager

        // The first load starts before the socket is opened and both run asynchronously, so a
        // pushed update can arrive before the first response.
        callGetMyOrdersApi(true);

        configureSocket()
    }

    private fun configureSocket() {
        try {
            mSocket = IO.socket("http://203.0.113.10:8000");
            Log.e("UC User" ,mSocket!!.id() );
        } catch (e: Exception) {
            e.printStackTrace();
            Log.e("UC User" , e.message!!)
        }
        // Listeners are attached before connect() so the "connect" event cannot fire unheard.
        mSocket!!.on("connect", onConnect)
        mSocket!!.on("orderStatus", onOrderUpdate)
        mSocket!!.connect()
    }

    private fun callGetMyOrdersApi(showLoader : Boolean) {

        if(showLoader){
            pd = CommonMethods.showProgressDialog(this , resources.getString(R.string.loading_data))
        }

        val apiService = RetroApiClient.getClient().create(RetroApiInterface::class.java)

        // The device ID is cached in prefs: on a fresh install the empty default triggers a read
        // of ANDROID_ID, which is stored so every later call reuses it.
        var deviceID = prefs!!.getString("deviceID", "")
        if(deviceID == "") {
            deviceID = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
            editor!!.putString("deviceID", deviceID).apply()
        }


        val call = apiService.getMyOrders(
                deviceID, userID
        )
        call.enqueue(object : Callback<Common> {
            override fun onResponse(call: Call<Common>, response: Response<Common>) {

                // pd stays null until a call with showLoader true, and a background refresh may
                // find an older dialog already dismissed, hence both checks.
                if(pd != null){
                    if(pd!!.isShowing){
                        pd!!.dismiss()
                    }
                }

                // There is only an error body for non-2xx responses. Its "status" is read as text,
                // so 401 matches whether the server sends a number or a string; a body that is not
                // JSON, or has no "status", gives none.
                val errorStr = response.errorBody()?.string()
                var status  : String?= null

                if(errorStr != null){
                    val obj = try { JSONObject(errorStr) } catch (e: JSONException) { null }
                    status = obj?.optString("status")
                }

                // A 401 in the error body logs the user out, but the code below still runs;
                // Retrofit gives no body for non-2xx replies, so the generic pop-up below is shown
                // as well.
                if(status == "401"){

                    (application as UCApplication).logout()

                }

                val commonData = response.body()
                if(commonData != null){
                    // Success needs both status 200 in the body and non-null orderData; a 200
                    // without orders shows the server's message instead.
                    if(commonData.status == 200) {
                        if(commonData.orderData!=null) {
                            val orders = commonData.orderData;
                            val filteredList = ArrayList<OrderDatum>();
                            for(order in orders){
                                if(order.total > 10.0){
                                    filteredList.add(order)
                                }
                            }

                            System.out.print("Filtered Orders List " + filteredList)


                            // The adapter is rebuilt on every load and createAndShowFilteredList
                            // reapplies the selected tab; for example, on the delivered tab (0) a
                            // pushed update reloads and shows delivered orders again.
                            mOrdersListAdapter = OrdersListAdapter(this@MyOrdersActivity, commonData.orderData)
                            mOrdersListAdapter!!.createAndShowFilteredList(currentTab)
                            findViewById<RecyclerView>(R.id.orders_list_rv).adapter = mOrdersListAdapter
                        }
                        else{
                            CommonMethods.showPopUpWithOk(commonData.message, this@MyOrdersActivity)
                        }
                    }
                    else if(commonData.status!=null && commonData.status==401){
                        (application as UCApplication).logout()
                    }
                    else{
                        CommonMethods.showPopUpWithOk(commonData.message, this@MyOrdersActivity)
                    }

                }
                else{
                    CommonMethods.showPopUpWithOk("Ooppss.. something went wrong", this@MyOrdersActivity)
                }
            }

            override fun onFailure(call: Call<Common>, t: Throwable) {

                if(pd != null){
                    if(pd!!.isShowing){
                        pd!!.dismiss()
                    }
                }

                Log.e("UC User" , t.message.toString())

                CommonMethods.showPopUpWithOk(resources.getString(R.string.something_wrong_message), this@MyOrdersActivity)

            }
        })

    }

    fun onTimersBtnClick(bt: View) {
        startActivity(Intent(this, TimersActivity::class.java))
    }

    fun onDeliveredTabClick(bt: View) {
        // Acts only when leaving the pending tab, so repeated taps do not move the bar twice; it
        // moves left by its own width when langSelected is "en" and right otherwise.
        if(currentTab == 1){
            if(mOrdersListAdapter!=null)
                mOrdersListAdapter!!.createAndShowFilteredList(0)
            if(prefs!!.getString("langSelected", "")=="en") {
                mDeliveredWhiteBar!!.animate().translationXBy(mDeliveredWhiteBar!!.width.toFloat() * -1f).setDuration(150).start()
            }
            else{
                mDeliveredWhiteBar!!.animate().translationXBy(mDeliveredWhiteBar!!.width.toFloat()).setDuration(150).start()
            }
            currentTab = 0
        }
    }

    fun onPendingTabClick(bt: View) {
        // Mirrors onDeliveredTabClick: runs only from the delivered tab and moves the same bar
        // back by its width in the opposite direction, so the two moves cancel out.
        if(currentTab == 0){
            if(mOrdersListAdapter!=null)
                mOrdersListAdapter!!.createAndShowFilteredList(1)
            if(prefs!!.getString("langSelected", "")=="en") {
                mDeliveredWhiteBar!!.animate().translationXBy(mDeliveredWhiteBar!!.width.toFloat()).setDuration(150).start()
            }
            else{
                mDeliveredWhiteBar!!.animate().translationXBy(mDeliveredWhiteBar!!.width.toFloat() * -1f).setDuration(150).start()
            }


            currentTab = 1
        }
    }

    fun onBack(v: View) {
        finish()
    }
}
