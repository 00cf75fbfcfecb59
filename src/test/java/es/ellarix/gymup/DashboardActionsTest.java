/*
 * Drives the app's dashboards under Robolectric the way a user would. Each test logs in as an
 * employee or a customer, taps cards, dialogs and buttons, and then checks both the screen and the
 * records kept in StandInServer.data(). The private helpers chain into the jobs: employee and
 * customer wait for the right dashboard, confirm taps an action and then its OK dialog, sign opens
 * the signature screen, draws, saves and feeds the result back, and payPendingOrder walks the pay
 * dialog up to the PIN pad. Every read or edit of the server data here holds the lock on
 * StandInServer.class, and tests that change that data do so before the action that should see the
 * change.
 */
package es.ellarix.gymup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

import es.ellarix.gymup.ui.activities.SignatureActivity;
import es.ellarix.gymup.ui.fragments.CustomerDashboardFragment;
import es.ellarix.gymup.ui.fragments.CustomerDashboardIncidentsFragment;
import es.ellarix.gymup.ui.fragments.DashboardFragment;
import es.ellarix.gymup.ui.fragments.EmployeeBookingCategoryServiceHoursFragment;
import es.ellarix.gymup.ui.fragments.SendBirthdayMessageFragment;
import es.ellarix.gymup.ui.fragments.UserPinFragment;
import es.ellarix.gymup.ui.fragments.WebDialogFragment;
import stubs.server.StandInServer;

/** The actions the dashboards offer, run from the app's start as a user runs them. */
public class DashboardActionsTest extends AppTestCase {

    // ---- helpers ----

    private void employee(String email, String password) {
        // Logs in, then waits for the employee dashboard fragment and a visible toolbar. The views
        // looked up afterwards therefore belong to the loaded dashboard and not to the login
        // screen.
        login(email, password);
        assertTrue(waitForFragment(DashboardFragment.class));
        assertTrue(waitFor(() -> activity.findViewById(R.id.toolbar).getVisibility() == View.VISIBLE));
    }

    /**
     * Works like employee, but the login must land on the customer dashboard fragment. An account
     * that opens the employee dashboard fails the assertion here.
     */
    private void customer(String email, String password) {
        login(email, password);
        assertTrue(waitForFragment(CustomerDashboardFragment.class));
        assertTrue(waitFor(() -> activity.findViewById(R.id.toolbar).getVisibility() == View.VISIBLE));
    }

    /** Taps the button with this id on the dashboard, then the confirmation dialog's OK. */
    private void confirm(View in, int buttonId) {
        // The tap opens a confirmation fragment under the tag dialog. Idling first lets it attach
        // before its OK button is looked up.
        in.findViewById(buttonId).performClick();
        idle();
        // requireView throws when the fragment has no view, and a missing fragment gives a
        // NullPointerException. Either way, a confirmation that never appears fails here rather
        // than at a later assertion.
        dialog("dialog").requireView().findViewById(R.id.bt_ok).performClick();
        idle();
    }

    /** The dashboard card (a row of a container) that holds the view with this id. */
    private static View card(View inner, int containerId) {
        // Climbs from the inner view until the next parent is the container with this id, so the
        // result is the container's direct child. Example: text inside a layout inside a card
        // inside la_dashboard_unread_items returns the card. When no ancestor has the id, the loop
        // stops at the first parent that is not a View and returns the topmost view.
        View v = inner;
        ViewParent p = v.getParent();
        while (p instanceof View && ((View) p).getId() != containerId) {
            v = (View) p;
            p = v.getParent();
        }
        return v;
    }

    /**
     * findViewById returns the first match in root's subtree. A missing id gives a
     * NullPointerException, and an id on a view that is not a TextView gives a ClassCastException.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A copy of the stand-in's record with this id. */
    private static JSONObject row(String table, long id) throws Exception {
        // Matches on the record's id field, not its position in the array. It returns a copy
        // reparsed from the record's JSON, so later edits to the server data don't change what the
        // caller asserts. When nothing matches it returns null, and the caller's next call on it
        // fails.
        synchronized (StandInServer.class) {
            for (int i = 0; i < StandInServer.data().optJSONArray(table).length(); i++) {
                JSONObject o = StandInServer.data().optJSONArray(table).optJSONObject(i);
                if (o.optLong("id") == id) {
                    return new JSONObject(o.toString());
                }
            }
        }
        return null;
    }

