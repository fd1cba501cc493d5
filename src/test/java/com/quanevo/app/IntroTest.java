/*
 * Tests the language chooser and IntroActivity2 under Robolectric, with ServerTest's stub server.
 * introAt fakes a GPS fix through the shadow LocationManager, grants fine location unless told not
 * to, builds the intro and taps the terms OK button. Each test then reads what the intro started
 * or which dialog it showed. One coordinate pair is expected to find a driver and the other none,
 * so the outcome depends on the server's data.
 */
package com.quanevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.quanevo.app.activities.IntroActivity2;
import com.quanevo.app.activities.ProductListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Choosing the language, then the intro finds the nearest driver (also after the location prompt) and opens its products. */
@RunWith(RobolectricTestRunner.class)
public class IntroTest extends ServerTest {

    /** The device is at lat, lon with location on and permitted; the terms get accepted on the intro. */
    private IntroActivity2 introAt(double lat, double lon) {
        // Location permission is granted by default.
        return introAt(lat, lon, true);
    }

    private IntroActivity2 introAt(double lat, double lon, boolean permitted) {
        Application app = RuntimeEnvironment.getApplication();
        // When not permitted nothing is granted, so the intro has to ask for it at runtime.
        if (permitted) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Both the global location switch and the GPS provider are turned on before the fix is
        // stored as GPS's last known location.
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        IntroActivity2 intro = Robolectric.buildActivity(IntroActivity2.class).setup().get();
        intro.findViewById(R.id.btn_tnc_ok).performClick();
        return intro;
    }

    @Test
    public void hebrewChosenOpensTheIntroInHebrew() {
        ChooseLanguageActivity chooser = Robolectric.buildActivity(ChooseLanguageActivity.class).setup().get();
        // The Hebrew button is expected to store "iw" and start the intro; the intro built from
        // that intent must greet in Hebrew.
        chooser.findViewById(R.id.btn_hebrew_lang).performClick();

        assertEquals("iw", chooser.getSharedPreferences("my_prefs", Context.MODE_PRIVATE).getString("langSelected", ""));
        Intent next = shadowOf(chooser).getNextStartedActivity();
        assertEquals(IntroActivity2.class.getName(), next.getComponent().getClassName());
        IntroActivity2 intro = Robolectric.buildActivity(IntroActivity2.class, next).setup().get();
        assertEquals("ברוך הבא", ((TextView) intro.findViewById(R.id.title1_txtVw)).getText().toString());
    }

    @Test
    public void introGreetsShowsTheNearestDriverAndOpensItsProducts() {
        IntroActivity2 intro = introAt(32.08, 34.78);

        // peek leaves the intent queued, so getNextStartedActivity below still returns it.
        waitFor(() -> shadowOf(intro).peekNextStartedActivity() != null);
        Intent products = shadowOf(intro).getNextStartedActivity();
        assertEquals(ProductListActivity.class.getName(), products.getComponent().getClassName());
        assertEquals("d1", products.getStringExtra("dID"));
        assertEquals("b1", products.getStringExtra("dBoxID"));
        // The Hebrew product type is passed on even though the screen is in English.
        assertEquals("פירות", products.getStringExtra("dProductTypeH"));
        assertEquals("Welcome", ((TextView) intro.findViewById(R.id.title1_txtVw)).getText().toString());
        String details = ((TextView) intro.findViewById(R.id.searching_txtVw)).getText().toString();
        // Passing details as the message shows the actual text if the prefix check fails.
        assertTrue(details, details.startsWith("Fruit\nAvi Cohen | d1\n0.6"));
    }

    @Test
    public void allowAtTheLocationPromptGoesOnToTheNearestDriver() {
        IntroActivity2 intro = introAt(32.08, 34.78, false);
        waitFor(() -> intro.findViewById(R.id.btn_enableGPS).getAlpha() == 1f); // the terms gone, the intro waits
        // The runtime request must use the activity's own request code, which is sent back in the
        // result below.
        ShadowActivity.PermissionsRequest ask = shadowOf(intro).getLastRequestedPermission();
        assertEquals(IntroActivity2.MY_PERMISSIONS_REQUEST_LOCATION, ask.requestCode);
        shadowOf(intro).clearNextStartedActivities(); // the system's prompt

        // Robolectric does not answer the permission request, so the grant is made on the shadow
        // and the result is delivered by hand.
        shadowOf(intro.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        intro.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> shadowOf(intro).peekNextStartedActivity() != null);
        assertEquals("d1", shadowOf(intro).getNextStartedActivity().getStringExtra("dID"));
        assertEquals("Welcome", ((TextView) intro.findViewById(R.id.title1_txtVw)).getText().toString());
    }

    @Test
    public void noDriverNearShowsTheServersMessage() {
        // Coordinates where the server is expected to have no driver near.
        IntroActivity2 intro = introAt(40.71, -74.0);

        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog popup = ShadowDialog.getLatestDialog();
        waitFor(() -> popup.isShowing());
        assertEquals("No driver is near your location right now", ((TextView) popup.findViewById(R.id.messageTV)).getText().toString());
        // Nothing was started, so getNextStartedActivity returns null.
        assertEquals(null, shadowOf(intro).getNextStartedActivity());
    }

    @Test
    public void whileTheServerIsDownTheIntroSaysWhatWentWrong() {
        // The server is down before the intro is built, so its very first lookup fails.
        server.down(true);
        IntroActivity2 intro = introAt(32.08, 34.78);

        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(intro.getString(R.string.something_wrong_message),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messageTV)).getText().toString());
    }
}
