/*
 * Receives Firebase Cloud Messaging callbacks. It stores each new registration token and uploads
 * it when a user is signed in, and it turns each incoming message into a toast, a local broadcast
 * or a system notification. The choice depends only on the "title" value in the data payload. Two
 * fixed titles produce toasts about the cart, and the second also broadcasts a screen refresh. Any
 * other title posts a notification that opens the orders screen. The "my_prefs" SharedPreferences
 * file is the shared state: it supplies the sign-in flag, the user id and the chosen language.
 */
package com.quanevo.app.FCM;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.quanevo.app.Models.Common;
import com.quanevo.app.R;
import com.quanevo.app.Utils.BroadCastConstant;
import com.quanevo.app.activities.MyOrdersActivity;
import com.quanevo.app.api.RetroApiClient;
import com.quanevo.app.api.RetroApiInterface;
import com.quanevo.app.prefernce.AppPreference;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * onNewToken sets this just before sendNewTokenToServer reads it, so the upload uses the id of
     * the user signed in when the token arrived; it stays null until a signed-in token callback
     * runs.
     */
    String userID;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        Log.i("FIREBASE_NOTIFICATION", "onNewToken");
        // The token is stored locally on every callback, even when no user is signed in, so it is
        // kept for later use.
        saveNewTokenToSharedPrefs(s);
        Log.e("Shop App", "Firebase token received");

        prefs = getSharedPreferences("my_prefs", MODE_PRIVATE);
        boolean isUserSignedIn = prefs.getBoolean("isUserSignedIn",false);

        // A missing "isUserSignedIn" flag counts as false, so with no stored sign-in the token is
        // only saved and not sent.
        if (isUserSignedIn) {
            userID = prefs.getString("userID", null);

            sendNewTokenToServer(s);
        }

    }

    public void saveNewTokenToSharedPrefs(String newtoken) {
        AppPreference.Companion.getInstance(this).setDeviceToken(newtoken);
    }

    /**
     * Sends the token together with the userID field, which the caller must set first; the request
     * runs asynchronously and both callbacks are empty, so its outcome changes nothing in the app.
     */
    public void sendNewTokenToServer(String newtoken) {

        RetroApiInterface retroApiInterface = RetroApiClient.getClient().create(RetroApiInterface.class);

        Call<Common> call = retroApiInterface.updateFcmToken(userID, newtoken);
        call.enqueue(new Callback<Common>() {
            @Override
            public void onResponse(Call<Common> call, Response<Common> response) {
            }

            @Override
            public void onFailure(Call<Common> call, Throwable t) {
            }
        });
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Reassigned on each message; the toast runnables read this field later on the main
        // thread.
        prefs = getSharedPreferences("my_prefs", MODE_PRIVATE);
        Log.i("FIREBASE_NOTIFICATION", "getSharedPreferences(\"my_prefs\", MODE_PRIVATE)");

        NotificationManager mNotificationManager = (NotificationManager)getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android 8.0, and the id "222" must match the channel id given
        // to the notification builder below; creating a channel whose id already exists does not
        // make a duplicate.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
            String id = "222";
            CharSequence name = "my_channel";
            NotificationChannel mChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(mChannel);
        }


        // Tapping the notification starts the orders screen in a fresh task, clearing any
        // activities already in that task.
        Intent intent = new Intent(this, MyOrdersActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingIntent;
        // FLAG_IMMUTABLE is only available from API 23, so older versions get a PendingIntent
        // without it; request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
        // refreshes its intent.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // Build intent for notification content
            pendingIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Read from the data payload only; it is null when the message has no "title" key, and
        // that case falls through to the notification branch.
        String title = remoteMessage.getData().get("title");

        // onMessageReceived does not run on the main thread, so the toast is posted to the main
        // looper; the title match ignores case.
        if ("Hurry Up!! 60 seconds Remaining".equalsIgnoreCase(title)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Log.e("UC_USER", "Selected language " + Locale.getDefault());
                    String langSelected = prefs.getString("langSelected", "");
                    String toastMsg;
                    // An empty or "en" language, compared case-insensitively, uses the string
                    // resource; any other stored value, such as "fr", gets the fixed literal below
                    // instead.
                    if (!langSelected.equalsIgnoreCase("") && !langSelected.equalsIgnoreCase("en")) {
                        toastMsg = "נותרה דקה 1 להשלמת ההזמנה לפני רענון סל הקנייה";
                    } else {
                        toastMsg = getResources().getString(R.string.msg_cart_expire_1);
                    }

                    try {
                        Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        } else if ("Cart refreshed".equalsIgnoreCase(title)) {

            // Sent through LocalBroadcastManager, so only receivers registered inside this app's
            // process for the refresh action get it; it goes out before the toast is posted.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BroadCastConstant.Companion.getREFRESH_SCREEN());
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Log.e("UC_USER", "Selected language " + Locale.getDefault());
                    String langSelected = prefs.getString("langSelected", "");
                    String toastMsg;
                    if (!langSelected.equalsIgnoreCase("") && !langSelected.equalsIgnoreCase("en")) {
                        toastMsg = "זה עלינו! היינו חייבים לרוקן את סל הקנייה";
                    } else {
                        toastMsg = getResources().getString(R.string.msg_cart_expired);
                    }

                    try {
                        Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        } else {
            // Title and body are read from the notification payload; a data-only message, which
            // carries none, shows its data title and body.
            RemoteMessage.Notification shown = remoteMessage.getNotification();
            // The builder's channel id matches the channel created above; Android versions before
            // 8.0 ignore it.
            Notification notification = new NotificationCompat.Builder(this, "222")
                    .setContentTitle(shown != null ? shown.getTitle() : title)
                    .setContentText(shown != null ? shown.getBody() : remoteMessage.getData().get("body"))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentIntent(pendingIntent)
                    .build();

            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(getApplicationContext());
            // Every notification uses id 123 with no tag, so each new one replaces the previous
            // one instead of stacking.
            notificationManagerCompat.notify(123, notification);
        }

    }

}