    /** The visible view under root that shows this text. */
    private static View withText(View root, String text) {
        // Skips any view that is not visible, together with its subtree, so a label in a hidden
        // row never matches. The search is depth-first in child order and returns the first match,
        // or null. contentEquals compares characters only, so styled text matches too.
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = withText(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** Types the PIN on the PIN pad dialog; the pad answers after its short animations. */
    private void typePin(String pin) {
        // Each digit becomes an index into keys by subtracting '0': the character '2' gives index
        // 2 and taps bt_user_pin_2. A character that is not a digit falls outside 0..9 and throws
        // ArrayIndexOutOfBoundsException.
        View pad = dialog("dialog").requireView();
        int[] keys = {R.id.bt_user_pin_0, R.id.bt_user_pin_1, R.id.bt_user_pin_2, R.id.bt_user_pin_3, R.id.bt_user_pin_4,
                R.id.bt_user_pin_5, R.id.bt_user_pin_6, R.id.bt_user_pin_7, R.id.bt_user_pin_8, R.id.bt_user_pin_9};
        for (char c : pin.toCharArray()) {
            pad.findViewById(keys[c - '0']).performClick();
        }
        // Runs two seconds of main-looper time, so the pad's delayed callbacks have run before the
        // caller looks at which dialog is open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Opens the pay dialog of the dashboard's only pending order and picks the option with this label. */
    private void payPendingOrder(String option) {
        // This device has no biometric hardware: payments are confirmed with the PIN.
        ((ShadowBiometricManager) Shadow.extract(activity.getSystemService(BiometricManager.class))).setCanAuthenticate(false);
        // The helper insists on exactly one pending order row with this concept, so the pay dialog
        // it opens belongs to that order.
        ViewGroup orders = activity.findViewById(R.id.la_dashboard_pending_orders_container);
        assertEquals(1, orders.getChildCount());
        assertEquals("Cuota mensual", text(orders, R.id.tv_item_dashboard_pending_order_concept));
        orders.findViewById(R.id.bt_item_dashboard_pending_order_accept).performClick();
        idle();
        View pay = dialog("dialog").requireView();
        View payButton = pay.findViewById(R.id.bt_pay_order_pay);
        // Pay starts disabled and is expected to enable once an option is picked. If no visible
        // option shows this label, withText returns null and performClick throws.
        assertFalse(payButton.isEnabled());
        withText(pay.findViewById(R.id.rv_payment_methods), option).performClick();
        assertTrue(payButton.isEnabled());
        payButton.performClick();
        idle();
        // With biometrics off, the flow ends on the PIN pad under the same dialog tag, and callers
        // type the PIN next.
        assertTrue(dialog("dialog") instanceof UserPinFragment);
    }

    /** What the web checkout page does when the card is submitted: the page it redirects to. */
    private static String submitCheckout(String url, String cardNumber) throws Exception {
        // Posts the card form straight over HTTP, as the page's form would. Redirects are off, so
        // the 302 status and its Location header can be read here.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write(("number=" + cardNumber + "&month=12&year=2030&cvv=123").getBytes(StandardCharsets.UTF_8));
        assertEquals(302, c.getResponseCode());
        // Location may be a relative path. Resolving it against the checkout URL gives an absolute
        // URL, for example /orders/pay_with_card_result_OK becomes that path on the checkout's
        // host, and callers match its end.
        return new URL(new URL(url), c.getHeaderField("Location")).toString();
    }

    /**
     * Returns null when no fragment has the tag; tests use this to know that a dialog has closed.
     * A tagged fragment that is not a DialogFragment throws ClassCastException.
     */
    private DialogFragment dialog(String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Decodes the base64 text (malformed input throws IllegalArgumentException) and checks only
     * the first four bytes, the start of the PNG signature. ISO-8859-1 maps each byte to one char,
     * so the first byte compares as U+0089.
     */
    private static void assertPng(String base64) {
        byte[] png = Base64.getDecoder().decode(base64);
        assertEquals("\u0089PNG", new String(png, 0, 4, StandardCharsets.ISO_8859_1));
    }

    /** The signature screen the app started for a result, running. */
    private SignatureActivity signatureScreen() {
        // Robolectric records the intent but doesn't run the activity. The test takes the intent
        // the app started for a result, checks that it targets SignatureActivity, and builds that
        // activity from the same intent.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("no signature screen started", started);
        assertEquals(SignatureActivity.class.getName(), started.intent.getComponent().getClassName());
        SignatureActivity screen = Robolectric.buildActivity(SignatureActivity.class, started.intent).setup().get();
        idle();
        View pad = screen.findViewById(R.id.signature_pad);
        // The pad needs a real size before drawing, because draw places its points as fractions of
        // the width and height. On a pad of size zero every point would land at the origin.
        assertTrue(waitFor(() -> pad.getWidth() > 0));
        return screen;
    }

    /**
     * Draws a stroke with the finger on the signature screen the app started, saves it and hands
     * the screen's result back to the app.
     */
    private SignatureActivity sign() {
        SignatureActivity screen = signatureScreen();
        draw(screen.findViewById(R.id.signature_pad));
        screen.findViewById(R.id.save_button).performClick();
        // Saving is expected to finish the screen. Waiting on isFinishing ensures its result code
        // and data are set before they are read.
        assertTrue(waitFor(screen::isFinishing));
        // Delivers the screen's result code and data to the app's activity as the answer to the
        // intent it started. This is how the app learns of the saved signature, since nothing else
        // hands the result over.
        shadowOf(activity).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
        return screen;
    }

    private static void draw(View pad) {
        // All events share the down time t. The stroke starts at 20% of the width and 50% of the
        // height. Each move steps 6% right and zigzags 10% of the height up or down, so move 10 is
        // at x = .2 + .6 = .8 of the width. ACTION_UP lands there at mid-height, 240 ms after the
        // down.
        long t = SystemClock.uptimeMillis();
        float w = pad.getWidth();
        float h = pad.getHeight();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * .2f, h * .5f, 0));
        for (int i = 1; i <= 10; i++) {
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, w * (.2f + i * .06f), h * (.5f + (i % 2 == 0 ? .1f : -.1f)), 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, w * .8f, h * .5f, 0));
        idle();
    }

    // ---- jobs ----

    /** The employee registers their signature from the dashboard's pending-signature tile. */
    @Test
    public void registerMySignature() throws Exception {
        employee("carlos.ruiz@example.com", "monitor2024");
        View subtitle = activity.findViewById(R.id.tv_item_dashboard_pending_signature_subtitle);
        assertNotNull(subtitle);
        // The tap goes to the whole row that holds the subtitle, found by card, and not to the
        // subtitle itself.
        card(subtitle, R.id.la_dashboard_unread_items).performClick();
        SignatureActivity screen = sign();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // After the result comes back, the tile reads the registered string. The user record with
        // id 2 then has to carry a sign time and a PNG signature.
        assertEquals(activity.getString(R.string.registered), text(activity.findViewById(R.id.la_dashboard_unread_items),
                R.id.tv_item_dashboard_pending_signature_subtitle));
        JSONObject carlos = row("users", 2);
        assertFalse(carlos.isNull("signature_at"));
        assertPng(carlos.getString("signature"));
    }

    /** The employee opens a pending document from the dashboard, reads it and signs it. */
    @Test
    public void signAPendingDocument() throws Exception {
        employee("carlos.ruiz@example.com", "monitor2024");
        View items = activity.findViewById(R.id.la_dashboard_unread_items);
        assertEquals("Contrato 2025", text(items, R.id.tv_item_dashboard_pending_signature_document_subtitle));
        card(items.findViewById(R.id.tv_item_dashboard_pending_signature_document_subtitle), R.id.la_dashboard_unread_items).performClick();
        idle();
        View dialog = dialog("sign").requireView();
        View signButton = dialog.findViewById(R.id.bt_sign);
        // Sign starts disabled. The preview is opened before it is tapped.
        assertFalse(signButton.isEnabled());
        // The document is read first: the preview opens it in a viewer.
        dialog.findViewById(R.id.iv_document_preview).performClick();
        // The viewer is a separate activity that Robolectric records instead of opening. The test
        // checks the URL it was started with.
        assertEquals("https://manager.example/files/documents/1/Contrato 2025", shadowOf(activity).getNextStartedActivity().getData().toString());
        signButton.performClick();
        sign();
        // The sign dialog is expected to close once the signature is handled, and then the tile's
        // title shows the signed string.
        assertTrue(waitFor(() -> dialog("sign") == null));
        assertEquals(activity.getString(R.string.document_signed), text(items, R.id.tv_item_dashboard_pending_signature_document_title));
        // The document record with id 1 gets a sign time and PNG data.
        JSONObject contract = row("documents", 1);
        assertFalse(contract.isNull("signed_at"));
        assertPng(contract.getString("signature"));
    }

    /** Customer: the signature tile of the incidents dashboard of a business that uses it. */
    @Test
    public void registerMySignatureAsCustomer() throws Exception {
        customer("ana.lopez@example.com", "cliente2024");
        // The menu's business selector switches to GymUp Norte, whose dashboard is the incidents one.
        click(R.id.bt_tb_menu_big);
        // The loop doesn't stop at a match, so every option row with that name is clicked.
        ViewGroup businesses = activity.findViewById(R.id.la_business_selector_options);
        for (int i = 0; i < businesses.getChildCount(); i++) {
            if ("GymUp Norte".contentEquals(((TextView) businesses.getChildAt(i).findViewById(R.id.tv_name)).getText())) {
                businesses.getChildAt(i).performClick();
            }
        }
        // Switching business replaces the dashboard fragment. The second wait covers the signature
        // tile appearing after the fragment itself.
        assertTrue(waitForFragment(CustomerDashboardIncidentsFragment.class));
        assertTrue(waitFor(() -> activity.findViewById(R.id.tv_item_customer_dashboard_incidents_pending_signature_subtitle) != null));
        View items = activity.findViewById(R.id.la_customer_dashboard_incidents_unread_items);
        card(items.findViewById(R.id.tv_item_customer_dashboard_incidents_pending_signature_subtitle),
                R.id.la_customer_dashboard_incidents_unread_items).performClick();
        sign();
        assertEquals(activity.getString(R.string.registered), text(items, R.id.tv_item_customer_dashboard_incidents_pending_signature_subtitle));
        // The user record with id 3 is the one expected to hold the new PNG.
        assertPng(row("users", 3).getString("signature"));
    }

    /** Customer: a pending document on the customer dashboard. */
    @Test
    public void signAPendingDocumentAsCustomer() throws Exception {
        customer("ana.lopez@example.com", "cliente2024");
        View items = activity.findViewById(R.id.la_customer_dashboard_unread_items);
        assertEquals("Normas de la comunidad", text(items, R.id.tv_item_customer_dashboard_pending_signature_document_subtitle));
        card(items.findViewById(R.id.tv_item_customer_dashboard_pending_signature_document_subtitle), R.id.la_customer_dashboard_unread_items).performClick();
        idle();
        View dialog = dialog("sign").requireView();
        dialog.findViewById(R.id.iv_document_preview).performClick();
        // Preview, then sign, in the same order as the employee case. Here the button's starting
        // state isn't checked.
        dialog.findViewById(R.id.bt_sign).performClick();
        sign();
        assertTrue(waitFor(() -> dialog("sign") == null));
        assertEquals(activity.getString(R.string.document_signed), text(items, R.id.tv_item_customer_dashboard_pending_signature_document_title));
        // The document record with id 2 is the one signed from this dashboard.
        assertPng(row("documents", 2).getString("signature"));
    }

    /**
     * The employee signs and rates the day's last check point, then logs a new one where
     * the device's location says they are.
     */
    @Test
    public void routeCheckPoints() throws Exception {
        // Both location permissions are granted before login, so tapping create can read the
        // location without a prompt; checkPointsNeedTheLocationAndARating covers the case without
        // them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        employee("marta.gomez@example.com", "monitora2024");
        View section = activity.findViewById(R.id.la_dashboard_check_point);
        assertEquals(View.VISIBLE, section.getVisibility());
        View create = activity.findViewById(R.id.bt_dashboard_check_point_create);
        // The last check point must be completed before another can be logged.
        assertFalse(create.isEnabled());
        // findViewById returns the first sign button in the section.
        TextView signButton = section.findViewById(R.id.bt_item_check_point_sign);
        assertEquals(activity.getString(R.string.sign), signButton.getText().toString());
        signButton.performClick();
        sign();
        // Signed: the rating is asked for at once.
        View rating = dialog("rating").requireView();
        rating.findViewById(R.id.bt_check_point_rate_4).performClick();
        rating.findViewById(R.id.bt_check_point_rating_send_rating).performClick();
        assertTrue(waitFor(() -> dialog("rating") == null));
        // Once the point is signed and rated, its sign button is gone and create is enabled.
        // Record 1 holds signed, a PNG signature and the rating picked, 4.
        assertEquals(View.GONE, signButton.getVisibility());
        assertTrue(create.isEnabled());
        JSONObject first = row("check_points", 1);
        assertTrue(first.getBoolean("signed"));
        assertPng(first.getString("signature"));
        assertEquals(4, first.getInt("rating"));

        // Create is tapped first; the simulated GPS fix is fed to the LocationManager shadow
        // afterwards and carries the current time.
        create.performClick();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.4168);
        here.setLongitude(-3.7038);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        ViewGroup list = activity.findViewById(R.id.la_dashboard_check_point_content);
        // The new point is expected at index 0, numbered 2, with its own sign button, and create
        // is disabled again until that point is completed.
        assertTrue(waitFor(() -> list.getChildCount() == 2));
        assertEquals("2", text(list.getChildAt(0), R.id.tv_item_check_point_position));
        assertEquals(activity.getString(R.string.sign), text(list.getChildAt(0), R.id.bt_item_check_point_sign));
        assertFalse(create.isEnabled());
        // The new server record with id 2 carries user_id 5 and the simulated coordinates, to
        // within 1e-6.
        JSONObject second = row("check_points", 2);
        assertEquals(5, second.getLong("user_id"));
        assertEquals(40.4168, second.getDouble("latitude"), 1e-6);
        assertEquals(-3.7038, second.getDouble("longitude"), 1e-6);
    }

