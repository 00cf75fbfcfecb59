/*
 * Robolectric tests that drive the main activity through reporting an incident, as employee and as
 * customer, and through opening incident history and agenda pages in the in-app web view. Each
 * report test logs in with the inherited helpers, opens the create-incident dialog, picks a space,
 * types a title and a description, attaches pictures through the attachment chooser and taps
 * report. It then reads the newest incident from the server's data under a lock on the server
 * class. Every wait goes through waitFor, which runs the main looper until a condition holds,
 * instead of assuming how long the app's requests take. The static helpers pickPicture, page, find
 * and clickableParent are also called from other test classes.
 */
package es.ellarix.gymup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;


import es.ellarix.gymup.ui.activities.MainActivity;
import es.ellarix.gymup.ui.fragments.CreateIncidentFragment;
import es.ellarix.gymup.ui.fragments.CustomerDashboardFragment;
import es.ellarix.gymup.ui.fragments.CustomerDashboardIncidentsFragment;
import es.ellarix.gymup.ui.fragments.DashboardFragment;
import es.ellarix.gymup.ui.fragments.WebFragment;
import stubs.server.StandInServer;

/** Report an incident with photos, and the incident history and agenda pages. */
public class IncidentsTest extends AppTestCase {

    /**
     * The dialog is added only after the menu tap has been handled, so this waits until the tagged
     * fragment is a CreateIncidentFragment and already has a view; returning earlier could hand
     * the caller a null view.
     */
    private View incidentDialog(String tag) {
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) instanceof CreateIncidentFragment
                && ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getView() != null));
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    /** The first option button in this container that shows the text. */
    private static View option(View container, String text) {
        // A one-element array lets the lambda hand out what it found, since a captured local must
        // be effectively final.
        View[] found = new View[1];
        // The result of waitFor is not asserted here, so when no view shows the text in time the
        // method returns null.
        waitFor(() -> {
            java.util.ArrayList<View> views = new java.util.ArrayList<>();
            // With FIND_VIEWS_WITH_TEXT, Android matches views whose text contains the given text,
            // ignoring case, so a search for one word also matches a longer label that holds it.
            container.findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
            found[0] = views.isEmpty() ? null : views.get(0);
            return found[0] != null;
        });
        return found[0];
    }

    /** Taps an attachment slot, chooses "files" and hands back a picture, as the file picker would. */
    private void attachPicture(View dialog, int slotId, String tag) {
        // The tap opens the attachment chooser as a child dialog of the tagged fragment, and idle
        // lets it be shown before pickPicture looks for it.
        dialog.findViewById(slotId).performClick();
        idle();
        // The slot's resource id goes into the file name, so two slots give two different content
        // URIs.
        pickPicture(activity, activity.getSupportFragmentManager().findFragmentByTag(tag), "incidencia" + slotId + ".png");
    }

    /** In the attachment chooser that the owner opened, chooses "files" and hands back a PNG picture. */
    static void pickPicture(MainActivity activity, Fragment owner, String name) {
        // The chooser is a DialogFragment that the owner adds to its own child fragment manager
        // under the tag "dialog"; waitFor covers the time until that transaction runs.
        assertTrue(waitFor(() -> owner.getChildFragmentManager().findFragmentByTag("dialog") != null));
        AlertDialog chooser = (AlertDialog) ((DialogFragment) owner.getChildFragmentManager().findFragmentByTag("dialog")).getDialog();
        // The last entry of the chooser's list is taken as the files option: with three entries it
        // is position 2.
        int files = chooser.getListView().getCount() - 1;
        // No row view is passed; performItemClick still calls the list's item-click listener with
        // the position, and the same number serves as the id.
        chooser.getListView().performItemClick(null, files, files);
        idle();
        // Choosing files starts a document picker for a result; the shadow records that intent
        // instead of launching anything, and the assertion checks that it is an
        // ACTION_OPEN_DOCUMENT request.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        // The picked file: a picture the app's file provider names, its bytes handed over as a
        // picker's content would be.
        Uri uri = Uri.parse("content://com.ellarix.larcosta/files/" + name);
        // An 8x8 bitmap compressed as PNG gives real image bytes that the app can decode; PNG
        // ignores the quality value of 100.
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The supplier builds a fresh stream on each call, so every time the app opens the URI it
        // reads the bytes from the start.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new java.io.ByteArrayInputStream(png.toByteArray()));
        // The result goes back as RESULT_OK with the URI as data, matched to the request's intent
        // so it reaches the code that asked for it; the idle after it lets the app take in the
        // picture.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    /**
     * The newest incident is the last element of the array. The lock on the server class is the
     * one the tests take around every access to the server's data.
     */
    private static JSONObject lastIncident() {
        synchronized (StandInServer.class) {
            JSONArray a = StandInServer.data().optJSONArray("incidents");
            return a.optJSONObject(a.length() - 1);
        }
    }

    @Test
    public void employeeReportsAnIncidentWithTwoPhotos() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        login("carlos.ruiz@example.com", "monitor2024");
        assertTrue(waitForFragment(DashboardFragment.class));
        // The side menu has to be opened before its incidents entry can be tapped; that entry
        // opens the dialog under MainActivity's add-incident tag.
        click(R.id.bt_tb_side_menu);
        click(R.id.bt_nav_incidents);
        View dialog = incidentDialog(MainActivity.FRAGMENT_TAG_ADD_INCIDENT);
        // The space selector shows its option list on tap; idle lets the options be bound before
        // option searches them.
        dialog.findViewById(R.id.la_incidents_create_space_selector).performClick();
        idle();
        option(dialog.findViewById(R.id.la_incidents_create_space_selector_options), "Sala Ciclo").performClick();
        ((EditText) dialog.findViewById(R.id.et_incidents_create_title)).setText("Bicicleta 3 sin freno");
        ((EditText) dialog.findViewById(R.id.et_incidents_create_subtitle)).setText("La maneta del freno está rota.");
        // Each call fills one attachment slot, so two slots must give two documents at the end.
        attachPicture(dialog, R.id.iv_item_incident_document_thb1, MainActivity.FRAGMENT_TAG_ADD_INCIDENT);
        attachPicture(dialog, R.id.iv_item_incident_document_thb2, MainActivity.FRAGMENT_TAG_ADD_INCIDENT);
        View report = dialog.findViewById(R.id.bt_incidents_create_report);
        // With a space, both texts and pictures set, the button must be enabled;
        // aReportNeedsAPhoto checks that the same fields without a picture leave it disabled.
        assertTrue(report.isEnabled());
        report.performClick();
        // The dialog leaving the fragment manager marks the end of the report, so the incident is
        // read from the server's data only after that.
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(MainActivity.FRAGMENT_TAG_ADD_INCIDENT) == null));
        JSONObject incident = lastIncident();
        assertEquals("Bicicleta 3 sin freno", incident.optString("subject"));
        // The expected ids are the ones the server's data gives the chosen space and the logged-in
        // employee, and one document must be stored per attached picture.
        assertEquals(2, incident.optLong("space_id"));
        assertEquals(2, incident.optLong("user_id"));
        assertEquals(2, incident.optJSONArray("documents").length());
    }

    /** Carlos has the incident form open when the system ends the app: back in it, the form closes. */
    @Test
    public void incidentFormAfterTheProcessEnds() throws Exception {
        // Same path to the open incident dialog as the report test, without filling anything in.
        login("carlos.ruiz@example.com", "monitor2024");
        assertTrue(waitForFragment(DashboardFragment.class));
        click(R.id.bt_tb_side_menu);
        click(R.id.bt_nav_incidents);
        incidentDialog(MainActivity.FRAGMENT_TAG_ADD_INCIDENT);
        // The inherited restoreAfterTheProcessEnds rebuilds the activity as after the system ended
        // the process; the checks then require that no CreateIncidentFragment is shown and that
        // the dashboard is back.
        restoreAfterTheProcessEnds();
        assertTrue(waitFor(() -> shownFragment(CreateIncidentFragment.class) == null));
        assertTrue(waitForFragment(DashboardFragment.class));
    }

    @Test
    public void customerReportsAnIncidentFromTheIncidentsDashboard() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        openIncidentsDashboard();
        assertTrue(waitFor(() -> activity.findViewById(R.id.tv_item_customer_dashboard_incidents_add_incident_title) != null));
        // The title text has no click listener of its own, so clickableParent climbs to the
        // ancestor that handles the tap.
        clickableParent(activity.findViewById(R.id.tv_item_customer_dashboard_incidents_add_incident_title)).performClick();
        idle();
        // Opened from the customer dashboard, the dialog sits under the tag "add_incident", not
        // under MainActivity's constant.
        View dialog = incidentDialog("add_incident");
        dialog.findViewById(R.id.la_incidents_create_space_selector).performClick();
        idle();
        option(dialog.findViewById(R.id.la_incidents_create_space_selector_options), "Piscina").performClick();
        ((EditText) dialog.findViewById(R.id.et_incidents_create_title)).setText("Agua turbia");
        ((EditText) dialog.findViewById(R.id.et_incidents_create_subtitle)).setText("No se ve el fondo de la piscina.");
        attachPicture(dialog, R.id.iv_item_incident_document_thb1, "add_incident");
        View report = dialog.findViewById(R.id.bt_incidents_create_report);
        assertTrue(report.isEnabled());
        report.performClick();
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("add_incident") == null));
        JSONObject incident = lastIncident();
        assertEquals("Agua turbia", incident.optString("subject"));
        // Space 4 and user 3 are the server's ids for the chosen space and the customer account.
        assertEquals(4, incident.optLong("space_id"));
        assertEquals(3, incident.optLong("user_id"));
    }

    /** Ana's incidents dashboard: the one of the centre whose menu is the incidents one. */
    private void openIncidentsDashboard() {
        login("ana.lopez@example.com", "cliente2024");
        // The customer's first screen may be either dashboard, so both types count.
        assertTrue(waitFor(() -> current() instanceof CustomerDashboardFragment
                || current() instanceof CustomerDashboardIncidentsFragment));
        click(R.id.bt_tb_menu_big);
        click(R.id.la_business_selector);
        // The business selector lists the centres; choosing one switches to that centre's
        // dashboard, which here must be the incidents one.
        clickableParent(MessagesTest.findByText(activity.findViewById(R.id.la_business_selector_options), "GymUp Norte")).performClick();
        idle();
        assertTrue(waitForFragment(CustomerDashboardIncidentsFragment.class));
    }

    // ---- rules the report checks ----

    @Test
    public void aReportNeedsAPhoto() {
        login("carlos.ruiz@example.com", "monitor2024");
        assertTrue(waitForFragment(DashboardFragment.class));
        click(R.id.bt_tb_side_menu);
        click(R.id.bt_nav_incidents);
        View dialog = incidentDialog(MainActivity.FRAGMENT_TAG_ADD_INCIDENT);
        dialog.findViewById(R.id.la_incidents_create_space_selector).performClick();
        idle();
        option(dialog.findViewById(R.id.la_incidents_create_space_selector_options), "Vestuario masculino").performClick();
        ((EditText) dialog.findViewById(R.id.et_incidents_create_title)).setText("Taquilla rota");
        ((EditText) dialog.findViewById(R.id.et_incidents_create_subtitle)).setText("La taquilla 12 no cierra.");
        // The fields are filled but no picture is attached, so the button must stay disabled; the
        // server still holds its two starting incidents, which shows nothing was sent.
        assertTrue(!dialog.findViewById(R.id.bt_incidents_create_report).isEnabled());
        synchronized (StandInServer.class) {
            assertEquals(2, StandInServer.data().optJSONArray("incidents").length());
        }
    }

    /**
     * Waits both for a WebFragment and for its web view to have loaded a URL, since the view can
     * exist before any load is recorded.
     */
    private WebView webView() {
        assertTrue(waitForFragment(WebFragment.class));
        WebView[] web = new WebView[1];
        // The assignment inside the condition keeps the view found on the latest poll, which is
        // the one returned once its URL is set.
        assertTrue(waitFor(() -> (web[0] = find(current().getView(), WebView.class)) != null
                && shadowOf(web[0]).getLastLoadedUrl() != null));
        return web[0];
    }

    /** The page the web view shows: the URL fetched with the cookies the web view holds for it. */
    static String page(String url) throws Exception {
        // The web view must hold the session cookie for this URL; the assertion message carries
        // the URL and whatever cookie string was found, to show what was missing.
        String cookie = android.webkit.CookieManager.getInstance().getCookie(url);
        assertTrue("no session cookie for " + url + ": " + cookie, cookie != null && cookie.contains("_gymup_session="));
        // The page is fetched again over HTTPS with that cookie, giving what the web view shows
        // without rendering it; the body is read whole as UTF-8 and the stream is closed by
        // try-with-resources.
        javax.net.ssl.HttpsURLConnection c = (javax.net.ssl.HttpsURLConnection) new java.net.URL(url).openConnection();
        c.setRequestProperty("Cookie", cookie);
        try (java.io.InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /**
     * Depth-first search, the view itself first and then each child in order; the first match
     * wins, and null means nothing in the subtree is of that type.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                T t = find(((android.view.ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    @Test
    public void employeeOpensTheIncidentHistoryFromTheDashboard() throws Exception {
        login("carlos.ruiz@example.com", "monitor2024");
        assertTrue(waitForFragment(DashboardFragment.class));
        // openDashboardRow taps the row and returns the loaded URL; the prefix shows which page
        // was opened and the fetched content shows the row's item is on it.
        String url = openDashboardRow("Bicicleta 7 rota");
        assertTrue(url, url.startsWith("https://manager.webapp.example/incidents?"));
        assertTrue(page(url).contains("Bicicleta 7 rota"));
    }

    @Test
    public void employeeOpensTheAgendaFromTheDashboard() throws Exception {
        login("carlos.ruiz@example.com", "monitor2024");
        assertTrue(waitForFragment(DashboardFragment.class));
        // The row shows the title in capitals while the page holds it in mixed case, so the two
        // checks use different strings.
        String url = openDashboardRow("REVISIÓN DE OBJETIVOS");
        assertTrue(url, url.startsWith("https://manager.webapp.example/agenda?"));
        assertTrue(page(url).contains("Revisión de objetivos"));
    }

    @Test
    public void customerOpensTheIncidentHistory() throws Exception {
        openIncidentsDashboard();
        String url = openDashboardRow("Gotera en el vestuario");
        assertTrue(url, url.startsWith("https://manager.webapp.example/incidents/history?"));
        assertTrue(page(url).contains("Gotera en el vestuario"));
    }

    /** Taps the dashboard row that shows this text and returns the address of the web page it opens. */
    private String openDashboardRow(String text) {
        View row = MessagesTest.findByText(activity.getWindow().getDecorView(), text);
        // When no row shows the text, the whole view tree is dumped as the assertion message.
        assertTrue(MessagesTest.dump(activity.getWindow().getDecorView(), ""), row != null);
        // The text view is tapped through its nearest clickable ancestor; the idle lets the web
        // fragment be added before webView waits for it.
        clickableParent(row).performClick();
        idle();
        return shadowOf(webView()).getLastLoadedUrl();
    }

    /**
     * Climbs from the view through its parents until one has a click listener and returns it, or
     * returns the view itself when it already has one.
     */
    static View clickableParent(View v) {
        while (v != null && !v.hasOnClickListeners()) v = (View) v.getParent();
        return v;
    }
}
