package com.quanevo.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.quanevo.app.FCM.MyFirebaseMessagingService;
import com.quanevo.app.Utils.CommonMethods;
import com.quanevo.app.activities.IntroActivity2;
import com.quanevo.app.activities.ProductListActivity;

import io.socket.client.Socket;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Shared steps of the shopping tests: a device at a stand-in position in Tel Aviv
 * whose intro found the nearest driver (d1, Fruit box b1), the product list the intro opens, and
 * reading the screens and the stand-in's state.
 */
public abstract class ShopTest extends ServerTest {
    static final String DEVICE = "device-a";

    @Before
    public void freshDevice() {
        // The app keeps the current driver and the basket count in statics, which outlive a test.
        CommonMethods.currentDriverID = "";
        CommonMethods.currentDriverBoxId = "";
        CommonMethods.basketCount = 0;
        CommonMethods.dataNeedsRefreshedAfterDriversScreen = false;
        prefs().edit().putString("deviceID", DEVICE).commit();
        Application app = RuntimeEnvironment.getApplication();
        startProviders(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(32.08);
        here.setLongitude(34.78);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /** What Android does at process start and the host leaves out: creates the manifest's providers (Firebase, Facebook). */
    @SuppressWarnings("unchecked")
    static void startProviders(Application app) {
        try {
            for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                Robolectric.setupContentProvider((Class<ContentProvider>) Class.forName(provider.name), provider.authority);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
    }

    /** The seeded user u1, signed in on this device. */
    static void signIn() {
        prefs().edit().putBoolean("isUserSignedIn", true).putString("userID", "u1").putString("user_name", "Noa Katz").commit();
    }

    /** The Intent the intro starts the product list with. */
    static Intent introIntent() {
        IntroActivity2 intro = Robolectric.buildActivity(IntroActivity2.class).setup().get();
        intro.findViewById(R.id.btn_tnc_ok).performClick();
        waitFor(() -> shadowOf(intro).peekNextStartedActivity() != null);
        return shadowOf(intro).getNextStartedActivity();
    }

    /** Starts a screen with intent as Android does; it is closed after the test (its socket too). */
    static <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        return controller;
    }

    private static final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void closeScreens() {
        for (ActivityController<?> screen : opened) {
            try {
                screen.pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
                // finished by the app itself
            }
        }
        opened.clear();
    }

    /** The product list started with intent, once its rows are shown and its socket is connected. */
    static ActivityController<ProductListActivity> openList(Intent intent) {
        ActivityController<ProductListActivity> list = open(ProductListActivity.class, intent);
        waitFor(() -> rows(list.get()).getChildCount() > 0 && connected(list.get()));
        return list;
    }

    static ProductListActivity openList() {
        return openList(introIntent()).get();
    }

    /** Whether the screen's socket (its private mSocket) is connected, so its emits go out. */
    static boolean connected(Activity screen) {
        try {
            Field f = screen.getClass().getDeclaredField("mSocket");
            f.setAccessible(true);
            return f.get(screen) != null && ((Socket) f.get(screen)).connected();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static RecyclerView rows(ProductListActivity list) {
        return list.findViewById(R.id.product_list_rv);
    }

    static View row(ProductListActivity list, int position) {
        return rows(list).findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    static void click(View parent, int id) {
        parent.findViewById(id).performClick();
    }

    static void click(Activity screen, int id) {
        click(screen.getWindow().getDecorView(), id);
    }

    /** The message of the latest popup (CommonMethods.showPopUpWithOk), null if none shows. */
    static String popup() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : ((TextView) dialog.findViewById(R.id.messageTV)).getText().toString();
    }

    static int stock(String productId) {
        return server.store.product(productId).get("quantity").getAsInt();
    }

    static Map<String, Integer> cart(String owner) {
        return server.store.cart(owner);
    }

    /** Another device takes some of a product: the stand-in's cart and stock as its add would leave them. */
    static void takenElsewhere(String owner, String productId, int count) {
        cart(owner).merge(productId, count, Integer::sum);
        server.store.product(productId).addProperty("quantity", stock(productId) - count);
    }

    /** The push "Cart refreshed" reaching the app's messaging service. */
    static void cartRefreshedPush() {
        Robolectric.setupService(MyFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage.Builder("server@fcm").addData("title", "Cart refreshed").build());
    }
}
