/*
 * Robolectric tests of the product list that the intro opens for device-a. Each test seeds or
 * changes the server's cart, stock and favourites, then taps a row's buttons. It checks the row
 * texts, the basket counter and the server store. Because the app answers after its server calls,
 * every check of a screen change waits with waitFor instead of asserting at once.
 */
package com.quanevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.quanevo.app.activities.DriversListActivity;
import com.quanevo.app.activities.FavoritesActivity;
import com.quanevo.app.activities.ProductListActivity;
import com.quanevo.app.activities.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/** The current box's products, changing the basket and favourites from the list. */
@RunWith(RobolectricTestRunner.class)
public class ShopListTest extends ShopTest {

    @Test
    public void listsTheDriversProductsWithTheBasketCount() {
        // Two bananas go into this device's basket before the list loads, so the list must start
        // with a basket count of 2 and a bananas row holding 2 with none left.
        takenElsewhere(DEVICE, "p2", 2);

        ProductListActivity list = openList();

        assertEquals("Fruit", text(list, R.id.drvr_prdct_type_tv));
        // Rows 0 to 2 are apples, bananas and mango, the three products of the driver's box.
        assertEquals(3, rows(list).getAdapter().getItemCount());
        View apples = row(list, 0), bananas = row(list, 1);
        assertEquals("Apples", text(apples, R.id.product_name_TxtVw));
        assertEquals("₪12", text(apples, R.id.price_TV));
        assertEquals("5 pieces left", text(apples, R.id.pieces_TxtVw));
        // With no apples in the basket, the row offers the add button.
        assertEquals(View.VISIBLE, apples.findViewById(R.id.btn_addToBasket).getVisibility());
        assertEquals("2", text(bananas, R.id.amount_tv));
        assertEquals("0 pieces left", text(bananas, R.id.pieces_TxtVw));
        assertEquals("₪8", text(row(list, 2), R.id.price_TV)); // the mango's 20% off
        // The toolbar counter shows the two bananas put in at the start.
        assertEquals("2", text(list, R.id.number_on_basket_tv));
    }

    @Test
    public void addPlusMinusAndDeleteFromARow() {
        ProductListActivity list = openList();

        // Adding one apple moves the row amount and the counter to 1 and the shown stock from 5 to
        // 4. It puts p1:1 in the server cart, and the list's socket emits the new stock that other
        // clients follow.
        click(row(list, 0), R.id.btn_addToBasket);
        waitFor(() -> text(row(list, 0), R.id.amount_tv).equals("1") && text(list, R.id.number_on_basket_tv).equals("1"));
        assertEquals("4 pieces left", text(row(list, 0), R.id.pieces_TxtVw));
        assertEquals(Integer.valueOf(1), cart(DEVICE).get("p1"));
        waitFor(() -> emitted("p1", 4));

        click(row(list, 0), R.id.plus_btn);
        waitFor(() -> text(row(list, 0), R.id.amount_tv).equals("2") && text(list, R.id.number_on_basket_tv).equals("2"));
        assertEquals("3 pieces left", text(row(list, 0), R.id.pieces_TxtVw));

        click(row(list, 0), R.id.minus_btn);
        waitFor(() -> text(row(list, 0), R.id.amount_tv).equals("1") && text(list, R.id.number_on_basket_tv).equals("1"));
        // After + and then -, one apple is still in the basket, so the server stock is 5 - 1 = 4.
        assertEquals(4, stock("p1"));

        // Minus at quantity 1 ends the line: the add button returns, the counter drops to 0, all 5
        // apples show as left again and the cart is empty.
        click(row(list, 0), R.id.minus_btn);
        waitFor(() -> row(list, 0).findViewById(R.id.btn_addToBasket).getVisibility() == View.VISIBLE);
        waitFor(() -> text(list, R.id.number_on_basket_tv).equals("0"));
        assertEquals("5 pieces left", text(row(list, 0), R.id.pieces_TxtVw));
        assertTrue(cart(DEVICE).isEmpty());
    }

    @Test
    public void heartFavouritesAndUnfavouritingAsksFirst() {
        // Favourites belong to a signed-in user, so this stores u1 in the prefs and the hearts
        // write to u1's list.
        signIn();
        ProductListActivity list = openList();

        click(row(list, 0), R.id.btn_Favorite);
        waitFor(() -> server.store.favourites("u1").contains("p1"));
        // A favourited product shows its heart in the selected state.
        assertTrue(row(list, 0).findViewById(R.id.btn_Favorite).isSelected());

        // Unfavouriting asks first; No leaves p1 among u1's favourites.
        click(row(list, 0), R.id.btn_Favorite);
        Dialog ask = ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.no_btn).performClick();
        assertTrue(server.store.favourites("u1").contains("p1"));

