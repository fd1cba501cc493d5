/*
 * Exercises the basket's checkout button under Robolectric against the stub server inherited from
 * the base test, judging each case by what lands in the server's order store, cart store and
 * socket log. Tests sign in and fill the cart through base helpers, then open the basket, and the
 * checkout helper clicks through the payment-choice dialog. Pickup and a coupon-zeroed total
 * create an order straight away. The two gateway options start a web payment screen, which the
 * test builds itself, steers through its WebViewClient hooks and answers back to the basket. A
 * guest is stopped at a sign-in prompt before any order exists.
 */
package com.quanevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quanevo.app.Models.ApplyCouponParams;
import com.quanevo.app.activities.BasketActivity;
import com.quanevo.app.activities.MyOrdersActivity;
import com.quanevo.app.activities.SignInActivity;
import com.quanevo.app.activities.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import stubserver.Gateway;

/** Checkout for pickup, free, through the payment gateway (unpaid), and as a guest. */
@RunWith(RobolectricTestRunner.class)
public class BasketCheckoutTest extends BasketBaseTest {

    /**
     * Clicks checkout, picks the payment row whose view id is option in the dialog that click
     * opened, and confirms with done_btn; dialog() is read right after the click so it is that
     * newest dialog.
     */
    private void checkout(BasketActivity basket, int option) {
        basket.findViewById(R.id.checkout_btn_in_basket_screen).performClick();
        Dialog pay = dialog();
        pay.findViewById(option).performClick();
        pay.findViewById(R.id.done_btn).performClick();
    }

    @Test
    public void pickupMakesTheOrderEmptiesThatBasketAndOpensMyOrders() throws Exception {
        signIn();
        fillCart();
        BasketActivity basket = openBasket();
        socketConnected(basket);

        checkout(basket, R.id.cl_pickup);
        // The order is placed asynchronously, so this polls; peek leaves the intent queued so the
        // next line can still take it.
        waitFor(() -> shadowOf(basket).peekNextStartedActivity() != null);
        assertEquals(MyOrdersActivity.class.getName(), shadowOf(basket).getNextStartedActivity().getComponent().getClassName());
        // Besides starting the orders screen, the basket finishes itself.
        assertTrue(basket.isFinishing());
        JsonObject order = server.store.orders().get(0);
        // Pickup is recorded as transaction_type 1, and the order belongs to the chip's driver d1.
        assertEquals(1, order.get("transaction_type").getAsInt());
        assertEquals("d1", order.get("driver_id").getAsString());
        JsonArray products = order.getAsJsonArray("product_data");
        assertEquals("Apples", products.get(0).getAsJsonObject().get("product_name").getAsString());
        assertEquals(2, products.get(0).getAsJsonObject().get("quantity").getAsInt());
        // Only d1's two rows go into the order, apples first with quantity 2.
        assertEquals(2, products.size());
        // The checked-out driver's entries leave the cart; only p5, outside d1's rows, stays at 1.
        assertEquals(Map.of("p5", 1), server.store.cart(USER));
        // Once the server marks the order announced, the stub socket holds an addNewOrder event
        // whose payload, element 1 after the event name, names d1.
        waitFor(() -> order.has("announced"));
        assertEquals("d1", server.socket.received.stream().filter(e -> e.get(0).getAsString().equals("addNewOrder"))
                .findFirst().get().get(1).getAsJsonObject().get("driver_id").getAsString());
    }

    @Test
    public void aBasketMadeFreeByACouponChecksOutStraightAway() throws Exception {
        signIn();
        addToCart("p1", "d1", "b1", 1);
        // The coupon is applied through the API before the basket opens, with the device, code,
        // driver list, box and a total of 12.0, so the basket loads already at zero.
        api.applyCoupon(new ApplyCouponParams(DEVICE, "FREEBOX", List.of("d1"), "b1", 12.0)).execute();
        BasketActivity basket = openBasket();
        assertEquals("Total: ₪0", text(basket, R.id.total_tv));

        basket.findViewById(R.id.checkout_btn_in_basket_screen).performClick();
        // With a zero total no payment dialog appears; the newest dialog is the progress one, kept
        // so the last step can wait for it to close.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> server.store.orders().size() == 1);
        JsonObject order = server.store.orders().get(0);
        // A free order is recorded with transaction_type 4, total 0 and the coupon listed in
        // discount_coupons, and the cart is left empty.
        assertEquals(4, order.get("transaction_type").getAsInt());
        assertEquals(0.0, order.get("total").getAsDouble(), 0);
        assertEquals("FREEBOX", order.getAsJsonArray("discount_coupons").get(0).getAsJsonObject().get("coupon_code").getAsString());
        assertEquals(Map.of(), server.store.cart(USER));
        waitFor(() -> !progress.isShowing());
    }

