/*
 * Opens the deals screen for a signed-in, filled basket and applies deals from its rows. Each test
 * checks the server's applied_coupons state, the screen that opens next, or the toasts shown on
 * refusal. A fixed deal larger than the basket total is refused by the screen before any server
 * call, while another box's deal is refused by the server. The last test takes the stub server
 * down and checks that basket row buttons, basket reload, deal apply and deal reload each report
 * the something-wrong message, and that both reloads close their progress dialogs.
 */
package com.quanevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.quanevo.app.Utils.CommonMethods;
import com.quanevo.app.activities.BasketActivity;
import com.quanevo.app.activities.DealsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Deals listed, one applied to the current driver's basket; a fixed deal above the total and another box's deal refused. */
@RunWith(RobolectricTestRunner.class)
public class BasketDealsTest extends BasketBaseTest {

    /** The deals screen opened from the product list with the basket's badge, once it knows the basket total. */
    private DealsActivity openDeals() throws Exception {
        signIn();
        fillCart();
        // The static basketCount is set to 4 before the screen starts, and the badge shows that
        // value.
        CommonMethods.basketCount = 4;
        DealsActivity deals = Robolectric.buildActivity(DealsActivity.class).setup().get();
        // field reads the screen's private total by reflection; waiting for it to pass zero means
        // the apply checks compare against the loaded basket total.
        waitFor(() -> list(deals, R.id.deals_list_rv).getAdapter() != null && (double) field(deals, "total") > 0);
        return deals;
    }

    @Test
    public void dealsAreListedAndOneIsAppliedToTheBasket() throws Exception {
        DealsActivity deals = openDeals();

        RecyclerView rv = list(deals, R.id.deals_list_rv);
        assertEquals(5, rv.getAdapter().getItemCount()); // the ended one is not offered
        assertEquals("10% OFF", text(row(rv, 0), R.id.big_center_text_tv));
        assertEquals("Expires on 31/12/99", text(row(rv, 0), R.id.deal_description_tv));
        assertEquals("₪5 OFF", text(row(rv, 1), R.id.big_center_text_tv));
        assertEquals("4", text(deals, R.id.number_on_basket_tv));

        // Applying row 1 opens the basket and finishes the deals screen.
        row(rv, 1).findViewById(R.id.btn_addToBasket).performClick();
        waitFor(() -> shadowOf(deals).peekNextStartedActivity() != null);
        assertEquals(BasketActivity.class.getName(), shadowOf(deals).getNextStartedActivity().getComponent().getClassName());
        assertTrue(deals.isFinishing());
        Map<String, List<Object>> applied = server.store.state("applied_coupons", ConcurrentHashMap::new);
        // The server records deal c2 against driver d1 for this device.
        assertEquals("[{\"coupon_id\":\"c2\",\"driver_id\":\"d1\"}]", applied.get(DEVICE).toString());

        // A new screen loads the deals again, with that deal now marked used.
        DealsActivity again = Robolectric.buildActivity(DealsActivity.class).setup().get();
        RecyclerView rv2 = list(again, R.id.deals_list_rv);
        waitFor(() -> rv2.getAdapter() != null);
        assertEquals("Used", text(row(rv2, 1), R.id.btn_addToBasket));
        assertFalse(row(rv2, 1).findViewById(R.id.btn_addToBasket).isEnabled());

        // the used deal's row, scrolled onto a deal not applied, offers that one again
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> a = (RecyclerView.Adapter<RecyclerView.ViewHolder>) rv2.getAdapter();
        // A holder made outside the list lets the test choose which positions it is bound to, in
        // the order a recycled row would be.
        RecyclerView.ViewHolder h = a.createViewHolder(rv2, a.getItemViewType(1));
        a.bindViewHolder(h, 1);
        // Rebinding the used row's holder to row 0 must reset both the text and the enabled state.
        a.bindViewHolder(h, 0);
        assertEquals("Apply", text(h.itemView, R.id.btn_addToBasket));
        assertTrue(h.itemView.findViewById(R.id.btn_addToBasket).isEnabled());
    }