    /** Employee: accepting a business's link request makes the employee its customer. */
    @Test
    public void acceptABusinessLinkRequest() throws Exception {
        employee("carlos.ruiz@example.com", "monitor2024");
        View section = activity.findViewById(R.id.la_dashboard_pending_business_requests);
        assertEquals(View.VISIBLE, section.getVisibility());
        assertEquals("GymUp Norte", text(section, R.id.tv_item_dashboard_pending_business_request_business_name));
        confirm(section, R.id.bt_item_dashboard_pending_business_request_business_accept);
        // The requests section is expected to go from visible to gone, and request 1 to end as
        // accepted.
        assertTrue(waitFor(() -> section.getVisibility() == View.GONE));
        assertEquals("accepted", row("business_requests", 1).getString("status"));
        // The server has to hold a customers row that links user 2 to business 2. The loop ORs
        // over every row, so the row's position doesn't matter, and the lock covers both the scan
        // and the assertion.
        synchronized (StandInServer.class) {
            boolean linked = false;
            for (int i = 0; i < StandInServer.data().getJSONArray("customers").length(); i++) {
                JSONObject c = StandInServer.data().getJSONArray("customers").getJSONObject(i);
                linked |= c.getLong("user_id") == 2 && c.getLong("business_id") == 2;
            }
            assertTrue(linked);
        }
    }

