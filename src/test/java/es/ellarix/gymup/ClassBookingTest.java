package es.ellarix.gymup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import es.ellarix.gymup.ui.dialog.ConfirmationDialog;
import es.ellarix.gymup.ui.dialog.MessageDialog;
import es.ellarix.gymup.ui.fragments.CustomerSessionsFragment;
import es.ellarix.gymup.ui.fragments.PayOrderFragment;
import es.ellarix.gymup.ui.fragments.UserPinFragment;
import stubs.server.StandInServer;

/** Jobs 57-60: browse and book classes, cancel, waiting list, pay or redeem a booking. */
public class ClassBookingTest extends AppTestCase {

    @Test
    public void bookAClassWithAPass() throws Exception {
        openSessions("ana.lopez@example.com", "cliente2024", 2);
        tapText("Body Pump 1h");
        confirm();
        // The pass the customer owns pays the class: one use less, and the class shows as booked.
        assertTrue(waitFor(() -> row("bookings", b -> b.optLong("session_id") == 3 && b.optLong("user_id") == 3 && b.optInt("status") == 1) != null));
        assertEquals(4, row("customer_passes", p -> p.optLong("id") == 1).optInt("used"));
        assertTrue(screenText(activity) + lastDialog(), pump(() -> screenText(activity).contains("Reservado")));
    }

    @Test
    public void cancelAClassBookingFreesThePlace() throws Exception {
        // Pedro holds one of the two places of tomorrow's Yoga, paid with his pass (1 use taken).
        openSessions("pedro.sanchez@example.com", "pedro12345", 1);
        assertTrue(screenText(activity), pump(() -> screenText(activity).contains("Reservado")));
        tapText("Yoga 1h");
        confirm();
        assertTrue(waitFor(() -> row("bookings", b -> b.optLong("id") == 2).optInt("status") == 2));
        assertEquals(0, row("customer_passes", p -> p.optLong("id") == 2).optInt("used"));
        assertTrue(screenText(activity) + lastDialog(), pump(() -> screenText(activity).contains("1/2")));
    }

    @Test
    public void aFullClassOffersTheWaitingList() throws Exception {
        openSessions("ana.lopez@example.com", "cliente2024", 1);
        tapText("Yoga 1h");
        // Yoga has its two places taken: the dialog offers the waiting list instead of a booking.
        ConfirmationDialog d = dialog(ConfirmationDialog.class);
        assertTrue(viewText(d.getDialog().getWindow().getDecorView()).contains("lista de espera"));
        confirm();
        dialog(MessageDialog.class);
        assertNotNull(row("waiting_list", w -> w.optLong("session_id") == 2 && w.optLong("user_id") == 3));
        assertEquals(2, count("bookings", b -> b.optLong("session_id") == 2 && b.optInt("status") != 2));
    }

    @Test
    public void payAClassWithASavedCardAndPin() throws Exception {
        // Ana's pass is used up, so Body Pump (8 €) is paid: she picks her saved card and types her PIN.
        synchronized (StandInServer.class) {
            row("customer_passes", p -> p.optLong("id") == 1).put("used", 10);
        }
        noBiometrics();
        openSessions("ana.lopez@example.com", "cliente2024", 2);
        tapText("Body Pump 1h");
        confirm();
        PayOrderFragment pay = dialog(PayOrderFragment.class);
        View screen = pay.getDialog().getWindow().getDecorView();
        assertTrue(pump(() -> findText(screen, "VISA ****4242") != null));
        findText(screen, "VISA ****4242").performClick();
        screen.findViewById(R.id.bt_pay_order_pay).performClick();
        idle();
        typePin(dialog(UserPinFragment.class), "2468");
        assertTrue(pump(() -> row("bookings", b -> b.optLong("session_id") == 3 && b.optLong("user_id") == 3).optInt("status") == 1));
        JSONObject order = row("orders", o -> o.optLong("booking_id") == row("bookings", b -> b.optLong("session_id") == 3 && b.optLong("user_id") == 3).optLong("id"));
        assertEquals("paid", order.optString("status"));
        assertTrue(screenText(activity) + lastDialog(), pump(() -> screenText(activity).contains("Reservado")));
    }

    // ---- helpers ----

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

    private void openSessions(String email, String password, int daysAhead) {
        login(email, password);
        assertTrue(waitFor(() -> activity.findViewById(R.id.toolbar).getVisibility() == View.VISIBLE));
        openMenuItem("customer_sessions");
        assertTrue(waitForFragment(CustomerSessionsFragment.class));
        assertTrue(screenText(activity), pump(() -> activity.findViewById(R.id.bt_calendar_picker_next) != null));
        for (int i = 0; i < daysAhead; i++) {
            click(R.id.bt_calendar_picker_next);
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

    static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Taps the view (or its nearest clickable parent) that shows this text on the current screen. */
    protected void tapText(String text) {
        assertTrue(text + " not on screen: " + screenText(activity), pump(() -> findText(activity.getWindow().getDecorView(), text) != null));
        View v = findText(activity.getWindow().getDecorView(), text);
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        idle();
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

    private <T> T find(Class<T> type) {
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
}
