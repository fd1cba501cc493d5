/*
 * Checks, against the test server inherited from AccountTest, that profile editing and settings
 * load the signed-in user's record from the server and write changes back to its store.
 * editProfile and settings return their activity only once a field filled from the server's answer
 * is non-empty, so later reads see server data rather than empty views. assertSignedOut checks the
 * prefs and the relaunch that must follow either a deleted account or a 401 answer. With the
 * server switched down, each screen must report the something_wrong_message text as a popup or
 * toast.
 */
package com.quanevo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.quanevo.app.activities.SettingsActivity;
import com.quanevo.app.activities.SplashScreen;
import com.suke.widget.SwitchButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/** Edit profile, settings; a 401 signs out. */
@RunWith(RobolectricTestRunner.class)
public class AccountProfileTest extends AccountTest {

    private static String text(Activity activity, int id) {
        // The cast to TextView also covers the EditText fields, since EditText extends TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** EditProfileActivity of the signed-in user, once the server's profile fills it. */
    private EditProfileActivity editProfile() {
        EditProfileActivity activity = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        // The email field stays empty until the profile answer arrives, so its text marks the
        // moment the screen holds server data.
        waitFor(() -> !text(activity, R.id.profile_email_edtTxt).isEmpty());
        return activity;
    }

    private SettingsActivity settings() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        waitFor(() -> !text(activity, R.id.tv_user_email).isEmpty());
        return activity;
    }

    @Test
    public void editProfileShowsTheProfileAndSavesItOnTheServer() {
        signedInAs("u1");
        EditProfileActivity activity = editProfile();
        assertEquals("Noa Katz", text(activity, R.id.profile_name_edtTxt));
        assertEquals("0501234567", text(activity, R.id.profile_mobile_no_edtTxt));
        assertEquals("Dizengoff St 50", text(activity, R.id.profile_address_edtTxt));
        type(activity.getWindow().getDecorView(), R.id.profile_name_edtTxt, "Noa K.");
        type(activity.getWindow().getDecorView(), R.id.profile_address_edtTxt, "Herzl St 1");
        activity.onUpdateProfile(null);

        assertEquals("Profile updated successfully", popup());
        assertEquals("Noa K.", prefs().getString("user_name", ""));
        // A second editProfile() loads the profile from the server again, so the new name and
        // address are shown to be stored, not just left in the old screen's fields.
        EditProfileActivity again = editProfile();
        assertEquals("Noa K.", text(again, R.id.profile_name_edtTxt));
        assertEquals("Herzl St 1", text(again, R.id.profile_address_edtTxt));
    }

    @Test
    public void pickedPhotoIsUploadedAndServedAsTheProfilePicture() throws Exception {
        signedInAs("u1");
        EditProfileActivity activity = editProfile();
        activity.findViewById(R.id.pick_photo_btn).performClick();
        // Idling the main looper runs the work the click posted, so the picker intent has been
        // started before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        File photo = new File("stubs/server/files/images/product.png");
        // The result carries a file Uri, as if the picker had returned that image to the activity.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        activity.onUpdateProfile(null);

        assertEquals("Profile updated successfully", popup());
        String picture = server.store.users().get("u1").get("profile_picture").getAsString();
        // The stored profile_picture path is fetched over plain HTTP from the server's port and
        // must match the picked file byte for byte.
        try (InputStream served = new URL("http://localhost:" + server.port() + "/" + picture).openStream()) {
            assertArrayEquals(Files.readAllBytes(photo.toPath()), served.readAllBytes());
        }
    }