    /** Customer: rejecting a business's link request. */
    @Test
    public void rejectABusinessLinkRequest() throws Exception {
        customer("pedro.sanchez@example.com", "pedro12345");
        View section = activity.findViewById(R.id.la_dashboard_pending_business_requests);
        assertEquals(View.VISIBLE, section.getVisibility());
        confirm(section, R.id.bt_item_dashboard_pending_business_request_business_reject);
        assertTrue(waitFor(() -> section.getVisibility() == View.GONE));
        // Request record 2 is the one shown to this customer, and its status becomes rejected.
        assertEquals("rejected", row("business_requests", 2).getString("status"));
    }

    /** Employee: confirming attendance to a meeting moves it to the agenda. */
    @Test
    public void confirmAMeeting() throws Exception {
        employee("carlos.ruiz@example.com", "monitor2024");
        View pending = activity.findViewById(R.id.la_dashboard_pending_agenda_events);
        assertEquals("Reunión de equipo", text(pending, R.id.tv_item_dashboard_pending_agenda_event_name));
        confirm(pending, R.id.bt_item_dashboard_pending_agenda_event_accept);
        assertTrue(waitFor(() -> pending.getVisibility() == View.GONE));
        // The meeting's name is searched for in upper case, the form the test expects once the
        // accepted meeting shows among the screen's text.
        assertTrue(screenText(activity).contains("REUNIÓN DE EQUIPO"));
        // Accepting sets attendance 1 on the first user of meeting 1; declineAMeeting expects 2
        // after a decline.
        assertEquals(1, row("meetings", 1).getJSONArray("users").getJSONObject(0).getInt("attendance"));
    }

