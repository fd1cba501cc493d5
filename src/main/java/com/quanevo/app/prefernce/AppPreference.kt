/*
 * Keeps app settings in one private SharedPreferences file: a first-run flag, cart expiry time and
 * device token as plain strings, a per-driver list of tips and a single gift item as Gson JSON.
 * Callers get the shared object from getInstance, which builds it through the Context constructor.
 * Every accessor dereferences mPreference with !!, so it must be set first. Tip methods read the
 * whole JSON list, change it in memory and write the full list back.
 */
package com.quanevo.app.prefernce

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.quanevo.app.Models.AddedTipModel
import com.quanevo.app.Models.GiftItemModel
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

class AppPreference() {
    var mContext: Context? = null

    var APP_PREFERENCE = "APP_PREFERENCE"
    val APP_FIRST_RUN = "APP_FIRST_RUN"
    val CART_EXPIRY_TIME = "CART_EXPIRY_TIME"
    val DEVICE_TOKEN = "DEVICE_TOKEN"
    val GIFT_ITEM = "GIFT_ITEM"
    val ADDED_TIP = "ADDED_TIP"

    var mPreference: SharedPreferences? = null

    /**
     * Opens the preferences file named by APP_PREFERENCE; an instance made with the no-argument
     * constructor leaves mPreference null, and its first accessor call throws.
     */
    constructor(mContext: Context) : this() {
        this.mContext = mContext
        mPreference = mContext.getSharedPreferences(
            APP_PREFERENCE,
            Context.MODE_PRIVATE
        )
    }

    /**
     * Reads false until setAppRun stores a value, because getBoolean defaults to false.
     */
    val isAppFirstRun: Boolean
        get() = getBoolean(APP_FIRST_RUN)

    fun setAppRun(value: Boolean) {
        setBoolean(APP_FIRST_RUN, value)
    }

    /**
     * Reads "" when never set, because getString defaults to the empty string.
     */
    var cartExpiryTime: String
        get() = getString(CART_EXPIRY_TIME)
        set(value) {
            setString(CART_EXPIRY_TIME, value)
        }

    var deviceToken: String
        get() = getString(DEVICE_TOKEN)
        set(value) = setString(DEVICE_TOKEN, value)

    fun addTip(addedTip: AddedTipModel) {
        // Both a missing key and a stored empty string start a new one-element list instead of
        // parsing.
        if (!mPreference!!.contains(ADDED_TIP) || getString(ADDED_TIP)!!.equals("", ignoreCase = true)) {
            val tempTipsList = ArrayList<AddedTipModel>()
            tempTipsList.add(addedTip)
            setString(ADDED_TIP, Gson().toJson(tempTipsList))
        } else {
            val listType = object : TypeToken<ArrayList<AddedTipModel>>() {

            }.type
            val tempTipsList = ArrayList<AddedTipModel>()
            tempTipsList.addAll(Gson().fromJson(getString(ADDED_TIP), listType))
            // Replace the existing tip for this driver, or append a new one
            val index = tempTipsList.indexOfFirst { it.driverID.equals(addedTip.driverID, ignoreCase = true) }
            // The driverID lookup above ignores case, so a tip for "ab12" replaces one stored for
            // "AB12"; getDriverTip and deleteDriverTip compare exactly and would not match that
            // pair.
            if (index == -1)
                tempTipsList.add(addedTip)
            else
                tempTipsList[index] = addedTip

            Log.e("UC User", "Added Tips List Size " + tempTipsList.size)
            setString(ADDED_TIP, Gson().toJson(tempTipsList))
        }
    }

    /**
     * Gives null, not an empty list, when nothing is stored; a stored "[]" gives an empty list.
     */
    fun getTips(): ArrayList<AddedTipModel>? {
        if (mPreference!!.contains(ADDED_TIP) && !getString(ADDED_TIP)!!.equals("", ignoreCase = true)) {
            val listType = object : TypeToken<ArrayList<AddedTipModel>>() {

            }.type

            return Gson().fromJson(getString(ADDED_TIP), listType)
        } else {
            return null
        }
    }