        click(row(list, 0), R.id.btn_Favorite);
        // Yes removes p1 on the server, and only then does the heart lose its selected state.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_btn).performClick();
        waitFor(() -> !server.store.favourites("u1").contains("p1"));
        waitFor(() -> !row(list, 0).findViewById(R.id.btn_Favorite).isSelected());
    }

    @Test
    public void aGuestTappingTheHeartIsToldToSignIn() {
        // Without signIn the device is a guest: the heart only shows a toast, stays unselected and
        // stores nothing under the device id.
        ProductListActivity list = openList();

        click(row(list, 0), R.id.btn_Favorite);

        assertEquals("Please sign in first", ShadowToast.getTextOfLatestToast());
        assertFalse(row(list, 0).findViewById(R.id.btn_Favorite).isSelected());
        assertTrue(server.store.favourites(DEVICE).isEmpty());
    }

    @Test
    public void stockNeverGoesBelowZero() {
        // One banana is already in this basket and one is left in the box, so the first + takes
        // the last one: cart 2, stock 0.
        takenElsewhere(DEVICE, "p2", 1);
        ProductListActivity list = openList();

        // the last banana goes to this basket; + then finds the box empty and asks nothing of the server
        click(row(list, 1), R.id.plus_btn);
        waitFor(() -> text(row(list, 1), R.id.pieces_TxtVw).equals("0 pieces left"));
        click(row(list, 1), R.id.plus_btn);
        // The box is empty, so a second + shows this popup and leaves the cart at 2 and the stock
        // at 0.
        assertEquals("No more of this product left in the box", popup());
        assertEquals(Integer.valueOf(2), cart(DEVICE).get("p2"));
        assertEquals(0, stock("p2"));

        // the list still shows one mango, but another device took it: the server refuses the add
        ShadowDialog.getLatestDialog().dismiss();
        // device-b takes the mango's stock to 0 on the server, while this list still offers to add
        // one.
        takenElsewhere("device-b", "p3", 4);
        click(row(list, 2), R.id.btn_addToBasket);
        waitFor(() -> popup() != null);
        // The wording differs from the popup above, which keeps the two cases apart. The refused
        // add leaves no mango in this cart.
        assertEquals("No more of this product in the box", popup());
        assertEquals(0, stock("p3"));
        assertNull(cart(DEVICE).get("p3"));
    }

    @Test
    public void minusAtQuantityOneTakesTheWholeLine() {
        ProductListActivity list = openList();
        click(row(list, 0), R.id.btn_addToBasket);
        waitFor(() -> text(row(list, 0), R.id.amount_tv).equals("1"));
        // the same basket gets two more on another screen, unseen by this list
        takenElsewhere(DEVICE, "p1", 2);

        click(row(list, 0), R.id.minus_btn);

        // Minus at a shown quantity of 1 removes the whole line, not one piece: all three go back,
        // 2 + 3 = 5.
        waitFor(() -> cart(DEVICE).isEmpty());
        assertEquals(5, stock("p1"));
        waitFor(() -> row(list, 0).findViewById(R.id.btn_addToBasket).getVisibility() == View.VISIBLE);
    }

    @Test
    public void minusOnALineTheServerNoLongerHoldsReloadsTheList() {
        ProductListActivity list = openList();
        click(row(list, 0), R.id.btn_addToBasket);
        waitFor(() -> text(row(list, 0), R.id.amount_tv).equals("1"));
        click(row(list, 0), R.id.plus_btn);
        waitFor(() -> text(row(list, 0), R.id.amount_tv).equals("2"));
        // The row still shows 2 apples, but the server cart holds none.
        cart(DEVICE).remove("p1"); // the basket's line ended on the server meanwhile

        click(row(list, 0), R.id.minus_btn);

        // Minus then reloads the list, which shows the row as not in the basket, with no error
        // popup.
        waitFor(() -> row(list, 0).findViewById(R.id.btn_addToBasket).getVisibility() == View.VISIBLE);
        assertNull(popup());
    }

    @Test
    public void whileTheServerIsDownTheShopScreensDoNotCrash() {
        signIn();
        ProductListActivity list = openList();
        // The server answers nothing from here on. Two taps on the sign-in/out label, with half a
        // second of main-looper time between them, must end in the generic error popup.
        server.down(true);
        click(list, R.id.log_in_out_tv);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        click(list, R.id.log_in_out_tv);
        waitFor(() -> "Ooppss.. something went wrong".equals(popup()));

        // Adding, counting the basket and opening the favourites and drivers screens while the
        // server is down must not throw.
        click(row(list, 0), R.id.btn_addToBasket);
        list.callGetBasketCountApi();
        open(FavoritesActivity.class, new Intent());
        open(DriversListActivity.class, new Intent());
        settle();
        // The failed sign-out leaves the user signed in on the device.
        assertTrue(prefs().getBoolean("isUserSignedIn", false));
    }

    @Test
    public void aUserTheServerNoLongerKnowsIsSignedOutAndTheAppRelaunched() {
        // The prefs claim u9 is signed in, an account the server does not know.
        prefs().edit().putBoolean("isUserSignedIn", true).putString("userID", "u9").putString("user_name", "Gone").commit();

        open(ProductListActivity.class, introIntent());

        // Opening the list clears the sign-in flag and the userID, then starts SplashScreen to
        // relaunch the app.
        waitFor(() -> !prefs().getBoolean("isUserSignedIn", true));
        assertEquals("", prefs().getString("userID", null));
        Intent relaunch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), relaunch.getComponent().getClassName());
    }

    /** Whether the list's socket sent update_product_quantity for productId with that stock. */
    static boolean emitted(String productId, int stock) {
        synchronized (server.socket.received) {
            return server.socket.received.stream().anyMatch(e -> e.get(0).getAsString().equals("update_product_quantity")
                    && e.get(1).getAsString().contains("\"product_id\":\"" + productId + "\"")
                    && e.get(1).getAsString().contains("\"quantity\":" + stock + ","));
        }
    }
}