    /** Customer: declining a meeting. */
    @Test
    public void declineAMeeting() throws Exception {
        customer("ana.lopez@example.com", "cliente2024");
        View pending = activity.findViewById(R.id.la_dashboard_pending_agenda_events);
        assertEquals("Revisión de objetivos", text(pending, R.id.tv_item_dashboard_pending_agenda_event_name));
        confirm(pending, R.id.bt_item_dashboard_pending_agenda_event_reject);
        assertTrue(waitFor(() -> pending.getVisibility() == View.GONE));
        // After declining, the name must be absent from all screen text, and the first user of
        // meeting 2 has attendance 2.
        assertFalse(screenText(activity).contains("Revisión de objetivos"));
        assertEquals(2, row("meetings", 2).getJSONArray("users").getJSONObject(0).getInt("attendance"));
    }

    /** A colleague congratulates Carlos, whose birthday is today. */
    @Test
    public void sendABirthdayGreeting() throws Exception {
        employee("javier.torres@example.com", "recepcion2024");
        View birthdays = activity.findViewById(R.id.la_dashboard_birthday_users);
        assertEquals(View.VISIBLE, birthdays.getVisibility());
        Button send = birthdays.findViewById(R.id.bt_item_birthday_user_send);
        send.performClick();
        idle();
        View dialog = dialog("dialog").requireView();
        View ok = dialog.findViewById(R.id.bt_messages_resend_messages_resend);
        // Send starts disabled. It is checked again only after the title, the body and a picture
        // are in.
        assertFalse(ok.isEnabled());
        ((EditText) dialog.findViewById(R.id.tv_messages_resend_message_title)).setText("Feliz cumpleaños");
        ((EditText) dialog.findViewById(R.id.tv_messages_resend_message_content)).setText("¡Que pases un gran día, Carlos!");
        // Camera permission is granted before the first child of the documents row, the attach
        // tile, is tapped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ViewGroup documents = dialog.findViewById(R.id.la_messages_resend_message_documents);
        documents.getChildAt(0).performClick();
        idle();
        IncidentsTest.pickPicture(activity, dialog("dialog"), "tarta.png");
        // Picking the picture has to add a second child to the documents row, and only then is
        // send expected to be enabled.
        assertTrue(waitFor(() -> documents.getChildCount() == 2));
        assertTrue(ok.isEnabled());
        ok.performClick();
        assertTrue(waitFor(() -> dialog("dialog") == null));
        // After sending, the dialog closes, and the row's button shows the sent string and stays
        // disabled against a second greeting.
        assertEquals(activity.getString(R.string.birthday_message_sent), send.getText().toString());
        assertFalse(send.isEnabled());
        // The newest message, the last one in the array, must come from user 6, carry the typed
        // title, have user 2 as its first recipient and hold one document.
        synchronized (StandInServer.class) {
            JSONArray messages = StandInServer.data().getJSONArray("messages");
            JSONObject m = messages.getJSONObject(messages.length() - 1);
            assertEquals(6, m.getLong("from_user_id"));
            assertEquals("Feliz cumpleaños", m.getString("title"));
            assertEquals(2, m.getJSONArray("recipients").getJSONObject(0).getLong("user_id"));
            assertEquals(1, m.getJSONArray("documents").length());
        }
    }

