/*
 * Exercises the leave screens end to end: staff request, edit and cancel permissions and browse
 * the calendars, admins act on their team's requests, and form rules and server refusals are
 * checked last. Each test first reshapes the seed by writing the server's "permissions" or
 * "businesses" JSON under a lock on StandInServer.class. It then logs in through openMine or
 * openTeam, drives the UI with tap, pickDay and listRow, and reads the table back with row, find
 * or count. Across the tests, status 0 goes with "pendiente", 1 with "aprobad", 2 with "denegad"
 * and 3 with "cancel".
 */
package es.ellarix.gymup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

import es.ellarix.gymup.ui.fragments.AdminPermissionsFragment;
import es.ellarix.gymup.ui.fragments.DashboardFragment;
import es.ellarix.gymup.ui.fragments.PermissionsCalendarGridFragment;
import es.ellarix.gymup.ui.fragments.PermissionsCalendarListFragment;
import es.ellarix.gymup.ui.fragments.PermissionsConfirmFragment;
import es.ellarix.gymup.ui.fragments.PermissionsConfirmPlpFragment;
import es.ellarix.gymup.ui.fragments.PermissionsFragment;
import es.ellarix.gymup.ui.fragments.SendRejectPermissionMessageFragment;
import es.ellarix.gymup.ui.views.calendar.CalendarDay;
import es.ellarix.gymup.ui.views.calendar.PermissionCalendar;
import stubs.server.StandInServer;

/** Leave, as staff and as admins. */
public class PermissionsTest extends AppTestCase {

    /**
     * The staff account; the permissions it creates carry user_id 2, the id passed to find and
     * count.
     */
    private static final String CARLOS = "carlos.ruiz@example.com";
    /**
     * The account whose menu holds the team's admin_permissions screen.
     */
    private static final String LAURA = "laura.martin@example.com";

    // ---- helpers ----

    private void openAs(String email, String password, String key, Class<?> screen) {
        // Waits for the dashboard and a visible toolbar before opening the menu entry, then for
        // the target fragment and its visible sv view, so callers start on a shown screen.
        login(email, password);
        assertTrue(waitForFragment(DashboardFragment.class));
        assertTrue(waitFor(() -> activity.findViewById(R.id.toolbar).getVisibility() == View.VISIBLE));
        openMenuItem(key);
        assertTrue(waitForFragment(screen));
        assertTrue(waitFor(() -> activity.findViewById(R.id.sv).getVisibility() == View.VISIBLE));
    }

    private void openMine() {
        openAs(CARLOS, "monitor2024", "permissions", PermissionsFragment.class);
    }

    private void openTeam() {
        openAs(LAURA, "secreto123", "admin_permissions", AdminPermissionsFragment.class);
    }

    /** The Monday at least `days` days ahead: clear of the seed's permissions and closed days. */
    private static Calendar mondayAhead(int days) {
        Calendar c = Calendar.getInstance();
        // Worked example: from a Wednesday, days = 28 lands on a Wednesday and the loop adds five
        // more, 33 days ahead. The result is always 28 to 34 days out, at the current time of day,
        // which day() drops.
        c.add(Calendar.DAY_OF_MONTH, days);
        while (c.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) c.add(Calendar.DAY_OF_MONTH, 1);
        return c;
    }

    private static Calendar plus(Calendar c, int days) {
        // Clones first so the caller's Calendar is left unchanged. A negative count goes back: -3
        // from a Monday gives the Friday before.
        Calendar d = (Calendar) c.clone();
        d.add(Calendar.DAY_OF_MONTH, days);
        return d;
    }

    private static String day(Calendar c) {
        // Locale.US keeps ASCII digits whatever the device locale, matching the yyyy-MM-dd strings
        // the server holds in "from" and "to".
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }

    private static JSONObject row(String table, long id) {
        // The null for a missing id is returned inside the lock. The match is the array's own
        // element, so a put on it changes the server data.
        synchronized (StandInServer.class) {
            JSONArray a = StandInServer.data().optJSONArray(table);
            for (int i = 0; i < a.length(); i++) {
                if (a.optJSONObject(i).optLong("id") == id) return a.optJSONObject(i);
            }
            return null;
        }
    }

    /** Moves a seeded permission to other dates (so it falls in the year on screen). */
    private static void moveTo(long id, Calendar from, Calendar to) throws Exception {
        synchronized (StandInServer.class) {
            // The chained puts work because put returns the same object. The id must exist, or
            // row's null makes this throw.
            row("permissions", id).put("from", day(from)).put("to", day(to));
        }
    }

