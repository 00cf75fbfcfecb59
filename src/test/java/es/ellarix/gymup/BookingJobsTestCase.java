package es.ellarix.gymup;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import es.ellarix.gymup.ui.dialog.ConfirmationDialog;
import es.ellarix.gymup.ui.fragments.CustomerSessionsFragment;
import es.ellarix.gymup.ui.fragments.UserPinFragment;
import stubs.server.StandInServer;

/** Helpers shared by the tests of classes, bookings and payments. */
public abstract class BookingJobsTestCase extends AppTestCase {

    /** This device has no biometric hardware: payments are confirmed with the PIN. */
    static void noBiometrics() {
        ((org.robolectric.shadows.ShadowBiometricManager) org.robolectric.shadow.api.Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(android.hardware.biometrics.BiometricManager.class))).setCanAuthenticate(false);
    }

    static String lastDialog() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return d == null ? "" : "dialog: " + d.isShowing() + " " + viewText(d.getWindow().getDecorView());
    }

    static void typePin(UserPinFragment pin, String digits) {
        View v = pin.getDialog().getWindow().getDecorView();
        int[] ids = {R.id.bt_user_pin_0, R.id.bt_user_pin_1, R.id.bt_user_pin_2, R.id.bt_user_pin_3, R.id.bt_user_pin_4,
                R.id.bt_user_pin_5, R.id.bt_user_pin_6, R.id.bt_user_pin_7, R.id.bt_user_pin_8, R.id.bt_user_pin_9};
        for (char c : digits.toCharArray()) {
            v.findViewById(ids[c - '0']).performClick();
        }
        // The PIN screen shows its tick for a moment before it lets the payment go on.
        advance(1100);
    }

    protected static int count(String table, java.util.function.Predicate<JSONObject> p) {
        synchronized (StandInServer.class) {
            int n = 0;
            org.json.JSONArray a = StandInServer.data().optJSONArray(table);
            for (int i = 0; a != null && i < a.length(); i++) {
                if (p.test(a.optJSONObject(i))) n++;
            }
            return n;
        }
    }

    /** Logs in and opens the screen of this menu key from the toolbar menu. */
    protected void open(String email, String password, String key, Class<? extends Fragment> screen) {
        login(email, password);
        assertTrue(waitFor(() -> activity.findViewById(R.id.toolbar).getVisibility() == View.VISIBLE));
        openMenuItem(key);
        assertTrue(waitForFragment(screen));
    }

    /** Taps the view with this id in the list row that shows this text. */
    protected void tapInRow(String text, int id) {
        assertTrue(text + " not on screen: " + screenText(activity), pump(() -> findText(activity.getWindow().getDecorView(), text) != null));
        View v = findText(activity.getWindow().getDecorView(), text);
        while (!(v.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            v = (View) v.getParent();
        }
        v.findViewById(id).performClick();
        idle();
    }

    protected void openSessions(String email, String password, int daysAhead) {
        open(email, password, "customer_sessions", CustomerSessionsFragment.class);
        // Today's classes first (the list holds more than its header row), then one day at a time, each
        // once its classes have come (the pull-to-refresh is off while a request runs).
        androidx.recyclerview.widget.RecyclerView list = activity.findViewById(R.id.rv_customer_sessions_sessions);
        assertTrue(screenText(activity), pump(() -> list.getAdapter().getItemCount() > 1
                && activity.findViewById(R.id.bt_calendar_picker_next) != null));
        for (int i = 0; i < daysAhead; i++) {
            click(R.id.bt_calendar_picker_next);
            assertTrue(pump(() -> activity.findViewById(R.id.srl).isEnabled()));
        }
    }

    /** Like waitFor, but lets the clock run too, so that layout passes and timers happen. */
    static boolean pump(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            advance(20);
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** Moves a session so that it runs from now on (the seed's times are times of today). */
    static void startsNow(long sessionId, int minutes) throws Exception {
        java.text.SimpleDateFormat iso = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", java.util.Locale.US);
        long now = System.currentTimeMillis();
        synchronized (StandInServer.class) {
            row("sessions", x -> x.optLong("id") == sessionId).put("start", iso.format(new java.util.Date(now + 60000L)))
                    .put("end", iso.format(new java.util.Date(now + minutes * 60000L)));
        }
    }

    /**
     * Taps the Pádel hours and shows them by court: the first court's free hours of the coming days, so that there are
     * hours to book at any time of day.
     */
    protected void openPadelHours() {
        tapInRow("Pádel", R.id.vg_item_booking_category_hours);
        assertTrue(pump(() -> activity.findViewById(R.id.tv_booking_category_hours_selected_location) != null
                && viewText(activity.findViewById(R.id.tv_booking_category_hours_selected_location)).contains("PISTA")));
        click(R.id.bt_booking_category_by_location);
    }

    /** Taps the Fisioterapia services and picks the 45 min session in this list of services. */
    protected void pickPhysiotherapy45(Class<? extends DialogFragment> services) {
        tapInRow("Fisioterapia", R.id.vg_item_booking_category_service);
        View list = dialog(services).getDialog().getWindow().getDecorView();
        assertTrue(pump(() -> findText(list, "Sesión de fisioterapia 45 min") != null));
        clickable(findText(list, "Sesión de fisioterapia 45 min")).performClick();
        list.findViewById(R.id.bt_booking_service_ok).performClick();
    }

    /** Pumps until the condition holds; otherwise fails showing what the view then shows. */
    static void await(View shown, java.util.function.BooleanSupplier condition) {
        boolean ok = pump(condition);
        assertTrue(viewText(shown) + lastDialog(), ok);
    }

    static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Taps the view (or its nearest clickable parent) that shows this text on the current screen. */
    protected void tapText(String text) {
        assertTrue(text + " not on screen: " + screenText(activity), pump(() -> findText(activity.getWindow().getDecorView(), text) != null));
        clickable(findText(activity.getWindow().getDecorView(), text)).performClick();
        idle();
    }

    /** The view itself, or its nearest parent, that takes taps. */
    static View clickable(View v) {
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        return v;
    }

    static String viewText(View v) {
        StringBuilder sb = new StringBuilder();
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(viewText(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    static View findText(View v, String text) {
        if (v == null || v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText() != null && ((TextView) v).getText().toString().contains(text)) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = findText(g.getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    protected <T extends DialogFragment> T dialog(Class<T> type) {
        assertTrue(type.getSimpleName(), waitFor(() -> find(type) != null));
        return find(type);
    }

    <T> T find(Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** Presses OK on the confirmation dialog that shows. */
    protected void confirm() {
        ConfirmationDialog d = dialog(ConfirmationDialog.class);
        d.getDialog().findViewById(R.id.bt_ok).performClick();
        advance(50);
    }

    protected static JSONObject row(String table, java.util.function.Predicate<JSONObject> p) {
        synchronized (StandInServer.class) {
            JSONObject data = StandInServer.data();
            org.json.JSONArray a = data.optJSONArray(table);
            for (int i = 0; a != null && i < a.length(); i++) {
                if (p.test(a.optJSONObject(i))) return a.optJSONObject(i);
            }
            return null;
        }
    }

    /** Laura opens the QR reader from the side drawer and holds up the QR of this booking. */
    protected View scan(long bookingId, String token) throws Exception {
        String json = "{\"url_preview\": \"/api/v1/bookings/" + bookingId + "/qr_preview?token=" + token
                + "\", \"url_validation\": \"/api/v1/bookings/" + bookingId + "/qr_validate?token=" + token + "\"}";
        java.io.File png = java.io.File.createTempFile("booking-qr", ".png");
        png.deleteOnExit();
        com.google.zxing.common.BitMatrix m = new com.google.zxing.qrcode.QRCodeWriter().encode(json, com.google.zxing.BarcodeFormat.QR_CODE, 400, 400);
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(m.getWidth(), m.getHeight(), java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < m.getWidth(); x++) {
            for (int y = 0; y < m.getHeight(); y++) {
                image.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xffffff);
            }
        }
        javax.imageio.ImageIO.write(image, "png", png);
        // The door sound plays through the device's media player.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(200, 0));
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        login("laura.martin@example.com", "secreto123");
        assertTrue(waitFor(() -> activity.findViewById(R.id.toolbar).getVisibility() == View.VISIBLE));
        click(R.id.bt_tb_side_menu);
        click(R.id.bt_nav_qr_reader);
        es.ellarix.gymup.ui.fragments.BookingQrReaderFragment reader = dialog(es.ellarix.gymup.ui.fragments.BookingQrReaderFragment.class);
        System.setProperty(com.budiyev.android.codescanner.CodeScanner.PICTURE_PROPERTY, png.getPath());
        return reader.getDialog().getWindow().getDecorView();
    }
}