    @Test
    public void settingsShowTheServersStateAndChangeIt() {
        signedInAs("u1");
        JsonObject noa = server.store.users().get("u1");
        noa.addProperty("discount_notification", "1");
        JsonObject order = new JsonObject();
        order.addProperty("user_id", "u1");
        server.store.orders().add(order);
        SettingsActivity activity = settings();
        assertEquals("Noa Katz", text(activity, R.id.tv_user_name));
        assertEquals("0501234567", text(activity, R.id.tv_user_phone));
        SwitchButton orders = activity.findViewById(R.id.order_notif_switch);
        SwitchButton discounts = activity.findViewById(R.id.discount_notif_switch);
        // The switch states arrive with the server's answer, so the test waits for the order
        // switch instead of reading it at once.
        waitFor(orders::isChecked);
        assertFalse(discounts.isChecked());

        discounts.toggle();
        // Each toggle is checked on the user's JsonObject taken from the store: turning discounts
        // off writes "0", and turning orders on writes "1".
        waitFor(() -> "0".equals(noa.get("discount_notification").getAsString()));
        orders.toggle();
        waitFor(() -> "1".equals(noa.get("order_notification").getAsString()));
        activity.onClearHistory(null);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Your order history has been cleared", ShadowToast.getTextOfLatestToast());
        assertTrue(server.store.orders().isEmpty());
    }

    @Test
    public void languageChosenInSettingsRestartsThemInIt() {
        signedInAs("u1");
        SettingsActivity activity = settings();
        Spinner languages = activity.findViewById(R.id.lang_spinner);
        // A touch goes to the spinner before the selection, so the change follows user input as a
        // real pick would.
        languages.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        languages.setSelection(1, false); // as the drop-down's pick, reported after layout with the picked row
        shadowOf(Looper.getMainLooper()).idle();

        // Row 1 saves "iw" as langSelected and restarts SettingsActivity. Building the restarted
        // intent must give the Hebrew title while the old instance finishes.
        assertEquals("iw", prefs().getString("langSelected", ""));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), restart.getComponent().getClassName());
        SettingsActivity hebrew = Robolectric.buildActivity(SettingsActivity.class, restart).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals("הגדרות", hebrew.getString(R.string.settings_title));
    }

    /** The sign-out UCApplication.logout() makes: signed-out prefs and the launcher in a new task. */
    private static void assertSignedOut() {
        // The default of true means a missing key keeps waiting; only an explicit false counts as
        // signed out.
        waitFor(() -> !prefs().getBoolean("isUserSignedIn", true));
        // The null default makes this pass only if userID was written as an empty string, not
        // removed.
        assertEquals("", prefs().getString("userID", null));
        Application app = RuntimeEnvironment.getApplication();
        // The relaunch is started from the application, not from an activity, and CLEAR_TASK drops
        // every screen of the old session.
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), relaunch.getComponent().getClassName());
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void deletingTheAccountSignsOut() {
        signedInAs("u1");
        SettingsActivity activity = settings();
        activity.findViewById(R.id.delete_account_ll).performClick();
        // The delete only goes ahead once tvDeleteAccount is clicked in the confirmation dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvDeleteAccount).performClick();

        assertSignedOut();
        assertEquals("Account delete successfully", ShadowToast.getTextOfLatestToast());
        assertFalse(server.store.users().containsKey("u1"));
    }

    @Test
    public void whileTheServerIsDownSettingsAndEditProfileSayWhatWentWrong() {
        signedInAs("u1");
        server.down(true);
        // The activity is built directly, not through settings(), because with the server down the
        // email never fills and that wait would not end.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        String wrong = activity.getString(R.string.something_wrong_message);
        assertEquals(wrong, popup());
        ((SwitchButton) activity.findViewById(R.id.discount_notif_switch)).toggle();
        // The toggle and clear history also reach the server. Clear history's failure shows as a
        // toast, not as a popup.
        activity.onClearHistory(null);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(wrong, ShadowToast.getTextOfLatestToast());
        settle(); // the switch's answer handled too

        // Edit profile must report the same failure as a popup when it opens.
        Robolectric.buildActivity(EditProfileActivity.class).setup();
        assertEquals(wrong, popup());
    }

    @Test
    public void anUnknownUserAnswered401SignsOut() {
        // u404 is an id the server answers with 401, and opening edit profile with it must cause
        // the same sign-out as deleting the account.
        signedInAs("u404");
        Robolectric.buildActivity(EditProfileActivity.class).setup();

        assertSignedOut();
    }
}
