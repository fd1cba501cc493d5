package com.quanevo.app;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.internal.FacebookInitProvider;
import com.google.gson.JsonParser;
import com.quanevo.app.prefernce.AppPreference;

import org.junit.Before;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Shared steps of the account tests: prefs, typing, the OK popup, the stand-in's text messages. */
public abstract class AccountTest extends ServerTest {

    /**
     * An installed (so signed) app, started as Android starts it with its libraries' merged manifest
     * (Facebook's init provider), on a device whose FCM token the app already keeps (the host runs no
     * Firebase components) and whose id the intro stored. AppPreference's instance would keep an
     * earlier test's preferences.
     */
    @Before
    public void knownDevice() {
        Context app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(new byte[]{1, 2, 3})};
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        AppPreference.Companion.setInstance(null);
        AppPreference.Companion.getInstance(app).setDeviceToken("fcm-token-1");
        prefs().edit().putString("deviceID", "device-1").commit();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
    }

    /** The state the app keeps for a signed-in user (as SignInActivity stores it). */
    static void signedInAs(String userId) {
        prefs().edit().putBoolean("isUserSignedIn", true).putString("userID", userId).commit();
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** The text of the OK popup (CommonMethods.showPopUpWithOk) once one shows; it is then closed with OK. */
    static String popup() {
        waitFor(() -> popupView() != null);
        TextView message = popupView();
        ((View) message.getParent()).findViewById(R.id.ok_btn).performClick();
        return message.getText().toString();
    }

    /** The newest OK popup still showing. */
    private static TextView popupView() {
        for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
            Dialog d = ShadowDialog.getShownDialogs().get(i);
            TextView message = d.isShowing() ? d.findViewById(R.id.messageTV) : null;
            if (message != null) return message;
        }
        return null;
    }

    /** The code in the last text message the stand-in sent to phone, read as the phone's owner reads it. */
    static String smsCode(String phone) throws Exception {
        URL url = new URL("http://localhost:" + server.port() + "/api/v1/stub/sms?to=" + URLEncoder.encode(phone, "UTF-8"));
        HttpURLConnection http = (HttpURLConnection) url.openConnection();
        try (InputStream in = http.getInputStream()) {
            String text = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().get("text").getAsString();
            Matcher code = Pattern.compile("\\d{4}").matcher(text);
            code.find();
            return code.group();
        }
    }
}
