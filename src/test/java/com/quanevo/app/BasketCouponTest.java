/*
 * Adds coupons to a signed-in, filled basket, either by typing a code into the coupon popup or by
 * handing the QR scanner a generated picture. It then checks the displayed total, the coupon rows
 * and the server's applied_coupons state. The QR image is made with ZXing, so the scanner decodes
 * real pixels. Totals are shown without their fraction, so each expected text is the exact amount
 * cut down to a whole number.
 */
package com.quanevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.quanevo.app.activities.BasketActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A coupon by its code or by a QR code, and removing it; the coupon rules on the total. */
@RunWith(RobolectricTestRunner.class)
public class BasketCouponTest extends BasketBaseTest {

    /**
     * Opens the coupon popup, types code and presses apply; checking the result is left to the
     * caller.
     */
    private void enterCoupon(BasketActivity basket, String code) {
        basket.findViewById(R.id.have_a_coupon_btn).performClick();
        Dialog popup = dialog();
        ((EditText) popup.findViewById(R.id.coupon_code_edtTxt)).setText(code);
        popup.findViewById(R.id.apply_btn).performClick();
    }

    /** A camera picture of a QR code holding text. */
    private static Bitmap qrPicture(String text) throws Exception {
        // Encodes text as a 120 by 120 QR matrix.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 120, 120);
        int[] pixels = new int[120 * 120];
        // Pixels are laid out row by row: i % 120 is the column and i / 120 the row, so index 121
        // is column 1, row 1; set modules become black.
        for (int i = 0; i < pixels.length; i++) pixels[i] = m.get(i % 120, i / 120) ? Color.BLACK : Color.WHITE;
        // This is an ARGB_8888 bitmap, the kind put under the "data" extra of a camera result.
        return Bitmap.createBitmap(pixels, 120, 120, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void couponByCodeThenRemovedThenByQrCode() throws Exception {
        signIn();
        fillCart();
        BasketActivity basket = openBasket();
        RecyclerView coupons = list(basket, R.id.rv_discount);

        enterCoupon(basket, "SAVE10");
        // SAVE10 takes 10% of 32.5, which is 3.25 and is shown as ₪-3, and the remaining 29.25
        // shows as ₪29.
        waitFor(() -> text(basket, R.id.total_tv).equals("Total: ₪29"));
        assertEquals("10% off your basket", text(row(coupons, 0), R.id.tv_coupon_name));
        assertEquals("₪-3", text(row(coupons, 0), R.id.tv_coupon_discount));

        row(coupons, 0).findViewById(R.id.btn_delete_coupon).performClick();
        // Deleting asks for confirmation with btn_yes before the server is called.
        dialog().findViewById(R.id.btn_yes).performClick();
        waitFor(() -> text(basket, R.id.total_tv).equals("Total: ₪32"));
        assertEquals(View.GONE, coupons.getVisibility());
        // The stub store's applied_coupons state holds a list per device, which is now empty.
        Map<String, List<?>> applied = server.store.state("applied_coupons", ConcurrentHashMap::new);
        assertEquals(List.of(), applied.get(DEVICE));

        basket.findViewById(R.id.have_a_coupon_btn).performClick();
        dialog().findViewById(R.id.scan_qr_btn).performClick();
        Intent scan = shadowOf(basket).getNextStartedActivity();
        assertEquals(QrCodeScannerActivity.class.getName(), scan.getComponent().getClassName());
        // The basket is paused while the scanner is in front and resumed once it finishes, so it
        // sees the scan as a return to the screen.
        basketScreen.pause();
        QrCodeScannerActivity scanner = Robolectric.buildActivity(QrCodeScannerActivity.class, scan).setup().get();
        // The scanner asks the camera at once, and the test answers RESULT_OK with the QR picture.
        ShadowActivity.IntentForResult camera = shadowOf(scanner).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        shadowOf(scanner).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", qrPicture("FIVEOFF")));
        assertTrue(scanner.isFinishing());
        basketScreen.resume();
        Dialog popup = dialog();
        // The scanned code fills the popup's field but is not applied until apply is pressed.
        assertEquals("FIVEOFF", ((EditText) popup.findViewById(R.id.coupon_code_edtTxt)).getText().toString());
        popup.findViewById(R.id.apply_btn).performClick();
        // FIVEOFF takes 5 from 32.5, leaving 27.5, shown as ₪27.
        waitFor(() -> text(basket, R.id.total_tv).equals("Total: ₪27"));
        assertEquals("₪5 off", text(row(coupons, 0), R.id.tv_coupon_name));
    }

    @Test
    public void aFixedCouponComesOffBeforeAPercentageOne() throws Exception {
        signIn();
        fillCart();
        BasketActivity basket = openBasket();

        enterCoupon(basket, "FIVEOFF");
        waitFor(() -> text(basket, R.id.total_tv).equals("Total: ₪27"));
        enterCoupon(basket, "SAVE10");
        // 32.5 - 5 = 27.5; 10% of it, floored, is 2
        waitFor(() -> text(basket, R.id.total_tv).equals("Total: ₪25"));
        RecyclerView coupons = list(basket, R.id.rv_discount);
        assertEquals(2, coupons.getAdapter().getItemCount());
        // The second row shows the percentage coupon's share of the already reduced total.
        assertEquals("₪-2", text(boundRow(coupons, 1), R.id.tv_coupon_discount));
    }

    @Test
    public void unknownExpiredAndOtherBoxesCodesGetTheServersMessage() throws Exception {
        signIn();
        fillCart();
        BasketActivity basket = openBasket();

        for (String[] c : new String[][]{{"NOPE", "Invalid coupon code"}, {"OLD20", "This coupon has expired"},
                {"DANA15", "This coupon is not valid for this box"}}) {
            enterCoupon(basket, c[0]);
            // Waits until the server's refusal shows its message dialog; the test reads its text
            // and closes it with ok_btn.
            waitFor(() -> dialog().findViewById(R.id.messageTV) != null);
            Dialog popup = dialog();
            assertEquals(c[1], text(popup.findViewById(R.id.messageTV).getRootView(), R.id.messageTV));
            popup.findViewById(R.id.ok_btn).performClick();
        }
        // After three refusals the total is still 32.5, shown as ₪32.
        assertEquals("Total: ₪32", text(basket, R.id.total_tv));
    }
}
