/*
 * Checks the basket screen for a signed-in shopper: its rows, driver chips, pickup details,
 * coupons and total for the chosen driver. It also checks how the plus, minus and delete buttons
 * on a row change the server's cart and the total. Tapping a driver chip switches the rows, pickup
 * and coupons to that driver's part of the cart. The worked totals rely on apples at 12 each and
 * product p2 at 8.5.
 */
package com.quanevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.quanevo.app.Models.ApplyCouponParams;
import com.quanevo.app.activities.BasketActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/** The basket per driver, and changing it from its rows. */
@RunWith(RobolectricTestRunner.class)
public class BasketTest extends BasketBaseTest {

    @Test
    public void basketShowsTheCurrentDriversRowsPickupCouponAndTotalThenTheOtherChip() throws Exception {
        signIn();
        fillCart();
        // FIVEOFF is applied for driver d1 alone, against its 32.5.
        api.applyCoupon(new ApplyCouponParams(DEVICE, "FIVEOFF", List.of("d1"), "b1", 32.5)).execute();
        BasketActivity basket = openBasket();

        RecyclerView rows = list(basket, R.id.basket_items_rv);
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals("Apples", text(row(rows, 0), R.id.item_name_txtVw));
        assertEquals("2", text(row(rows, 0), R.id.quantity_TxtVw));
        // A row's price is its line total: 2 apples at 12 give ₪ 24.
        assertEquals("₪ 24", text(row(rows, 0), R.id.item_price_txtVw));
        RecyclerView chips = list(basket, R.id.selected_drivers_rv);
        assertEquals("Fruit box", text(row(chips, 0), R.id.driver_name_and_no));
        assertEquals("Vegetable box", text(row(chips, 1), R.id.driver_name_and_no));
        // The badge counts quantities across both drivers' parts of the cart.
        assertEquals("4", text(basket, R.id.number_on_basket_tv));
        assertEquals("Rothschild Blvd 1, Tel Aviv", text(basket, R.id.pickup_address_tv));
        assertEquals("0.6 km away", text(basket, R.id.pickup_distance_tv));
        assertEquals("16 min,14 sec", text(basket, R.id.cm_pickup_time));
        RecyclerView coupons = list(basket, R.id.rv_discount);
        assertEquals("₪5 off", text(row(coupons, 0), R.id.tv_coupon_name));
        assertEquals("₪-5", text(row(coupons, 0), R.id.tv_coupon_discount));
        // 32.5 less the ₪5 coupon is 27.5, shown as ₪27.
        assertEquals("Total: ₪27", text(basket, R.id.total_tv));

        // the other driver's chip: its rows and pickup, without the first driver's coupon
        row(chips, 1).performClick();
        waitFor(() -> rows.getAdapter().getItemCount() == 1);
        assertEquals("Tomatoes", text(row(rows, 0), R.id.item_name_txtVw));
        assertEquals("Weizmann St 10, Ramat Gan", text(basket, R.id.pickup_address_tv));
        // The coupon was applied for d1 only, so the coupon list is hidden here.
        assertEquals(View.GONE, coupons.getVisibility());
        assertEquals("Total: ₪7", text(basket, R.id.total_tv));
    }

    @Test
    public void anEmptyBasketSaysSo() {
        // There is no sign-in and no cart, so the basket opens empty.
        BasketActivity basket = openBasket();

        assertEquals(View.VISIBLE, basket.findViewById(R.id.empty_basket_tv).getVisibility());
        assertEquals("Add products", text(basket, R.id.checkout_btn_in_basket_screen));
        assertEquals("Total: ₪0", text(basket, R.id.total_tv));
    }

    @Test
    public void plusMinusAndDeleteChangeTheCartAndTheTotal() throws Exception {
        signIn();
        addToCart("p1", "d1", "b1", 2);
        addToCart("p2", "d1", "b1", 1);
        BasketActivity basket = openBasket();
        socketConnected(basket);
        // This is the server's own cart map, so later checks see its updates without reading it
        // again.
        Map<String, Integer> cart = server.store.cart(USER);
        RecyclerView rows = list(basket, R.id.basket_items_rv);
        // Socket events sent before this point are skipped in the final count.
        int events = server.socket.received.size();

        row(rows, 1).findViewById(R.id.plus_btn).performClick();
        // Plus on p2 at 8.5 takes 32.5 to 41.
        waitFor(() -> text(basket, R.id.total_tv).equals("Total: ₪41"));
        assertEquals(2, (int) cart.get("p2"));
        assertEquals("2", text(row(rows, 1), R.id.quantity_TxtVw));

        row(rows, 0).findViewById(R.id.minus_btn).performClick();
        // Minus on apples at 12 takes 41 to 29.
        waitFor(() -> text(basket, R.id.total_tv).equals("Total: ₪29"));
        assertEquals(1, (int) cart.get("p1"));

        // delete asks for a second tap
        row(rows, 1).findViewById(R.id.delete_ImgBtn).performClick();
        // The first tap only warns and starts the delete timer; nothing leaves the cart.
        assertEquals("Tap again to remove the product", ShadowToast.getTextOfLatestToast());
        waitFor(() -> (boolean) field(rows.findViewHolderForAdapterPosition(1), "isDeleteTimerRunning"));
        row(rows, 1).findViewById(R.id.delete_ImgBtn).performClick();
        waitFor(() -> rows.getAdapter().getItemCount() == 1);
        assertEquals(Map.of("p1", 1), cart);
        // With p2 removed, one apple at 12 remains.
        assertEquals("Total: ₪12", text(basket, R.id.total_tv));
        // Each of the three changes sends one update_product_quantity event.
        waitFor(() -> server.socket.received.stream().skip(events).filter(e -> e.get(0).getAsString().equals("update_product_quantity")).count() == 3);
    }

    @Test
    public void plusHoldsThatRowsPlusUntilTheAnswerEvenWithNothingLeftInTheBox() throws Exception {
        signIn();
        addToCart("p1", "d1", "b1", 1);
        addToCart("p2", "d1", "b1", 1);
        BasketActivity basket = openBasket();
        // Blanking the stored userID keeps the next addToCart off this shopper's cart, so p1 stays
        // at 1 for them.
        prefs.edit().putString("userID", "").commit();
        addToCart("p1", "d1", "b1", 4); // another shopper takes the last apples
        RecyclerView rows = list(basket, R.id.basket_items_rv);

        View plus = row(rows, 0).findViewById(R.id.plus_btn);
        plus.performClick();
        // Only the tapped row's plus is held while the request is out; the other row's plus stays
        // clickable.
        assertFalse(plus.isClickable()); // until the answer
        assertTrue(row(rows, 1).findViewById(R.id.plus_btn).isClickable());
        // The server's refusal shows in a dialog, and the plus becomes clickable again.
        assertTrue(dialog().isShowing());
        assertTrue(plus.isClickable());
        // The refused plus leaves this shopper's apples at 1.
        assertEquals(1, (int) server.store.cart(USER).get("p1"));
    }
}
