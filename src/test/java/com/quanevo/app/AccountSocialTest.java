/*
 * Runs social sign-in through SignInActivity by handing each SDK the result it would receive from
 * outside. For Google that is the account chooser's result intent, for Facebook the login
 * activity's result, and for Instagram the login page's redirect into the WebView. The app then
 * looks up the profile for the given token over https from the Social server started here. For
 * that to work, the JVM must trust that server's certificate and send requests the way Android
 * does. That host setup runs once per JVM behind a static flag, the Social server lives for the
 * test class, and a fresh screen is built before each test.
 */
package com.quanevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.gson.JsonObject;
import com.quanevo.app.activities.EnterMobileActivity;
import com.quanevo.app.activities.SignInActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import stubserver.Social;

/**
 * Sign-in with Google, Facebook and Instagram. Each service is played at the boundary its SDK
 * offers (the account chooser's result, the login result, the login page's redirect); the profile
 * hosts the app then calls over https are the Social stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSocialTest extends AccountTest {
    /**
     * Shared by all tests in the class. It is started on first need, then stopped and cleared
     * after the class so that a later class starts its own.
     */
    private static Social social;
    /**
     * Static and never reset, because the trust setup, and above all the URL stream handler
     * factory, which the JVM accepts only once, must run exactly once per JVM.
     */
    private static boolean hostReady;
    private SignInActivity activity;

    @Before
    public void startServices() throws Exception {
        if (!hostReady) {
            Social.makeKeystore();
            // Points the JVM's default trust store at the keystore Social just wrote, with its
            // password.
            System.setProperty("javax.net.ssl.trustStore", Social.KEYSTORE.toAbsolutePath().toString());
            System.setProperty("javax.net.ssl.trustStorePassword", Social.PASSWORD);
            // The JVM keeps the TLS defaults of its first https call (here: the Facebook SDK's start), so
            // they are made again from the trust store now named
            TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
            // A null KeyStore makes the factory load the default trust store, which now follows
            // the properties set above.
            trust.init((KeyStore) null);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, trust.getTrustManagers(), null);
            // Both the JVM-wide default context and HttpsURLConnection's separate default socket
            // factory are replaced, since each keeps its own copy once created.
            SSLContext.setDefault(tls);
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
            androidHttps();
            hostReady = true;
        }
        if (social == null) social = Social.start();
        // A fresh sign-in screen for each test.
        activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
    }

    @AfterClass
    public static void stopServices() {
        social.stop();
        social = null;
    }

    /**
     * The host's https connections behave as Android's (OkHttp's): a request with no body is sent
     * as is in chunked streaming mode, which the Facebook SDK sets on every request; the JDK's
     * connection would try to write a body to the GET and refuse.
     */
    private static void androidHttps() throws IOException {
        // This URL is made before the factory is installed, so it keeps the JDK's built-in https
        // handler. new URL(jdk, spec) later reuses that handler for https specs, reaching the real
        // connection instead of looping back into the factory.
        URL jdk = new URL("https://localhost/");
        // Returning null for every other protocol leaves the JVM's default handlers in place.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                return new AndroidHttps((HttpsURLConnection) new URL(jdk, url.toString()).openConnection());
            }
        });
    }

    /** A JDK https connection that takes chunked streaming mode for the body only when one is written. */
    static class AndroidHttps extends HttpsURLConnection {
        /**
         * The real JDK connection; every overridden call is passed to it.
         */
        private final HttpsURLConnection d;
        /**
         * -1 means chunked mode has not been asked for.
         */
        private int chunk = -1;

        AndroidHttps(HttpsURLConnection d) {
            // The superclass needs only the URL; the connection's state lives in d.
            super(d.getURL());
            this.d = d;
        }

        /**
         * The length is only remembered here, so a request that never opens a body stream goes out
         * without chunked mode.
         */
        @Override public void setChunkedStreamingMode(int chunkLength) { chunk = chunkLength; }
        @Override public OutputStream getOutputStream() throws IOException {
            // Applied just before the body stream opens, which is still before d connects; once a
            // connection is made, streaming mode can no longer be set.
            if (chunk != -1) d.setChunkedStreamingMode(chunk);
            return d.getOutputStream();
        }
        /**
         * The remaining overrides pass straight through to d.
         */
        @Override public void setFixedLengthStreamingMode(int length) { d.setFixedLengthStreamingMode(length); }
        @Override public void setFixedLengthStreamingMode(long length) { d.setFixedLengthStreamingMode(length); }
        @Override public void connect() throws IOException { d.connect(); }
        @Override public void disconnect() { d.disconnect(); }
        @Override public boolean usingProxy() { return d.usingProxy(); }
        @Override public InputStream getInputStream() throws IOException { return d.getInputStream(); }
        @Override public InputStream getErrorStream() { return d.getErrorStream(); }
        @Override public int getResponseCode() throws IOException { return d.getResponseCode(); }
        @Override public String getResponseMessage() throws IOException { return d.getResponseMessage(); }
        @Override public String getHeaderField(String name) { return d.getHeaderField(name); }
        @Override public String getHeaderField(int n) { return d.getHeaderField(n); }
        @Override public String getHeaderFieldKey(int n) { return d.getHeaderFieldKey(n); }
        @Override public Map<String, List<String>> getHeaderFields() { return d.getHeaderFields(); }
        @Override public String getContentType() { return d.getContentType(); }
        @Override public int getContentLength() { return d.getContentLength(); }
        @Override public String getContentEncoding() { return d.getContentEncoding(); }
        @Override public void setRequestProperty(String key, String value) { d.setRequestProperty(key, value); }
        @Override public void addRequestProperty(String key, String value) { d.addRequestProperty(key, value); }
        @Override public String getRequestProperty(String key) { return d.getRequestProperty(key); }
        @Override public Map<String, List<String>> getRequestProperties() { return d.getRequestProperties(); }
        @Override public void setRequestMethod(String method) throws ProtocolException { d.setRequestMethod(method); }
        @Override public String getRequestMethod() { return d.getRequestMethod(); }
        @Override public void setDoOutput(boolean doOutput) { d.setDoOutput(doOutput); }
        @Override public boolean getDoOutput() { return d.getDoOutput(); }
        @Override public void setDoInput(boolean doInput) { d.setDoInput(doInput); }
        @Override public void setUseCaches(boolean useCaches) { d.setUseCaches(useCaches); }
        @Override public void setConnectTimeout(int timeout) { d.setConnectTimeout(timeout); }
        @Override public void setReadTimeout(int timeout) { d.setReadTimeout(timeout); }
        @Override public void setInstanceFollowRedirects(boolean follow) { d.setInstanceFollowRedirects(follow); }
        @Override public void setSSLSocketFactory(SSLSocketFactory factory) { d.setSSLSocketFactory(factory); }
        @Override public void setHostnameVerifier(HostnameVerifier verifier) { d.setHostnameVerifier(verifier); }
        @Override public String getCipherSuite() { return d.getCipherSuite(); }
        @Override public Certificate[] getLocalCertificates() { return d.getLocalCertificates(); }
        @Override public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException { return d.getServerCertificates(); }
    }

    /**
     * Builds a JSON object from alternating keys and values: profile("a", "1", "b", "2") gives
     * {"a":"1","b":"2"}. An odd count throws when reading the value missing after the last key.
     */
    private static JsonObject profile(String... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) o.addProperty(pairs[i], pairs[i + 1]);
        return o;
    }

    private Intent nextScreen() {
        // Waits until an intent has been started without consuming it, then takes it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void googleAccountOfAKnownUserSignsIn() throws Exception {
        // The button starts the account chooser for a result; the test takes that intent and
        // answers it as the chooser would.
        activity.findViewById(R.id.loginWithGoogleLL).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The account is parsed from JSON whose e-mail is the one the server's user u1 is
        // registered with.
        GoogleSignInAccount account = GoogleSignInAccount.zab("{\"email\":\"noa@example.com\",\"displayName\":\"Noa Katz\","
                + "\"expirationTime\":\"4102444800\",\"obfuscatedIdentifier\":\"g-1\",\"grantedScopes\":[]}");
        // The extras use the keys the Google sign-in library reads for the account and the status,
        // here with a success status.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));

        // A known account signs straight in: the screen finishes, and the stored id and phone are
        // u1's.
        waitFor(activity::isFinishing);
        assertTrue(prefs().getBoolean("isUserSignedIn", false));
        assertEquals("u1", prefs().getString("userID", ""));
        assertEquals("0501234567", prefs().getString("user_phone", ""));
    }

    @Test
    public void facebookLoginOfANewUserRegistersAndAsksForTheMobile() {
        activity.findViewById(R.id.login_with_fb_ll).performClick();
        // The Facebook SDK starts its login activity with the request packed in a bundle, and the
        // same request object is passed back in the result.
        Intent login = shadowOf(activity).getNextStartedActivity();
        LoginClient.Request request = login.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
        // Social issues a token tied to this profile; the app sends it to Social, and the e-mail
        // checked below comes back from that lookup.
        String token = social.token(profile("id", "10001", "name", "Dan Levi", "email", "dan@example.com"));
        // The token's user id, 10001, matches the profile's id.
        AccessToken accessToken = new AccessToken(token, FacebookSdk.getApplicationId(), "10001", Arrays.asList("email", "public_profile"),
                null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK,
                new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, accessToken)));

        // An unknown e-mail registers a new user and leads to mobile entry, and the record's login
        // type is stored as F.
        Intent next = nextScreen();
        assertEquals(EnterMobileActivity.class.getName(), next.getComponent().getClassName());
        JsonObject user = server.store.users().get(next.getStringExtra("user_id"));
        assertEquals("dan@example.com", user.get("email").getAsString());
        assertEquals("F", user.get("login_type").getAsString());
    }

    @Test
    public void instagramLoginOfANewUserRegistersAndAsksForTheMobile() {
        activity.findViewById(R.id.login_with_insta_ll).performClick();
        // The Instagram button shows a dialog whose content's first child is the login WebView.
        Dialog page = ShadowDialog.getLatestDialog();
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        // The redirect_uri the app put into the login page's URL is the address the page returns
        // to after login.
        String redirect = Uri.parse(shadowOf(web).getLastLoadedUrl()).getQueryParameter("redirect_uri");
        String token = social.token(profile("id", "17841400000", "username", "dan.levi"));
        // Passing the redirect plus an access_token fragment to the WebView client acts out the
        // page's return, and the app reads the token from that URL.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect + "#access_token=" + token);

        Intent next = nextScreen();
        assertEquals(EnterMobileActivity.class.getName(), next.getComponent().getClassName());
        JsonObject user = server.store.users().get(next.getStringExtra("user_id"));
        // The new user's name comes from the profile's username, and the login type is stored as
        // I.
        assertEquals("dan.levi", user.get("name").getAsString());
        assertEquals("I", user.get("login_type").getAsString());
    }
}
