/*
 * Drives the screen where a new account enters its mobile number, against the test server
 * inherited from AccountTest, through both the OTP dialog and the dialog shown for a number
 * another account already holds. enterMobile seeds user u9 without a phone, opens
 * EnterMobileActivity for it and submits the number. dialogWith then picks out whichever dialog
 * shows the wanted view, and enterCode answers the OTP with the code the server texted or with a
 * different one. assertSignedInToProducts checks the hand-off to the product list and the sign-in
 * prefs that were saved.
 */
package com.quanevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quanevo.app.activities.EnterMobileActivity;
import com.quanevo.app.activities.ProductListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The mobile number of a new account, its OTP, and a number that belongs to another account. */
@RunWith(RobolectricTestRunner.class)
public class AccountMobileTest extends AccountTest {
    /**
     * enterMobile sets this, and the other helpers and the assertions read it, so each test calls
     * enterMobile first.
     */
    private EnterMobileActivity activity;

    /** EnterMobileActivity for a new account without a phone (as sign-up opens it), the number typed and sent. */
    private void enterMobile(String number) {
        // The user has empty phone_number and phone_code. It is put in the store before the
        // activity starts, so the activity's requests for u9 find it.
        JsonObject dan = JsonParser.parseString("{'_id':'u9','user_id':'u9','name':'Dan Levi','email':'dan@example.com',"
                + "'password':'pw1234','phone_number':'','phone_code':''}").getAsJsonObject();
        server.store.users().put("u9", dan);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EnterMobileActivity.class).putExtra("user_id", "u9");
        activity = Robolectric.buildActivity(EnterMobileActivity.class, intent).setup().get();
        type(activity.getWindow().getDecorView(), R.id.et_mobile_number, number);
        activity.findViewById(R.id.next_btn).performClick();
    }

    private Dialog dialogWith(int viewId) {
        // The wait is for the latest dialog holding viewId, not for any dialog that is showing.
        // The Yes test first sees the dialog with btn_yes and then the one with otp_code, and only
        // the view id tells them apart.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Types the code of the text message to phone (or another) into the OTP dialog and checks it. */
    private void enterCode(String phone, boolean texted) throws Exception {
        Dialog otp = dialogWith(R.id.otp_code);
        String code = smsCode(phone);
        // When texted is false, the typed code is "0000", or "1111" if the real code is "0000", so
        // it never matches the real code.
        type(otp.getWindow().getDecorView(), R.id.otp_code, texted ? code : code.equals("0000") ? "1111" : "0000");
        otp.findViewById(R.id.btn_check).performClick();
    }

    private void assertSignedInToProducts(String userId, String phone) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProductListActivity.class.getName(), next.getComponent().getClassName());
        // CLEAR_TOP must be set, so the product list replaces the sign-up screens below it.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(prefs().getBoolean("isUserSignedIn", false));
        assertEquals(userId, prefs().getString("userID", ""));
        assertEquals(phone, prefs().getString("user_phone", ""));
    }

    @Test
    public void textedCodeAddsTheNumberAndSignsIn() throws Exception {
        enterMobile("0527654321");
        // Typing "0527654321" sends the code to "+972527654321", and the number is then saved as
        // "527654321": the leading zero is dropped, and +972 is used only for the text.
        enterCode("+972527654321", true);

        assertSignedInToProducts("u9", "527654321");
        assertEquals("Dan Levi", prefs().getString("user_name", ""));
        assertEquals("527654321", server.store.users().get("u9").get("phone_number").getAsString());
    }

    @Test
    public void wrongCodeShowsInvalidOtp() throws Exception {
        enterMobile("0527654321");
        enterCode("+972527654321", false);

        assertEquals(activity.getString(R.string.invalid_otp), popup());
        assertFalse(prefs().getBoolean("isUserSignedIn", false));
        // A wrong code starts no activity at all.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void whileTheServerIsDownSendingTheCodeSaysWhatWentWrong() {
        server.down(true);
        enterMobile("0527654321");

        assertEquals(activity.getString(R.string.something_wrong_message), popup());
    }

    @Test
    public void numberOfAnotherAccountOnNoSignsInToThatAccount() {
        enterMobile("0501234567");
        Dialog ask = dialogWith(R.id.btn_no);
        assertTrue(((TextView) ask.findViewById(R.id.tv_msg)).getText().toString().contains("noa@example.com"));
        ask.findViewById(R.id.btn_no).performClick();

        // On No, the existing account u1 is signed in with its stored phone "0501234567"
        // unchanged, and the half-made account u9 is removed from the store.
        assertSignedInToProducts("u1", "0501234567");
        assertFalse(server.store.users().containsKey("u9"));
    }

    @Test
    public void numberOfAnotherAccountOnYesMovesToThisAccount() throws Exception {
        enterMobile("0501234567");
        dialogWith(R.id.btn_yes).findViewById(R.id.btn_yes).performClick();
        // On Yes, the number must still be confirmed by an OTP before it moves.
        enterCode("+972501234567", true);

        assertSignedInToProducts("u9", "501234567");
        // After the move, u9 holds the number as "501234567", and the account that held it is
        // gone.
        assertFalse(server.store.users().containsKey("u1"));
    }
}
