/*
 * Works the list screen's drawer. Choosing Hebrew in the spinner stores the language and finishes
 * the screen, and the restarted screen is in Hebrew but keeps the driver picked earlier. Signing
 * out needs a second tap soon after the first, and then the drawer shows the guest state. The chat
 * entry starts an activity only when the messaging app is installed. Robolectric only records
 * activity starts, so each restarted list is opened by hand from getNextStartedActivity. withText
 * finds the chat entry by its text.
 */
package com.quanevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quanevo.app.activities.ProductListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** From the list's drawer: language, sign-out (two taps), and WhatsApp. */
@RunWith(RobolectricTestRunner.class)
public class ShopDrawerTest extends ShopTest {

    @Test
    public void hebrewFromTheSpinnerRestartsTheListInHebrew() {
        ProductListActivity list = openList();

        ((Spinner) list.findViewById(R.id.spinner_language)).setSelection(1);
        waitFor(list::isFinishing);

        // The choice is stored under langSelected as the code iw.
        assertEquals("iw", prefs().getString("langSelected", ""));
        // The new list reads the stored language: the driver type, the product names and the first
        // drawer menu item all come out translated.
        ProductListActivity hebrew = openList(shadowOf(list).getNextStartedActivity()).get();
        assertEquals("פירות", text(hebrew, R.id.drvr_prdct_type_tv));
        assertEquals("תפוחים", text(row(hebrew, 0), R.id.product_name_TxtVw));
        assertEquals("תפריטים", ((GridView) hebrew.findViewById(R.id.menu_list)).getAdapter().getItem(0));
    }

    @Test
    public void aFirstRunStaysInEnglish() {
        ProductListActivity list = openList();

        // Without a stored choice, en is saved and the spinner shows English, so opening the list
        // does not trigger the restart.
        assertEquals("en", prefs().getString("langSelected", ""));
        assertEquals("English", ((Spinner) list.findViewById(R.id.spinner_language)).getSelectedItem());
        assertEquals("Menus", ((GridView) list.findViewById(R.id.menu_list)).getAdapter().getItem(0));
    }

    @Test
    public void theLanguageRestartKeepsTheDriverPickedSinceLaunch() {
        // introIntent opens the list as it is opened at launch, and picking driver 1 switches it
        // to Vegetables before the restart.
        ActivityController<ProductListActivity> home = openList(introIntent());
        ShopDriversTest.pick(home, ShopDriversTest.openDrivers(home), 1);
        waitFor(() -> text(home.get(), R.id.drvr_prdct_type_tv).equals("Vegetables"));

        ((Spinner) home.get().findViewById(R.id.spinner_language)).setSelection(1);
        waitFor(home.get()::isFinishing);

        // The restarted list still shows that driver's products, now translated, instead of
        // returning to the first driver.
        ProductListActivity hebrew = openList(shadowOf(home.get()).getNextStartedActivity()).get();
        assertEquals("ירקות", text(hebrew, R.id.drvr_prdct_type_tv));
        assertEquals("עגבניות", text(row(hebrew, 0), R.id.product_name_TxtVw));
    }

    @Test
    public void twoTapsOnLogOutSignOutToAGuest() {
        signIn();
        ProductListActivity list = openList();
        assertEquals("Hey Noa Katz!", text(list, R.id.tv_user_name));
        assertEquals("Log out", text(list, R.id.log_in_out_tv));

        // The first tap only warns with a toast. The looper then moves on half a second, well
        // within the window, before the second tap.
        click(list, R.id.log_in_out_tv);
        assertEquals("Tap again to log out", ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        click(list, R.id.log_in_out_tv);

        // Sign-out finishes asynchronously. userID is then read back as an empty string despite
        // the null default, so it is stored empty rather than removed.
        waitFor(() -> text(list, R.id.log_in_out_tv).equals("Log in"));
        assertFalse(prefs().getBoolean("isUserSignedIn", true));
        assertEquals("", prefs().getString("userID", null));
        assertEquals("Hey Guest!", text(list, R.id.tv_user_name));
        assertEquals("Logged out successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapsMoreThanTwoSecondsApartDoNotSignOut() {
        signIn();
        ProductListActivity list = openList();

        click(list, R.id.log_in_out_tv);
        // Three seconds pass between the taps, so the second counts as a new first tap: it shows
        // the warning again and the user stays signed in.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        click(list, R.id.log_in_out_tv);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

        assertEquals("Tap again to log out", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs().getBoolean("isUserSignedIn", false));
        assertEquals("Log out", text(list, R.id.log_in_out_tv));
    }

    @Test
    public void whatsAppOpensTheChatWhenInstalled() {
        ProductListActivity list = openList();
        // Found by its text, searching the whole window from the decor view.
        View whatsApp = withText(list.getWindow().getDecorView(), "WhatsApp");

        // With the messaging app absent, the tap starts nothing.
        whatsApp.performClick();
        assertNull(shadowOf(list).getNextStartedActivity());

        // Registers the package, an activity and an https view filter on the chat host, so the
        // shadow package manager can resolve the intent the tap sends.
        PackageInfo app = new PackageInfo();
        app.packageName = "com.whatsapp";
        shadowOf(list.getPackageManager()).installPackage(app);
        ComponentName chats = new ComponentName("com.whatsapp", "com.whatsapp.Main");
        shadowOf(list.getPackageManager()).addActivityIfNotPresent(chats);
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("https");
        links.addDataAuthority("api.whatsapp.com", null);
        shadowOf(list.getPackageManager()).addIntentFilterForActivity(chats, links);
        whatsApp.performClick();

        // This time the tap starts a view intent aimed at that package, carrying the chat link
        // with its phone and text query.
        Intent chat = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        assertEquals("com.whatsapp", chat.getPackage());
        assertEquals(Uri.parse("https://api.whatsapp.com/send?phone=+972500000000&text=Hello"), chat.getData());
    }

    /**
     * Depth-first search: returns the first TextView, in child order, whose text equals the given
     * text exactly, or null if none does. The instanceof check in the loop condition skips the
     * loop for leaf views.
     */
    static View withText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