    @Test
    public void aFixedDealOfAFractionalAmountIsApplied() throws Exception {
        server.store.find("coupons", "code", "FIVEOFF").addProperty("fixeddiscount", "5.5"); // the back office's new amount
        DealsActivity deals = openDeals();

        RecyclerView rv = list(deals, R.id.deals_list_rv);
        // The fixed amount keeps its fraction in the deal's label.
        assertEquals("₪5.5 OFF", text(row(rv, 1), R.id.big_center_text_tv));
        row(rv, 1).findViewById(R.id.btn_addToBasket).performClick();
        waitFor(() -> shadowOf(deals).peekNextStartedActivity() != null);
        Map<String, List<Object>> applied = server.store.state("applied_coupons", ConcurrentHashMap::new);
        // The fractional deal is applied as the same c2 for d1.
        assertEquals("[{\"coupon_id\":\"c2\",\"driver_id\":\"d1\"}]", applied.get(DEVICE).toString());
    }

    @Test
    public void aFixedDealAboveTheBasketTotalIsRefused() throws Exception {
        DealsActivity deals = openDeals();

        RecyclerView rv = list(deals, R.id.deals_list_rv);
        assertEquals("₪50 OFF", text(row(rv, 3), R.id.big_center_text_tv));
        // Row 3's ₪50 exceeds the basket total of 32.5, so the screen refuses it with a toast.
        row(rv, 3).findViewById(R.id.btn_addToBasket).performClick();
        assertEquals("Coupon price is higher then basket total", ShadowToast.getTextOfLatestToast());
        // No screen starts and nothing is applied on the server.
        assertNull(shadowOf(deals).getNextStartedActivity());
        Map<String, List<Object>> applied = server.store.state("applied_coupons", ConcurrentHashMap::new);
        assertEquals(List.of(), applied.get(DEVICE));
        // shimmer_checkout stays visible after the refusal.
        assertEquals(View.VISIBLE, deals.findViewById(R.id.shimmer_checkout).getVisibility());

        // another box's deal: the server's refusal, as the user reads it
        row(rv, 4).findViewById(R.id.btn_addToBasket).performClick();
        // The toast carries the server's message for this deal.
        waitFor(() -> "This coupon is not valid for this box".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void whileTheServerIsDownTheBasketItsRowsAndTheDealsSaySomethingWentWrong() throws Exception {
        DealsActivity deals = openDeals();
        BasketActivity basket = openBasket();
        // Both screens are opened before the server goes down, so only the actions below meet the
        // failure.
        server.down(true);
        String wrong = deals.getString(R.string.something_wrong_message);
        RecyclerView rows = list(basket, R.id.basket_items_rv);
        for (int button : new int[] {R.id.plus_btn, R.id.minus_btn, R.id.delete_ImgBtn}) { // apples: 2
            // Delete needs a first tap to start its timer, so that tap and the wait come before
            // the tap that calls the server.
            if (button == R.id.delete_ImgBtn) {
                row(rows, 0).findViewById(button).performClick();
                waitFor(() -> (boolean) field(rows.findViewHolderForAdapterPosition(0), "isDeleteTimerRunning"));
            }
            row(rows, 0).findViewById(button).performClick();
            // ShopTest.popup reads the newest popup's text; the popup is dismissed so that the
            // next button's popup becomes the newest.
            waitFor(() -> wrong.equals(ShopTest.popup()));
            ShadowDialog.getLatestDialog().dismiss();
        }
        // Reloading the cart while the server is down must still close the progress dialog pd.
        basket.callGetCartApi();
        waitFor(() -> !((Dialog) field(basket, "pd")).isShowing());

        row(list(deals, R.id.deals_list_rv), 0).findViewById(R.id.btn_addToBasket).performClick();
        // On the deals screen the failure shows as a toast, not a popup.
        waitFor(() -> wrong.equals(ShadowToast.getTextOfLatestToast()));
        deals.callGetMyDealsApi();
        // Reloading deals while the server is down must close that screen's own pd as well.
        waitFor(() -> !((Dialog) field(deals, "pd")).isShowing());
    }
}
