/*
 * Drives the notification screens as a user would and checks the outcome both on screen and in the
 * server's JSON tables, which row and viewed read while holding the lock on StandInServer.class.
 * Each test logs in and reaches either the toolbar bell or the menu's list through openList. It
 * then acts on a row and polls with waitFor until the expected fragment, toast or server field
 * appears. tap and swipeLeft send raw touch events instead of calling performClick, so the input
 * goes through the views' own touch handling.
 */
package es.ellarix.gymup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import es.ellarix.gymup.ui.dialog.ConfirmationDialog;
import es.ellarix.gymup.ui.fragments.DashboardFragment;
import es.ellarix.gymup.ui.fragments.MessagesFragment;
import es.ellarix.gymup.ui.fragments.NotificationsFragment;
import es.ellarix.gymup.ui.fragments.PermissionsFragment;
import es.ellarix.gymup.ui.fragments.PopupNotificationFragment;
import es.ellarix.gymup.ui.fragments.WebFragment;
import stubs.server.StandInServer;

/** The notification popup and list with its type filter, and a notification's quick action. */
public class NotificationsTest extends AppTestCase {

    /**
     * Linear scan of the named table for the first object whose "id" equals the given one, or null
     * when none matches. The object returned is the array's own element, so a put on it changes
     * the server's data, as the refused quick-action test relies on.
     */
    private static JSONObject row(String table, long id) {
        synchronized (StandInServer.class) {
            JSONArray a = StandInServer.data().optJSONArray(table);
            for (int i = 0; i < a.length(); i++) {
                if (a.optJSONObject(i).optLong("id") == id) return a.optJSONObject(i);
            }
        }
        return null;
    }

    private static boolean viewed(long notificationId) {
        synchronized (StandInServer.class) {
            // isNull is true both for a missing key and for JSON null, so a notification counts as
            // viewed only once a non-null "viewed" value is stored. The id must exist: a null from
            // row makes this throw NullPointerException.
            return !row("notifications", notificationId).isNull("viewed");
        }
    }

    /** A finger's tap on the view: down and up at the same place. */
    private static void tap(View v) {
        // Both events share the down time t, and the up comes 50 ms later, far short of a long
        // press, at the same point (5, 5). That point is in the view's own coordinates because the
        // events are dispatched to the view itself.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        // A View runs the click for an ACTION_UP as a task posted to the main looper, so the queue
        // is drained before the caller checks the result.
        idle();
    }

    private void openList(String email, String password) {
        login(email, password);
        assertTrue(waitForFragment(DashboardFragment.class));
        openMenuItem("notifications");
        assertTrue(waitForFragment(NotificationsFragment.class));
    }

    private View listRow(String text) {
        // Searches the whole window for a row of the R.id.list list with this text. On failure the
        // assertion message is MessagesTest.dump of the window, so the failure shows what was on
        // screen.
        View row = MessagesTest.row(activity.getWindow().getDecorView(), R.id.list, text);
        assertTrue(MessagesTest.dump(activity.getWindow().getDecorView(), ""), row != null);
        return row;
    }

