/*
 * Exercises the employee schedule end to end. Each test logs in through openSchedule, moves to a
 * chosen session's week with showWeekOf, taps a slot or a day header, and works the dialog that
 * opens. It then checks the rows in StandInServer.data() and the reloaded list. Navigation dates
 * come from the stored sessions through sessionStart, so the tests follow whatever start times the
 * data holds. Slots are located by title among the RecyclerView's attached rows, optionally
 * limited to one day, and folded shift slots are unfolded on the way. Every access to the data
 * locks StandInServer.class.
 */
package es.ellarix.gymup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import es.ellarix.gymup.ui.dialog.ConfirmationDialog;
import es.ellarix.gymup.ui.fragments.CreatePtSessionFragment;
import es.ellarix.gymup.ui.fragments.DashboardFragment;
import es.ellarix.gymup.ui.fragments.GroupSessionCheckListFragment;
import es.ellarix.gymup.ui.fragments.PermissionsCreateFragment;
import es.ellarix.gymup.ui.fragments.PermissionsFragment;
import es.ellarix.gymup.ui.fragments.ScheduleFragment;
import es.ellarix.gymup.ui.fragments.SessionConflictFragment;
import es.ellarix.gymup.ui.fragments.SessionInfoFragment;
import es.ellarix.gymup.ui.fragments.UpdatePtSessionFragment;
import stubs.server.StandInServer;

/** The employee's weekly schedule, its sessions, replacements, attendance and PT sessions. */
@Config(qualifiers = "w411dp-h4000dp")
public class ScheduleJobsTest extends AppTestCase {

    @Test
    public void weeklyScheduleShowsTheSessionsOfTheWeek() throws Exception {
        openSchedule("carlos.ruiz@example.com", "monitor2024");
        showWeekOf(2);
        // showWeekOf(2) has already brought session 2's week on screen, so its activity and room
        // names must be in the visible text.
        String screen = screenText(activity);
        assertTrue(screen, screen.contains("Yoga") && screen.contains("Sala Polivalente"));
        // The week header reads "dd·dd" from Monday to Sunday of the week shown.
        assertTrue(screen, screen.contains(weekLabel(sessionStart(2))));
    }

    /** Carlos has a personal session open when the system ends the app; he comes back to his schedule. */
    @Test
    public void ptSessionAfterTheProcessEnds() throws Exception {
        openSchedule("carlos.ruiz@example.com", "monitor2024");
        showWeekOf(8);
        clickSlot("Ana López", sessionStart(8));
        shownDialog(UpdatePtSessionFragment.class);
        restoreAfterTheProcessEnds();
        // After the restore, the PT session dialog must not come back, and the schedule is shown
        // instead.
        assertTrue(waitFor(() -> shownFragment(UpdatePtSessionFragment.class) == null));
        assertTrue(waitForFragment(ScheduleFragment.class));
    }