    fun addGiftItem(giftItem: GiftItemModel) {
        Log.e("UC_USER", "GIFT ITEM ---- "+ giftItem + " ---- SAVED SUCCESSFULLY")
        setString(GIFT_ITEM, Gson().toJson(giftItem))
    }

    /**
     * The parse below throws ParseException when expire_time does not fit the
     * yyyy-MM-dd'T'hh:mm:ss pattern.
     */
    @Throws(ParseException::class)
    fun getGiftItem(): GiftItemModel? {
        if (mPreference!!.contains(GIFT_ITEM) && !getString(GIFT_ITEM)!!.equals("", ignoreCase = true)) {

            val listType = object : TypeToken<GiftItemModel>() {

            }.type

            val giftItem = Gson().fromJson<GiftItemModel>(getString(GIFT_ITEM), listType)

            // An expired gift item is removed and not returned
            val formatter = SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss")
            val date = formatter.parse(giftItem.expire_time)
            // An expire_time earlier than the current moment counts as expired; apply removes the
            // key asynchronously, and this call returns null at once.
            if (date.before(Date())) {
                mPreference!!.edit().remove(GIFT_ITEM).apply()
                return null
            }

            return giftItem

        } else {
            return null
        }
    }

    /**
     * Returns the first tip whose driverID equals the argument exactly, or null when none is
     * stored or matches.
     */
    fun getDriverTip(driverID: String): AddedTipModel? {
        if (mPreference!!.contains(ADDED_TIP) && !getString(ADDED_TIP)!!.equals("", ignoreCase = true)) {
            val tipsList = getTips()
            if (tipsList != null)
                Log.e("UC User", "Added Tips List Size " + tipsList.size)
            if (tipsList != null && !tipsList.isEmpty()) {
                val index = tipsList.indexOfFirst { it.driverID == driverID }
                if (index != -1) {
                    return tipsList[index]
                }
            }
        }
        return null
    }

    fun deleteDriverTip(driverID: String) {
        if (mPreference!!.contains(ADDED_TIP) && !getString(ADDED_TIP)!!.equals("", ignoreCase = true)) {
            val tipsList = getTips()
            if (tipsList != null && !tipsList.isEmpty()) {
                Log.e("UC User", "Added Tips List Size " + tipsList.size)
                val index = tipsList.indexOfFirst { it.driverID == driverID }
                if(index != -1) {
                    // Writes back only when a tip was removed; removing the last one stores "[]",
                    // which getTips then returns as an empty list rather than null.
                    tipsList.removeAt(index)
                    setString(ADDED_TIP, Gson().toJson(tipsList))
                }
            }
        }
    }

    /**
     * Removing the key makes later getTips and getDriverTip calls return null.
     */
    fun deleteAllTips() {
        if (mPreference!!.contains(ADDED_TIP) && !getString(ADDED_TIP)!!.equals("", ignoreCase = true)) {
            mPreference!!.edit().remove(ADDED_TIP).apply();
        }
    }

    private fun setString(key: String, value: String) {
        val editor = mPreference!!.edit()
        editor.putString(key, value)
        editor.apply()
    }

    fun getString(key: String): String {
        // An absent key reads as "", which the tip and gift methods treat as nothing stored.
        return mPreference!!.getString(key, "").toString()
    }

    private fun setBoolean(key: String, value: Boolean) {
        val editor = mPreference!!.edit()
        editor.putBoolean(key, value)
        editor.apply()
    }

    private fun getBoolean(key: String): Boolean {
        return mPreference!!.getBoolean(key, false)
    }


    private fun setInt(key: String, value: Int) {
        val editor = mPreference!!.edit()
        editor.putInt(key, value)
        editor.apply()
    }

    fun getInt(key: String): Int {
        // Returns -1 for an absent key.
        return mPreference!!.getInt(key, -1)
    }

    companion object {

        /**
         * Holds the first instance built; later getInstance calls reuse it and ignore their
         * Context argument.
         */
        var instance: AppPreference? = null

        fun getInstance(mContext: Context): AppPreference {
            if (instance == null)
                instance = AppPreference(mContext)
            return instance as AppPreference
        }
    }


}