    @Test
    public void employeeOpensThePopupAndGoesToTheMessage() {
        login("carlos.ruiz@example.com", "monitor2024");
        assertTrue(waitForFragment(DashboardFragment.class));
        // The bell's selected state is awaited before the click; the last test ties it to unread
        // notifications, since marking everything read deselects it.
        assertTrue(waitFor(() -> activity.findViewById(R.id.bt_tb_notifications).isSelected()));
        click(R.id.bt_tb_notifications);
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof PopupNotificationFragment));
        View row = MessagesTest.row(activity.findViewById(R.id.main_container), R.id.list, "Laura Martín: Cambio de horario");
        assertTrue(MessagesTest.dump(activity.getWindow().getDecorView(), ""), row != null);
        row.performClick();
        idle();
        assertTrue(waitForFragment(MessagesFragment.class));
        // Opening notification 1 must also store it as viewed on the server, so the value is
        // polled rather than read once.
        assertTrue(waitFor(() -> viewed(1)));
    }

    @Test
    public void employeeFiltersTheListByTypeAndOpensANotification() {
        openList("carlos.ruiz@example.com", "monitor2024");
        listRow("Vacaciones aceptadas");
        listRow("Nuevo mensaje");
        click(R.id.bt_notifications_selector_title);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.la_notifications_selector_options).getVisibility());
        click(R.id.bt_notifications_selector_messages);
        // The filter is shown to work when the holidays row leaves the list while the message row
        // stays.
        assertTrue(waitFor(() -> !screenText(activity).contains("Vacaciones aceptadas")));
        tap(listRow("Nuevo mensaje"));
        assertTrue(waitForFragment(MessagesFragment.class));
        assertTrue(waitFor(() -> viewed(1)));
    }

    @Test
    public void employeeOpensAHolidaysNotificationOnThePermissionsScreen() {
        openList("carlos.ruiz@example.com", "monitor2024");
        // A holidays notification leads to the permissions screen rather than to messages.
        tap(listRow("Vacaciones aceptadas"));
        assertTrue(waitForFragment(PermissionsFragment.class));
        assertTrue(waitFor(() -> screenText(activity).contains("Carlos Ruiz")));
    }

    @Test
    public void supervisorAcceptsAHolidayRequestFromItsNotification() {
        openList("laura.martin@example.com", "secreto123");
        View row = listRow("Solicitud de vacaciones");
        row.findViewById(R.id.bt_notification_item_fab_neutral).performClick();
        idle();
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog") instanceof ConfirmationDialog));
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getView().findViewById(R.id.bt_ok).performClick();
        // String.valueOf turns a missing toast's null into "null", so the check keeps polling
        // until the success toast appears.
        assertTrue(waitFor(() -> "Solicitud aceptada".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        synchronized (StandInServer.class) {
            // Status 1 is the accepted state, the same value the permissions tests expect after an
            // admin accepts.
            assertEquals(1, row("permissions", 4).optInt("status"));
        }
        assertTrue(waitFor(() -> viewed(3)));
    }

    @Test
    public void adminBellOpensTheNotificationsPage() throws Exception {
        login("laura.martin@example.com", "secreto123");
        assertTrue(waitForFragment(DashboardFragment.class));
        click(R.id.bt_tb_notifications);
        assertTrue(waitForFragment(WebFragment.class));
        // A one-element array lets the lambda below store the WebView it finds, since a lambda can
        // only capture effectively final locals.
        WebView[] web = new WebView[1];
        assertTrue(waitFor(() -> (web[0] = IncidentsTest.find(current().getView(), WebView.class)) != null
                && shadowOf(web[0]).getLastLoadedUrl() != null));
        String url = shadowOf(web[0]).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://manager.webapp.example/notifications?"));
        assertTrue(IncidentsTest.page(url).contains("Solicitud de vacaciones"));
    }

    /** A finger's swipe to the left across the row. */
    private static void swipeLeft(View row) {
        // A leftward swipe of 150 px, from x = 200 to x = 50, over 100 ms, with no ACTION_MOVE
        // between the down and the up.
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 5, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 5, 0));
        idle();
    }

    @Test
    public void employeeSwipesANotificationAwayAndDeletesIt() {
        openList("carlos.ruiz@example.com", "monitor2024");
        // The message first: the row that then shows the holidays notification comes closed.
        View message = listRow("Nuevo mensaje");
        swipeLeft(message);
        message.findViewById(R.id.bt_item_notification_delete).performClick();
        // Deleting sets the notification's "hidden" flag on the server rather than removing it,
        // and the row then leaves the list.
        assertTrue(waitFor(() -> row("notifications", 1).optBoolean("hidden")));
        assertTrue(waitFor(() -> !screenText(activity).contains("Nuevo mensaje")));
        assertEquals(View.GONE, listRow("Vacaciones aceptadas").findViewById(R.id.bt_item_notification_delete).getVisibility());
        View row = listRow("Vacaciones aceptadas");
        swipeLeft(row);
        View delete = row.findViewById(R.id.bt_item_notification_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        assertTrue(waitFor(() -> row("notifications", 2).optBoolean("hidden")));
        assertTrue(waitFor(() -> !screenText(activity).contains("Vacaciones aceptadas")));
    }

    // ---- the server's refusals and answers ----

    @Test
    public void aQuickActionOnAnAlreadyResolvedRequestShowsTheServerAnswer() throws Exception {
        synchronized (StandInServer.class) {
            // Permission 4 is set to status 2 before login, so the quick action reaches a request
            // that is already resolved.
            row("permissions", 4).put("status", 2);
        }
        openList("laura.martin@example.com", "secreto123");
        listRow("Solicitud de vacaciones").findViewById(R.id.bt_notification_item_fab_neutral).performClick();
        idle();
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog") instanceof ConfirmationDialog));
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getView().findViewById(R.id.bt_ok).performClick();
        assertTrue(waitFor(() -> "La solicitud ya estaba resuelta".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))));
        synchronized (StandInServer.class) {
            assertEquals(2, row("permissions", 4).optInt("status"));
        }
    }

    @Test
    public void markingEverythingReadClearsTheUnreadCount() {
        openList("carlos.ruiz@example.com", "monitor2024");
        listRow("Nuevo mensaje");
        click(R.id.bt_notifications_viewed_all);
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog") instanceof ConfirmationDialog));
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getView().findViewById(R.id.bt_ok).performClick();
        assertTrue(waitFor(() -> viewed(1)));
        // With nothing unread, the bell loses its selected state.
        assertTrue(waitFor(() -> !activity.findViewById(R.id.bt_tb_notifications).isSelected()));
    }
}
