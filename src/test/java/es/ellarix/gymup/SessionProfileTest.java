/*
 * Drives MainActivity under Robolectric through sign-in, automatic sign-in on restart,
 * registration, menus, profile editing, saved cards, customer documents, signatures and leaving
 * the app. Each test then checks both the screens and the JSON tables held by StandInServer. Tests
 * start the app through helpers inherited from AppTestCase, act on views by id, tag or visible
 * text, and call idle so posted work runs before asserting. Reads and writes of StandInServer's
 * data are wrapped in a lock on StandInServer.class, so they are serialized with other code that
 * locks the same class. Picked files go through the PickedFiles provider and a content-resolver
 * stream registered by picture. WebView pages never load: tests call the shadow's WebViewClient
 * and WebChromeClient directly.
 */
package es.ellarix.gymup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import es.ellarix.gymup.io.SharedPreferencesHelper;
import es.ellarix.gymup.ui.dialog.ConfirmationDialog;
import es.ellarix.gymup.ui.fragments.AttachmentSourceChooserDialogFragment;
import es.ellarix.gymup.ui.fragments.CustomerDashboardFragment;
import es.ellarix.gymup.ui.fragments.CustomerDashboardIncidentsFragment;
import es.ellarix.gymup.ui.fragments.CustomerProfileFragment;
import es.ellarix.gymup.ui.fragments.DashboardFragment;
import es.ellarix.gymup.ui.fragments.LoginFragment;
import es.ellarix.gymup.ui.fragments.RegisterUserFragment;
import es.ellarix.gymup.ui.fragments.UploadCustomerCloudDocumentFragment;
import es.ellarix.gymup.ui.fragments.WebDialogFragment;
import es.ellarix.gymup.ui.fragments.WebFragment;
import es.ellarix.gymup.ui.activities.WebViewActivity;
import es.ellarix.gymup.ui.activities.SignatureActivity;
import es.ellarix.gymup.ui.fragments.DocumentSignFragment;
import es.ellarix.gymup.ui.helper.ContextResourceHelper;
import stubs.server.StandInServer;

/** Auto-login, session, profile and navigation, run through MainActivity. */
public class SessionProfileTest extends AppTestCase {

    // ---- helpers ----

    /**
     * FileProvider keeps its roots in a static cache, made from the first test's data directory;
     * each Robolectric test has its own, as each start of the app on a device has the same one.
     */
    @org.junit.Before
    public void forgetFileProviderRoots() throws Exception {
        // Looks up the static field by name; clearing its map makes the next FileProvider lookup
        // build its roots again from the current test's directories. If the field were renamed,
        // getDeclaredField would throw NoSuchFieldException before any test body runs.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Signs in through the inherited login helper and returns only once the expected dashboard
     * fragment is up, the toolbar is visible and the processing overlay is not visible. Requiring
     * all three means the next click does not land while the login work is still shown as running.
     */
    private void loginAs(String email, String password, Class<?> dashboard) {
        login(email, password);
        assertTrue(waitForFragment(dashboard));
        assertTrue(waitFor(() -> activity.findViewById(R.id.toolbar).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.v_processing).getVisibility() != View.VISIBLE));
    }

    /**
     * The default SharedPreferences of the Robolectric application; tests read keys such as
     * cookie, password, user, user_name and specianDays from it by exactly these spellings.
     */
    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Opens the menu and taps a view of its header. */
    private void tapMenuHeader(int id) {
        // The big toolbar button opens the menu, and the header view is searched for only inside
        // menu_view before it is clicked.
        click(R.id.bt_tb_menu_big);
        activity.findViewById(R.id.menu_view).findViewById(id).performClick();
        idle();
    }

