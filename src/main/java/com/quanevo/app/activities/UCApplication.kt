/*
 * Application object holding the app's shared preferences and two process-wide IDs. logout clears
 * the stored sign-in fields and relaunches the app's launch activity in a fresh task, which drops
 * every earlier screen.
 */
package com.quanevo.app.activities

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences

class UCApplication : Application() {
    var editor // for shared preferences editor
            : SharedPreferences.Editor? = null
    private var isRestarting = false
     var prefs: SharedPreferences? = null

    override fun onCreate() {
        // One Editor on "my_prefs" is created here and reused by logout, so prefs and editor
        // address the same file.
        editor = getSharedPreferences("my_prefs", Context.MODE_PRIVATE).edit()
        prefs = getSharedPreferences("my_prefs", Context.MODE_PRIVATE)
        super.onCreate()
    }
    fun logout(){
        isRestarting = true
        editor?.putBoolean("isUserSignedIn",false)?.apply()
        editor?.putString("userID","")?.apply() //clear userID on logout
        editor?.putString("user_name","")?.apply() //clear user_name on logout
        val mStartActivity = baseContext.packageManager
            .getLaunchIntentForPackage(baseContext.packageName)
        if (mStartActivity != null) {
            // NEW_TASK is needed to start an activity from the application context, and CLEAR_TASK
            // removes the old back stack first.
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
        startActivity(mStartActivity)
    }
    companion object {
        @JvmField
        var nearestDriverID: String? = null
        @JvmField
        var boxID: String? = null
    }
}
