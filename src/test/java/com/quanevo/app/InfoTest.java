/*
 * Tests the help screens reached from the product list, the FAQ, contact us, version, work with us
 * and the test screen under Robolectric, against the stub server from ServerTest. Static helpers
 * write shared preferences, set up Firebase by hand, open help items by clicking the product
 * list's grid and building each started intent, and read popup text from the latest dialog.
 * Contact-us sockets are taken out of the activity by reflection and kept in a static list that an
 * @After method disconnects and empties. A test that opens contact us must therefore go through
 * openContactUs for its socket to be closed. InfoNotifTest reuses prefs from here.
 */
package com.quanevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.gson.JsonObject;
import com.quanevo.app.activities.AboutUsActivity;
import com.quanevo.app.activities.ContactUsActivity;
import com.quanevo.app.activities.FaqActivity;
import com.quanevo.app.activities.PrivacyPolicyActivity;
import com.quanevo.app.activities.ProductListActivity;
import com.quanevo.app.activities.SecurityActivity;
import com.quanevo.app.activities.TermsOfUseActivity;
import com.quanevo.app.activities.TestActivity;
import com.quanevo.app.activities.VersionActivity;
import com.quanevo.app.activities.WorkWithUsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import io.socket.client.Socket;

/** Help texts, FAQ, contact us, server version, work with us and the test screen. */
@RunWith(RobolectricTestRunner.class)
public class InfoTest extends ServerTest {

    /**
     * Robolectric's application for the current test; every preference and package-manager change
     * in these helpers goes through it.
     */
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Writes the "my_prefs" file: the language, a signed-in flag that is true exactly when userId
     * is non-null, the id, and fixed contact details that contactUsSendsTheMessage expects back.
     * commit() writes synchronously, so an activity built right after sees the values.
     */
    static void prefs(String lang, String userId) {
        app().getSharedPreferences("my_prefs", Context.MODE_PRIVATE).edit().putString("langSelected", lang)
                .putBoolean("isUserSignedIn", userId != null).putString("userID", userId).putString("user_name", "Noa Katz")
                .putString("user_email", "noa@example.com").putString("user_phone", "0501234567").commit();
    }

    /**
     * Firebase as its library manifests would set it up (nothing merges them here): the component
     * registrars, then the app from the project's google-services values.
     */
    static void initFirebase() {
        // Firebase finds its components through meta-data on ComponentDiscoveryService, so one
        // such service entry is added to the shadow package manager by hand.
        ServiceInfo discovery = new ServiceInfo();
        discovery.packageName = app().getPackageName();
        discovery.name = "com.google.firebase.components.ComponentDiscoveryService";
        discovery.metaData = new Bundle();
        // Each key is the discovery prefix plus a registrar's full class name, e.g.
        // "com.google.firebase.components:com.google.firebase.messaging.FirebaseMessagingRegistrar",
        // with the ComponentRegistrar marker as its value.
        for (String r : new String[]{"messaging.FirebaseMessagingRegistrar", "installations.FirebaseInstallationsRegistrar", "datatransport.TransportRegistrar"}) {
            discovery.metaData.putString("com.google.firebase.components:com.google.firebase." + r, "com.google.firebase.components.ComponentRegistrar");
        }
        shadowOf(app().getPackageManager()).addOrUpdateService(discovery);
        // Clearing the existing instances first lets every test call this without initializeApp
        // failing on a default app that already exists.
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(app(), FirebaseOptions.fromResource(app()));
    }