    /** A colleague is writing to Carlos when the system ends the app: he comes back to the dashboard. */
    @Test
    public void birthdayGreetingAfterTheProcessEnds() throws Exception {
        employee("javier.torres@example.com", "recepcion2024");
        activity.findViewById(R.id.la_dashboard_birthday_users).findViewById(R.id.bt_item_birthday_user_send).performClick();
        idle();
        assertNotNull(dialog("dialog").getView());
        // The dialog's view must exist before the restore. Afterwards the birthday fragment must
        // be gone and the dashboard rebuilt.
        restoreAfterTheProcessEnds();
        assertTrue(waitFor(() -> shownFragment(SendBirthdayMessageFragment.class) == null));
        assertTrue(waitForFragment(DashboardFragment.class));
        // The lambda reads the activity field on each poll, so after the restore it looks at
        // whichever activity is current.
        assertTrue(waitFor(() -> activity.findViewById(R.id.la_dashboard_birthday_users) != null
                && activity.findViewById(R.id.la_dashboard_birthday_users).getVisibility() == View.VISIBLE));
    }

    /**
     * The rating dialog must have a view before the restore and be absent after it, with the check
     * point section visible again on the dashboard.
     */
    @Test
    public void checkPointRatingAfterTheProcessEnds() throws Exception {
        // Marta has signed and is asked for the rating when the system ends the app; she comes back to her dashboard.
        employee("marta.gomez@example.com", "monitora2024");
        activity.findViewById(R.id.la_dashboard_check_point).findViewById(R.id.bt_item_check_point_sign).performClick();
        sign();
        assertNotNull(dialog("rating").getView());
        restoreAfterTheProcessEnds();
        assertTrue(waitFor(() -> dialog("rating") == null));
        assertTrue(waitForFragment(DashboardFragment.class));
        assertTrue(waitFor(() -> activity.findViewById(R.id.la_dashboard_check_point) != null
                && activity.findViewById(R.id.la_dashboard_check_point).getVisibility() == View.VISIBLE));
    }

    /** Customer: cancelling one of my next bookings from the dashboard. */
    @Test
    public void cancelMyBooking() throws Exception {
        customer("ana.lopez@example.com", "cliente2024");
        ViewGroup next = activity.findViewById(R.id.la_customer_dashboard_next_bookings_container);
        assertEquals(1, next.getChildCount());
        confirm(next.getChildAt(0), R.id.ibt_item_customer_dashboard_next_booking_cancel);
        assertTrue(waitFor(() -> activity.findViewById(R.id.la_customer_dashboard_next_bookings).getVisibility() == View.GONE));
        // Booking record 4 has to end with status 2, the same value cancelledBookingIsRefused
        // writes to make a booking count as already cancelled.
        assertEquals(2, row("bookings", 4).getInt("status"));
    }

    /** Customer: a booking paid with a pass, cancelled days before its penalty time, costs nothing. */
    @Test
    public void cancellingEarlyIsNotPenalized() throws Exception {
        synchronized (StandInServer.class) {
            // The fourth entry of the bookings array is edited by position before login, so the
            // dashboard loads it with customer_pass_id 1.
            StandInServer.data().getJSONArray("bookings").getJSONObject(3).put("customer_pass_id", 1);
        }
        customer("ana.lopez@example.com", "cliente2024");
        ViewGroup next = activity.findViewById(R.id.la_customer_dashboard_next_bookings_container);
        // Only the cancel icon is tapped. The confirmation dialog is read but never accepted.
        next.getChildAt(0).findViewById(R.id.ibt_item_customer_dashboard_next_booking_cancel).performClick();
        idle();
        // The shown text doubles as the failure message, so a failing run prints the dialog's
        // wording.
        String shown = text(dialog("dialog").requireView());
        assertTrue(shown, shown.contains("Esta cancelación no tiene penalización."));
    }

    /** Employee: the instructor cancels a customer's booking with them. */
    @Test
    public void cancelACustomersBooking() throws Exception {
        employee("carlos.ruiz@example.com", "monitor2024");
        ViewGroup next = activity.findViewById(R.id.la_dashboard_next_bookings_container);
        assertEquals(1, next.getChildCount());
        confirm(next.getChildAt(0), R.id.ibt_item_dashboard_next_booking_cancel);
        assertTrue(waitFor(() -> activity.findViewById(R.id.la_dashboard_next_bookings).getVisibility() == View.GONE));
        // Cancelling booking 5 from the employee side also moves order 3 to cancelled on the
        // server.
        assertEquals(2, row("bookings", 5).getInt("status"));
        assertEquals("cancelled", row("orders", 3).getString("status"));
    }

