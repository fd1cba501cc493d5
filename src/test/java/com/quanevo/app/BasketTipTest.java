/*
 * Adds a tip and coins to a signed-in basket and checks the total, the tips kept in shared
 * preferences and what checkout sends to the server. Tips are stored in preferences as a JSON list
 * with an entry per driver. Switching chips therefore shows or hides a driver's tip, and deleting
 * or spending a tip removes that entry. Totals drop their fraction on screen, so 32.5 plus a tip
 * of 5 shows as ₪37.
 */
package com.quanevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.quanevo.app.activities.BasketActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** A tip (5, 10 or an amount, kept per driver) and coins on the total, sent with checkout. */
@RunWith(RobolectricTestRunner.class)
public class BasketTipTest extends BasketBaseTest {

    /**
     * Returns the stored tips JSON, or "" when none has been saved.
     */
    private String tips(BasketActivity basket) {
        return basket.getSharedPreferences("APP_PREFERENCE", Context.MODE_PRIVATE).getString("ADDED_TIP", "");
    }

    @Test
    public void aTipAndCoinsChangeTheTotalAndGoWithTheOrder() throws Exception {
        signIn();
        fillCart();
        BasketActivity basket = openBasket();

        basket.findViewById(R.id.btn_tip).performClick();
        Dialog tip = dialog();
        tip.findViewById(R.id.tv_option_1).performClick();
        tip.findViewById(R.id.btn_done).performClick();
        // Runs the main looper's posted work so the basket's tip views are updated before the
        // checks.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, basket.findViewById(R.id.cl_tips).getVisibility());
        assertEquals("₪ 5", text(basket, R.id.tv_tip_amount));
        assertEquals("Total: ₪37", text(basket, R.id.total_tv));
        // The tip is kept for d1, with its amount as a string and the option picked.
        assertEquals("[{\"driverID\":\"d1\",\"tipAmount\":\"5\",\"selectedOption\":1}]", tips(basket));

        byText(basket.getWindow().getDecorView(), "Use coins").performClick();
        Dialog coins = dialog();
        // The coins dialog offers the user's 20 coins.
        assertEquals("Available coins: 20", text(coins.findViewById(R.id.add_btn).getRootView(), R.id.available_coins_tv));
        coins.findViewById(R.id.plus_btn).performClick();
        coins.findViewById(R.id.plus_btn).performClick();
        // Two plus taps leave 3 coins, as the order later shows: 37.5 less 3 is 34.5, shown as
        // ₪34.
        coins.findViewById(R.id.add_btn).performClick();
        assertEquals("Total: ₪34", text(basket, R.id.total_tv));

        basket.findViewById(R.id.checkout_btn_in_basket_screen).performClick();
        Dialog pay = dialog();
        pay.findViewById(R.id.cl_pickup).performClick();
        pay.findViewById(R.id.done_btn).performClick();
        waitFor(() -> server.store.orders().size() == 1);
        JsonObject order = server.store.orders().get(0);
        assertEquals("5", order.get("tip").getAsString());
        assertEquals(3, order.get("coins").getAsInt());
        // The order carries the tip, the 3 coins and the exact total 34.5.
        assertEquals(34.5, order.get("total").getAsDouble(), 0.001);
        // The user's coins drop from 20 to 17.
        assertEquals(17, server.store.users().get(USER).get("coins").getAsInt());
        // After checkout d1's tip is removed, leaving an empty list.
        waitFor(() -> tips(basket).equals("[]")); // the tip is spent
    }

    @Test
    public void anAmountTipStaysWithItsDriverUntilDeleted() throws Exception {
        signIn();
        fillCart();
        BasketActivity basket = openBasket();
        RecyclerView chips = list(basket, R.id.selected_drivers_rv);

        basket.findViewById(R.id.btn_tip).performClick();
        Dialog tip = dialog();
        // Option 4 takes a typed amount, here 7, so 32.5 plus 7 shows as ₪39.
        tip.findViewById(R.id.tv_option_4).performClick();
        ((EditText) tip.findViewById(R.id.et_amount)).setText("7");
        tip.findViewById(R.id.btn_done).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Total: ₪39", text(basket, R.id.total_tv));

        row(chips, 1).performClick();
        // On the other driver's chip there is no tip, and the total is that driver's own ₪7.
        assertEquals(View.GONE, basket.findViewById(R.id.cl_tips).getVisibility());
        assertEquals("Total: ₪7", text(basket, R.id.total_tv));
        row(chips, 0).performClick();
        // Back on d1, the typed tip of 7 is still there.
        assertEquals("₪ 7", text(basket, R.id.tv_tip_amount));
        assertEquals("Total: ₪39", text(basket, R.id.total_tv));

        basket.findViewById(R.id.iv_delete_tip).performClick();
        assertEquals(View.GONE, basket.findViewById(R.id.cl_tips).getVisibility());
        // Deleting the tip drops it from the total and removes d1 from the stored tips, and
        // checkout stays enabled.
        assertEquals("Total: ₪32", text(basket, R.id.total_tv));
        assertFalse(tips(basket).contains("d1"));
        assertTrue(basket.findViewById(R.id.checkout_btn_in_basket_screen).isEnabled());
    }
}
