/*
 * Drives the replacements inbox through the app's screens as different users, then checks both
 * what the screen shows and the rows in StandInServer.data(), which are read by table and id while
 * holding a lock on StandInServer.class. Each test reaches the inbox through openInbox. It waits
 * for the dashboard, the toolbar, the replacements fragment and a non-empty list, in that order.
 * Rows on screen are found by their title among the list's attached children, and every
 * confirmation goes through the ConfirmationDialog's OK button.
 */
package es.ellarix.gymup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.time.Duration;

import es.ellarix.gymup.ui.dialog.ConfirmationDialog;
import es.ellarix.gymup.ui.fragments.DashboardFragment;
import es.ellarix.gymup.ui.fragments.ReplacementsFragment;
import es.ellarix.gymup.ui.fragments.ScheduleFragment;
import stubs.server.StandInServer;

/** The replacements inbox, where substitution requests are accepted or withdrawn. */
@Config(qualifiers = "w411dp-h4000dp")
public class ReplacementsJobTest extends AppTestCase {

    @Test
    public void acceptAColleaguesReplacementRequest() throws Exception {
        openInbox("marta.gomez@example.com", "monitora2024");
        View row = row("SUSTITUCIÓN DE SPINNING");
        assertNotNull(screenText(activity), row);
        row.findViewById(R.id.bt_item_replacement_accept).performClick();
        idle();
        confirm();
        // The stored request is polled until its state reads 1. Then both its substitute and the
        // session's owner are expected to be id 5.
        assertTrue(waitFor(() -> stored("replacements", 1).optInt("state") == 1));
        assertEquals(5, stored("replacements", 1).getLong("substitute_id"));
        // The class is now Marta's.
        assertEquals(5, stored("sessions", 5).getLong("user_id"));
        // After the reload, the same request shows under a new title with its tick visible.
        assertTrue(waitFor(() -> row("SUSTITUCIÓN ACEPTADA: SPINNING") != null));
        assertEquals(View.VISIBLE, row("SUSTITUCIÓN ACEPTADA: SPINNING").findViewById(R.id.tv_replacement_item_tick).getVisibility());
    }

    @Test
    public void withdrawMyOwnReplacementRequest() throws Exception {
        openInbox("carlos.ruiz@example.com", "monitor2024");
        View row = row("SUSTITUCIÓN DE SPINNING");
        // The request belongs to the logged-in user, so its accept button is hidden and only
        // cancel can be used.
        assertEquals(View.GONE, row.findViewById(R.id.bt_item_replacement_accept).getVisibility());
        row.findViewById(R.id.bt_item_replacement_cancel).performClick();
        idle();
        confirm();
        // Withdrawing stores state 3 and leaves session 5 with user 2, the requester.
        assertTrue(waitFor(() -> stored("replacements", 1).optInt("state") == 3));
        assertEquals(2, stored("sessions", 5).getLong("user_id"));
        // The row stays listed without its cancel button. Both conditions are rechecked on each
        // poll because row() returns null until the reloaded row is laid out.
        assertTrue(waitFor(() -> row("SUSTITUCIÓN DE SPINNING") != null
                && row("SUSTITUCIÓN DE SPINNING").findViewById(R.id.bt_item_replacement_cancel).getVisibility() == View.GONE));
    }

    @Test
    public void theFilterSplitsMyRequestsFromOthers() throws Exception {
        openInbox("laura.martin@example.com", "secreto123");
        assertNotNull(row("SUSTITUCIÓN DE PILATES"));
        assertNotNull(row("SUSTITUCIÓN DE SPINNING"));
        // Each filter is chosen by opening the header first and then clicking one option.
        click(R.id.la_replacemnts_header);
        click(R.id.bt_replacements_my_requests);
        // Laura asked for no replacement.
        assertTrue(waitFor(() -> activity.findViewById(R.id.la_replacements_no_replacements).getVisibility() == View.VISIBLE));
        click(R.id.la_replacemnts_header);
        click(R.id.bt_replacements_other);
        // With the filter for others' requests, exactly two items come back and the empty view is
        // hidden again.
        assertTrue(waitFor(() -> list().getAdapter().getItemCount() == 2));
        assertEquals(View.GONE, activity.findViewById(R.id.la_replacements_no_replacements).getVisibility());
    }

    @Test
    public void leaveTheInboxBeforeItsListComes() throws Exception {
        login("carlos.ruiz@example.com", "monitor2024");
        assertTrue(waitForFragment(DashboardFragment.class));
        assertTrue(waitFor(() -> activity.findViewById(R.id.toolbar).getVisibility() == View.VISIBLE));
        // A slow answer: he is on his schedule before the inbox's list comes.
        synchronized (StandInServer.class) {
            openMenuItem("replacements");
            assertTrue(waitForFragment(ReplacementsFragment.class));
            openMenuItem("schedule");
            assertTrue(waitForFragment(ScheduleFragment.class));
        }
        RecyclerView sessions = activity.findViewById(R.id.rv_schedule_sessions);
        assertTrue(waitFor(() -> sessions.getAdapter() != null && sessions.getAdapter().getItemCount() > 1));
        // For about a second, idle() runs every 10 ms so that a late inbox answer has time to be
        // handled. The schedule must still be the current fragment afterwards.
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(current() instanceof ScheduleFragment);
    }

    // ---- helpers ----

    private void openInbox(String email, String password) {
        login(email, password);
        assertTrue(waitForFragment(DashboardFragment.class));
        assertTrue(waitFor(() -> activity.findViewById(R.id.toolbar).getVisibility() == View.VISIBLE));
        openMenuItem("replacements");
        assertTrue(waitForFragment(ReplacementsFragment.class));
        // The list needs an adapter and at least one item before any row lookup, because row()
        // only sees rows that are already laid out.
        assertTrue(waitFor(() -> list().getAdapter() != null && list().getAdapter().getItemCount() > 0));
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.rv_replacements);
    }

    private void confirm() {
        // A one-element array lets the polling lambda hand the dialog out, since a captured local
        // variable cannot be assigned inside it.
        ConfirmationDialog[] dialog = new ConfirmationDialog[1];
        assertTrue(waitFor(() -> {
            for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
                // Only a dialog whose view already exists is taken, because its OK button is
                // reached through getView().
                if (f instanceof ConfirmationDialog && f.getView() != null) {
                    dialog[0] = (ConfirmationDialog) f;
                    return true;
                }
            }
            return false;
        }));
        dialog[0].getView().findViewById(R.id.bt_ok).performClick();
        idle();
    }

    /** The inbox row whose title reads this. */
    private View row(String title) {
        // Runs 100 ms of main-looper work so that pending layout places the rows. Only attached
        // children are searched, so a row that is not laid out gives null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView rv = list();
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView t = rv.getChildAt(i).findViewById(R.id.tv_replacement_item_title);
            if (t != null && title.contentEquals(t.getText())) return rv.getChildAt(i);
        }
        return null;
    }

    private static JSONObject stored(String table, long id) {
        synchronized (StandInServer.class) {
            // Reads under the same lock as every other access to the data. The matching JSONObject
            // is returned as held in the array, so it reflects later changes. Null means no row
            // has that id.
            JSONArray rows = StandInServer.data().optJSONArray(table);
            for (int i = 0; i < rows.length(); i++) {
                if (rows.optJSONObject(i).optLong("id") == id) return rows.optJSONObject(i);
            }
        }
        return null;
    }
}