    /**
     * The customer pays a pending order with another card: PIN (no biometrics on this
     * device), then the web checkout page.
     */
    @Test
    public void payAPendingOrder() throws Exception {
        customer("ana.lopez@example.com", "cliente2024");
        payPendingOrder("Pagar con otra tarjeta");
        // This test expects 2468 to be accepted; wrongPinPaysNothing shows that 1111 is not.
        typePin("2468");
        assertTrue(waitFor(() -> dialog("dialog") instanceof WebDialogFragment));
        // The checkout opens in a WebView inside a WebDialogFragment. The shadow records the URL
        // that was loaded instead of rendering it.
        WebView web = dialog("dialog").requireView().findViewById(R.id.webview);
        String checkout = shadowOf(web).getLastLoadedUrl();
        assertEquals("https://manager.example/orders/1/checkout", checkout);
        // submitCheckout posts the card as the page would and returns the absolute redirect
        // target. For this number the target ends with the OK result path.
        String result = submitCheckout(checkout, "4000056655665556");
        assertTrue(result, result.endsWith("/orders/pay_with_card_result_OK"));
        // The WebView never follows the redirect itself, so the test hands the result URL to the
        // app's WebViewClient. After that, the dialog must close and the pending orders section
        // must disappear.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, result);
        assertTrue(waitFor(() -> activity.findViewById(R.id.la_dashboard_pending_orders).getVisibility() == View.GONE));
        assertNull(dialog("dialog"));
        // Order 1 ends paid, with payment_method card.
        JSONObject order = row("orders", 1);
        assertEquals("paid", order.getString("status"));
        assertEquals("card", order.getString("payment_method"));
    }

    /** The customer rejects a pending order. */
    @Test
    public void rejectAPendingOrder() throws Exception {
        customer("ana.lopez@example.com", "cliente2024");
        View orders = activity.findViewById(R.id.la_dashboard_pending_orders);
        confirm(orders, R.id.bt_item_dashboard_pending_order_reject);
        assertTrue(waitFor(() -> orders.getVisibility() == View.GONE));
        // Rejecting order 1 leaves it cancelled on the server.
        assertEquals("cancelled", row("orders", 1).getString("status"));
    }

    /**
     * The customer continues a pending booking: the service's bookable hours open, by date
     * and by professional.
     */
    @Test
    public void continueAPendingBooking() {
        customer("ana.lopez@example.com", "cliente2024");
        ViewGroup pending = activity.findViewById(R.id.la_customer_dashboard_pending_bookings_container);
        assertEquals(1, pending.getChildCount());
        // The first row holds a view with the same id as the container, and that inner view takes
        // the tap.
        pending.getChildAt(0).findViewById(R.id.la_customer_dashboard_pending_bookings_container).performClick();
        assertTrue(waitForFragment(EmployeeBookingCategoryServiceHoursFragment.class));
        View screen = current().requireView();
        // The title joins the service name and its category with a middle dot.
        assertEquals("Sesión de fisioterapia 45 min · Fisioterapia", text(screen, R.id.tv_booking_service_hours_title));
        // Today's hours of each professional who gives the service.
        assertTrue(waitFor(() -> screenText(activity).contains("CARLOS RUIZ PÉREZ · ")));
        // All the hours the professional has free, once the staff list is in.
        assertTrue(waitFor(() -> "CARLOS RUIZ PÉREZ".equals(text(screen, R.id.tv_booking_service_hours_selected_employee))));
        screen.findViewById(R.id.bt_booking_service_hours_by_employee).performClick();
        // After switching to the by-professional view, the selected professional must stay the
        // same and some hour must read Disponible.
        assertTrue(waitFor(() -> "CARLOS RUIZ PÉREZ".equals(text(screen, R.id.tv_booking_service_hours_selected_employee))
                && screenText(activity).contains("Disponible")));
    }

    // ---- the rules these jobs rest on, and their error paths ----

    /** The pad's save and clear buttons work only on a drawn signature; closing sends nothing. */
    @Test
    public void signatureNeedsADrawing() throws Exception {
        employee("carlos.ruiz@example.com", "monitor2024");
        View subtitle = activity.findViewById(R.id.tv_item_dashboard_pending_signature_subtitle);
        card(subtitle, R.id.la_dashboard_unread_items).performClick();
        SignatureActivity screen = signatureScreen();
        View save = screen.findViewById(R.id.save_button);
        View clear = screen.findViewById(R.id.clear_button);
        // Save starts disabled while the pad is empty.
        assertFalse(save.isEnabled());
        draw(screen.findViewById(R.id.signature_pad));
        // One stroke enables both save and clear, and clearing disables both again.
        assertTrue(save.isEnabled() && clear.isEnabled());
        clear.performClick();
        assertFalse(save.isEnabled() || clear.isEnabled());
        // The cancel icon finishes with RESULT_CANCELED. The tile keeps its pending subtitle and
        // user 2 still has no sign time.
        screen.findViewById(R.id.iv_cancel_big).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertEquals(activity.getString(R.string.dz_pending_signature_subtitle), ((TextView) subtitle).getText().toString());
        assertTrue(row("users", 2).isNull("signature_at"));
    }