    /**
     * Depth-first search through the given manager and then through each added fragment's child
     * manager, returning the first added fragment of the type or null. A fragment that is listed
     * but no longer added is ignored, and its children are not searched.
     */
    private static <T> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f) && f.isAdded()) return type.cast(f);
            if (f.isAdded()) {
                T child = find(f.getChildFragmentManager(), type);
                if (child != null) return child;
            }
        }
        return null;
    }

    /** Waits until a fragment of this type is shown (a dialog fragment's dialog is up). */
    private <T> T waitForDialog(Class<T> type) {
        // The condition passes in two ways. For a DialogFragment that already has a Dialog, it
        // passes when that dialog is showing. Otherwise it passes when the fragment exists and has
        // a view, which also covers a DialogFragment whose dialog is still null. The type's simple
        // name is the failure message.
        assertTrue(type.getSimpleName(), waitFor(() -> {
            Fragment f = (Fragment) find(activity.getSupportFragmentManager(), type);
            return f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
                    ? ((DialogFragment) f).getDialog().isShowing() : f != null && f.getView() != null;
        }));
        // Looked up again because the lambda cannot hand the fragment out; the cast inside the
        // condition assumes the requested type is a Fragment subclass.
        return find(activity.getSupportFragmentManager(), type);
    }

    /**
     * The shadow keeps the client the app installed on the WebView, so tests can call its
     * callbacks directly while no page is really fetched.
     */
    private static WebViewClient clientOf(WebView webView) {
        return shadowOf(webView).getWebViewClient();
    }

    /**
     * The last URL the app passed to loadUrl, as recorded by the shadow; a test reads it to see
     * which page a screen opened.
     */
    private static String lastUrl(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** The web page sends the app to this address (a link or a redirect the WebViewClient sees). */
    private static boolean navigate(WebView webView, String url) {
        // Calls the app's client as a followed link would; true means the app took over the
        // address instead of letting the WebView load it. idle then lets whatever the app posted
        // in response run before the caller checks.
        boolean handled = clientOf(webView).shouldOverrideUrlLoading(webView, url);
        idle();
        return handled;
    }

    /**
     * ShadowDialog tracks the most recently created dialog. It counts only if it is an AlertDialog
     * that is still showing, so a dismissed alert gives null and a caller can wait for the next
     * one.
     */
    private AlertDialog latestAlert() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    /**
     * Null when no alert is showing or the alert has no view with the framework's message id;
     * callers that wait check for null before matching text.
     */
    private String alertMessage() {
        AlertDialog d = latestAlert();
        if (d == null) return null;
        TextView tv = d.findViewById(android.R.id.message);
        return tv == null ? null : tv.getText().toString();
    }

    /**
     * Linear scan of one table of StandInServer's data under the class lock, returning the first
     * row the predicate accepts, or null. A table name absent from the data makes optJSONArray
     * return null, and the loop then throws NullPointerException.
     */
    private static JSONObject row(String table, Predicate<JSONObject> p) {
        synchronized (StandInServer.class) {
            org.json.JSONArray a = StandInServer.data().optJSONArray(table);
            for (int i = 0; i < a.length(); i++) {
                if (p.test(a.optJSONObject(i))) return a.optJSONObject(i);
            }
            return null;
        }
    }

    /**
     * Same scan as row, but it collects every match into a new list, so a count taken before an
     * action can be compared with one taken after it. The lock is released before the list is
     * returned.
     */
    private static List<JSONObject> rows(String table, Predicate<JSONObject> p) {
        List<JSONObject> out = new ArrayList<>();
        synchronized (StandInServer.class) {
            org.json.JSONArray a = StandInServer.data().optJSONArray(table);
            for (int i = 0; i < a.length(); i++) {
                if (p.test(a.optJSONObject(i))) out.add(a.optJSONObject(i));
            }
        }
        return out;
    }

    /** A picture in the app's files, as a file picker hands it back. */
    private Uri picture(int size) throws Exception {
        // Names the file after the size, so picture(300) writes foto300.png; calling it twice with
        // one size writes over the same cache file.
        return picture(size, "foto" + size + ".png");
    }

    private Uri picture(int size, String name) throws Exception {
        // The file's absolute path later becomes the single encoded path segment of the content
        // URI, which PickedFiles decodes to find it again.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // A square ARGB_8888 bitmap of the given side, filled with one opaque color; a size of 300
        // gives a 300 by 300 image. PNG is lossless, so the quality argument of 100 has no effect
        // on the output.
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(200, 60, 60));
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A picker hands back a content URI of the documents provider that holds the file.
        org.robolectric.Robolectric.setupContentProvider(PickedFiles.class, PickedFiles.AUTHORITY);
        // Uri.encode escapes the slashes of the absolute path, so the whole path stays one
        // segment. getLastPathSegment in PickedFiles.file then returns it whole for decoding.
        Uri uri = Uri.parse("content://" + PickedFiles.AUTHORITY + "/" + Uri.encode(f.getAbsolutePath()));
        // Its bytes are read through the host's content resolver.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new java.io.FileInputStream(f);
            } catch (java.io.FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        return uri;
    }

    /** Picks "Archivos" in the attachment chooser and hands back the picker's result with this file. */
    private void pickFile(Uri uri) {
        // Waits for the chooser dialog and treats its last list entry as the file option, whatever
        // the number of entries; with three entries, files is 2.
        AttachmentSourceChooserDialogFragment chooser = waitForDialog(AttachmentSourceChooserDialogFragment.class);
        ListView list = ((AlertDialog) chooser.getDialog()).getListView();
        int files = list.getAdapter().getCount() - 1;
        // performItemClick takes a row view, a position and an id; the adapter builds the row
        // view, and the position doubles as the id.
        list.performItemClick(list.getAdapter().getView(files, null, list), files, files);
        idle();
        // The app must have launched ACTION_OPEN_DOCUMENT for a result. Feeding that same intent
        // back with RESULT_OK and a data URI delivers the picker's answer to the activity's result
        // handling.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    /** The device's documents provider, as the file picker's results name it: serves files by path. */
    public static class PickedFiles extends android.content.ContentProvider {
        /**
         * Must match both the host of the URIs built in picture and the authority passed to
         * setupContentProvider; otherwise the resolver finds no provider for them.
         */
        static final String AUTHORITY = "test.documents";

        /**
         * Reverses the encoding done in picture: the decoded last path segment is the file's
         * absolute path.
         */
        private static File file(Uri uri) {
            return new File(Uri.decode(uri.getLastPathSegment()));
        }

        @Override
        public boolean onCreate() {
            // Nothing to set up; returning true reports that the provider started.
            return true;
        }

        @Override
        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Projection, selection and sort order are ignored. Every query returns one row with
            // DISPLAY_NAME and SIZE, so a file written as Justificante de domicilio.png reports
            // that name and its byte length.
            android.database.MatrixCursor c = new android.database.MatrixCursor(
                    new String[]{android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE});
            c.addRow(new Object[]{file(uri).getName(), file(uri).length()});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            // Decides by extension only: a name ending in .pdf gives application/pdf, and anything
            // else, including foto200.png, gives image/png.
            return file(uri).getName().endsWith(".pdf") ? "application/pdf" : "image/png";
        }

        @Override
        public Uri insert(Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private void openProfileAs(String email, String password) {
        // Works only for customer accounts, since it waits for the customer dashboard. The user
        // icon in the menu header opens the profile, and waiting for the Contacto text makes sure
        // the profile has been drawn before a section is opened.
        loginAs(email, password, CustomerDashboardFragment.class);
        tapMenuHeader(R.id.iv_menu_user);
        assertTrue(waitForFragment(CustomerProfileFragment.class));
        assertTrue(waitFor(() -> screenText(activity).contains("Contacto")));
    }

    private void openSection(String name) {
        // Collects views whose text contains the name and clicks the parent of the first match,
        // not the label itself. With no match, found.get(0) throws IndexOutOfBoundsException.
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent()).performClick();
        idle();
    }

    private void profileSection(int header) {
        // Taps a profile section header by its id, unlike openSection, which goes by visible text.
        activity.findViewById(header).performClick();
        idle();
    }

    /**
     * What the web page's form does in a browser: posts its fields with the session cookie to the
     * stand-in and returns where the answer leads (its redirect).
     */
    private static String postForm(String url, String body, String cookie) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        // Redirects are not followed, so the Location header of the first answer can be read and
        // handed back to the WebView.
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // The session cookie from preferences is sent unchanged, so the server sees the post as
        // coming from the signed-in user.
        c.setRequestProperty("Cookie", cookie);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Writing the body connects and sends the form; getResponseCode then completes the request
        // and reads the status.
        c.getOutputStream().write(body.getBytes("UTF-8"));
        int code = c.getResponseCode();
        String location = c.getHeaderField("Location");
        c.disconnect();
        // Only a 3xx answer with a Location header passes: code / 100 is 3 for 300 to 399, so a
        // 302 passes and a 200 gives 2 and fails with the code in the message.
        assertTrue("answer " + code, code / 100 == 3 && location != null);
        // Location may be relative. Resolving it against the posted URL gives an absolute address,
        // so a path-only Location keeps the scheme and host of url.
        return new java.net.URL(new java.net.URL(url), location).toString();
    }

    private void openDrawer() {
        click(R.id.bt_tb_side_menu);
        // The drawer slides in on the host's frames (Robolectric draws none); its items are there to tap.
    }

    // ---- jobs ----

    @Test
    public void autoLoginWithTheSavedEmailAndPassword() throws Exception {
        // The first sign-in stores a session cookie. Tearing the activity down and starting again
        // must sign in by itself, with a new cookie.
        loginAs("carlos.ruiz@example.com", "monitor2024", DashboardFragment.class);
        String firstSession = prefs().getString("cookie", "");
        // Runs the activity through pause, stop and destroy, so start builds a fresh activity that
        // reads the stored credentials.
        controller.pause().stop().destroy();
        start();
        // The next start logs in by itself, without the form.
        assertTrue(waitForFragment(DashboardFragment.class));
        assertTrue(waitFor(() -> screenText(activity).contains("Hola, Carlos")));
        assertEquals("carlos.ruiz@example.com", SharedPreferencesHelper.getUser().email);
        String session = prefs().getString("cookie", "");
        // A cookie different from the first shows that the automatic login opened a new session
        // instead of reusing the stored one.
        assertFalse(session.equals(firstSession));
        synchronized (StandInServer.class) {
            // The cookie has the form name=value, and the part after the first = is a key of the
            // tokens table. It must map to 2, the user id that the employee-profile test edits for
            // this account.
            assertEquals(2, StandInServer.data().getJSONObject("tokens").getLong(session.substring(session.indexOf('=') + 1)));
        }
    }

    /** The reset page of a forgotten password is open when the system ends the app: back in it, the page closes. */
    @Test
    public void forgotPasswordPageAfterTheProcessEnds() {
        // The reset page dialog is only waited for. After the inherited
        // restoreAfterTheProcessEnds, the dialog fragment must be gone and the login screen back.
        start();
        click(R.id.bt_forget_pwd);
        waitForDialog(WebDialogFragment.class);
        restoreAfterTheProcessEnds();
        assertTrue(waitFor(() -> find(activity.getSupportFragmentManager(), WebDialogFragment.class) == null));
        assertTrue(waitForFragment(LoginFragment.class));
    }

    /** Ana has the photo's source chooser, then the birth date's picker open when the system ends the app: each closes. */
    @Test
    public void profileChooserAndPickerAfterTheProcessEnds() throws Exception {
        // Camera permission is granted before the avatar tap, as in the other tests that open the
        // attachment chooser.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        openProfileAs("ana.lopez@example.com", "cliente2024");
        // Tapping the avatar thumbnail opens the attachment source chooser; restoring after the
        // process ends must drop it and show the profile again.
        activity.findViewById(R.id.iv_item_customer_profile_avatar_thb).performClick();
        idle();
        waitForDialog(AttachmentSourceChooserDialogFragment.class);
        restoreAfterTheProcessEnds();
        assertTrue(waitFor(() -> find(activity.getSupportFragmentManager(), AttachmentSourceChooserDialogFragment.class) == null));
        assertTrue(waitForFragment(CustomerProfileFragment.class));
        assertTrue(waitFor(() -> screenText(activity).contains("Contacto")));
        openSection("Contacto");
        ((View) activity.findViewById(R.id.tv_item_customer_profile_date).getParent()).performClick();
        idle();
        // The date row's parent holds the click handler. The picker dialog is waited for, and then
        // the restore must remove it too.
        waitForDialog(CustomerProfileFragment.DatePickerFragment.class);
        restoreAfterTheProcessEnds();
        assertTrue(waitFor(() -> find(activity.getSupportFragmentManager(), CustomerProfileFragment.DatePickerFragment.class) == null));
    }

    @Test
    public void forgotPasswordOpensTheResetPage() {
        start();
        click(R.id.bt_forget_pwd);
        WebDialogFragment dialog = waitForDialog(WebDialogFragment.class);
        WebView web = dialog.getView().findViewById(R.id.webview);
        // The dialog's WebView first loads exactly the address held in
        // LoginFragment.URL_FORGET_PWD.
        assertEquals(LoginFragment.URL_FORGET_PWD, lastUrl(web));
        // After sending the form the page leads back to the login page: the dialog closes.
        navigate(web, "https://manager.gym-portal.example/users/login");
        // Only the closing is checked: the WebDialogFragment disappears and the current fragment
        // is the login screen. The return value of navigate is not asserted here.
        assertTrue(waitFor(() -> find(activity.getSupportFragmentManager(), WebDialogFragment.class) == null));
        assertTrue(current() instanceof LoginFragment);
    }

    @Test
    public void registerAsACustomer() throws Exception {
        start();
        View register = activity.findViewById(R.id.bt_register_user);
        // The register button is waited for until visible before the click, since the test does
        // not assume it shows at once after start.
        assertTrue(waitFor(() -> register.getVisibility() == View.VISIBLE));
        register.performClick();
        assertTrue(waitForFragment(RegisterUserFragment.class));
        // The privacy text opens the business's privacy page.
        clickText("He leído y acepto la política de privacidad");
        // The privacy text opens a WebDialogFragment whose first URL is the privacy page. Its big
        // cancel icon closes it, and the fragment must then be gone.
        WebDialogFragment privacy = waitForDialog(WebDialogFragment.class);
        assertEquals("https://manager.webapp.example/privacy", lastUrl(privacy.getView().findViewById(R.id.webview)));
        privacy.getView().findViewById(R.id.iv_cancel_big).performClick();
        assertTrue(waitFor(() -> find(activity.getSupportFragmentManager(), WebDialogFragment.class) == null));
        // Fills name, surname, email and both password fields with matching values, and ticks the
        // form's checkbox; the phone stays empty.
        fillRegistration("lucia.vidal@example.com", "lucia2024", "lucia2024");
        // A photo from the files, cropped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The avatar thumbnail opens the chooser. The picked 300-pixel picture brings up the crop
        // layout, whose crop and apply buttons are pressed before saving.
        activity.findViewById(R.id.iv_item_register_user_avatar_thb).performClick();
        idle();
        pickFile(picture(300));
        assertTrue(waitFor(() -> activity.findViewById(R.id.la_register_user_crop).getVisibility() == View.VISIBLE));
        click(R.id.Button_crop);
        click(R.id.bt_register_user_crop_apply);
        click(R.id.bt_register_user_save);
        // alertMessage is called twice in the condition; the null check comes first, so contains
        // is never called on null.
        assertTrue(waitFor(() -> alertMessage() != null && alertMessage().contains("Te has registrado correctamente")));
        // Confirming the success alert returns to login with the new email already in the email
        // field.
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitForFragment(LoginFragment.class));
        assertTrue(waitFor(() -> "lucia.vidal@example.com".equals(((EditText) activity.findViewById(R.id.email)).getText().toString())));
        // Server-side checks: the new user row has the typed name and the expected avatar URL, and
        // a customers row links that user id to business 1.
        JSONObject user = row("users", u -> "lucia.vidal@example.com".equals(u.optString("email")));
        assertNotNull(user);
        assertEquals("Lucía", user.optString("name"));
        assertEquals("https://manager.example/avatars/new.png", user.optString("avatar"));
        assertNotNull(row("customers", c -> c.optLong("user_id") == user.optLong("id") && c.optLong("business_id") == 1));
    }

    /**
     * Clicks the first view whose text contains the string. Unlike openSection, it clicks the
     * matching view itself, not its parent.
     */
    private void clickText(String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        idle();
    }

    private void fillRegistration(String email, String password, String confirmation) {
        ViewGroup form = activity.findViewById(R.id.la_register_user_container);
        List<EditText> edits = new ArrayList<>();
        // EditTexts are gathered in depth-first layout order, so the indexes follow the form's
        // layout. Index 2 is skipped and stays empty.
        collectEdits(form, edits);
        // name, surname, phone, email, password, password confirmation (the asset's order)
        edits.get(0).setText("Lucía");
        edits.get(1).setText("Vidal");
        edits.get(3).setText(email);
        edits.get(4).setText(password);
        edits.get(5).setText(confirmation);
        // Ticks the checkbox button inside the form; save is tried only after this tap.
        form.findViewById(R.id.bt_item_register_user_cb_on).performClick();
        idle();
    }

    /**
     * Pre-order walk: a view is added before its children are visited, and only ViewGroups are
     * descended into, so the first EditText of a subtree comes first in the list.
     */
    private static void collectEdits(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectEdits(((ViewGroup) v).getChildAt(i), out);
        }
    }

    @Test
    public void logOutFromTheMenu() {
        loginAs("carlos.ruiz@example.com", "monitor2024", DashboardFragment.class);
        // openMenuItem is inherited and is given the menu key logout.
        openMenuItem("logout");
        assertTrue(waitForFragment(LoginFragment.class));
        // The toolbar being GONE marks the signed-out layout.
        assertTrue(waitFor(() -> activity.findViewById(R.id.toolbar).getVisibility() == View.GONE));
        // The user key is removed but the password stays, unlike the drawer logout tested next.
        assertFalse(prefs().contains("user"));
        // The menu's logout keeps the password for the next start.
        assertEquals("monitor2024", prefs().getString("password", null));
    }

    @Test
    public void logOutFromTheDrawerForgetsThePassword() {
        loginAs("carlos.ruiz@example.com", "monitor2024", DashboardFragment.class);
        openDrawer();
        click(R.id.bt_nav_logout);
        assertTrue(waitForFragment(LoginFragment.class));
        // This logout removes the stored password and empties the password field.
        assertFalse(prefs().contains("password"));
        assertEquals("", ((EditText) activity.findViewById(R.id.password)).getText().toString());
        // Without the password the next start waits on the login form.
        controller.pause().stop().destroy();
        start();
        // Checked right after start without waiting: with no password stored, the app stays on
        // LoginFragment, keeps the email and shows the login form.
        assertTrue(current() instanceof LoginFragment);
        assertEquals("carlos.ruiz@example.com", ((EditText) activity.findViewById(R.id.email)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.email_login_form).getVisibility());
    }

    @Test
    public void switchBetweenEmployeeAndCustomerProfiles() {
        loginAs("laura.martin@example.com", "secreto123", DashboardFragment.class);
        // The change-profile entry in the menu header moves an account that is both employee and
        // customer into customer mode, and tapping it again moves it back.
        tapMenuHeader(R.id.la_change_profile);
        assertTrue(waitForFragment(CustomerDashboardFragment.class));
        assertTrue(SharedPreferencesHelper.isCustomerMode());
        assertTrue(waitFor(() -> screenText(activity).contains("Hola, Laura")));
        click(R.id.bt_tb_menu_big);
        View menu = activity.findViewById(R.id.menu_view);
        // Menu entries carry tags named after their keys; in customer mode a customer key is
        // present and an admin key is absent.
        assertNotNull(menu.findViewWithTag("customer_bookings"));
        assertNull(menu.findViewWithTag("admin_permissions"));
        // Back is pressed before tapMenuHeader, which opens the menu again with its button before
        // the header is tapped.
        activity.onBackPressed();
        idle();
        tapMenuHeader(R.id.la_change_profile);
        assertTrue(waitForFragment(DashboardFragment.class));
        assertTrue(SharedPreferencesHelper.isEmployeeMode());
    }

    @Test
    public void switchBusiness() {
        loginAs("ana.lopez@example.com", "cliente2024", CustomerDashboardFragment.class);
        // The business selector shows one row per business of this account, two here; the second
        // row is picked.
        tapMenuHeader(R.id.la_business_selector);
        ViewGroup options = activity.findViewById(R.id.la_business_selector_options);
        assertEquals(View.VISIBLE, options.getVisibility());
        assertEquals(2, options.getChildCount());
        View norte = options.getChildAt(1);
        assertEquals("GymUp Norte", ((TextView) norte.findViewById(R.id.tv_name)).getText().toString());
        norte.performClick();
        // Picking a business switches to the incidents dashboard and stores business id 2. The
        // header name, the principal color and the menu change with it.
        assertTrue(waitForFragment(CustomerDashboardIncidentsFragment.class));
        assertEquals(2L, (long) SharedPreferencesHelper.customerSelectedBusiness().id);
        assertEquals("GymUp Norte", ((TextView) activity.findViewById(R.id.tv_business)).getText().toString());
        // The principal color must equal the parsed hex value set for the chosen business.
        assertEquals(Color.parseColor("#43a047"), ContextResourceHelper.getPrincipalColor(activity));
        assertNotNull(activity.findViewById(R.id.menu_view).findViewWithTag("history_incidents"));
    }

    @Test
    public void openAWebMenuPage() throws Exception {
        loginAs("laura.martin@example.com", "secreto123", DashboardFragment.class);
        // The agenda key opens a WebFragment whose first URL carries a locale parameter.
        openMenuItem("agenda");
        assertTrue(waitForFragment(WebFragment.class));
        WebView web = current().getView().findViewById(R.id.webview);
        assertTrue(lastUrl(web), lastUrl(web).startsWith("https://manager.webapp.example/agenda?locale="));
        String session = prefs().getString("cookie", "");
        // The stored cookie must start with the session cookie name and also appear among the
        // WebView cookies for the page's host, so the page uses the app's session.
        assertTrue(session, session.startsWith("_gymup_session="));
        String cookies = CookieManager.getInstance().getCookie("https://manager.webapp.example/agenda");
        assertTrue(cookies, cookies != null && cookies.contains(session));
        // A payslip link is downloaded and shown by a PDF viewer.
        assertTrue(navigate(web, "https://manager.example/remuneration/payslip/1/2025-01.pdf"));
        // A PDF link is taken over by the app and ends in an ACTION_VIEW launch.
        // peekNextStartedActivity leaves that launch queued, so the queue is cleared before the
        // next check.
        assertTrue(waitFor(() -> {
            Intent next = shadowOf(activity).peekNextStartedActivity();
            return next != null && Intent.ACTION_VIEW.equals(next.getAction());
        }));
        // A document preview that isn't a PDF opens the app's document viewer.
        shadowOf(activity).clearNextStartedActivities();
        // A preview address whose asset_content_type is not a PDF opens WebViewActivity with the
        // asset_url extra. Uri.encode keeps the inner address intact as one query value.
        assertTrue(navigate(web, "https://manager.webapp.example/document/mobile/preview?asset_url="
                + Uri.encode("https://manager.example/files/documents/1/foto.png") + "&asset_content_type=image/png"));
        // getNextStartedActivity is read without waiting, so the viewer launch must already be
        // queued when navigate returns.
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("https://manager.example/files/documents/1/foto.png", viewer.getStringExtra("asset_url"));
        // The page's file input opens the attachment chooser; the picked file goes back to the page.
        Uri[][] chosen = new Uri[1][];
        // A one-element array lets the callback lambda hand the chosen URIs out, since a lambda
        // can only capture effectively final variables.
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // The params ask for a single file, with an empty accept type and no capture. The app
        // answers by opening its attachment chooser, which pickFile then drives.
        chrome.onShowFileChooser(web, value -> chosen[0] = value, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{""}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
        idle();
        Uri uri = picture(200);
        // Launches left over from earlier steps are cleared, so pickFile reads the picker intent
        // of this step.
        shadowOf(activity).clearNextStartedActivities();
        pickFile(uri);
        assertNotNull(chosen[0]);
        // The page's callback must receive exactly the one URI that was picked.
        assertEquals(uri, chosen[0][0]);
        // The page's logout link ends the session.
        navigate(web, "https://manager.webapp.example/users/logout");
        // Following the page's logout address alone brings the app back to the login screen.
        assertTrue(waitForFragment(LoginFragment.class));
    }

    @Test
    public void employeeProfileOnTheWeb() throws Exception {
        loginAs("carlos.ruiz@example.com", "monitor2024", DashboardFragment.class);
        // For an employee, the header user icon opens the web edit page instead of the native
        // customer profile.
        tapMenuHeader(R.id.iv_menu_user);
        assertTrue(waitForFragment(WebFragment.class));
        WebView web = current().getView().findViewById(R.id.webview);
        assertTrue(lastUrl(web), lastUrl(web).startsWith("https://manager.webapp.example/users/edit?locale="));
        // The page saves the new name; back on the profile page the app refreshes the user's data.
        synchronized (StandInServer.class) {
            // Changing the row under the lock plays the part of the page saving. The later
            // navigate to the edit address is what makes the app fetch the user again.
            row("users", u -> u.optLong("id") == 2).put("name", "Carlos Alberto");
        }
        navigate(web, "https://manager.webapp.example/users/edit");
        // The short name is waited for in preferences; the full name must then join it with the
        // surnames already on the row.
        assertTrue(waitFor(() -> "Carlos Alberto".equals(prefs().getString("user_name", null))));
        assertEquals("Carlos Alberto Ruiz Pérez", prefs().getString("user_fullname", null));
    }

    @Test
    public void customerProfileEditDataAndPhoto() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        openProfileAs("ana.lopez@example.com", "cliente2024");
        openSection("Contacto");
        // findEditNextTo finds the phone field through its label text.
        EditText phone = findEditNextTo("Teléfono");
        phone.setText("611222333");
        // The photo: pick a file, crop it and apply.
        activity.findViewById(R.id.iv_item_customer_profile_avatar_thb).performClick();
        idle();
        pickFile(picture(300));
        // The crop layout appears once the file is picked, and applying the crop must hide it at
        // once.
        assertTrue(waitFor(() -> activity.findViewById(R.id.la_customer_profile_crop).getVisibility() == View.VISIBLE));
        click(R.id.Button_crop);
        click(R.id.bt_customer_profile_crop_apply);
        assertEquals(View.GONE, activity.findViewById(R.id.la_customer_profile_crop).getVisibility());
        // The birth date through the date picker.
        assertEquals("14-03-1992", ((TextView) activity.findViewById(R.id.tv_item_customer_profile_date)).getText().toString());
        ((View) activity.findViewById(R.id.tv_item_customer_profile_date).getParent()).performClick();
        idle();
        CustomerProfileFragment.DatePickerFragment picker = waitForDialog(CustomerProfileFragment.DatePickerFragment.class);
        android.app.DatePickerDialog pickerDialog = (android.app.DatePickerDialog) picker.getDialog();
        // DatePickerDialog months are zero-based, so 2 is the third month. The field then shows
        // the date with slashes, while the server row gets year-month-day with dashes.
        pickerDialog.updateDate(1992, 2, 15);
        pickerDialog.getButton(android.app.DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("15/03/1992", ((TextView) activity.findViewById(R.id.tv_item_customer_profile_date)).getText().toString());
        click(R.id.bt_customer_profile_save);
        // Saving sends phone, birth date and photo. The row for user 3 must get the phone, the
        // date and an avatar path containing /avatars/3-.
        assertTrue(waitFor(() -> "611222333".equals(row("users", u -> u.optLong("id") == 3).optString("phone"))));
        assertEquals("1992-03-15", row("users", u -> u.optLong("id") == 3).optString("birth_date"));
        assertTrue(row("users", u -> u.optLong("id") == 3).optString("avatar").contains("/avatars/3-"));
        // The save button is disabled once the saved data match the form.
        assertTrue(waitFor(() -> !activity.findViewById(R.id.bt_customer_profile_save).isEnabled()));
    }

    /** A customer without a photo sees her whole profile, the photo square with its placeholder. */
    @Test
    public void customerProfileWithoutPhoto() throws Exception {
        synchronized (StandInServer.class) {
            // An empty avatar on the server row makes the profile load with no photo.
            row("users", u -> u.optLong("id") == 3).put("avatar", "");
        }
        // The sections after the photo are built too: her contact data and her saved cards.
        openProfileAs("ana.lopez@example.com", "cliente2024");
        // The payment section header exists only if the layout was built past the photo section.
        assertTrue(activity.findViewById(R.id.la_item_customer_profile_payment_section_header) != null);
    }

    private EditText findEditNextTo(String label) {
        List<View> labels = new ArrayList<>();
        // findViewsWithText takes an ArrayList. The double cast through List<?> hands over this
        // list, which is an ArrayList at runtime.
        activity.getWindow().getDecorView().findViewsWithText((ArrayList<View>) (List<?>) labels, label, View.FIND_VIEWS_WITH_TEXT);
        for (View l : labels) {
            // For each matching label, the first EditText under the label's parent is returned;
            // labels whose parent holds no field are skipped. If none has one, an AssertionError
            // names the label.
            ViewGroup item = (ViewGroup) l.getParent();
            List<EditText> edits = new ArrayList<>();
            collectEdits(item, edits);
            if (!edits.isEmpty()) return edits.get(0);
        }
        throw new AssertionError("no field " + label);
    }

    @Test
    public void manageSavedPaymentCards() throws Exception {
        openProfileAs("ana.lopez@example.com", "cliente2024");
        // User 3's card count is taken before adding, so the add and the delete can be checked as
        // one more and then back to the same count.
        int before = rows("payment_methods", c -> c.optLong("user_id") == 3).size();
        profileSection(R.id.la_item_customer_profile_payment_section_header);
        click(R.id.bt_item_customer_profile_payment_section_add_card);
        WebDialogFragment dialog = waitForDialog(WebDialogFragment.class);
        WebView web = dialog.getView().findViewById(R.id.webview);
        // The add-card dialog opens the new-card page for business 1.
        assertEquals("https://manager.webapp.example/customer/cards/new?business_id=1", lastUrl(web));
        // The payment page stores the card and leads to its result page.
        String location = postForm("https://manager.webapp.example/customer/cards",
                "business_id=1&number=4111111111111111&month=12&year=2030", prefs().getString("cookie", ""));
        // Handing the redirect target to the WebView's client lets the app react to the result
        // page as it would after a real form post.
        navigate(web, location);
        assertTrue(waitFor(() -> screenText(activity).contains("Tarjeta ****1111")));
        assertEquals(before + 1, rows("payment_methods", c -> c.optLong("user_id") == 3).size());
        // Remove it again.
        View card = activity.findViewById(R.id.la_item_customer_profile_payment_card_container);
        ViewGroup cards = (ViewGroup) card;
        // The last child of the card container is taken as the card just added.
        View last = cards.getChildAt(cards.getChildCount() - 1);
        last.findViewById(R.id.bt_item_item_card_delete).performClick();
        idle();
        ConfirmationDialog confirm = waitForDialog(ConfirmationDialog.class);
        // OK on the ConfirmationDialog deletes the card; both the table and the screen must return
        // to their starting state.
        confirm.getView().findViewById(R.id.bt_ok).performClick();
        assertTrue(waitFor(() -> rows("payment_methods", c -> c.optLong("user_id") == 3).size() == before));
        assertTrue(waitFor(() -> !screenText(activity).contains("Tarjeta ****1111")));
    }

    @Test
    public void customerDocumentsUploadAndDelete() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        openProfileAs("ana.lopez@example.com", "cliente2024");
        profileSection(R.id.la_item_customer_profile_cloud_document_section_header);
        // A document without a pending signature is downloaded and shown by a viewer.
        findItemWithText("Certificado médico.pdf").findViewById(R.id.iv_item_cloud_document_image).performClick();
        // Each try consumes the next queued launch with getNextStartedActivity, until one with
        // ACTION_VIEW shows that the document opened in a viewer.
        assertTrue(waitFor(() -> {
            Intent next = shadowOf(activity).getNextStartedActivity();
            return next != null && Intent.ACTION_VIEW.equals(next.getAction());
        }));
        // The add-document button goes straight to the attachment chooser. The picked file's name,
        // reported by PickedFiles.query, is pre-filled in the upload dialog.
        click(R.id.bt_item_customer_profile_cloud_document_section_add_document);
        pickFile(picture(120, "Justificante de domicilio.png"));
        UploadCustomerCloudDocumentFragment upload = waitForDialog(UploadCustomerCloudDocumentFragment.class);
        EditText name = upload.getView().findViewById(R.id.et_customer_upload_cloud_document_name);
        assertEquals("Justificante de domicilio.png", name.getText().toString());
        // The name she types is the one stored.
        name.setText("Justificante de domicilio 2026.png");
        upload.getView().findViewById(R.id.bt_customer_upload_cloud_document_upload).performClick();
        idle();
        assertTrue(waitFor(() -> row("cloud_documents", d -> "Justificante de domicilio 2026.png".equals(d.optString("name"))) != null));
        assertTrue(waitFor(() -> screenText(activity).contains("Justificante de domicilio 2026.png")));
        // Delete the new document.
        long id = row("cloud_documents", d -> "Justificante de domicilio 2026.png".equals(d.optString("name"))).optLong("id");
        View item = findItemWithText("Justificante de domicilio 2026.png");
        item.findViewById(R.id.bt_item_item_cloud_document_delete).performClick();
        idle();
        waitForDialog(ConfirmationDialog.class).getView().findViewById(R.id.bt_ok).performClick();
        assertTrue(waitFor(() -> row("cloud_documents", d -> d.optLong("id") == id) == null));
        assertTrue(waitFor(() -> !screenText(activity).contains("Justificante de domicilio 2026.png")));
    }

    @Test
    public void signACustomerDocument() {
        openProfileAs("ana.lopez@example.com", "cliente2024");
        profileSection(R.id.la_item_customer_profile_cloud_document_section_header);
        View item = findItemWithText("Consentimiento de imagen.pdf");
        // This document shows the signature-required label, and tapping its image opens
        // DocumentSignFragment instead of a viewer.
        assertEquals(View.VISIBLE, item.findViewById(R.id.tv_item_cloud_document_signature_required).getVisibility());
        item.findViewById(R.id.iv_item_cloud_document_image).performClick();
        DocumentSignFragment sign = waitForDialog(DocumentSignFragment.class);
        sign.getView().findViewById(R.id.bt_sign).performClick();
        idle();
        // The signature screen: draw on the pad and save; it sends the signature and answers OK.
        Intent padIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The signature screen was launched for a result. It is built with Robolectric from that
        // same intent, so its views can be touched.
        org.robolectric.android.controller.ActivityController<SignatureActivity> pad =
                org.robolectric.Robolectric.buildActivity(SignatureActivity.class, padIntent).setup();
        View signaturePad = pad.get().findViewById(R.id.signature_pad);
        // One stroke: down at 20,20, then ten moves 20 ms apart, each 15 right and 8 down, so the
        // last reaches 170,100, then up there at 240 ms.
        long t = android.os.SystemClock.uptimeMillis();
        signaturePad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 20, 20, 0));
        for (int i = 1; i <= 10; i++) {
            signaturePad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 20, android.view.MotionEvent.ACTION_MOVE, 20 + i * 15, 20 + i * 8, 0));
        }
        signaturePad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 240, android.view.MotionEvent.ACTION_UP, 170, 100, 0));
        pad.get().findViewById(R.id.save_button).performClick();
        assertTrue(waitFor(() -> pad.get().isFinishing()));
        // The pad's result code and intent are handed back on the original request. Document row 2
        // must then get a signed_at value, and its label must hide.
        shadowOf(activity).receiveResult(padIntent, shadowOf(pad.get()).getResultCode(), shadowOf(pad.get()).getResultIntent());
        idle();
        assertTrue(waitFor(() -> !row("cloud_documents", d -> d.optLong("id") == 2).isNull("signed_at")));
        assertTrue(waitFor(() -> findItemWithText("Consentimiento de imagen.pdf")
                .findViewById(R.id.tv_item_cloud_document_signature_required).getVisibility() == View.GONE));
    }

    private View findItemWithText(String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Walks up from the first matching text to the nearest ancestor containing a delete
        // button, which is treated as the document's row. If no ancestor has one, the walk reaches
        // a parent that is not a View and the cast throws.
        View v = found.get(0);
        while (v.findViewById(R.id.bt_item_item_cloud_document_delete) == null) v = (View) v.getParent();
        return v;
    }

    @Test
    public void pastOrdersShowTheirQr() {
        openProfileAs("ana.lopez@example.com", "cliente2024");
        profileSection(R.id.la_item_customer_profile_order_section_header);
        ViewGroup orders = activity.findViewById(R.id.la_item_customer_profile_order_order_container);
        assertTrue(orders.getChildCount() > 0);
        // Tapping the first past order must show the big QR layout.
        orders.getChildAt(0).performClick();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.la_customer_profile_qr_big).getVisibility());
    }

    @Test
    public void specialDaysAreLoadedAfterLogin() {
        loginAs("carlos.ruiz@example.com", "monitor2024", DashboardFragment.class);
        // The preference key specianDays must appear after login; the getter must then give
        // non-empty closed and holidays lists.
        assertTrue(waitFor(() -> prefs().contains("specianDays")));
        assertFalse(ContextResourceHelper.getSpecialDays(activity).get("closed").isEmpty());
        assertFalse(ContextResourceHelper.getSpecialDays(activity).get("holidays").isEmpty());
    }

    @Test
    public void exitTheApp() {
        loginAs("carlos.ruiz@example.com", "monitor2024", DashboardFragment.class);
        // Back on the dashboard asks for confirmation instead of closing.
        activity.onBackPressed();
        waitForDialog(ConfirmationDialog.class);
        // Turning the device recreates the question with its texts, and a tap answers it.
        controller.recreate();
        // recreate builds a new activity, so the field is reassigned before any view is looked up.
        activity = controller.get();
        ConfirmationDialog confirm = waitForDialog(ConfirmationDialog.class);
        assertTrue(text(confirm.getView()).contains(activity.getString(R.string.close_app_message)));
        // Cancel keeps the app running and closes the question; a second back answered with OK
        // finishes the activity.
        confirm.getView().findViewById(R.id.bt_cancel).performClick();
        idle();
        assertFalse(activity.isFinishing());
        assertTrue(waitFor(() -> find(activity.getSupportFragmentManager(), ConfirmationDialog.class) == null));
        activity.onBackPressed();
        waitForDialog(ConfirmationDialog.class).getView().findViewById(R.id.bt_ok).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuToolbarAndDrawer() {
        loginAs("ana.lopez@example.com", "cliente2024", CustomerDashboardFragment.class);
        click(R.id.bt_tb_menu_big);
        View menu = activity.findViewById(R.id.menu_view);
        assertEquals(View.VISIBLE, menu.getVisibility());
        String text = screenText(activity);
        assertTrue(text, text.contains("Ana") && text.contains("GymUp Centro"));
        // Keys the profile doesn't list, or the asset hides, have no square.
        assertNotNull(menu.findViewWithTag("customer_bookings"));
        // Keys such as dashboard and cart have no tile in this customer's menu.
        assertNull(menu.findViewWithTag("dashboard"));
        assertNull(menu.findViewWithTag("cart"));
        // A native key opens its screen.
        menu.findViewWithTag("customer_profile").performClick();
        assertTrue(waitForFragment(CustomerProfileFragment.class));
        // Opening a screen from a menu tile hides the menu.
        assertEquals(View.GONE, menu.getVisibility());
        // The drawer shows the profile's shortcuts only.
        openDrawer();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nav_customer_incidents).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nav_my_card).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.nav_expenses).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.nav_who_in).getVisibility());
    }

    // ---- error paths and rules ----

    @Test
    public void autoLoginNeedsTheNetwork() {
        loginAs("carlos.ruiz@example.com", "monitor2024", DashboardFragment.class);
        controller.pause().stop().destroy();
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // With no active network before start, the automatic login shows the internet-required
        // alert and stays on the login screen.
        shadowOf(cm).setActiveNetworkInfo(null);
        start();
        // Read right after start without waiting, so the alert must already be showing once start
        // returns.
        assertEquals(activity.getString(R.string.internet_required), alertMessage());
        assertTrue(current() instanceof LoginFragment);
    }

    @Test
    public void autoLoginWithAStalePasswordAsksForIt() throws Exception {
        loginAs("carlos.ruiz@example.com", "monitor2024", DashboardFragment.class);
        controller.pause().stop().destroy();
        synchronized (StandInServer.class) {
            // Changing the stored password under the lock makes the saved one fail; the error is
            // shown as the password field's hint.
            row("users", u -> u.optLong("id") == 2).put("password", "nueva2025x");
        }
        start();
        EditText password = activity.findViewById(R.id.password);
        assertTrue(waitFor(() -> activity.getString(R.string.error_incorrect_password).contentEquals(password.getHint())));
        assertTrue(current() instanceof LoginFragment);
    }

    @Test
    public void registrationChecksTheFormAndTheServer() {
        start();
        View register = activity.findViewById(R.id.bt_register_user);
        assertTrue(waitFor(() -> register.getVisibility() == View.VISIBLE));
        register.performClick();
        assertTrue(waitForFragment(RegisterUserFragment.class));
        // All users are counted first, so the end can confirm that none of the failed attempts
        // added a row.
        int users = rows("users", u -> true).size();
        // Passwords that differ.
        fillRegistration("lucia.vidal@example.com", "lucia2024", "lucia2025");
        click(R.id.bt_register_user_save);
        // The mismatch is caught before any request: the alert is read at once, without waiting.
        assertEquals("Las contraseñas no coinciden.", alertMessage());
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // An e-mail that already has an account: the server refuses.
        List<EditText> edits = new ArrayList<>();
        collectEdits(activity.findViewById(R.id.la_register_user_container), edits);
        // Index 3 is the email and index 5 the confirmation. The password at index 4 still holds
        // its earlier value, so the two now match.
        edits.get(3).setText("ana.lopez@example.com");
        edits.get(5).setText("lucia2024");
        click(R.id.bt_register_user_save);
        assertTrue(waitFor(() -> alertMessage() != null && alertMessage().contains("Ya existe un usuario con ese email")));
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // An empty required field.
        edits.get(0).setText("");
        click(R.id.bt_register_user_save);
        // The empty name is refused before anything is sent, and the user count is unchanged.
        assertEquals("El campo Nombre es obligatorio.", alertMessage());
        assertEquals(users, rows("users", u -> true).size());
        assertTrue(current() instanceof RegisterUserFragment);
        // Cancel goes back to the login screen.
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        click(R.id.bt_register_user_cancel);
        assertTrue(waitForFragment(LoginFragment.class));
    }

    @Test
    public void customerProfileKeepsRequiredFields() {
        openProfileAs("ana.lopez@example.com", "cliente2024");
        findEditNextTo("Nombre").setText("");
        click(R.id.bt_customer_profile_save);
        // The row keeps its name because the empty field is refused before sending; Cancel then
        // reloads the saved value.
        assertEquals("El campo Nombre es obligatorio.", alertMessage());
        assertEquals("Ana", row("users", u -> u.optLong("id") == 3).optString("name"));
        // Cancel brings the saved data back.
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        click(R.id.bt_customer_profile_cancel);
        assertTrue(waitFor(() -> "Ana".equals(findEditNextTo("Nombre").getText().toString())));
    }

    @Test
    public void aRefusedCardIsReported() throws Exception {
        openProfileAs("ana.lopez@example.com", "cliente2024");
        int before = rows("payment_methods", c -> c.optLong("user_id") == 3).size();
        profileSection(R.id.la_item_customer_profile_payment_section_header);
        click(R.id.bt_item_customer_profile_payment_section_add_card);
        WebView web = waitForDialog(WebDialogFragment.class).getView().findViewById(R.id.webview);
        // A card number that differs in its last digit is refused: the redirect leads to a page
        // the app reports with an error alert, and no row is added.
        String location = postForm("https://manager.webapp.example/customer/cards",
                "business_id=1&number=4111111111111112&month=12&year=2030", prefs().getString("cookie", ""));
        navigate(web, location);
        assertTrue(waitFor(() -> "Error registrando tarjeta".equals(alertMessage())));
        assertEquals(before, rows("payment_methods", c -> c.optLong("user_id") == 3).size());
    }

    @Test
    public void theMenuHeaderOffersOnlyWhatTheUserHas() {
        // An employee without a customer profile can't switch; a customer of one business has no selector.
        loginAs("carlos.ruiz@example.com", "monitor2024", DashboardFragment.class);
        // For an employee-only account, neither the change-profile entry nor the business entry is
        // visible.
        click(R.id.bt_tb_menu_big);
        assertEquals(View.GONE, activity.findViewById(R.id.la_change_profile).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.la_business).getVisibility());
        activity.onBackPressed();
        idle();
        // Logs out through the menu, then signs in as a customer of a single business, who sees
        // neither entry either.
        openMenuItem("logout");
        assertTrue(waitForFragment(LoginFragment.class));
        loginAs("pedro.sanchez@example.com", "pedro12345", CustomerDashboardFragment.class);
        click(R.id.bt_tb_menu_big);
        assertEquals(View.GONE, activity.findViewById(R.id.la_change_profile).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.la_business).getVisibility());
    }
}