    /** Opens the product list's help panel items at these positions; the screens they start. */
    static List<Activity> helpItems(int... positions) throws Exception {
        // Firebase is set up before the list activity is built, so it is in place when the
        // activity's setup runs.
        initFirebase();
        // The list is opened with the driver and box ids "d1" and "b1", the same ids the intro
        // tests expect from the server.
        Intent list = new Intent(app(), ProductListActivity.class).putExtra("dID", "d1").putExtra("dBoxID", "b1");
        ActivityController<ProductListActivity> controller = Robolectric.buildActivity(ProductListActivity.class, list).setup();
        ProductListActivity products = controller.get();
        GridView help = products.findViewById(R.id.help_list);
        List<Activity> screens = new ArrayList<>();
        for (int pos : positions) {
            // Position and id are both pos. getNextStartedActivity removes the intent it returns,
            // so each iteration reads the screen started by its own click.
            help.performItemClick(help, pos, pos);
            Intent next = shadowOf(products).getNextStartedActivity();
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            // Each screen is built with the intent the list started, so it sees whatever extras
            // the list put on it.
            screens.add(Robolectric.buildActivity(type, next).setup().get());
        }
        waitFor(() -> ShopTest.connected(products)); // so that its pause closes the socket, which else lives on into later tests
        controller.pause(); // as Android does under the screen it started: the list lets go of its socket
        return screens;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The text of the OK popup showing now, or null. */
    static String popup() {
        // The latest dialog may already be dismissed. Checking isShowing turns a closed popup into
        // null, so a wait on popup() only matches a dialog that is on screen now.
        Dialog d = ShadowDialog.getLatestDialog();
        // A showing dialog without a messageTV view also yields null.
        TextView message = d == null || !d.isShowing() ? null : d.findViewById(R.id.messageTV);
        return message == null ? null : message.getText().toString();
    }

    static String policy(String key) {
        // Expected texts come straight from the stub server's "terms_and_policies" object, so the
        // assertions follow whatever the server serves. A missing key fails with an exception, not
        // with a null.
        return server.store.data.getAsJsonObject("terms_and_policies").get(key).getAsString();
    }

    @Test
    public void helpItemsShowTheServersTextsAndAboutTheVersions() throws Exception {
        // Position 1 is the FAQ, which faqOpensAndClosesAnswersInHebrew opens separately.
        List<Activity> s = helpItems(0, 2, 3, 4);

        // Only the security text is compared in full inside the wait; the other three only need to
        // be non-empty there, and are compared exactly once the wait passes.
        waitFor(() -> text(s.get(3), R.id.tv_security_data).equals(policy("security")) && !text(s.get(0), R.id.tv_about_data).isEmpty()
                && !text(s.get(1), R.id.tv_privacy_data).isEmpty() && !text(s.get(2), R.id.tv_terms_data).isEmpty());
        assertEquals(policy("about_us"), text(s.get(0), R.id.tv_about_data));
        assertEquals(policy("privacy"), text(s.get(1), R.id.tv_privacy_data));
        assertEquals(policy("terms_of_use"), text(s.get(2), R.id.tv_terms_data));
        assertEquals("1.1.4", text(s.get(0), R.id.tv_app_version));
        assertEquals(Build.VERSION.RELEASE, text(s.get(0), R.id.tv_os_version));
        // The device line joins the manufacturer and the model with " - ".
        assertEquals(Build.MANUFACTURER + " - " + Build.MODEL, text(s.get(0), R.id.tv_device_version));
    }

    /**
     * getChildAt indexes attached children, not adapter positions; with all three FAQ rows on
     * screen the two agree.
     */
    static TextView answer(RecyclerView rv, int row) {
        return rv.getChildAt(row).findViewById(R.id.faq_item_tv);
    }

    /**
     * The four screens that each show one server text; the server-down test opens them and expects
     * no popup from any of them.
     */
    private static final List<Class<? extends Activity>> TEXT_SCREENS =
            List.of(AboutUsActivity.class, PrivacyPolicyActivity.class, TermsOfUseActivity.class, SecurityActivity.class);

    private static boolean noDialogShowing() {
        // True when no dialog shown in this test is still showing, counting dialogs that were
        // shown and later dismissed.
        return ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing);
    }

