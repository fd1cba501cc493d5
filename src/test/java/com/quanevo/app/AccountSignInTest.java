/*
 * Drives the account screens end to end against the test server: the sign-in pane, the sign-up
 * pane with its phone check, and the forgot-password screen. Helpers build a fresh SignInActivity,
 * type into a pane's fields and call the screen's handlers directly. Each test then waits for the
 * outcome (a finishing screen, a started intent, an OK popup, a toast or an icon) and checks the
 * preferences and the server's user store. The sign-in tests use the store's existing user u1, so
 * a user count still at 1 shows that nothing was registered.
 */
package com.quanevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.quanevo.app.activities.EnterMobileActivity;
import com.quanevo.app.activities.ForgotPasswordActivity;
import com.quanevo.app.activities.SignInActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign-in with e-mail and password, sign-up and its phone check, forgot password. */
@RunWith(RobolectricTestRunner.class)
public class AccountSignInTest extends AccountTest {

    /**
     * setup() runs create, start and resume, so the panes are laid out and any remembered sign-in
     * has already been read into the fields before a test touches them.
     */
    private SignInActivity signIn() {
        return Robolectric.buildActivity(SignInActivity.class).setup().get();
    }

    /**
     * The remember-me box is clicked, which toggles it from whatever state the screen restored. On
     * a screen with nothing remembered it ends on; on one that restored a remembered user it ends
     * off. onSignIn gets a null view, so the handler must not use its argument.
     */
    private SignInActivity signInWith(String email, String password) {
        SignInActivity activity = signIn();
        View pane = activity.findViewById(R.id.sign_in_layout);
        type(pane, R.id.email_editText, email);
        type(pane, R.id.password_editText, password);
        pane.findViewById(R.id.cb_remember_me).performClick();
        activity.onSignIn(null);
        return activity;
    }

    /** The sign-up pane, opened as its link does, with the fields filled. */
    private View signUpPane(SignInActivity activity, String email, String password, String name) {
        // Both panes use the same e-mail and password ids, so the fields are looked up under the
        // sign-up pane after the switch.
        activity.goToSignUp(null);
        View pane = activity.findViewById(R.id.sign_up_layout);
        type(pane, R.id.email_editText, email);
        type(pane, R.id.password_editText, password);
        type(pane, R.id.confPass_editText, password);
        type(pane, R.id.name_editText, name);
        // Ticks the terms box once; a second click unticks it, which the empty-fields test relies
        // on.
        pane.findViewById(R.id.cb_terms_policy).performClick();
        return pane;
    }

    @Test
    public void signInStoresTheUserAndRemembersThem() {
        SignInActivity activity = signInWith("noa@example.com", "secret1");

        // Success shows as the screen finishing, and the preferences are read only after that,
        // because the sign-in reply is awaited rather than immediate.
        waitFor(activity::isFinishing);
        assertTrue(prefs().getBoolean("isUserSignedIn", false));
        assertEquals("u1", prefs().getString("userID", ""));
        assertEquals("Noa Katz", prefs().getString("user_name", ""));
        assertEquals("noa@example.com", prefs().getString("user_email", ""));
        assertEquals("0501234567", prefs().getString("user_phone", ""));
        assertEquals("secret1", prefs().getString("userPassword", ""));
        // A new screen reads the remembered password back into the first password field found in
        // its view tree.
        assertEquals("secret1", ((TextView) signIn().findViewById(R.id.password_editText)).getText().toString());

        // signed in again with the remembered box tapped off: nothing is filled in next time
        SignInActivity unticked = signInWith("noa@example.com", "secret1");
        waitFor(unticked::isFinishing);
        SignInActivity next = signIn();
        // After the untick, a fresh screen shows an empty password and an unticked box, and the
        // stored password key is removed, not just blanked.
        assertEquals("", ((TextView) next.findViewById(R.id.password_editText)).getText().toString());
        assertFalse(((CompoundButton) next.findViewById(R.id.cb_remember_me)).isChecked());
        assertFalse(prefs().contains("userPassword"));
    }

    @Test
    public void signInWithoutAPhoneAsksForTheMobile() {
        // With the user's phone blank in the server's store, sign-in opens EnterMobileActivity
        // with the user's id and leaves the user signed out.
        server.store.users().get("u1").addProperty("phone_number", "");
        SignInActivity activity = signInWith("noa@example.com", "secret1");

        // peek checks for the started intent without consuming it; get then takes it off the
        // queue.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(EnterMobileActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("u1", next.getStringExtra("user_id"));
        assertFalse(prefs().getBoolean("isUserSignedIn", false));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        SignInActivity activity = signInWith("noa@example.com", "secret2");

        // popup() waits for the OK popup, closes it and returns its text, which here is the
        // server's own message, not a string resource.
        assertEquals("Wrong e-mail or password", popup());
        assertFalse(activity.isFinishing());
        assertFalse(prefs().getBoolean("isUserSignedIn", false));
    }