    @Test
    public void requestAReplacementForAnUpcomingClass() throws Exception {
        openSchedule("carlos.ruiz@example.com", "monitor2024");
        showWeekOf(3);
        // No date is given, so the first laid-out slot with this title on any day is used.
        clickSlot("Body Pump");
        SessionInfoFragment info = shownDialog(SessionInfoFragment.class);
        assertEquals("Body Pump", text(info.getView(), R.id.tv_schedule_session_info_activity_name));
        info.getView().findViewById(R.id.bt_schedule_session_info_replacement).performClick();
        idle();
        shownDialog(ConfirmationDialog.class).getView().findViewById(R.id.bt_ok).performClick();
        // The new request is the state-0 row for session 3, and its requester must be user 2, the
        // user logged in here.
        assertTrue(waitFor(() -> pendingRequest(3) != null));
        assertEquals(2, pendingRequest(3).getLong("requester_id"));
        // The schedule reloads: the class now opens its conflicts, with the pending replacement.
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("session_modal") == null));
        // Besides "not started yet", the class now has the pending replacement: two conflicts.
        assertTrue(waitFor(() -> slotBadge("Body Pump", sessionStart(3))));
        clickSlot("Body Pump");
        SessionConflictFragment conflict = shownDialog(SessionConflictFragment.class);
        assertEquals(activity.getString(R.string.pending_replacement),
                text(conflict.getView(), R.id.tv_schedule_session_modal_pending_replacement_title));
    }

    @Test
    public void requestAReplacementForAnUpcomingShift() throws Exception {
        openSchedule("carlos.ruiz@example.com", "monitor2024");
        // The shift is user 2's earliest timetable session after the cut-off in nextShiftOf, so no
        // shift id is hard-coded.
        long shift = nextShiftOf(2);
        showWeekOf(shift);
        clickSlot("Monitor", sessionStart(shift));
        SessionInfoFragment info = shownDialog(SessionInfoFragment.class);
        assertEquals("Monitor", text(info.getView(), R.id.tv_schedule_journey_info_role));
        // A shift's details use the journey buttons of SessionInfoFragment, not the class ones.
        info.getView().findViewById(R.id.bt_schedule_journey_info_replacement).performClick();
        idle();
        shownDialog(ConfirmationDialog.class).getView().findViewById(R.id.bt_ok).performClick();
        assertTrue(waitFor(() -> pendingRequest(shift) != null));
        assertTrue(waitFor(() -> slotBadge("Monitor", sessionStart(shift))));
        clickSlot("Monitor", sessionStart(shift));
        assertEquals(activity.getString(R.string.pending_replacement), text(shownDialog(SessionConflictFragment.class).getView(),
                R.id.tv_schedule_session_modal_pending_replacement_title));
    }

    @Test
    public void aRefusedReplacementRequestLeavesItsConfirmationUsable() throws Exception {
        openSchedule("carlos.ruiz@example.com", "monitor2024");
        showWeekOf(3);
        clickSlot("Body Pump");
        SessionInfoFragment info = shownDialog(SessionInfoFragment.class);
        // Meanwhile he has asked for it from another device.
        synchronized (StandInServer.class) {
            // A pending request (state 0) for session 3 by the same requester is inserted before
            // confirming. The app's own request therefore meets an existing one and is expected to
            // be refused.
            StandInServer.data().getJSONArray("replacements").put(new JSONObject().put("id", 9).put("kind", "substitution")
                    .put("session_id", 3).put("requester_id", 2).put("substitute_id", 0).put("state", 0));
        }
        info.getView().findViewById(R.id.bt_schedule_session_info_replacement).performClick();
        idle();
        ConfirmationDialog confirmation = shownDialog(ConfirmationDialog.class);
        confirmation.getView().findViewById(R.id.bt_ok).performClick();
        assertTrue(waitFor(() -> "Ya hay una sustitución pedida para esta sesión".equals(ShadowToast.getTextOfLatestToast())));
        // The refusal is told, and the confirmation no longer shows the request running.
        assertEquals(View.GONE, confirmation.getView().findViewById(R.id.v_processing).getVisibility());
    }

    @Test
    public void aRunningClassWithoutBookingsShowsItsDetails() throws Exception {
        // Body Pump runs now, and nobody booked it.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US);
        long now = System.currentTimeMillis();
        synchronized (StandInServer.class) {
            // Session 3 is rewritten to start 60000 ms (one minute) ago and end 3600000 ms (one
            // hour) from now, in the pattern sessionStart parses. This runs before the schedule
            // opens, so its first load already sees the running class.
            row("sessions", 3).put("start", iso.format(new Date(now - 60000L))).put("end", iso.format(new Date(now + 3600000L)));
        }
        openSchedule("carlos.ruiz@example.com", "monitor2024");
        showWeekOf(3);
        // sessionStart(3) now reads the rewritten start, so the slot is looked up on that day.
        clickSlot("Body Pump", sessionStart(3));
        SessionConflictFragment conflict = shownDialog(SessionConflictFragment.class);
        assertTrue(text(conflict.getView()), text(conflict.getView()).contains("Body Pump"));
    }

    /** A shift's "request hours" opens my permissions screen, to ask for leave on that day. */
    @Test
    public void requestHoursForAnUpcomingShift() throws Exception {
        openSchedule("carlos.ruiz@example.com", "monitor2024");
        long shift = nextShiftOf(2);
        showWeekOf(shift);
        clickSlot("Monitor", sessionStart(shift));
        shownDialog(SessionInfoFragment.class).getView().findViewById(R.id.bt_schedule_journey_info_request_hours).performClick();
        assertTrue(waitForFragment(PermissionsFragment.class));
        // The session dialog has to be dismissed once the permissions screen replaces the
        // schedule.
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("session_modal") == null));
        // The screen opens on my own permissions of this year; it takes nothing from the shift.
        String year = new SimpleDateFormat("yyyy", Locale.US).format(new Date());
        assertTrue(waitFor(() -> screenText(activity).contains("Carlos Ruiz") && screenText(activity).contains(year)));
        // Its request form pre-fills no type and today, not the shift's day, as the start date.
        activity.findViewById(R.id.bt_permission_item_request_permissions).performClick();
        View form = shownDialog(PermissionsCreateFragment.class).getView();
        assertEquals(activity.getString(R.string.select_permission_type), text(form, R.id.tv_permissions_create_type));
        // The expected date is the current day in dd/MM/yyyy, formatted with the default locale.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date()), text(form, R.id.tv_permissions_create_date_from));
    }

    @Test
    public void cancelMyPendingReplacementRequest() throws Exception {
        openSchedule("carlos.ruiz@example.com", "monitor2024");
        showWeekOf(5);
        clickSlot("Spinning", sessionStart(5));
        SessionConflictFragment conflict = shownDialog(SessionConflictFragment.class);
        conflict.getView().findViewById(R.id.bt_cancel_replacement).performClick();
        idle();
        shownDialog(ConfirmationDialog.class).getView().findViewById(R.id.bt_ok).performClick();
        // Cancelling stores state 3 on replacement 1, the request behind session 5's conflict.
        assertTrue(waitFor(() -> row("replacements", 1).optInt("state") == 3));
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("session_modal") == null));
        // Without the request the class opens its plain details again.
        assertTrue(waitFor(() -> !slotBadge("Spinning", sessionStart(5))));
        clickSlot("Spinning", sessionStart(5));
        shownDialog(SessionInfoFragment.class);
    }

    @Test
    public void signTheReportOfAFinishedClass() throws Exception {
        openSchedule("carlos.ruiz@example.com", "monitor2024");
        showWeekOf(6);
        clickSlot("Spinning", sessionStart(6));
        SessionConflictFragment conflict = shownDialog(SessionConflictFragment.class);
        View report = conflict.getView().findViewById(R.id.bt_schedule_session_modal_report_update_report);
        assertEquals(activity.getString(R.string.sign), ((TextView) report).getText().toString());
        // The signature needs the attendance first.
        assertFalse(report.isEnabled());
        ((EditText) conflict.getView().findViewById(R.id.et_schedule_session_modal_report_attendance)).setText("9");
        // Entering 9 enables the button, and 9 is also the attendee count the stored session must
        // carry after signing.
        assertTrue(report.isEnabled());
        report.performClick();
        // Signing is detected by signed_at being present and non-null on session 6.
        assertTrue(waitFor(() -> !row("sessions", 6).isNull("signed_at") && row("sessions", 6).has("signed_at")));
        assertEquals(9, row("sessions", 6).getInt("attendees"));
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("session_modal") == null));
        // After the reload, neither the slot's first conflict line nor its badge may be visible.
        assertTrue(waitFor(() -> !slotHasConflict("Spinning", sessionStart(6))));
    }

    @Test
    public void passTheAttendanceOfABookedClass() throws Exception {
        openSchedule("carlos.ruiz@example.com", "monitor2024");
        showWeekOf(2);
        clickSlot("Yoga");
        SessionConflictFragment conflict = shownDialog(SessionConflictFragment.class);
        conflict.getView().findViewById(R.id.bt_schedule_sesson_conflict_checklist).performClick();
        // Lets the checklist lay out its rows before one is tapped.
        frames();
        clickRow(conflict.getView(), R.id.tv_item_check_list_user_name, "Pedro Sánchez Mora");
        // After one tap, the title must be the check_list_title text formatted with 1 and 2.
        assertEquals(String.format(activity.getString(R.string.check_list_title), 1, 2),
                text(conflict.getView(), R.id.tv_schedule_session_modal_check_list_title));
        conflict.getView().findViewById(R.id.bt_save_check_list).performClick();
        assertTrue(waitFor(() -> row("bookings", 2).has("check_in_status")));
        // The tapped booking must be stored with status 0 and the untapped one with -1.
        assertEquals(0, row("bookings", 2).getInt("check_in_status"));
        assertEquals(-1, row("bookings", 3).getInt("check_in_status"));
    }

    @Test
    public void takeGroupSessionAttendance() throws Exception {
        openSchedule("carlos.ruiz@example.com", "monitor2024");
        showWeekOf(7);
        clickSlot("Grupo running");
        GroupSessionCheckListFragment list = shownDialog(GroupSessionCheckListFragment.class);
        frames();
        // One tap marks an attendee, a second one marks them late.
        clickRow(list.getView(), R.id.tv_item_gs_check_list_user_name, "Ana López Díaz");
        clickRow(list.getView(), R.id.tv_item_gs_check_list_user_name, "Pedro Sánchez Mora");
        clickRow(list.getView(), R.id.tv_item_gs_check_list_user_name, "Pedro Sánchez Mora");
        list.getView().findViewById(R.id.bt_group_session_save).performClick();
        assertTrue(waitFor(() -> "Participantes guardados correctamente".equals(ShadowToast.getTextOfLatestToast())));
        // The participants are read right after the success toast. Index 0 must be the one tapped
        // once (attending, not late) and index 1 the one tapped twice (attending and late).
        JSONArray participants = row("sessions", 7).getJSONArray("participants");
        assertTrue(participants.getJSONObject(0).getBoolean("attendee"));
        assertFalse(participants.getJSONObject(0).getBoolean("delay"));
        assertTrue(participants.getJSONObject(1).getBoolean("attendee"));
        assertTrue(participants.getJSONObject(1).getBoolean("delay"));
    }

    @Test
    public void groupAttendanceAfterTheProcessEnds() throws Exception {
        // Carlos has the run's attendance list open when the system ends the app; he comes back to his schedule.
        openSchedule("carlos.ruiz@example.com", "monitor2024");
        showWeekOf(7);
        clickSlot("Grupo running");
        shownDialog(GroupSessionCheckListFragment.class);
        restoreAfterTheProcessEnds();
        assertTrue(waitFor(() -> shownFragment(GroupSessionCheckListFragment.class) == null));
        assertTrue(waitForFragment(ScheduleFragment.class));
        assertTrue(waitFor(() -> schedule().getAdapter() != null && schedule().getAdapter().getItemCount() > 1));
    }

    @Test
    public void ptSessionFormAfterTheProcessEnds() throws Exception {
        // Carlos has the form of a new PT session open when the system ends the app; he comes back to his schedule.
        openSchedule("carlos.ruiz@example.com", "monitor2024");
        showWeekOf(2);
        // openCreatePt returns only once the colour options have loaded, so the form is fully set
        // up before the process ends.
        openCreatePt(sessionStart(2));
        restoreAfterTheProcessEnds();
        assertTrue(waitFor(() -> shownFragment(CreatePtSessionFragment.class) == null));
        assertTrue(waitForFragment(ScheduleFragment.class));
        assertTrue(waitFor(() -> schedule().getAdapter() != null && schedule().getAdapter().getItemCount() > 1));
    }

    @Test
    public void createAPtSessionOnADayOfTheSchedule() throws Exception {
        openSchedule("carlos.ruiz@example.com", "monitor2024");
        showWeekOf(2);
        CreatePtSessionFragment create = openCreatePt(sessionStart(2));
        setTime(create.getView().findViewById(R.id.time_create_pt_session_start), 12);
        setTime(create.getView().findViewById(R.id.time_create_pt_session_end), 13);
        ((EditText) create.getView().findViewById(R.id.et_create_pt_session_customer)).setText("Lucía Gil");
        // A price that is only a point is refused with a message, and nothing is sent.
        ((EditText) create.getView().findViewById(R.id.et_create_pt_session_price)).setText(".");
        create.getView().findViewById(R.id.bt_create_pt_session_create).performClick();
        // The toast is read without waiting, so the refusal must already have happened inside the
        // click.
        assertEquals("Precio no válido", String.valueOf(ShadowToast.getTextOfLatestToast()));
        ((EditText) create.getView().findViewById(R.id.et_create_pt_session_price)).setText("30");
        create.getView().findViewById(R.id.bt_create_pt_session_create).performClick();
        assertTrue(waitFor(() -> ptSessionOf("Lucía Gil") != null));
        JSONObject pt = ptSessionOf("Lucía Gil");
        assertEquals(2, pt.getLong("user_id"));
        assertEquals(30.0, pt.getDouble("price"), 0.001);
        // The stored start's ISO text must carry the chosen 12:00.
        assertTrue(pt.getString("start"), pt.getString("start").contains("T12:00"));
        // The schedule reloads and lists the new session under the customer's name.
        assertTrue(waitFor(() -> slot("Lucía Gil", sessionStart(2)) != null));
    }

    @Test
    public void aPtSessionOverAnotherSessionIsRefused() throws Exception {
        openSchedule("carlos.ruiz@example.com", "monitor2024");
        showWeekOf(2);
        CreatePtSessionFragment create = openCreatePt(sessionStart(2));
        // Yoga runs from 10:00 to 11:00 that day.
        setTime(create.getView().findViewById(R.id.time_create_pt_session_start), 10);
        setTime(create.getView().findViewById(R.id.time_create_pt_session_end), 11);
        ((EditText) create.getView().findViewById(R.id.et_create_pt_session_customer)).setText("Lucía Gil");
        create.getView().findViewById(R.id.bt_create_pt_session_create).performClick();
        // The overlap is reported in an AlertDialog whose message names the colliding class, and
        // no PT row for the customer may be stored.
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.contains("Yoga"));
        assertEquals(null, ptSessionOf("Lucía Gil"));
    }

    @Test
    public void editAndDeleteAPtSession() throws Exception {
        openSchedule("carlos.ruiz@example.com", "monitor2024");
        showWeekOf(8);
        clickSlot("Ana López", sessionStart(8));
        UpdatePtSessionFragment update = shownDialog(UpdatePtSessionFragment.class);
        // Only the end time, moved to 14:00, and the customer name change.
        setTime(update.getView().findViewById(R.id.time_update_pt_session_end), 14);
        EditText customer = update.getView().findViewById(R.id.et_update_pt_session_customer);
        customer.setText("Ana López Díaz");
        update.getView().findViewById(R.id.bt_update_pt_session_update).performClick();
        assertTrue(waitFor(() -> "Ana López Díaz".equals(row("sessions", 8).optString("customer_name"))));
        assertTrue(row("sessions", 8).getString("end"), row("sessions", 8).getString("end").contains("T14:00"));
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("session_modal") == null));

        // The reloaded slot must show the new customer name on session 8's day before it is opened
        // again to delete.
        assertTrue(waitFor(() -> slot("Ana López Díaz", sessionStart(8)) != null));
        clickSlot("Ana López Díaz", sessionStart(8));
        shownDialog(UpdatePtSessionFragment.class).getView().findViewById(R.id.bt_update_pt_session_delete).performClick();
        // Deleting removes session 8 from the stored sessions altogether.
        assertTrue(waitFor(() -> row("sessions", 8) == null));
        assertTrue(waitFor(() -> slot("Ana López Díaz", sessionStart(2)) == null));
    }

    // ---- helpers ----

    private void openSchedule(String email, String password) {
        login(email, password);
        assertTrue(waitForFragment(DashboardFragment.class));
        assertTrue(waitFor(() -> activity.findViewById(R.id.toolbar).getVisibility() == View.VISIBLE));
        openMenuItem("schedule");
        assertTrue(waitForFragment(ScheduleFragment.class));
        // Requires more than one item before the tests start reading rows.
        assertTrue(waitFor(() -> schedule().getAdapter().getItemCount() > 1));
    }

    private RecyclerView schedule() {
        return activity.findViewById(R.id.rv_schedule_sessions);
    }

    /** Lets the frames due run, so that lists lay out their rows. */
    private static void frames() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Goes to the next week when the session is not in the week shown. */
    private void showWeekOf(long sessionId) throws Exception {
        // The session's day as zero-padded yyyy-MM-dd, the same form that the adapter items' day
        // field is compared against.
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(sessionStart(sessionId));
        if (!screenHasDay(day)) {
            frames();
            es.ellarix.gymup.ui.adapter.ScheduleSessionAdapter.SessionAdapterItem week =
                    ((es.ellarix.gymup.ui.adapter.ScheduleSessionAdapter) schedule().getAdapter()).getItem(0);
            // Item 0's start stands for the shown week. Zero-padded year-month-day strings sort in
            // date order, so a later day picks the next-week button.
            boolean later = day.compareTo(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(week.start.getTime())) > 0;
            // Only one step is taken, so the session must lie in the week just before or after the
            // shown one, or the wait below fails.
            activity.findViewById(later ? R.id.bt_calendar_picker_next : R.id.bt_calendar_picker_prev).performClick();
            assertTrue(waitFor(() -> screenHasDay(day)));
        }
        frames();
    }

    private boolean screenHasDay(String day) {
        RecyclerView rv = schedule();
        // Scans every adapter item, not just laid-out rows, so a day counts as shown even when its
        // row is not laid out.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            es.ellarix.gymup.ui.adapter.ScheduleSessionAdapter.SessionAdapterItem item =
                    ((es.ellarix.gymup.ui.adapter.ScheduleSessionAdapter) rv.getAdapter()).getItem(i);
            if (day.equals(item.day)) {
                return true;
            }
        }
        return false;
    }

    private static String weekLabel(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        // Days back to the week's first day in the default locale's calendar. A Thursday (5) with
        // Monday (2) first gives (5-2+7)%7 = 3. A Sunday (1) gives (1-2+7)%7 = 6, back to the
        // previous Monday.
        int back = (c.get(Calendar.DAY_OF_WEEK) - c.getFirstDayOfWeek() + 7) % 7;
        c.add(Calendar.DATE, -back);
        int from = c.get(Calendar.DAY_OF_MONTH);
        c.add(Calendar.DATE, 6);
        // Only days of the month are printed, so a week from the 29th gives 29·04 when it ends six
        // days later on the 4th.
        return String.format(Locale.US, "%02d·%02d", from, c.get(Calendar.DAY_OF_MONTH));
    }

    private void clickSlot(String title) {
        clickSlot(title, null);
    }

    /** Clicks the schedule slot with this title (on the day of this date, when given). */
    private void clickSlot(String title, Date day) {
        View slot = slot(title, day);
        // The failure message carries the whole screen text, to show which slots were there.
        assertNotNull("no slot " + title + " in:\n" + screenText(activity), slot);
        slot.performClick();
        idle();
    }

    private boolean slotBadge(String title, Date day) {
        View slot = slot(title, day);
        return slot != null && slot.findViewById(R.id.tv_item_schedule_conflict_badge).getVisibility() == View.VISIBLE;
    }

    private boolean slotHasConflict(String title, Date day) {
        View slot = slot(title, day);
        // Unlike slotBadge, this also counts the slot's first conflict line as a conflict.
        return slot != null && (slot.findViewById(R.id.tv_item_schedule_conflict_1).getVisibility() == View.VISIBLE
                || slot.findViewById(R.id.tv_item_schedule_conflict_badge).getVisibility() == View.VISIBLE);
    }

    private View slot(String title, Date day) {
        frames();
        RecyclerView rv = schedule();
        // With no day, wanted stays null and the first matching slot on any day is returned.
        String wanted = day == null ? null : new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day);
        String current = null;
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            es.ellarix.gymup.ui.adapter.ScheduleSessionAdapter.SessionAdapterItem item =
                    ((es.ellarix.gymup.ui.adapter.ScheduleSessionAdapter) rv.getAdapter()).getItem(rv.getChildAdapterPosition(row));
            // Rows whose item has a day start that day. Later rows without one inherit it through
            // current, so a row before the first laid-out day row is skipped whenever a day is
            // wanted.
            if (item.day != null) current = item.day;
            if (wanted != null && !wanted.equals(current)) continue;
            View slots = row.findViewById(R.id.la_schedule_sessions_slots);
            // findAll ignores visibility, so a title inside hidden slots is still detected.
            // Clicking the header then unfolds them before find, which only looks at visible
            // views, searches the row.
            if (slots != null && slots.getVisibility() != View.VISIBLE && findAll(slots, title) != null) {
                // A shift lists its slots folded: its header unfolds them.
                row.findViewById(R.id.la_schedule_sessions_header).performClick();
                frames();
            }
            View text = find(row, title, R.id.tv_item_schedule_session_title);
            if (text != null) {
                // Climbs from the title text to the slot's top view directly inside the slots
                // container, which is what gets clicked and holds the conflict views.
                while (((View) text.getParent()).getId() != R.id.la_schedule_sessions_slots) {
                    text = (View) text.getParent();
                }
                return text;
            }
        }
        return null;
    }

    /** Taps "create" on the header of this day and waits for the PT session form with its colours. */
    private CreatePtSessionFragment openCreatePt(Date day) {
        frames();
        String wanted = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day);
        RecyclerView rv = schedule();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            // Only an attached row whose item has the wanted day is used, and its create button
            // must be visible.
            if (wanted.equals(((es.ellarix.gymup.ui.adapter.ScheduleSessionAdapter) rv.getAdapter())
                    .getItem(rv.getChildAdapterPosition(row)).day)) {
                View create = row.findViewById(R.id.vg_schedule_sessions_create);
                assertEquals(View.VISIBLE, create.getVisibility());
                create.performClick();
                idle();
                CreatePtSessionFragment f = shownDialog(CreatePtSessionFragment.class);
                // The form counts as ready only when its colour selector list has at least one
                // option.
                assertTrue(waitFor(() -> f.getView().findViewById(R.id.rv_create_pt_session_color_selector_options) != null
                        && ((RecyclerView) f.getView().findViewById(R.id.rv_create_pt_session_color_selector_options)).getAdapter().getItemCount() > 0));
                return f;
            }
        }
        // Reached when no attached row has the wanted day.
        throw new AssertionError("no header for " + wanted);
    }

    /** Sets a time picker to hour:00 with its buttons. */
    private static void setTime(View picker, int hour) {
        picker.findViewById(R.id.la_time_hedaer).performClick();
        // Minutes advance at least once and then until they read 00.
        picker.findViewById(R.id.bt_time_min_next).performClick();
        while (!"00".equals(text(picker, R.id.tv_time_min))) {
            picker.findViewById(R.id.bt_time_min_next).performClick();
        }
        // Hours advance until their two-digit text matches, so 9 must read 09. The hour has to be
        // one the picker can show, because the loop stops only on a match.
        while (!String.format(Locale.US, "%02d", hour).equals(text(picker, R.id.tv_time_hour))) {
            picker.findViewById(R.id.bt_time_hour_next).performClick();
        }
        idle();
    }

    private static JSONObject ptSessionOf(String customer) {
        synchronized (StandInServer.class) {
            JSONArray rows = StandInServer.data().optJSONArray("sessions");
            for (int i = 0; i < rows.length(); i++) {
                JSONObject q = rows.optJSONObject(i);
                // Only PT sessions count, matched by exact customer name. The first match is
                // returned.
                if ("PtSession".equals(q.optString("type")) && customer.equals(q.optString("customer_name"))) return q;
            }
        }
        return null;
    }

    /** Clicks the list row (under root) that shows this text in the view with this id. */
    private static void clickRow(View root, int id, String text) {
        View v = find(root, text, id);
        assertNotNull("no row " + text, v);
        // Climbs to the direct child of the enclosing RecyclerView, which is the row that takes
        // the click.
        while (!(v.getParent() instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        v.performClick();
        frames();
    }

    private static View find(View v, String text, int id) {
        // Any non-visible view, GONE or INVISIBLE, cuts off its whole subtree, so hidden matches
        // are never returned.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v.getId() == id && v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text, id);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A slot title under v with this text, shown or not. */
    private static View findAll(View v, String text) {
        // Matches by the slot title id and casts that view to TextView, whatever its visibility.
        if (v.getId() == R.id.tv_item_schedule_session_title && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findAll(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static JSONObject row(String table, long id) {
        synchronized (StandInServer.class) {
            JSONArray rows = StandInServer.data().optJSONArray(table);
            for (int i = 0; i < rows.length(); i++) {
                // Returns the JSONObject held in the array, so changes put on it, as the
                // running-class test does, change the stored data. Null means no such id.
                if (rows.optJSONObject(i).optLong("id") == id) return rows.optJSONObject(i);
            }
        }
        return null;
    }

    private static Date sessionStart(long id) {
        try {
            // Starts are ISO text with milliseconds and offset. A missing row or bad text comes
            // out as IllegalStateException.
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).parse(row("sessions", id).getString("start"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The first shift of this employee that starts tomorrow or later. */
    private static long nextShiftOf(long userId) {
        long best = 0;
        Date bestStart = null;
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // Only the hour is reset, so minutes and seconds keep the current time. At 15:42:10 the
        // cut-off is 00:42:10 tomorrow.
        tomorrow.set(Calendar.HOUR_OF_DAY, 0);
        synchronized (StandInServer.class) {
            JSONArray rows = StandInServer.data().optJSONArray("sessions");
            for (int i = 0; i < rows.length(); i++) {
                JSONObject q = rows.optJSONObject(i);
                if ("TimetableSession".equals(q.optString("type")) && q.optLong("user_id") == userId) {
                    Date start = sessionStart(q.optLong("id"));
                    // A strictly later start is required, and the earliest such start wins. If no
                    // shift qualifies, 0 is returned.
                    if (start.after(tomorrow.getTime()) && (bestStart == null || start.before(bestStart))) {
                        best = q.optLong("id");
                        bestStart = start;
                    }
                }
            }
        }
        return best;
    }

    private static JSONObject pendingRequest(long sessionId) {
        synchronized (StandInServer.class) {
            JSONArray rows = StandInServer.data().optJSONArray("replacements");
            for (int i = 0; i < rows.length(); i++) {
                JSONObject q = rows.optJSONObject(i);
                // State 0 marks a request as pending here, and the first such row for the session
                // is returned.
                if (q.optLong("session_id") == sessionId && q.optInt("state") == 0) return q;
            }
        }
        return null;
    }
}