    @Test
    public void whileTheServerIsDownTheHelpScreensDoNotCrash() throws Exception {
        // One send is made while the server is up, so the failure below comes from the same open
        // screen and socket.
        prefs("en", "u1");
        ContactUsActivity contact = contactUs("Hello");
        waitFor(() -> "Message is sent successfully!".equals(popup()));
        ShadowDialog.getLatestDialog().dismiss();
        server.down(true);
        EditText text = contact.findViewById(R.id.cu_message_edtTxt);
        text.setText("Hello again");
        ViewGroup form = (ViewGroup) text.getParent();
        // The send button is taken as the view right after the message field in its parent, not by
        // id; reordering the form layout changes which view gets clicked.
        form.getChildAt(form.indexOfChild(text) + 1).performClick();
        waitFor(() -> contact.getString(R.string.something_wrong_message).equals(popup()));
        ShadowDialog.getLatestDialog().dismiss();

        // The FAQ's error text is compared as a literal, not as a string resource.
        Robolectric.buildActivity(FaqActivity.class).setup();
        waitFor(() -> "Ooppss.. something went wrong".equals(popup()));
        ShadowDialog.getLatestDialog().dismiss();
        for (Class<? extends Activity> screen : TEXT_SCREENS) {
            // The four screens are built with no wait between them; the wait after them requires
            // that none has left a dialog showing.
            Robolectric.buildActivity(screen).setup();
        }
        waitFor(InfoTest::noDialogShowing);
        // With the phone entry removed, a freshly opened contact screen is expected to show the
        // "please try again" variant straight away.
        app().getSharedPreferences("my_prefs", Context.MODE_PRIVATE).edit().remove("user_phone").commit();
        Robolectric.buildActivity(ContactUsActivity.class).setup();
        waitFor(() -> "Ooppss.. something went wrong, please try again".equals(popup()));
    }