    @Test
    public void emptyFieldsAreRefusedBeforeAnyCall() {
        SignInActivity activity = signIn();
        // Nothing has been typed, so the first check, on the e-mail, refuses.
        activity.onSignIn(null);
        assertEquals(activity.getString(R.string.email_empty), popup());

        View pane = signUpPane(activity, "new@example.com", "pw1234", "New User");
        // Only the confirmation is emptied, so every earlier check passes and this one refuses.
        type(pane, R.id.confPass_editText, "");
        activity.onSignUp(null);
        assertEquals(activity.getString(R.string.conf_password_empty), popup());

        type(pane, R.id.confPass_editText, "pw1234");
        // A second click unticks the box that signUpPane ticked, so the terms check is the only
        // one left to fail.
        pane.findViewById(R.id.cb_terms_policy).performClick();
        activity.onSignUp(null);
        assertEquals(activity.getString(R.string.terms_privacy_unchecked), popup());
        // The store still holds only its one existing user: no refused form reached registration.
        assertEquals(1, server.store.users().size());
    }

    @Test
    public void signUpRegistersAndAsksForTheMobile() {
        SignInActivity activity = signIn();
        signUpPane(activity, "dan@example.com", "pw1234", "Dan Levi");
        activity.onSignUp(null);

        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(EnterMobileActivity.class.getName(), next.getComponent().getClassName());
        // The new record is found by the id the app handed to the next screen, showing that the
        // server stored the typed name and password.
        JsonObject user = server.store.users().get(next.getStringExtra("user_id"));
        assertEquals("Dan Levi", user.get("name").getAsString());
        assertEquals("pw1234", user.get("password").getAsString());
    }

    @Test
    public void signUpWithARegisteredEmailShowsTheServersMessage() {
        SignInActivity activity = signIn();
        signUpPane(activity, "noa@example.com", "pw1234", "Noa Again");
        activity.onSignUp(null);

        assertEquals("This e-mail is already registered", popup());
        // No next screen was started after the refusal.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void signUpWithAMistypedConfirmationIsRefused() {
        SignInActivity activity = signIn();
        View pane = signUpPane(activity, "dan@example.com", "pw1234", "Dan Levi");
        // Two digits are swapped: pw1243 against pw1234.
        type(pane, R.id.confPass_editText, "pw1243");
        activity.onSignUp(null);

        assertEquals("The passwords do not match", popup());
        assertEquals(1, server.store.users().size());
    }

    @Test
    public void whileTheServerIsDownSignUpAndForgotPasswordDoNotCrash() {
        server.down(true);
        SignInActivity activity = signIn();
        signUpPane(activity, "dan@example.com", "pw1234", "Dan Levi");
        activity.onSignUp(null);
        // With the server down, sign-up shows the generic something-wrong popup instead of a
        // server message.
        assertEquals(activity.getString(R.string.something_wrong_message), popup());

        // The forgot link starts ForgotPasswordActivity, and that intent is then built into a real
        // screen.
        activity.findViewById(R.id.tv_forgot_password).performClick();
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        type(forgot.getWindow().getDecorView(), R.id.email_editText, "noa@example.com");
        forgot.findViewById(R.id.btn_sign_in).performClick();
        // The expected outcome is the forgot screen's dialog closing with no toast; the test
        // passes as long as nothing throws.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertNull(ShadowToast.getLatestToast());
    }

    /** The sign-up pane's phone check: the code of the text message, typed into the OTP dialog. */
    private int phoneCheck(boolean rightCode) throws Exception {
        SignInActivity activity = signIn();
        View pane = signUpPane(activity, "dan@example.com", "pw1234", "Dan Levi");
        type(pane, R.id.mobile_editText, "0521112233");
        TextView verified = pane.findViewById(R.id.btn_verified);
        verified.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.otp_code) != null);
        Dialog otp = ShadowDialog.getLatestDialog();
        // The typed number 0521112233 is looked up in its international form, with the leading 0
        // replaced by +972.
        String code = smsCode("+972521112233");
        // For a wrong code, 0000 is typed, or 1111 when the texted code is itself 0000, so the
        // typed code never matches.
        type(otp.getWindow().getDecorView(), R.id.otp_code, rightCode ? code : code.equals("0000") ? "1111" : "0000");
        otp.findViewById(R.id.btn_check).performClick();
        // Index 2 of getCompoundDrawables is the right-hand drawable; the check is over once the
        // app sets it.
        waitFor(() -> verified.getCompoundDrawables()[2] != null);
        Drawable icon = verified.getCompoundDrawables()[2];
        // The resource id the drawable was created from tells which icon the app chose.
        return shadowOf(icon).getCreatedFromResId();
    }

    @Test
    public void phoneCheckWithTheTextedCodeShowsVerified() throws Exception {
        assertEquals(R.drawable.ic_verified, phoneCheck(true));
    }

    @Test
    public void phoneCheckWithAWrongCodeShowsNotVerified() throws Exception {
        assertEquals(R.drawable.ic_red_clear, phoneCheck(false));
    }

    private String forgotPassword(String email) {
        SignInActivity activity = signIn();
        activity.findViewById(R.id.tv_forgot_password).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class, next).setup().get();
        type(forgot.getWindow().getDecorView(), R.id.email_editText, email);
        // btn_sign_in is the submit button on the forgot screen.
        forgot.findViewById(R.id.btn_sign_in).performClick();
        // The server's reply is shown as a toast, and its text is returned.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void forgotPasswordShowsTheServersMessage() {
        assertEquals("Your password has been sent to noa@example.com", forgotPassword("noa@example.com"));
    }

    @Test
    public void forgotPasswordOfAnUnknownEmailShowsTheServersRefusal() {
        assertEquals("No account is registered with this e-mail", forgotPassword("nobody@example.com"));
    }
}
