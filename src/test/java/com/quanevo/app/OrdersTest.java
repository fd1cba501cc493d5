/*
 * Tests the orders screens and the timers on BasketBaseTest's helpers: placeOrder creates orders
 * on the stub server, signIn and start open screens, and row, text and boundRow read the lists.
 * Status changes are pushed from the server side with Orders.changeStatus, and the screens are
 * expected to follow them; tabs are switched by tapping a view found by its label. Time is moved
 * with idleMainLooper on Robolectric's looper clock. One test changes the default TimeZone and
 * restores it in finally.
 */
package com.quanevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.quanevo.app.Models.AppliedCouponModel;
import com.quanevo.app.Utils.CommonMethods;
import com.quanevo.app.activities.MyOrdersActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import cn.iwgang.countdownview.CountdownView;
import stubserver.Orders;

/** My orders (and its second screen), expanded, following status changes; timers. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest extends BasketBaseTest {

    /**
     * Waiting for an adapter means the list has received its data; callers read rows right after.
     */
    private <T extends Activity> RecyclerView open(Class<T> screen, int list) {
        signIn();
        RecyclerView rv = list(start(screen, null).get(), list);
        waitFor(() -> rv.getAdapter() != null);
        return rv;
    }

    /**
     * Searching from the root view lets any view of the screen serve as the anchor for a tap on a
     * tab by its label.
     */
    private static void tap(View anyView, String text) {
        byText(anyView.getRootView(), text).performClick();
    }

    @Test
    public void myOrdersShowsTheOrderExpandsAndFollowsItsStatus() throws Exception {
        // The worked numbers: a tip of "5" shows as "₪ 5", the fixed coupon of 5 as "₪-5", and the
        // order total as "₪20".
        String id = placeOrder("1", 1800, "5", new AppliedCouponModel("FIVEOFF", "₪5 off", "₪5 הנחה", "c2", "fixeddiscount", 5f, "d1", "5.0"));
        RecyclerView rv = open(MyOrdersActivity.class, R.id.orders_list_rv);
        // The socket is brought up before the status change below is pushed from the server.
        socketConnected((Activity) rv.getContext());

        View order = row(rv, 0);
        assertEquals("Fruit box", text(order, R.id.driver_name_tv));
        assertEquals("Active", text(order, R.id.order_status_tv));
        assertEquals("Pay at pickup", text(order, R.id.payment_type_tv));
        assertEquals("₪20", text(order, R.id.order_amount_tv));
        assertEquals("1001", text(order, R.id.order_id_tv));
        // 1800 seconds to pickup reads 30:00 at first and 29:xx once a second has gone.
        assertTrue(text(order, R.id.tv_time_left), text(order, R.id.tv_time_left).matches("(29:\\d\\d|30:00)"));
        order.findViewById(R.id.ll_expansion).performClick();
        assertEquals("Apples", text(row(order.findViewById(R.id.order_expansion_rv), 0), R.id.item_name_txtVw));
        assertEquals("₪-5", text(row(order.findViewById(R.id.order_discount_rv), 0), R.id.tv_coupon_discount));
        assertEquals("20% OFF", text(row(order.findViewById(R.id.order_discount_rv), 1), R.id.tv_coupon_name)); // Mango's own
        assertEquals("₪-2", text(row(order.findViewById(R.id.order_discount_rv), 1), R.id.tv_coupon_discount));
        assertEquals("₪ 5", text(order, R.id.tv_tip_amount));

        Orders.changeStatus(server, id, Orders.DELIVERED); // the back office
        // The delivered order leaves the active tab, which empties it.
        waitFor(() -> rv.getAdapter().getItemCount() == 0);
        tap(rv, "Delivered");
        assertEquals("Delivered", text(row(rv, 0), R.id.order_status_tv));

        // a status change seen on the Delivered tab: the reload keeps the tab
        Orders.changeStatus(server, placeOrder("1", 1800, "0", null), Orders.CANCELLED);
        // Two rows on the Delivered tab, the delivered order and the cancelled one, with the
        // cancelled first.
        waitFor(() -> rv.getAdapter().getItemCount() == 2);
        assertEquals("Cancelled", text(row(rv, 0), R.id.order_status_tv));
    }

    @Test
    public void theSecondOrdersScreenListsTheSameOrdersExpandable() throws Exception {
        String id = placeOrder("1", 1800, "0", null);
        RecyclerView rv = open(MyOrdersActivity2.class, R.id.orders_list_expandable_item_rv);

        assertEquals("Avi Cohen", text(row(rv, 0), R.id.driver_name_tv));
        assertEquals("Pending", text(row(rv, 0), R.id.status_tv));
        assertEquals(id, text(row(rv, 0), R.id.order_id_tv));
        // Expanding the row is expected to list both of the order's products, Mango second.
        row(rv, 0).findViewById(R.id.expand_order_imgBtn).performClick();
        RecyclerView products = row(rv, 0).findViewById(R.id.order_expansion_rv);
        assertEquals(2, products.getAdapter().getItemCount());
        assertEquals("Mango", text(row(products, 1), R.id.item_name_txtVw));
    }

    @Test
    public void timersCountDownToEachOpenOrdersPickup() throws Exception {
        placeOrder("1", 1800, "0", null);
        RecyclerView orders = open(MyOrdersActivity.class, R.id.orders_list_rv);
        tap(orders, "Timers");
        // The Timers tap starts TimersActivity, and that same intent is used to build it.
        Intent timers = shadowOf((Activity) orders.getContext()).getNextStartedActivity();
        assertEquals(TimersActivity.class.getName(), timers.getComponent().getClassName());
        RecyclerView rv = list(start(TimersActivity.class, timers).get(), R.id.timers_list_rv);
        waitFor(() -> rv.getAdapter() != null);

        assertEquals("Avi Cohen", text(row(rv, 0), R.id.driver_name_tv));
        long left = ((CountdownView) row(rv, 0).findViewById(R.id.count_down_view)).getRemainTime();
        // 30 minutes is 1,800,000 ms; the remaining time must lie just under it and above 29
        // minutes.
        assertTrue(String.valueOf(left), left > 29 * 60000 && left <= 30 * 60000);

        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES); // a minute later the row comes back into view
        CountdownView again = boundRow(rv, 0).findViewById(R.id.count_down_view);
        waitFor(() -> again.getRemainTime() > 0);
        // After one minute of looper time, the rebound row must have 29 minutes (1,740,000 ms) or
        // less left.
        assertTrue(String.valueOf(again.getRemainTime()), again.getRemainTime() <= 29 * 60000);
    }

    @Test
    public void aRowShownAgainByTheTabsCountsDownOnceAndTakesNoTapBeforeItIsLaidOut() throws Exception {
        // 75 seconds to pickup; 80 seconds of looper time runs past the end, and the toast is due
        // at 65 seconds. A second countdown started by the tab switch, or the early click, would
        // raise the toast count above one.
        placeOrder("1", 75, "0", null);
        RecyclerView rv = open(MyOrdersActivity.class, R.id.orders_list_rv);
        View order = row(rv, 0);
        tap(rv, "Delivered");
        tap(rv, "Pending");
        order.findViewById(R.id.ll_expansion).performClick(); // the list not laid out again yet
        ShadowLooper.idleMainLooper(80, TimeUnit.SECONDS);
        assertEquals(1, ShadowToast.shownToastCount()); // "pickup time over", 10 s before the end
    }

    @Test
    public void whileTheServerIsDownMyOrdersSaysSomethingWentWrong() {
        signIn();
        // The server goes down only after sign-in, so only the orders request fails.
        server.down(true);
        start(MyOrdersActivity.class, null);
        waitFor(() -> "Ooppss.. something went wrong".equals(ShopTest.popup()));
    }

    @Test
    public void pickupTimesReadOnTheTwentyFourHourClockAndRangesRunFromStartToEnd() {
        // Times read on the 24-hour clock; with true the date and the time range are wrapped in
        // separately coloured font tags.
        assertEquals("Monday, 05 Jan 2026 10:00 - 10:30",
                CommonMethods.prepareTimeRange("Monday, 05 Jan 2026 10:00", "Monday, 05 Jan 2026 10:30", false));
        assertEquals("<font color=#999999>Monday, 05 Jan 2026</font> <font color=#000000>10:00 - 10:30</font>",
                CommonMethods.prepareTimeRange("Monday, 05 Jan 2026 10:00", "Monday, 05 Jan 2026 10:30", true));

        TimeZone zone = TimeZone.getDefault();
        try { // an afternoon: the zone where it is now 15 o'clock
            // E.g. at 09 UTC the offset is (15-9+24)%24 = 6, giving GMT+06; at 20 UTC it is 19,
            // above 14, so 19-24 = -5, giving GMT-05. At 15:xx, thirty minutes on stays on the
            // same day.
            int offset = (15 - LocalTime.now(ZoneOffset.UTC).getHour() + 24) % 24;
            TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset > 14 ? offset - 24 : offset)));
            // checkout's end_time, half an hour on
            CommonMethods.nextPickupTime = new SimpleDateFormat("HH:mm").format(new Date(System.currentTimeMillis() + 30 * 60000));
            long left = CommonMethods.timeRemainingForPickup();
            assertTrue(String.valueOf(left), left >= 29 * 60000 && left <= 30 * 60000);
        } finally {
            // The default zone is restored even if the assertion fails, so later tests run in the
            // usual zone.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void noOpenOrderMeansNoTimer() throws Exception {
        // The only order is cancelled, so the timers screen must show its no-timer text and hide
        // the list.
        Orders.changeStatus(server, placeOrder("1", 1800, "0", null), Orders.CANCELLED);
        signIn();
        TimersActivity timers = start(TimersActivity.class, null).get();
        waitFor(() -> timers.findViewById(R.id.tv_no_timer_found).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, timers.findViewById(R.id.timers_list_rv).getVisibility());
    }

    @Test
    public void statusPaymentMethodAndCountdownTexts() throws Exception {
        // Payment codes and their labels as asserted: "0" reads "credit card", "4" reads "Paid";
        // pickups are 5400, 0 and 600 seconds away.
        String card = placeOrder("0", 5400, "0", null);
        placeOrder("6", 0, "0", null);
        placeOrder("4", 600, "0", null);
        Orders.changeStatus(server, card, Orders.CANCELLED);
        RecyclerView rv = open(MyOrdersActivity.class, R.id.orders_list_rv);

        // The cancelled card order is left out; the "4" order with 600 seconds, the newest, comes
        // first.
        assertEquals(2, rv.getAdapter().getItemCount()); // pending, newest first
        assertEquals("Paid", text(row(rv, 0), R.id.payment_type_tv));
        assertTrue(text(row(rv, 0), R.id.tv_time_left).matches("(09:\\d\\d|10:00)"));
        assertEquals("bit", text(row(rv, 1), R.id.payment_type_tv));
        // An order with 0 seconds to pickup shows 00:00.
        assertEquals("00:00", text(row(rv, 1), R.id.tv_time_left));
        tap(rv, "Delivered");
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("Cancelled", text(row(rv, 0), R.id.order_status_tv));
        assertEquals("credit card", text(row(rv, 0), R.id.payment_type_tv));
        // The cancelled order's timer is INVISIBLE rather than GONE, so it still takes up its
        // space in the row.
        assertEquals(View.INVISIBLE, row(rv, 0).findViewById(R.id.tv_time_left).getVisibility());
    }
}
