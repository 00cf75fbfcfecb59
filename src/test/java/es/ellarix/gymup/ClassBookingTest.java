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
    }

    // ---- helpers ----

    private void openSessions(String email, String password, int daysAhead) {
        login(email, password);
        assertTrue(waitFor(() -> activity.findViewById(R.id.toolbar).getVisibility() == View.VISIBLE));
        openMenuItem("customer_sessions");
        assertTrue(waitForFragment(CustomerSessionsFragment.class));
        assertTrue(dump(activity.getWindow().getDecorView(), ""), pump(() -> activity.findViewById(R.id.bt_calendar_picker_next) != null));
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

    static String dump(View v, String ind) {
        StringBuilder sb = new StringBuilder(ind + v.getClass().getSimpleName() + " " + (v.getId() > 0x7f000000 ? v.getResources().getResourceEntryName(v.getId()) : "") + " vis=" + v.getVisibility() + " " + v.getWidth() + "x" + v.getHeight() + "\n");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(dump(((ViewGroup) v).getChildAt(i), ind + "  "));
        return sb.toString();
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
        idle();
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