    private DialogFragment dialog(String tag) {
        // Polls until the fragment under this tag is a DialogFragment with a view and a showing
        // Dialog, since a DialogFragment can be added before its window is up. The tag is the
        // failure message.
        assertTrue(tag, waitFor(() -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
            return f instanceof DialogFragment && f.getView() != null && ((DialogFragment) f).getDialog() != null
                    && ((DialogFragment) f).getDialog().isShowing();
        }));
        // Looked up again after the wait because the lambda cannot hand its result out.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static void tap(View root, int id) {
        View v = root.findViewById(id);
        // The id's resource entry name is the failure message, so a missing view names itself;
        // idle then runs whatever the click posted.
        assertNotNull(root.getResources().getResourceEntryName(id), v);
        v.performClick();
        idle();
    }

    /** Taps a day in a calendar view, paging forward until the month that holds it is shown. */
    private static void pickDay(View calendar, Calendar c) {
        // Tiles carry their CalendarDay as tag and findViewWithTag matches by equals, so a freshly
        // built CalendarDay finds the tile. Calendar.MONTH is passed as it comes, zero-based.
        CalendarDay target = CalendarDay.from(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // Pages forward at most 24 times, two years of months, and never back, so the target must
        // be in the shown month or later.
        for (int i = 0; i < 24 && calendar.findViewWithTag(target) == null; i++) {
            View next = calendar.findViewById(R.id.bt_calendar_next);
            // A host header's bt_calendar_next is used when it is visible; otherwise the
            // calendar's own "›" control is searched for.
            if (next == null || next.getVisibility() != View.VISIBLE) next = nextButton(calendar);
            next.performClick();
            idle();
        }
        View tile = calendar.findViewWithTag(target);
        // The assertion turns a failed search into a message naming the wanted date instead of a
        // NullPointerException.
        assertNotNull("tile " + day(c), tile);
        tile.performClick();
        idle();
    }

    /** MaterialCalendarView's own "›" button, when no host header gives one. */
    private static View nextButton(View root) {
        // contentEquals compares the text's characters, so styled text still matches; only a
        // visible view counts.
        if (root instanceof android.widget.TextView && "\u203a".contentEquals(((android.widget.TextView) root).getText())
                && root.getVisibility() == View.VISIBLE) {
            return root;
        }
        // Depth-first over the children: the first match in child order is returned, or null if
        // the subtree has none.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = nextButton(((ViewGroup) root).getChildAt(i));
                if (v != null) return v;
            }
        }
        return null;
    }

    /** The row of the list that shows this text, found by scrolling the RecyclerView to each position. */
    private View listRow(String... texts) {
        // RecyclerView only binds holders for positions near the screen, so each position is
        // scrolled to and the queue idled before findViewHolderForAdapterPosition can return its
        // holder.
        RecyclerView rv = activity.findViewById(R.id.rv_permissions);
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            rv.scrollToPosition(i);
            idle();
            RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(i);
            boolean all = h != null;
            // A row matches only when its holder exists and its text holds every given string; the
            // first such position wins.
            for (String t : texts) all &= h != null && textOf(h.itemView).contains(t);
            if (all) return h.itemView;
        }
        // The failure message lists the wanted texts and everything on screen.
        throw new AssertionError("no row with " + String.join(", ", texts) + " in " + screenText(activity));
    }

    private static String textOf(View v) {
        // Collects every TextView's text depth-first, each followed by a newline. Buttons and
        // EditTexts are TextViews too, so labels and typed text are included.
        StringBuilder sb = new StringBuilder();
        if (v instanceof android.widget.TextView) sb.append(((android.widget.TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(textOf(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    private void showYearOf(Calendar c) {
        // The screen starts on the current year, and each bt_calendar_picker_next click is awaited
        // until the next year's number shows. For a target in this year nothing is clicked.
        int shown = Calendar.getInstance().get(Calendar.YEAR);
        for (; shown < c.get(Calendar.YEAR); shown++) {
            click(R.id.bt_calendar_picker_next);
            // A fresh final copy for each pass, because the lambda cannot capture the changing
            // loop variable.
            final String year = String.valueOf(shown + 1);
            assertTrue(waitFor(() -> screenText(activity).contains(year)));
        }
    }

    private void waitText(String text) {
        // The message is built before waitFor runs, so on failure it shows the screen as it was
        // when the wait began.
        assertTrue(text + " not in:\n" + screenText(activity), waitFor(() -> screenText(activity).contains(text)));
    }

    private static void advance(long ms) {
        // Moves the main looper's clock forward and runs the tasks due by then, which is how
        // delayed work such as the year grid's display happens in these tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // ---- jobs ----

    /** My permissions and balances. */
    @Test
    public void seeMyPermissionsAndBalances() throws Exception {
        Calendar today = Calendar.getInstance();
        // Permission 2 is moved to today so it lies in the year the screen opens on.
        moveTo(2, today, today);
        openMine();
        waitText("Carlos Ruiz");
        String screen = screenText(activity);
        int year = today.get(Calendar.YEAR);
        // The calendar heading names the current year.
        assertTrue(screen, screen.contains("Calendario " + year));
        // The contract's allowances, as "used/total".
        assertTrue(screen, screen.contains("/23") && screen.contains("/2"));
        // Permission 2 is listed as a pending personal days row.
        assertTrue(screen, screen.contains("Días personales pendiente"));
    }

    /** Carlos has the request form open when the system ends the app: back in it, the form closes. */
    @Test
    public void requestFormAfterTheProcessEnds() throws Exception {
        openMine();
        click(R.id.bt_permission_item_request_permissions);
        // Waits until the form is showing before the process is ended.
        dialog("create_permission");
        restoreAfterTheProcessEnds();
        // After the restore, the form's fragment must be gone by tag and the permissions screen
        // shown.
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("create_permission") == null));
        assertTrue(waitForFragment(PermissionsFragment.class));
    }

    /** Laura has the form for her team open when the system ends the app: back in it, the form closes. */
    @Test
    public void adminRequestFormAfterTheProcessEnds() throws Exception {
        openTeam();
        assertTrue(waitFor(() -> {
            // The click sits inside the polled condition, so it is repeated on every poll until
            // the form's fragment exists.
            click(R.id.bt_admin_permission_create_permission);
            return activity.getSupportFragmentManager().findFragmentByTag("create_permission") != null;
        }));
        dialog("create_permission");
        restoreAfterTheProcessEnds();
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("create_permission") == null));
        assertTrue(waitForFragment(AdminPermissionsFragment.class));
    }

    /** Request holidays, Monday to Wednesday. */
    @Test
    public void requestHolidays() throws Exception {
        // Monday to Wednesday, at least 28 days ahead.
        Calendar from = mondayAhead(28);
        Calendar to = plus(from, 2);
        openMine();
        // If that Monday falls in the next year, the list is moved to that year so the final
        // pending row can be found.
        showYearOf(from);
        click(R.id.bt_permission_item_request_permissions);
        View form = dialog("create_permission").getView();
        // The header opens the type options, and the holidays button picks the type.
        tap(form, R.id.la_permissions_create_header);
        tap(form, R.id.bt_permissions_create_holidays);
        // Tapping a date label opens its calendar, which pickDay then works on.
        tap(form, R.id.tv_permissions_create_date_from);
        pickDay(form.findViewById(R.id.v_permissions_create_calendar_from), from);
        tap(form, R.id.tv_permissions_create_date_to);
        pickDay(form.findViewById(R.id.v_permissions_create_calendar_to), to);
        android.widget.TextView days = form.findViewById(R.id.tv_permissions_create_available_days_value);
        // Three requested days, Monday through Wednesday, and an enabled create button are polled
        // together, since both change as the form updates.
        assertTrue(waitFor(() -> "3".contentEquals(days.getText()) && form.findViewById(R.id.bt_permissions_create_create).isEnabled()));
        tap(form, R.id.bt_permissions_create_create);
        // The form closes once the request has gone through.
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("create_permission") == null));
        JSONObject created = null;
        synchronized (StandInServer.class) {
            JSONArray a = StandInServer.data().getJSONArray("permissions");
            for (int i = 0; i < a.length(); i++) {
                JSONObject p = a.getJSONObject(i);
                // A match needs user 2, the HolidaysRequest type and the chosen start date; the
                // scan keeps the last one.
                if (p.optLong("user_id") == 2 && "HolidaysRequest".equals(p.optString("type")) && day(from).equals(p.optString("from"))) {
                    created = p;
                }
            }
        }
        assertNotNull(created);
        assertEquals(day(to), created.getString("to"));
        // A new staff request starts pending, status 0.
        assertEquals(0, created.getInt("status"));
        waitText("Vacaciones pendiente");
    }

    /** Sets a TimeView to that hour as a user does: opens it, steps the hour up from midnight, closes it. */
    private static void setHour(View timeView, int hour) {
        // The first tap on the header opens the time view and the last one closes it.
        tap(timeView, R.id.la_time_hedaer);
        // Stepping starts from hour 0, so hour 9 takes nine taps to reach 09:00.
        for (int h = 0; h < hour; h++) tap(timeView, R.id.bt_time_hour_next);
        tap(timeView, R.id.la_time_hedaer);
    }

    /** Request an extra-hours compensation, 09:00 to 11:00, against the 4 h balance. */
    @Test
    public void requestExtraHoursCompensation() throws Exception {
        Calendar day = mondayAhead(28);
        // Only a start date is picked for this type; the hours give the span.
        View form = openCreate(R.id.bt_permissions_create_ehc);
        tap(form, R.id.tv_permissions_create_date_from);
        pickDay(form.findViewById(R.id.v_permissions_create_calendar_from), day);
        setHour(form.findViewById(R.id.time_permissions_create_start), 9);
        setHour(form.findViewById(R.id.time_permissions_create_end), 11);
        assertTrue(waitFor(() -> form.findViewById(R.id.bt_permissions_create_create).isEnabled()));
        tap(form, R.id.bt_permissions_create_create);
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("create_permission") == null));
        // The server keeps the times as HH:mm strings in from_time and to_time.
        JSONObject created = find(2, "ExtraHoursCompensation", day(day));
        assertNotNull(created);
        assertEquals("09:00", created.getString("from_time"));
        assertEquals("11:00", created.getString("to_time"));
    }

    /** Request paid leave with its reason and a photo of the justification attached. */
    @Test
    public void requestPaidLeaveWithADocument() throws Exception {
        Calendar day = mondayAhead(28);
        View form = openCreate(R.id.bt_permissions_create_plp);
        ((android.widget.EditText) form.findViewById(R.id.et_permissions_create_requested_cause)).setText("Cita médica");
        tap(form, R.id.tv_permissions_create_date_from);
        pickDay(form.findViewById(R.id.v_permissions_create_calendar_from), day);
        // The last child of the documents list is the empty row used to add a file.
        ViewGroup documents = form.findViewById(R.id.la_permissions_create_documents);
        // The camera has never been asked for: the document row asks the system for it.
        documents.getChildAt(documents.getChildCount() - 1).performClick();
        idle();
        // The first permission of the latest system request must be CAMERA; it is then granted
        // before the second click.
        assertEquals(android.Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        // Granted, the document row opens the source chooser; "Archivos" opens the system picker,
        // which hands back a picture.
        documents.getChildAt(documents.getChildCount() - 1).performClick();
        idle();
        Fragment create = activity.getSupportFragmentManager().findFragmentByTag("create_permission");
        // The source chooser is a child fragment of the form, found under "dialog" in the form's
        // own child manager.
        DialogFragment chooser = (DialogFragment) create.getChildFragmentManager().findFragmentByTag("dialog");
        android.widget.ListView sources = ((android.app.AlertDialog) chooser.getDialog()).getListView();
        // Item 1 of the chooser's list is the files source.
        sources.performItemClick(sources.getChildAt(1), 1, 1);
        idle();
        android.net.Uri uri = android.net.Uri.parse("content://com.ellarix.larcosta/cache/justificante.png");
        // The picture is written where the app's provider resolves this Uri, so the app can open
        // it when the result arrives.
        java.io.File picture = providerFile(uri);
        picture.getParentFile().mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
            // A 40 × 40 ARGB_8888 bitmap, written as a PNG at quality 100.
            android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // The picker's intent is the next one started for a result, and it must be
        // ACTION_OPEN_DOCUMENT.
        android.content.Intent picked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(android.content.Intent.ACTION_OPEN_DOCUMENT, picked.getAction());
        // Hands RESULT_OK and the Uri back to the activity, as the picker would.
        shadowOf(activity).receiveResult(picked, android.app.Activity.RESULT_OK, new android.content.Intent().setData(uri));
        idle();
        // The attached file's name shows in the form, and the form can then be sent.
        assertTrue(textOf(form).contains("justificante.png"));
        assertTrue(form.findViewById(R.id.bt_permissions_create_create).isEnabled());
        tap(form, R.id.bt_permissions_create_create);
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("create_permission") == null));
        JSONObject created = find(2, "PaidLeavePermission", day(day));
        assertNotNull(created);
        assertEquals("Cita médica", created.getString("request_reasons"));
        // The first document is sent under the file's name.
        assertEquals("justificante.png", created.getJSONArray("documents").getJSONObject(0).getString("name"));
    }

    /**
     * The file behind a content Uri of the app's FileProvider, as the registered provider resolves
     * it: FileProvider caches its roots statically, and Robolectric gives each test its own data
     * directory, so they may be an earlier test's.
     */
    private File providerFile(android.net.Uri uri) throws Exception {
        // getLocalContentProvider gives the provider object running in this process, the instance
        // whose strategy holds the roots in use.
        Object provider = activity.getContentResolver().acquireContentProviderClient(uri).getLocalContentProvider();
        // mStrategy is a private field of androidx FileProvider, read by reflection; a library
        // build without that field makes getDeclaredField throw NoSuchFieldException.
        java.lang.reflect.Field field = androidx.core.content.FileProvider.class.getDeclaredField("mStrategy");
        field.setAccessible(true);
        Object strategy = field.get(provider);
        // getFileForUri is declared on the strategy's own class, so it is looked up there and made
        // accessible.
        java.lang.reflect.Method method = strategy.getClass().getDeclaredMethod("getFileForUri", android.net.Uri.class);
        method.setAccessible(true);
        return (File) method.invoke(strategy, uri);
    }

    /**
     * Move my pending personal day to another day. The form's balance already counts this day, so
     * one day is all that may be asked; the button is read once the server's count has come.
     */
    @Test
    public void editMyRequest() throws Exception {
        Calendar today = Calendar.getInstance();
        // Permission 2, the pending personal day, is moved to today so it is listed this year.
        moveTo(2, today, today);
        Calendar from = mondayAhead(28);
        // A one-day range: to is the same Calendar object, and nothing changes it.
        Calendar to = from;
        openMine();
        // Tapping the row's header opens the edit form under EDIT_PERMISSION_MODAL.
        listRow("Días personales pendiente").findViewById(R.id.la_permission_item_header).performClick();
        idle();
        View form = dialog("EDIT_PERMISSION_MODAL").getView();
        tap(form, R.id.tv_permissions_edit_date_from);
        pickDay(form.findViewById(R.id.v_permissions_edit_calendar_from), from);
        tap(form, R.id.tv_permissions_edit_date_to);
        pickDay(form.findViewById(R.id.v_permissions_edit_calendar_to), to);
        android.widget.TextView days = form.findViewById(R.id.tv_permissions_edit_requested_days);
        // One requested day and an enabled edit button are polled together.
        assertTrue(waitFor(() -> "1".contentEquals(days.getText()) && form.findViewById(R.id.bt_permissions_edit_edit).isEnabled()));
        tap(form, R.id.bt_permissions_edit_edit);
        // Saving asks for confirmation in a dialog under "dialog".
        tap(dialog("dialog").getView(), R.id.bt_ok);
        // Polls the server's "to" until it carries the new date; the start moves too and the
        // request stays pending.
        assertTrue(waitFor(() -> day(to).equals(row("permissions", 2).optString("to"))));
        assertEquals(day(from), row("permissions", 2).optString("from"));
        assertEquals(0, row("permissions", 2).optInt("status"));
    }

    /** Cancel my pending paid leave. */
    @Test
    public void cancelMyRequest() throws Exception {
        Calendar today = Calendar.getInstance();
        // Permission 3, the pending paid leave, is moved to today so the list shows it.
        moveTo(3, today, today);
        openMine();
        listRow("Permisos retribuidos pendiente").findViewById(R.id.la_permission_item_header).performClick();
        idle();
        View form = dialog("EDIT_PERMISSION_MODAL").getView();
        tap(form, R.id.bt_permissions_edit_cancel);
        tap(dialog("dialog").getView(), R.id.bt_ok);
        // Cancelling sets status 3, and the row's text then changes to its cancelled wording.
        assertTrue(waitFor(() -> row("permissions", 3).optInt("status") == 3));
        waitText("Permisos retribuidos cancel");
    }

    /** Editing my extra-hours compensation shows the extra hours I have left, not my personal days. */
    @Test
    public void editMyCompensationShowsMyHoursLeft() throws Exception {
        Calendar today = Calendar.getInstance();
        synchronized (StandInServer.class) {
            // Before login, permission 2 becomes a one-hour compensation, 09:00 to 10:00.
            row("permissions", 2).put("type", "ExtraHoursCompensation").put("from_time", "09:00").put("to_time", "10:00");
        }
        moveTo(2, today, today);
        openMine();
        listRow("Solicitud de horas libres").findViewById(R.id.la_permission_item_header).performClick();
        idle();
        View form = dialog("EDIT_PERMISSION_MODAL").getView();
        // 4 h of extra hours less the 1 h this request takes; 2 personal days would be the wrong figure.
        String available = ((android.widget.TextView) form.findViewById(R.id.tv_permissions_edit_available_days)).getText().toString();
        // The decimal separator follows the locale, so the pattern takes a dot or a comma.
        assertTrue(available, available.matches("Tienes 3[.,]0 horas disponibles"));
    }

    /** Leaving the year grid before it shows (within its four seconds) takes me back, with no crash. */
    @Test
    public void leavingTheCalendarGridAtOnce() throws Exception {
        openMine();
        click(R.id.bt_permission_item_calendar);
        assertTrue(waitForFragment(PermissionsCalendarGridFragment.class));
        // 500 ms is well inside the grid's delay, so the back tap comes before the grid shows.
        advance(500);
        click(R.id.bt_tb_back_big);
        assertTrue(waitForFragment(PermissionsFragment.class));
        // The remaining delayed work runs after the grid is gone; the permissions screen must then
        // show this year's calendar.
        advance(5000);
        waitText("Calendario " + Calendar.getInstance().get(Calendar.YEAR));
    }

    /** The year grid, a month's list, a range of holidays and a paid-leave day picked and confirmed. */
    @Test
    public void permissionsCalendar() throws Exception {
        Calendar month = Calendar.getInstance();
        // The month list: this month's calendar, holidays chosen, days 3 to 5 and 9 picked, then paid leave on the 12th.
        PermissionCalendar calendar = openThisMonth(month);
        tap(calendar, R.id.bt_holidays);
        // Holidays on days 3, 4, 5 and 9; the mode switches to paid leave just before day 12.
        for (int d : new int[]{3, 4, 5, 9, 12}) {
            if (d == 12) tap(calendar, R.id.bt_plps);
            calendar.findViewWithTag(CalendarDay.from(month.get(Calendar.YEAR), month.get(Calendar.MONTH), d)).performClick();
            idle();
        }
        tap(calendar, R.id.bt_request_permission);
        View confirm = dialog("dialog").getView();
        // Month and year as MM/yyyy, so the texts looked for are 03/MM/yyyy, 05/MM/yyyy and 09/MM.
        String mmyyyy = new SimpleDateFormat("MM/yyyy", Locale.US).format(month.getTime());
        String text = textOf(confirm);
        assertTrue(text, text.contains("03/" + mmyyyy) && text.contains("05/" + mmyyyy)
                && text.contains("09/" + mmyyyy.substring(0, 2)));
        // Four requested days, the 3rd, 4th, 5th and 9th, with the paid-leave day not counted.
        assertEquals("4", ((android.widget.TextView) confirm.findViewById(R.id.tv_permissions_confirm_requested_days_num)).getText().toString());
        // Once the holidays are confirmed, the paid-leave confirm counts the paid-leave day.
        tap(confirm, R.id.bt_permissions_confirm_confirm);
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog") instanceof PermissionsConfirmPlpFragment));
        View plp = dialog("dialog").getView();
        assertEquals("1", ((android.widget.TextView) plp.findViewById(R.id.tv_permissions_confirm_requested_days)).getText().toString());
        // Both confirms are looked up under the same "dialog" tag, and two cancels are taken
        // before no "dialog" fragment remains.
        tap(plp, R.id.bt_permissions_confirm_cancel);
        tap(dialog("dialog").getView(), R.id.bt_permissions_confirm_cancel);
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog") == null));
    }

    /** Carlos is confirming his holidays and paid leave when the system ends the app: he comes back to the month. */
    @Test
    public void confirmDialogsAfterTheProcessEnds() throws Exception {
        Calendar month = Calendar.getInstance();
        PermissionCalendar calendar = openThisMonth(month);
        // A holiday on the 3rd and paid leave on the 12th.
        tap(calendar, R.id.bt_holidays);
        calendar.findViewWithTag(CalendarDay.from(month.get(Calendar.YEAR), month.get(Calendar.MONTH), 3)).performClick();
        tap(calendar, R.id.bt_plps);
        calendar.findViewWithTag(CalendarDay.from(month.get(Calendar.YEAR), month.get(Calendar.MONTH), 12)).performClick();
        idle();
        tap(calendar, R.id.bt_request_permission);
        // Confirming the holidays moves on to the paid-leave confirm, and the process is ended
        // while that confirm is showing.
        tap(dialog("dialog").getView(), R.id.bt_permissions_confirm_confirm);
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog") instanceof PermissionsConfirmPlpFragment));
        dialog("dialog");
        restoreAfterTheProcessEnds();
        // After the restore neither confirm fragment may be shown, and the month list is back.
        assertTrue(waitFor(() -> shownFragment(PermissionsConfirmPlpFragment.class) == null
                && shownFragment(PermissionsConfirmFragment.class) == null));
        assertTrue(waitForFragment(PermissionsCalendarListFragment.class));
    }

    /** From my permissions, the year grid and then this month's list: the month's calendar. */
    private PermissionCalendar openThisMonth(Calendar month) {
        openMine();
        click(R.id.bt_permission_item_calendar);
        assertTrue(waitForFragment(PermissionsCalendarGridFragment.class));
        // The grid shows only after its delay, so the clock is advanced past it before the grid's
        // views are read.
        advance(5000);
        View grid = current().getView();
        CalendarDay first = CalendarDay.from(month.get(Calendar.YEAR), month.get(Calendar.MONTH), 1);
        View monthWidget = null;
        // Month buttons are the touchables with id bt_permission_calendar_min, and their sibling
        // widget holds that month's tiles. The first button whose widget has a tile for day 1 of
        // this month is kept.
        for (View b : grid.getTouchables()) {
            if (b.getId() == R.id.bt_permission_calendar_min) {
                View w = ((ViewGroup) b.getParent()).findViewById(R.id.widget);
                if (w.findViewWithTag(first) != null && monthWidget == null) {
                    monthWidget = b;
                }
            }
        }
        assertNotNull(monthWidget);
        monthWidget.performClick();
        idle();
        assertTrue(waitForFragment(PermissionsCalendarListFragment.class));
        // The month list is delayed too, so the clock is advanced again before its calendars are
        // collected.
        advance(5000);
        return monthCalendar(current().getView(), month.get(Calendar.MONTH));
    }

    private static PermissionCalendar monthCalendar(View root, int month) {
        java.util.List<PermissionCalendar> found = new java.util.ArrayList<>();
        collectCalendars(root, found);
        // The list must hold exactly twelve calendars, indexed by the zero-based Calendar.MONTH,
        // so January is 0.
        assertEquals(12, found.size());
        return found.get(month);
    }

    private static void collectCalendars(View v, java.util.List<PermissionCalendar> out) {
        // Recursion stops at a PermissionCalendar, so a calendar nested inside another is not
        // counted.
        if (v instanceof PermissionCalendar) out.add((PermissionCalendar) v);
        else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectCalendars(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** An admin accepts a pending request. */
    @Test
    public void adminAcceptsRequest() throws Exception {
        Calendar today = Calendar.getInstance();
        // Permission 4, another employee's pending holidays, is moved to today so it is in the
        // team's current list.
        moveTo(4, today, today);
        openTeam();
        View row = listRow("MARTA");
        tap(row, R.id.bt_admin_permission_item_accept);
        tap(dialog("dialog").getView(), R.id.bt_ok);
        // Accepting sets status 1 and stores the accepting admin's full name in "authorizator".
        assertTrue(waitFor(() -> row("permissions", 4).optInt("status") == 1));
        assertEquals("Laura Martín Gil", row("permissions", 4).optString("authorizator"));
        waitText("Vacaciones aprobad");
    }

    /** An admin rejects a pending request. */
    @Test
    public void adminRejectsRequest() throws Exception {
        Calendar today = Calendar.getInstance();
        moveTo(4, today, today);
        openTeam();
        // The "pendiente" text picks the pending row out of that employee's rows.
        tap(listRow("MARTA", "pendiente"), R.id.bt_admin_permission_item_deny);
        tap(dialog("dialog").getView(), R.id.bt_ok);
        assertTrue(waitFor(() -> row("permissions", 4).optInt("status") == 2));
        waitText("Vacaciones denegad");
    }

    /** An admin deletes a pending request. */
    @Test
    public void adminDeletesRequest() throws Exception {
        Calendar today = Calendar.getInstance();
        moveTo(4, today, today);
        openTeam();
        tap(listRow("MARTA", "pendiente"), R.id.bt_admin_permission_item_delete);
        tap(dialog("dialog").getView(), R.id.bt_ok);
        // Deleting removes the object from the server's array, so row returns null.
        assertTrue(waitFor(() -> row("permissions", 4) == null));
    }

    /** An admin books holidays for a member of staff. */
    @Test
    public void adminCreatesPermission() throws Exception {
        Calendar from = mondayAhead(28);
        // Monday to Wednesday, three days, as in the staff request.
        Calendar to = plus(from, 2);
        // Laura's approved day then sits in the same year's list, after where the new one goes.
        moveTo(6, from, from);
        openTeam();
        showYearOf(from);
        assertTrue(waitFor(() -> {
            click(R.id.bt_admin_permission_create_permission);
            return activity.getSupportFragmentManager().findFragmentByTag("create_permission") != null;
        }));
        View form = dialog("create_permission").getView();
        tap(form, R.id.la_admin_permissions_create_header);
        tap(form, R.id.bt_admin_permissions_create_holidays);
        tap(form, R.id.la_admin_permissions_create_user_selector);
        ViewGroup users = form.findViewById(R.id.la_admin_permissions_create_user_selector_options);
        View carlos = null;
        // Keeps the last option whose text holds the staff member's name.
        for (int i = 0; i < users.getChildCount(); i++) {
            if (textOf(users.getChildAt(i)).contains("Carlos Ruiz")) carlos = users.getChildAt(i);
        }
        assertNotNull(textOf(users), carlos);
        carlos.performClick();
        idle();
        tap(form, R.id.tv_admin_permissions_create_date_from);
        pickDay(form.findViewById(R.id.v_admin_permissions_create_calendar_from), from);
        tap(form, R.id.tv_admin_permissions_create_date_to);
        pickDay(form.findViewById(R.id.v_admin_permissions_create_calendar_to), to);
        android.widget.TextView days = form.findViewById(R.id.tv_admin_permissions_create_available_days_value);
        // Three days and an enabled create button are polled together.
        assertTrue(waitFor(() -> "3".contentEquals(days.getText()) && form.findViewById(R.id.bt_admin_permissions_create_create).isEnabled()));
        tap(form, R.id.bt_admin_permissions_create_create);
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("create_permission") == null));
        JSONObject created = find(2, "HolidaysRequest", day(from));
        assertNotNull(created);
        assertEquals(day(to), created.getString("to"));
        // Holidays created by an admin are stored approved, status 1, not pending.
        assertEquals(1, created.getInt("status"));
        // The list, reloaded, shows it in its place.
        SimpleDateFormat dayMonth = new SimpleDateFormat("dd MMMM");
        waitText(dayMonth.format(from.getTime()) + " - " + dayMonth.format(to.getTime()));
    }

    private static JSONObject find(long userId, String type, String from) throws Exception {
        // Returns the first permission matching user, type and start date, or null; getJSONArray
        // throws JSONException if the table is missing.
        synchronized (StandInServer.class) {
            JSONArray a = StandInServer.data().getJSONArray("permissions");
            for (int i = 0; i < a.length(); i++) {
                JSONObject p = a.getJSONObject(i);
                if (p.optLong("user_id") == userId && type.equals(p.optString("type")) && from.equals(p.optString("from"))) {
                    return p;
                }
            }
            return null;
        }
    }

    /** An admin moves a member of staff's approved holidays. */
    @Test
    public void adminEditsPermission() throws Exception {
        Calendar today = Calendar.getInstance();
        // Permission 1, the staff member's approved holidays, is moved to today so it lists this
        // year.
        moveTo(1, today, today);
        Calendar from = mondayAhead(28);
        Calendar to = plus(from, 1);
        openTeam();
        listRow("CARLOS", "aprobad").findViewById(R.id.la_admin_permission_item_header).performClick();
        idle();
        View form = dialog("EDIT_PERMISSION_MODAL").getView();
        // The end is picked before the start, so the range stays in order at each step: first
        // today to the new end, then the new start to that end.
        tap(form, R.id.tv_admin_permissions_edit_date_to);
        pickDay(form.findViewById(R.id.v_admin_permissions_edit_calendar_to), to);
        tap(form, R.id.tv_admin_permissions_edit_date_from);
        pickDay(form.findViewById(R.id.v_admin_permissions_edit_calendar_from), from);
        assertTrue(waitFor(() -> form.findViewById(R.id.bt_admin_permissions_edit_edit).isEnabled()));
        tap(form, R.id.bt_admin_permissions_edit_edit);
        tap(dialog("dialog").getView(), R.id.bt_ok);
        assertTrue(waitFor(() -> day(from).equals(row("permissions", 1).optString("from"))));
        assertEquals(day(to), row("permissions", 1).optString("to"));
    }

    /** An admin extends a temporary incapacitation. */
    @Test
    public void adminExtendsIncapacitation() throws Exception {
        Calendar today = Calendar.getInstance();
        moveTo(5, today, today);
        // The new end is a week after today.
        Calendar to = plus(today, 7);
        openTeam();
        // The "Ampliar" text picks the row that offers the extend button.
        tap(listRow("MARTA", "Ampliar"), R.id.bt_admin_permission_item_extend_permission);
        View form = dialog("dialog").getView();
        tap(form, R.id.tv_permissions_extend_ti_date_to);
        pickDay(form.findViewById(R.id.v_permissions_extend_ti_calendar_to), to);
        tap(form, R.id.bt_permissions_extend_ti_edit);
        assertTrue(waitFor(() -> day(to).equals(row("permissions", 5).optString("to"))));
        // Extending keeps status 1.
        assertEquals(1, row("permissions", 5).optInt("status"));
    }

    /** An admin sends the reason for a rejection. */
    @Test
    public void adminSendsRejectionReason() throws Exception {
        View form = openRejectionReason();
        View send = form.findViewById(R.id.bt_messages_resend_messages_resend);
        // Send stays disabled while the message is empty, and typing text enables it.
        assertTrue(!send.isEnabled());
        ((android.widget.EditText) form.findViewById(R.id.tv_messages_resend_message_content)).setText("Coincide con el cierre por inventario");
        assertTrue(send.isEnabled());
        tap(form, R.id.bt_messages_resend_messages_resend);
        // The sent text is stored as the permission's "reasons".
        assertTrue(waitFor(() -> "Coincide con el cierre por inventario".equals(row("permissions", 4).optString("reasons"))));
    }

    /** An admin is writing the reason for a rejection when the system ends the app: she comes back to the list. */
    @Test
    public void rejectionReasonAfterTheProcessEnds() throws Exception {
        openRejectionReason();
        restoreAfterTheProcessEnds();
        // After the restore the message fragment is gone, and the team list is back with the
        // employee's rows.
        assertTrue(waitFor(() -> shownFragment(SendRejectPermissionMessageFragment.class) == null));
        assertTrue(waitForFragment(AdminPermissionsFragment.class));
        waitText("MARTA");
    }

    /** Marta's request, rejected: an admin opens the message with its reason. */
    private View openRejectionReason() throws Exception {
        Calendar today = Calendar.getInstance();
        moveTo(4, today, today);
        synchronized (StandInServer.class) {
            // Status 2 is set before login, so the row shows as denied and offers the send-message
            // button.
            row("permissions", 4).put("status", 2);
        }
        openTeam();
        tap(listRow("MARTA", "denegad"), R.id.bt_admin_permission_item_send_message);
        return dialog("dialog").getView();
    }

    // ---- rules and refusals ----

    private View openCreate(int typeButton) {
        // Opens the staff request form and picks the given type through the header's options;
        // callers get the form's view.
        openMine();
        click(R.id.bt_permission_item_request_permissions);
        View form = dialog("create_permission").getView();
        tap(form, R.id.la_permissions_create_header);
        tap(form, typeButton);
        return form;
    }

    /** A title typed into the empty document row, before any file is attached, is kept out of the request. */
    @Test
    public void documentTitleTypedBeforeAnyFile() throws Exception {
        Calendar day = mondayAhead(28);
        View form = openCreate(R.id.bt_permissions_create_plp);
        // The title goes into the last, empty document row before any file is attached.
        ViewGroup documents = form.findViewById(R.id.la_permissions_create_documents);
        ((android.widget.EditText) documents.getChildAt(documents.getChildCount() - 1)
                .findViewById(R.id.tv_item_permission_document_title)).setText("Justificante");
        idle();
        ((android.widget.EditText) form.findViewById(R.id.et_permissions_create_requested_cause)).setText("Cita médica");
        tap(form, R.id.tv_permissions_create_date_from);
        pickDay(form.findViewById(R.id.v_permissions_create_calendar_from), day);
        assertTrue(waitFor(() -> form.findViewById(R.id.bt_permissions_create_create).isEnabled()));
        tap(form, R.id.bt_permissions_create_create);
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("create_permission") == null));
        JSONObject created = find(2, "PaidLeavePermission", day(day));
        assertNotNull(created);
        JSONArray sent = created.optJSONArray("documents");
        // The stored documents must be absent or an empty array.
        assertTrue(String.valueOf(sent), sent == null || sent.length() == 0);
    }

    /** The admin's form: a title typed into the empty document row of a paid leave, before any file. */
    @Test
    public void adminDocumentTitleTypedBeforeAnyFile() throws Exception {
        openTeam();
        assertTrue(waitFor(() -> {
            click(R.id.bt_admin_permission_create_permission);
            return activity.getSupportFragmentManager().findFragmentByTag("create_permission") != null;
        }));
        View form = dialog("create_permission").getView();
        tap(form, R.id.la_admin_permissions_create_header);
        tap(form, R.id.bt_admin_permissions_create_plp);
        ViewGroup documents = form.findViewById(R.id.la_admin_permissions_create_documents);
        android.widget.EditText title = documents.getChildAt(documents.getChildCount() - 1)
                .findViewById(R.id.tv_item_permission_document_title);
        title.setText("Justificante");
        idle();
        // The same form view is still the one showing, so typing the title did not close or
        // rebuild the dialog.
        assertTrue(dialog("create_permission").getView() == form);
        assertTrue(textOf(form).contains("Justificante"));
    }

    /** Holidays over days already taken: the server refuses and the form shows why. */
    @Test
    public void overlappingRequestIsRefused() throws Exception {
        Calendar from = mondayAhead(28);
        Calendar to = plus(from, 2);
        // Permission 1, the staff member's holidays, is moved onto the same Monday to Wednesday,
        // so the new request overlaps it.
        moveTo(1, from, to);
        View form = openCreate(R.id.bt_permissions_create_holidays);
        tap(form, R.id.tv_permissions_create_date_from);
        pickDay(form.findViewById(R.id.v_permissions_create_calendar_from), from);
        tap(form, R.id.tv_permissions_create_date_to);
        pickDay(form.findViewById(R.id.v_permissions_create_calendar_to), to);
        assertTrue(waitFor(() -> form.findViewById(R.id.bt_permissions_create_create).isEnabled()));
        tap(form, R.id.bt_permissions_create_create);
        // The server's refusal is shown in an AlertDialog.
        assertTrue(waitFor(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null));
        String message = shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.startsWith("Ya tienes vacaciones"));
        // Only the moved permission 1 matches, so no second request was stored.
        assertEquals(1, count(2, "HolidaysRequest", day(from)));
    }

    private static int count(long userId, String type, String from) throws Exception {
        // Counts every permission with this user, type and start date, where find stops at the
        // first.
        int n = 0;
        synchronized (StandInServer.class) {
            JSONArray a = StandInServer.data().getJSONArray("permissions");
            for (int i = 0; i < a.length(); i++) {
                JSONObject p = a.getJSONObject(i);
                if (p.optLong("user_id") == userId && type.equals(p.optString("type")) && from.equals(p.optString("from"))) n++;
            }
        }
        return n;
    }

    /** Personal days beyond the balance (2) can't be asked for: the server counts 3 and the button stays off. */
    @Test
    public void requestOverTheBalanceIsNotOffered() {
        Calendar from = mondayAhead(28);
        // Personal days from Monday to Wednesday: three days against a balance of two.
        View form = openCreate(R.id.bt_permissions_create_pd);
        tap(form, R.id.tv_permissions_create_date_from);
        pickDay(form.findViewById(R.id.v_permissions_create_calendar_from), from);
        tap(form, R.id.tv_permissions_create_date_to);
        pickDay(form.findViewById(R.id.v_permissions_create_calendar_to), plus(from, 2));
        android.widget.TextView days = form.findViewById(R.id.tv_permissions_create_available_days_value);
        // The count shows 3 while create stays disabled.
        assertTrue(waitFor(() -> "3".contentEquals(days.getText()) && !form.findViewById(R.id.bt_permissions_create_create).isEnabled()));
    }

    /** Paid leave needs its reason before it can be sent. */
    @Test
    public void paidLeaveNeedsAReason() {
        View form = openCreate(R.id.bt_permissions_create_plp);
        View create = form.findViewById(R.id.bt_permissions_create_create);
        // Create starts disabled for paid leave, and any reason text enables it.
        assertTrue(!create.isEnabled());
        ((android.widget.EditText) form.findViewById(R.id.et_permissions_create_requested_cause)).setText("Mudanza");
        idle();
        assertTrue(create.isEnabled());
    }

    /** A closed day of the business can't be picked; an end before the start pulls the start back. */
    @Test
    public void closedDaysAndReversedRangesAreNotTaken() throws Exception {
        Calendar closed = Calendar.getInstance();
        synchronized (StandInServer.class) {
            // The first closed date of business 1, parsed from its yyyy-MM-dd string.
            closed.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(
                    row("businesses", 1).getJSONArray("closed").getString(0)));
        }
        View form = openCreate(R.id.bt_permissions_create_holidays);
        android.widget.TextView fromLabel = form.findViewById(R.id.tv_permissions_create_date_from);
        String before = fromLabel.getText().toString();
        tap(form, R.id.tv_permissions_create_date_from);
        pickDay(form.findViewById(R.id.v_permissions_create_calendar_from), closed);
        // The closed day is not taken, so the start label keeps its text.
        assertEquals(before, fromLabel.getText().toString());
        Calendar from = mondayAhead(28);
        // The from calendar is still open, so pickDay goes on without tapping the label again.
        pickDay(form.findViewById(R.id.v_permissions_create_calendar_from), from);
        tap(form, R.id.tv_permissions_create_date_to);
        // An end three days before the chosen Monday: the Friday before.
        pickDay(form.findViewById(R.id.v_permissions_create_calendar_to), plus(from, -3));
        String friday = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(plus(from, -3).getTime());
        // The start is pulled back to that Friday, shown in the label's dd/MM/yyyy format.
        assertEquals(friday, fromLabel.getText().toString());
    }
}