    @Test
    public void bitAndCardReachTheGatewayAndEndUnpaid() throws Exception {
        Gateway gateway = gateway();
        signIn();
        fillCart();
        BasketActivity basket = openBasket();

        // Bit: the person on the payment page cancels
        checkout(basket, R.id.cl_bit);
        ShadowActivity.IntentForResult page = waitForPaymentPage(basket);
        // The key is the URL's last path segment, since replaceAll drops everything up to the
        // final slash: ".../pay/abc" becomes "abc".
        Map<String, String> process = gateway.processes.get(page.intent.getStringExtra("URL").replaceAll(".*/", ""));
        assertEquals("BIT_PAGE_CODE_PLACEHOLDER", process.get("pageCode"));
        // The gateway gets the exact sum 32.5, while the basket shows this total as ₪32.
        assertEquals("32.5", process.get("sum"));
        // The payment screen is built by hand from the basket's intent, since Robolectric only
        // records the start.
        ActivityController<WebViewActivity> web = Robolectric.buildActivity(WebViewActivity.class, page.intent).setup();
        WebView view = web.get().findViewById(R.id.webView2);
        // The client stored on the WebView's shadow lets the test call the navigation hooks
        // directly, without loading pages.
        WebViewClient client = shadowOf(view).getWebViewClient();
        // a page of the payment on the way (neither success nor cancel) keeps the payment open
        client.shouldOverrideUrlLoading(view, page.intent.getStringExtra("URL"));
        client.onPageStarted(view, page.intent.getStringExtra("URL"), null);
        assertFalse(web.get().isFinishing());
        // Reaching the process's cancelUrl finishes the screen with result code 920.
        client.shouldOverrideUrlLoading(view, process.get("cancelUrl"));
        client.onPageStarted(view, process.get("cancelUrl"), null);
        assertTrue(web.get().isFinishing());
        assertEquals(920, shadowOf(web.get()).getResultCode());
        // The result is handed to the basket by hand, and the basket must answer with the
        // not-completed dialog.
        shadowOf(basket).receiveResult(page.intent, 920, new Intent());
        Dialog cancelled = waitForCancelDialog();

        // card: the person goes back from the page
        cancelled.findViewById(R.id.btnHome).performClick();
        checkout(basket, R.id.cl_cc);
        page = waitForPaymentPage(basket);
        assertEquals("CC_PAGE_CODE_PLACEHOLDER", gateway.processes.get(page.intent.getStringExtra("URL").replaceAll(".*/", "")).get("pageCode"));
        web = Robolectric.buildActivity(WebViewActivity.class, page.intent).setup();
        // Back finishes the screen; its result code is forwarded unchanged, and the basket treats
        // it as unpaid too.
        web.get().onBackPressed();
        shadowOf(basket).receiveResult(page.intent, shadowOf(web.get()).getResultCode(), new Intent());
        waitForCancelDialog();
        // Neither attempt made an order, and all three cart entries stay.
        assertEquals(0, server.store.orders().size());
        assertEquals(3, server.store.cart(USER).size());
    }

    /**
     * Waits for the basket's start-for-result, takes it off the queue, and checks that it targets
     * WebViewActivity with a URL on the gateway's pay path.
     */
    private static ShadowActivity.IntentForResult waitForPaymentPage(BasketActivity basket) {
        waitFor(() -> shadowOf(basket).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult page = shadowOf(basket).getNextStartedActivityForResult();
        assertEquals(WebViewActivity.class.getName(), page.intent.getComponent().getClassName());
        assertTrue(page.intent.getStringExtra("URL").startsWith("https://secure.meshulam.co.il/pay/"));
        return page;
    }

    /**
     * Waits until the newest dialog has btnHome, checks that its view tree holds the not-completed
     * message, and returns that dialog.
     */
    private static Dialog waitForCancelDialog() {
        waitFor(() -> dialog().findViewById(R.id.btnHome) != null);
        byText(dialog().findViewById(R.id.btnHome).getRootView(), "The payment was not completed.");
        return dialog();
    }

    @Test
    public void aGuestIsAskedToSignIn() throws Exception {
        // There is no signIn here, so the basket is a guest's.
        addToCart("p1", "d1", "b1", 1);
        BasketActivity basket = openBasket();

        basket.findViewById(R.id.checkout_btn_in_basket_screen).performClick();
        dialog().findViewById(R.id.go_to_sign_in_btn).performClick();
        assertEquals(SignInActivity.class.getName(), shadowOf(basket).getNextStartedActivity().getComponent().getClassName());
        // Going to sign in starts SignInActivity and leaves the order store empty.
        assertEquals(0, server.store.orders().size());
    }
}