    /**
     * A check point is logged only with the location permission: without it the app asks for it
     * and sends nothing. A rating is sent only once one is picked.
     */
    @Test
    public void checkPointsNeedTheLocationAndARating() throws Exception {
        employee("marta.gomez@example.com", "monitora2024");
        View create = activity.findViewById(R.id.bt_dashboard_check_point_create);
        View section = activity.findViewById(R.id.la_dashboard_check_point);
        section.findViewById(R.id.bt_item_check_point_sign).performClick();
        sign();
        View send = dialog("rating").requireView().findViewById(R.id.bt_check_point_rating_send_rating);
        // Send stays disabled until a rating is picked. Tapping 5 enables it, and create then
        // enables once the rated point is stored.
        assertFalse(send.isEnabled());
        dialog("rating").requireView().findViewById(R.id.bt_check_point_rate_5).performClick();
        send.performClick();
        assertTrue(waitFor(create::isEnabled));

        // Never asked for the location, the user gets the system's question; asked once, the way to the settings.
        create.performClick();
        idle();
        // Here only coarse location is requested, and the request goes no further because the test
        // never answers it.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // A second tap shows the app's own location dialog under the dialog tag. Cancelling it
        // leaves one item on screen and one check point on the server.
        create.performClick();
        idle();
        View ask = dialog("dialog").requireView();
        assertEquals(activity.getString(R.string.location_title), text(ask, R.id.tv_title));
        ask.findViewById(R.id.bt_cancel).performClick();
        idle();
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.la_dashboard_check_point_content)).getChildCount());
        synchronized (StandInServer.class) {
            assertEquals(1, StandInServer.data().getJSONArray("check_points").length());
        }
    }

    /** A request already answered elsewhere is refused by the server: the app says so. */
    @Test
    public void answeredBusinessRequestIsRefused() throws Exception {
        employee("carlos.ruiz@example.com", "monitor2024");
        // The request is marked rejected on the server while the dashboard still lists it as
        // pending, so the accept reaches a server that refuses it.
        synchronized (StandInServer.class) {
            StandInServer.data().getJSONArray("business_requests").getJSONObject(0).put("status", "rejected");
        }
        confirm(activity.findViewById(R.id.la_dashboard_pending_business_requests), R.id.bt_item_dashboard_pending_business_request_business_accept);
        // The refusal shows as a toast with this text, and the record keeps its rejected status.
        assertTrue(waitFor(() -> "error inesperado".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("rejected", row("business_requests", 1).getString("status"));
    }

    /** A booking cancelled meanwhile can't be cancelled again: the server's reason is shown. */
    @Test
    public void cancelledBookingIsRefused() throws Exception {
        customer("ana.lopez@example.com", "cliente2024");
        synchronized (StandInServer.class) {
            // The booking is marked with status 2 on the server after the dashboard has loaded, so
            // the cancel tap sees it as still open.
            StandInServer.data().getJSONArray("bookings").getJSONObject(3).put("status", 2);
        }
        ViewGroup next = activity.findViewById(R.id.la_customer_dashboard_next_bookings_container);
        confirm(next.getChildAt(0), R.id.ibt_item_customer_dashboard_next_booking_cancel);
        // The toast has to show exactly this text, with the server's reason after the prefix.
        assertTrue(waitFor(() -> "Error inesperado: La reserva ya estaba cancelada".equals(ShadowToast.getTextOfLatestToast())));
    }

    /** A wrong PIN pays nothing: the PIN pad stays open, cleared for another try. */
    @Test
    public void wrongPinPaysNothing() throws Exception {
        customer("ana.lopez@example.com", "cliente2024");
        // A saved card is picked, so after the right PIN the order is paid without any web
        // checkout.
        payPendingOrder("VISA ****4242");
        typePin("1111");
        // After the wrong PIN the PIN pad is still the open dialog, so the second typePin goes to
        // the same pad.
        assertTrue(dialog("dialog") instanceof UserPinFragment);
        typePin("2468");
        assertTrue(waitFor(() -> activity.findViewById(R.id.la_dashboard_pending_orders).getVisibility() == View.GONE));
        assertEquals("paid", row("orders", 1).getString("status"));
    }

    /** A card the checkout page refuses leaves the order pending, and the app tells the user. */
    @Test
    public void refusedCardLeavesTheOrderPending() throws Exception {
        customer("ana.lopez@example.com", "cliente2024");
        payPendingOrder("Pagar con otra tarjeta");
        typePin("2468");
        assertTrue(waitFor(() -> dialog("dialog") instanceof WebDialogFragment));
        WebView web = dialog("dialog").requireView().findViewById(R.id.webview);
        // This card number is expected to come back with the KO redirect instead of OK.
        String result = submitCheckout(shadowOf(web).getLastLoadedUrl(), "4000056655665557");
        assertTrue(result, result.endsWith("/orders/pay_with_card_result_KO"));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, result);
        idle();
        // The error is read from the latest plain dialog through the platform's standard message
        // view.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.error_on_payment), message.getText().toString());
        // Order 1 stays pending after the refused card.
        assertEquals("pending", row("orders", 1).getString("status"));
    }
}
