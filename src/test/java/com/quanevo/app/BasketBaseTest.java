package com.quanevo.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quanevo.app.Models.AppliedCouponModel;
import com.quanevo.app.Models.CheckoutParamModel;
import com.quanevo.app.Utils.CommonMethods;
import com.quanevo.app.activities.BasketActivity;
import com.quanevo.app.api.RetroApiClient;
import com.quanevo.app.api.RetroApiInterface;
import com.quanevo.app.prefernce.AppPreference;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import io.socket.client.Socket;
import stubserver.Gateway;

/**
 * Shared steps of the basket and orders tests: the device as the intro and product list leave it, a
 * signed-in user, a cart filled through the app's cart calls, the screens, the gateway stand-in.
 */
public abstract class BasketBaseTest extends ServerTest {
    static final String DEVICE = "device-1", USER = "u1";
    private static Gateway gateway;
    protected RetroApiInterface api;
    protected SharedPreferences prefs;
    protected ActivityController<BasketActivity> basketScreen;
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void deviceAfterTheIntro() {
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        prefs.edit().clear().putString("deviceID", DEVICE).putString("langSelected", "en").commit();
        CommonMethods.currentDriverID = "d1";
        CommonMethods.currentDriverBoxId = "b1";
        CommonMethods.currentLat = 32.08;
        CommonMethods.currentLon = 34.78;
        CommonMethods.couponCodeFromQR = "";
        AppPreference.Companion.setInstance(null); // the app's own preferences object, as in a new process
        api = RetroApiClient.getClient().create(RetroApiInterface.class);
    }

    protected void signIn() {
        prefs.edit().putBoolean("isUserSignedIn", true).putString("userID", USER).putString("user_name", "Noa Katz")
                .putString("user_email", "noa@example.com").putString("user_phone", "0501234567").commit();
    }

    /** Adds a product times times, as the list's + does (cart/add-products-to-cart). */
    protected void addToCart(String productId, String driverId, String boxId, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            api.addToBasketNew("coupon_status", prefs.getString("userID", ""), DEVICE, productId, 1, driverId, boxId).execute();
        }
    }

    /** Apples ×2 and bananas (d1, ₪32.5) and tomatoes (d2, ₪7). */
    protected void fillCart() throws Exception {
        addToCart("p1", "d1", "b1", 2);
        addToCart("p2", "d1", "b1", 1);
        addToCart("p5", "d2", "b3", 1);
    }

    /** Starts a screen as Android does; it is closed after the test (its socket.io polling ends). */
    protected <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        screens.add(c);
        return c;
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> c : screens) c.pause().stop().destroy();
        screens.clear();
    }

    protected BasketActivity openBasket() {
        basketScreen = start(BasketActivity.class, null);
        BasketActivity basket = basketScreen.get();
        waitFor(() -> list(basket, R.id.basket_items_rv).getAdapter() != null
                || basket.findViewById(R.id.empty_basket_tv).getVisibility() == View.VISIBLE);
        return basket;
    }

    protected static RecyclerView list(Activity a, int id) {
        return a.findViewById(id);
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The row at position of a list, laid out. */
    protected static View row(RecyclerView rv, int position) {
        waitFor(() -> rv.findViewHolderForAdapterPosition(position) != null);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** What a row of the list shows at position, bound by its adapter (laid out or not). */
    @SuppressWarnings("unchecked")
    protected static View boundRow(RecyclerView rv, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> a = (RecyclerView.Adapter<RecyclerView.ViewHolder>) rv.getAdapter();
        RecyclerView.ViewHolder h = a.createViewHolder(rv, a.getItemViewType(position));
        a.bindViewHolder(h, position);
        return h.itemView;
    }

    protected static Dialog dialog() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** A field the screen keeps to itself. */
    protected static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits for the screen's socket.io connection (the app emits only while connected). */
    protected static void socketConnected(Activity a) {
        waitFor(() -> ((Socket) field(a, "mSocket")).connected());
    }

    /** The view under root showing exactly text. */
    protected static View byText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) if (((TextView) v).getText().toString().equals(text)) return v;
        throw new AssertionError("no view shows " + text);
    }

    /** The signed-in user checks out apples and a mango at 20% off at d1 (₪20) as the basket does. */
    protected String placeOrder(String type, int pickupSeconds, String tip, AppliedCouponModel coupon) throws Exception {
        signIn();
        addToCart("p1", "d1", "b1", 1);
        addToCart("p3", "d1", "b1", 1);
        ArrayList<AppliedCouponModel> coupons = coupon == null ? null : new ArrayList<>(List.of(coupon));
        api.checkout(new CheckoutParamModel("UTC", "1", coupon == null ? "" : coupon.getCoupon_id(), "b1", USER, "d1", DEVICE, "0",
                20 - (coupon == null ? 0 : coupon.getDiscount()) + Double.parseDouble(tip), 0, null, List.of("p1", "p3"), List.of(1, 1), type,
                String.valueOf(pickupSeconds), "Rothschild Blvd 1, Tel Aviv", "600", tip, 0f, coupons, null, "", "2026-01-01 10:00")).execute();
        return server.store.orders().get(server.store.orders().size() - 1).get("order_id").getAsString();
    }

    /**
     * The payment gateway stand-in as the JVM's https proxy, trusted through javax.net.ssl.trustStore.
     * The app's one HTTP client keeps the trust of its first use: it is built again, as in a new process.
     */
    protected static Gateway gateway() throws Exception {
        if (gateway == null) {
            gateway = Gateway.start();
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(gateway.proxy()));
            System.setProperty("javax.net.ssl.trustStore", Gateway.trustStore().toAbsolutePath().toString());
            System.setProperty("javax.net.ssl.trustStorePassword", Gateway.password());
            Field client = RetroApiClient.class.getDeclaredField("retrofit");
            client.setAccessible(true);
            client.set(null, null);
        }
        return gateway;
    }
}