    @Test
    public void faqOpensAndClosesAnswersInHebrew() throws Exception {
        // Hebrew, signed out: the user id is null, so the signed-in flag is false.
        prefs("iw", null);
        FaqActivity faq = (FaqActivity) helpItems(1).get(0);
        RecyclerView rv = faq.findViewById(R.id.faq_list_rv);
        waitFor(() -> rv.getChildCount() == 3);

        assertEquals("איך מזמינים?", ((TextView) rv.getChildAt(0).findViewById(R.id.tv_question)).getText().toString());
        // Row 2's question is expected in English even with Hebrew selected.
        assertEquals("Can I cancel an order?", ((TextView) rv.getChildAt(2).findViewById(R.id.tv_question)).getText().toString());
        assertEquals(View.GONE, answer(rv, 0).getVisibility());
        // A click on the row shows the answer, and a click on the arrow icon hides it again.
        rv.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, answer(rv, 0).getVisibility());
        assertEquals("מוסיפים מוצרים לסל ומשלמים.", answer(rv, 0).getText().toString());
        rv.getChildAt(0).findViewById(R.id.arrow_iv).performClick();
        assertEquals(View.GONE, answer(rv, 0).getVisibility());
    }

    @Test
    public void aRecycledFaqRowShowsItsOwnQuestionsState() {
        prefs("en", null);
        FaqActivity faq = Robolectric.buildActivity(FaqActivity.class).setup().get();
        RecyclerView rv = faq.findViewById(R.id.faq_list_rv);
        waitFor(() -> rv.getChildCount() == 3);
        // Child 0's holder is expanded by the click, then bound by hand to another position, as a
        // recycled row would be.
        RecyclerView.ViewHolder first = rv.getChildViewHolder(rv.getChildAt(0));
        first.itemView.performClick();

        // Bound to position 1, the same view must show row 1's answer collapsed; bound back to 0
        // it must be expanded again. So the open state goes with the question, not with the view.
        // answer(rv, 0) reads this same holder's view.
        rv.getAdapter().onBindViewHolder(first, 1);
        assertEquals(View.GONE, answer(rv, 0).getVisibility());
        assertEquals("During the pickup time shown for your driver's box.", answer(rv, 0).getText().toString());
        rv.getAdapter().onBindViewHolder(first, 0);
        assertEquals(View.VISIBLE, answer(rv, 0).getVisibility());
    }

    /** Sockets the contact screens opened (a screen closes its own only when destroyed), closed after each test. */
    private static final List<Socket> sockets = new ArrayList<>();

    @After
    public void closeSockets() {
        // Disconnecting and then clearing leaves the static list empty for the next test;
        // contactUs relies on that when it reads sockets.get(0).
        sockets.forEach(Socket::disconnect);
        sockets.clear();
    }

    static ContactUsActivity openContactUs() throws Exception {
        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
        // The socket is read by reflection; a renamed field makes getDeclaredField throw
        // NoSuchFieldException.
        Field f = ContactUsActivity.class.getDeclaredField("mSocket");
        f.setAccessible(true);
        sockets.add((Socket) f.get(contact));
        return contact;
    }

    /** Contact us, once its socket is up, sends this message. */
    static ContactUsActivity contactUs(String message) throws Exception {
        ContactUsActivity contact = openContactUs();
        // sockets.get(0) is this screen's socket only because closeSockets emptied the list after
        // the previous test.
        waitFor(sockets.get(0)::connected);
        EditText text = contact.findViewById(R.id.cu_message_edtTxt);
        text.setText(message);
        ViewGroup form = (ViewGroup) text.getParent();
        form.getChildAt(form.indexOfChild(text) + 1).performClick();
        return contact;
    }

    @Test
    public void contactUsSendsTheMessage() throws Exception {
        prefs("en", "u1");
        ContactUsActivity contact = contactUs("Please add pears");

        waitFor(() -> "Message is sent successfully!".equals(popup()));
        assertEquals("", text(contact, R.id.cu_message_edtTxt));
        assertEquals(View.VISIBLE, contact.findViewById(R.id.cl_bottom).getVisibility());
        // state is given ArrayList::new for the case where the server has kept no messages.
        List<JsonObject> kept = server.store.state("contact_messages", ArrayList::new);
        JsonObject m = kept.get(0);
        // The five fields are joined with "|" so that one assertion compares them all; the user's
        // fields come from prefs.
        assertEquals("u1|Noa Katz|noa@example.com|0501234567|Please add pears", m.get("user_id").getAsString() + "|" + m.get("name").getAsString()
                + "|" + m.get("email").getAsString() + "|" + m.get("phone_number").getAsString() + "|" + m.get("message").getAsString());
        // The socket event is recorded on the same kept message, so it is waited for separately.
        waitFor(() -> m.has("socket_event"));
    }

    @Test
    public void contactUsClosesItsSocketWhenDestroyed() throws Exception {
        prefs("en", "u1");
        ActivityController<ContactUsActivity> contact = Robolectric.buildActivity(ContactUsActivity.class).setup();
        waitFor(() -> ShopTest.connected(contact.get()));

        // Only destroy is expected to close the socket; the wait then requires connected to turn
        // false.
        contact.pause().stop().destroy();
        waitFor(() -> !ShopTest.connected(contact.get()));
    }

    @Test
    public void contactUsRefusesAnEmptyMessage() throws Exception {
        prefs("en", "u1");
        // A message of two spaces only is expected to be refused with a toast, and the server then
        // keeps no messages.
        contactUs("  ");

        assertEquals("Please enter your message", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.store.state("contact_messages", ArrayList::new).size());
    }

    @Test
    public void contactUsFromAnUnknownUserSignsOut() throws Exception {
        // "gone" is a user id the server does not know.
        prefs("en", "gone");
        contactUs("Hello");

        // The splash is started from the application, not from the contact activity, so the
        // application's shadow is checked.
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals("com.quanevo.app.activities.SplashScreen", shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertFalse(app().getSharedPreferences("my_prefs", Context.MODE_PRIVATE).getBoolean("isUserSignedIn", true));
        // The user id is expected to be overwritten with an empty string, not removed.
        assertEquals("", app().getSharedPreferences("my_prefs", Context.MODE_PRIVATE).getString("userID", null));
    }

    @Test
    public void contactUsHeaderEnlargesItsFirstAndLastSentencesInEitherLanguage() throws Exception {
        // Each case gives the language, then the first and the last sentence; the Hebrew last
        // sentence holds an embedded newline.
        String[][] cases = {{"en", "We’d love to hear from you!", "Send us your message and we’ll be in touch with you as soon as possible!"},
                {"iw", "כיף לשמוע ממך!", "נשמח לקבל את ההודעה ונהיה\nבקשר בהקדם האפשרי!"}};
        for (String[] c : cases) {
            prefs(c[0], "u1");
            // Going through openContactUs registers each of the two screens' sockets, so @After
            // closes both.
            Spanned header = (Spanned) ((TextView) openContactUs().findViewById(R.id.tv_header)).getText();
            RelativeSizeSpan[] spans = header.getSpans(0, header.length(), RelativeSizeSpan.class);
            // spans[0] is taken as the first sentence and spans[1] as the last; each span's range
            // is cut from the header and compared.
            assertEquals(c[1], header.subSequence(header.getSpanStart(spans[0]), header.getSpanEnd(spans[0])).toString());
            assertEquals(c[2], header.subSequence(header.getSpanStart(spans[1]), header.getSpanEnd(spans[1])).toString());
        }
    }

    @Test
    public void versionShowsTheServersVersion() {
        VersionActivity version = Robolectric.buildActivity(VersionActivity.class).setup().get();

        waitFor(() -> text(version, R.id.device_info_tv).endsWith("Server version: 2.4.1"));
        // The "\n" after the app version means that line is followed by another, and the wait
        // above puts the server version at the end.
        assertTrue(text(version, R.id.device_info_tv).contains("App version: 1.1.4\n"));
    }

    @Test
    public void workWithUsMailsThePickedFile() throws Exception {
        WorkWithUsActivity work = Robolectric.buildActivity(WorkWithUsActivity.class).setup().get();
        // The button is found by position, the second child of the page layout, not by id.
        ViewGroup page = (ViewGroup) ((ViewGroup) work.findViewById(android.R.id.content)).getChildAt(0);
        page.getChildAt(1).performClick();

        ShadowActivity.IntentForResult chooser = shadowOf(work).getNextStartedActivityForResult();
        // The click is expected to start a chooser for result that wraps a GET_CONTENT intent.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Uri cv = Uri.parse("content://com.android.providers.downloads.documents/document/42");
        // Feeds back a content Uri as if the picker returned RESULT_OK with a file.
        shadowOf(work).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(cv));

        // What starts next is again a chooser; the mail intent is the one it wraps.
        Intent mail = shadowOf(work).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals("careers@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // a mail app's send filter, by type alone, takes it
        ComponentName mailApp = new ComponentName("org.example.mail", "org.example.mail.Compose");
        // The mail intent carries the file as EXTRA_STREAM rather than as data, so a filter that
        // gives only a MIME type can match it.
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("message/rfc822");
        shadowOf(work.getPackageManager()).addActivityIfNotPresent(mailApp);
        shadowOf(work.getPackageManager()).addIntentFilterForActivity(mailApp, send);
        assertEquals(mailApp.getClassName(), work.getPackageManager().queryIntentActivities(mail, 0).get(0).activityInfo.name);
        assertEquals(cv, mail.getParcelableExtra(Intent.EXTRA_STREAM));
        // The read grant lets the receiving mail app open the content Uri.
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void testScreensLikeToggles() {
        TestActivity test = Robolectric.buildActivity(TestActivity.class).setup().get();
        View like = test.findViewById(R.id.shine_button);

        // Two clicks check both states: selected after the first, not selected after the second.
        like.performClick();
        assertTrue(like.isSelected());
        like.performClick();
        assertFalse(like.isSelected());
    }
}
