/*
 * Drives the app's messaging service directly with tokens and remote messages, then checks the
 * effects: where a token is stored, and whether the stub server's user record gets it; which
 * toasts and local broadcasts cart-timer messages produce; and which notification other messages
 * post. Each test starts from a newly set-up service and a cleared preferences singleton, and
 * ServerTest resets the server first. Replies, toasts and logs arrive asynchronously, so checks go
 * through waitFor, which runs the main looper.
 */
package com.quanevo.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;
import com.quanevo.app.FCM.MyFirebaseMessagingService;
import com.quanevo.app.Utils.BroadCastConstant;
import com.quanevo.app.activities.MyOrdersActivity;
import com.quanevo.app.activities.ProductListActivity;
import com.quanevo.app.prefernce.AppPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Firebase Cloud Messaging (played by the test) hands the app's service tokens and messages. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends ServerTest {
    /**
     * Created anew before each test by startService, and the tests call its callbacks themselves
     * instead of going through Firebase.
     */
    private MyFirebaseMessagingService fcm;

    @Before
    public void startService() {
        // Done before the service is created, so nothing it does reads preferences held over from
        // an earlier test's application.
        AppPreference.Companion.setInstance(null); // the process-wide preferences of this test's app
        fcm = Robolectric.setupService(MyFirebaseMessagingService.class);
    }

    /**
     * A data-only message whose single data entry is the title; the cart-timer handling below
     * reacts to that title text.
     */
    static RemoteMessage titled(String title) {
        return new RemoteMessage.Builder("100000000000@fcm.googleapis.com").addData("title", title).build();
    }

    @Test
    public void aNewTokenIsKeptWhereSignInReadsItAndSentForASignedInUser() {
        // No user is named yet, so only the locally stored copy of the token is checked.
        fcm.onNewToken("token-guest");
        assertEquals("token-guest", AppPreference.Companion.getInstance(InfoTest.app()).getDeviceToken());

        // Once prefs names u1, the new token also goes to the server, and it arrives off the main
        // thread; hence the wait for device_id on u1's record.
        InfoTest.prefs("en", "u1");
        fcm.onNewToken("token-u1");
        waitFor(() -> server.store.users().get("u1").has("device_id"));
        assertEquals("token-u1", server.store.users().get("u1").get("device_id").getAsString());
        // The newer token also replaces the local copy kept from the guest token.
        assertEquals("token-u1", AppPreference.Companion.getInstance(InfoTest.app()).getDeviceToken());
    }

    @Test
    public void cartTimerMessagesToastInTheChosenLanguageOthersNotifyOpeningMyOrders() {
        // With Hebrew chosen, the fixed English title produces a Hebrew toast, so the text depends
        // on the language preference rather than on the message.
        InfoTest.prefs("iw", null);
        fcm.onMessageReceived(titled("Hurry Up!! 60 seconds Remaining"));
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("נותרה דקה 1 להשלמת ההזמנה לפני רענון סל הקנייה", ShadowToast.getTextOfLatestToast());

        InfoTest.prefs("en", null);
        // Registered before the message is sent, so the single REFRESH_SCREEN broadcast is counted
        // and not missed.
        List<Intent> refreshes = new ArrayList<>();
        LocalBroadcastManager.getInstance(InfoTest.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshes.add(intent);
            }
        }, new IntentFilter(BroadCastConstant.Companion.getREFRESH_SCREEN()));
        fcm.onMessageReceived(titled("Cart refreshed"));
        // The wait matches the exact text, because the Hebrew toast stays the latest one until
        // this toast appears.
        waitFor(() -> "It's on us! We had to empty your cart".equals(ShadowToast.getTextOfLatestToast()));
        // A cart-refreshed message sends exactly one refresh broadcast.
        assertEquals(1, refreshes.size());

        // Built from a bundle of notification keys, this message has a notification part, unlike
        // the data-only ones above, and it is posted as a system notification rather than a toast.
        Bundle shown = new Bundle();
        shown.putString("gcm.n.e", "1");
        shown.putString("gcm.n.title", "Order ready");
        shown.putString("gcm.n.body", "Your order is ready for pickup");
        fcm.onMessageReceived(new RemoteMessage(shown));
        NotificationManager nm = (NotificationManager) InfoTest.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Looked up under id 123, the same id the data-only test reads.
        Notification n = shadowOf(nm).getNotification(123);
        assertEquals("Order ready", shadowOf(n).getContentTitle().toString());
        assertEquals("Your order is ready for pickup", shadowOf(n).getContentText().toString());
        // Its tap target is MyOrdersActivity, regardless of the title and body.
        assertEquals(MyOrdersActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // Only the two cart-timer toasts were shown; the notification message added none.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void aDataOnlyMessageNotifiesWithItsDataTitleAndBody() {
        // Without a notification part, the title and body come from the data map.
        fcm.onMessageReceived(new RemoteMessage.Builder("100000000000@fcm.googleapis.com")
                .addData("title", "Order ready").addData("body", "Your order is ready for pickup").build());
        // Read right after onMessageReceived returns, so the notification is posted within that
        // call.
        Notification n = shadowOf((NotificationManager) InfoTest.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(123);
        assertEquals("Order ready", shadowOf(n).getContentTitle().toString());
        assertEquals("Your order is ready for pickup", shadowOf(n).getContentText().toString());
    }

    @Test
    public void theAppsOwnTokenRequestFailsInsideTheMachineAndKeepsNoToken() {
        // Firebase is initialised so that the screen's own token request runs; in the test JVM it
        // fails, and the failure is logged under the tag UC_USER.
        InfoTest.initFirebase();
        Intent list = new Intent(InfoTest.app(), ProductListActivity.class).putExtra("dID", "d1").putExtra("dBoxID", "b1");
        ActivityController<ProductListActivity> screen = Robolectric.buildActivity(ProductListActivity.class, list).setup();

        // The failure is logged asynchronously, so the test waits for that exact message.
        waitFor(() -> ShadowLog.getLogsForTag("UC_USER").stream().anyMatch(l -> "Fetching FCM registration token failed".equals(l.msg)));
        // Waits for the connection before pausing, so that pause closes an open socket instead of
        // racing its setup.
        waitFor(() -> ShopTest.connected(screen.get()));
        screen.pause(); // its socket closes, as it does when the app leaves the screen
        // The stored token stays the empty string, because nothing in this test saved one.
        assertEquals("", AppPreference.Companion.getInstance(InfoTest.app()).getDeviceToken());
    }
}
