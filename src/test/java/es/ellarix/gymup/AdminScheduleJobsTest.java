package es.ellarix.gymup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import es.ellarix.gymup.ui.fragments.AdminCreatePtSessionFragment;
import es.ellarix.gymup.ui.fragments.AdminPermissionUsersFragment;
import es.ellarix.gymup.ui.fragments.AdminScheduleFragment;
import es.ellarix.gymup.ui.fragments.AdminSessionsFragment;
import es.ellarix.gymup.ui.fragments.AdminUpdatePtSessionFragment;
import es.ellarix.gymup.ui.fragments.DashboardFragment;
import stubs.server.StandInServer;

/** The admin's timetables by business and place, and the classes by room. */
@Config(qualifiers = "w411dp-h4000dp")
public class AdminScheduleJobsTest extends AppTestCase {

    @Test
    public void adminTimetableByDayAndByWeekOfAPlace() {
        openAs("admin_schedule", AdminScheduleFragment.class);
        RecyclerView rv = activity.findViewById(R.id.rv_admin_schedule_sessions);
        // The day lists every place of the business as a section.
        assertTrue(waitFor(() -> rv.getAdapter() != null && screen().contains("PISTA DE PÁDEL 2")));
        assertTrue(screen().contains("RECEPCIÓN CENTRO"));
        // Next steps one day and stays by day; previous steps back to today.
        click(R.id.bt_calendar_picker_next);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(new SimpleDateFormat("dd/MM").format(tomorrow.getTime()), ((TextView) activity.findViewById(R.id.tv_schedule_week)).getText().toString());
        assertTrue(activity.findViewById(R.id.bt_admin_schedule_day).isSelected());
        assertTrue(waitFor(() -> activity.findViewById(R.id.v_processing).getVisibility() != View.VISIBLE));
        click(R.id.bt_calendar_picker_prev);
        assertTrue(waitFor(() -> activity.findViewById(R.id.v_processing).getVisibility() != View.VISIBLE && screen().contains("PISTA DE PÁDEL 2")));
        click(R.id.bt_admin_schedule_week);
        // The week of the first place: a header a day, the staff's shifts under the weekdays.
        String today = new SimpleDateFormat("EEEE '·' dd").format(new Date()).toUpperCase();
        assertTrue(waitFor(() -> screen().contains(today) && screen().contains("Carlos Ruiz Pérez")));
        assertEquals("Recepción Centro", ((TextView) activity.findViewById(R.id.tv_admin_schedule_selected_location)).getText().toString());
    }

    /** Laura has the week's leave list open when the system ends the app; she comes back to the timetable. */
    @Test
    public void leaveListAfterTheProcessEnds() {
        openLeaveList();
        restoreAfterTheProcessEnds();
        assertTrue(waitFor(() -> shownFragment(AdminPermissionUsersFragment.class) == null));
        assertTrue(waitForFragment(AdminScheduleFragment.class));
    }

    @Test
    public void adminCreatesASpecialSessionForAnEmployee() {
        createSpecialSession();
        assertTrue(waitFor(() -> ptSessionOf("Club de pádel") != null));
        JSONObject pt = ptSessionOf("Club de pádel");
        assertEquals(2, pt.optLong("user_id"));
        assertEquals(2, pt.optLong("location_id"));
        // The week reloads with the new session under today.
        assertTrue(waitFor(() -> screen().contains("Carlos Ruiz Pérez")));
    }

    @Test
    public void adminEditsAndDeletesASpecialSession() {
        createSpecialSession();
        assertTrue(waitFor(() -> ptSessionOf("Club de pádel") != null && screen().contains("Carlos Ruiz Pérez")));
        long id = ptSessionOf("Club de pádel").optLong("id");
        clickAdminSlot("Carlos Ruiz Pérez");
        AdminUpdatePtSessionFragment update = shownDialog(AdminUpdatePtSessionFragment.class);
        RecyclerView colors = update.getView().findViewById(R.id.rv_update_pt_session_color_selector_options);
        assertTrue(waitFor(() -> colors.getAdapter() != null && colors.getAdapter().getItemCount() > 0));
        ((EditText) update.getView().findViewById(R.id.et_update_pt_session_customer)).setText("Club de pádel infantil");
        update.getView().findViewById(R.id.bt_update_pt_session_update).performClick();
        assertTrue(waitFor(() -> ptSessionOf("Club de pádel infantil") != null));
        assertEquals(id, ptSessionOf("Club de pádel infantil").optLong("id"));
        assertTrue(waitFor(() -> update.getView() == null || !update.isAdded()));
        // The week is in again before the next change: the screen shows whichever answer comes last.
        assertTrue(waitFor(() -> activity.findViewById(R.id.v_processing).getVisibility() != View.VISIBLE));
        clickAdminSlot("Carlos Ruiz Pérez");
        shownDialog(AdminUpdatePtSessionFragment.class).getView().findViewById(R.id.bt_update_pt_session_delete).performClick();
        assertTrue(waitFor(() -> ptSessionOf("Club de pádel infantil") == null));
        assertTrue(waitFor(() -> !screen().contains("Carlos Ruiz Pérez")));
    }

    @Test
    public void specialSessionFormAfterTheProcessEnds() {
        // Laura has a special session open when the system ends the app; she comes back to the timetable.
        createSpecialSession();
        assertTrue(waitFor(() -> ptSessionOf("Club de pádel") != null && screen().contains("Carlos Ruiz Pérez")));
        clickAdminSlot("Carlos Ruiz Pérez");
        shownDialog(AdminUpdatePtSessionFragment.class);
        restoreAfterTheProcessEnds();
        assertTrue(waitFor(() -> shownFragment(AdminUpdatePtSessionFragment.class) == null));
        assertTrue(waitForFragment(AdminScheduleFragment.class));
        assertTrue(waitFor(() -> screen().contains("PISTA DE PÁDEL 1")));
    }

    @Test
    public void adminMovesASpecialSessionToAnotherPlace() throws Exception {
        // Laura is a personal trainer too, so her form offers the courts.
        synchronized (StandInServer.class) {
            StandInServer.data().getJSONArray("users").getJSONObject(0).getJSONObject("employee").put("is_personal_trainer", true);
        }
        createSpecialSession();
        assertTrue(waitFor(() -> ptSessionOf("Club de pádel") != null && screen().contains("Carlos Ruiz Pérez")));
        clickAdminSlot("Carlos Ruiz Pérez");
        View update = shownDialog(AdminUpdatePtSessionFragment.class).getView();
        update.findViewById(R.id.la_update_pt_session_location_selector).performClick();
        clickText(update.findViewById(R.id.la_update_pt_session_location_selector_options), "Pista de pádel 2");
        update.findViewById(R.id.bt_update_pt_session_update).performClick();
        assertTrue(waitFor(() -> ptSessionOf("Club de pádel").optLong("location_id") == 3));
    }

    @Test
    public void newSpecialSessionFormAfterTheProcessEnds() {
        // Laura has the form of a new special session open when the system ends the app; she comes back to the timetable.
        openCreateSpecialSession();
        restoreAfterTheProcessEnds();
        assertTrue(waitFor(() -> shownFragment(AdminCreatePtSessionFragment.class) == null));
        assertTrue(waitForFragment(AdminScheduleFragment.class));
        assertTrue(waitFor(() -> screen().contains("PISTA DE PÁDEL 1")));
    }

    @Test
    public void adminSeesWhoIsOnLeaveInTheWeek() {
        AdminPermissionUsersFragment users = openLeaveList();
        frames();
        assertNotNull(find(users.getView(), "CARLOS RUIZ PÉREZ", 0));
    }

    /** The admin timetable by week, moved on to a week of Carlos's holidays, and the list of who is on leave. */
    private AdminPermissionUsersFragment openLeaveList() {
        openAs("admin_schedule", AdminScheduleFragment.class);
        assertTrue(waitFor(() -> screen().contains("RECEPCIÓN CENTRO")));
        click(R.id.bt_admin_schedule_week);
        // Carlos's accepted holidays start in 20 days: the button shows in the weeks they cover.
        for (int i = 0; i < 4 && activity.findViewById(R.id.bt_admin_schedule_permission_users).getVisibility() != View.VISIBLE; i++) {
            click(R.id.bt_calendar_picker_next);
            waitFor(() -> activity.findViewById(R.id.bt_admin_schedule_permission_users).getVisibility() == View.VISIBLE);
        }
        assertEquals(screen(), View.VISIBLE, activity.findViewById(R.id.bt_admin_schedule_permission_users).getVisibility());
        click(R.id.bt_admin_schedule_permission_users);
        return shownDialog(AdminPermissionUsersFragment.class);
    }

    @Test
    public void adminRoomSessionsByDayAndByRoomWeek() {
        openAs("admin_sessions", AdminSessionsFragment.class);
        RecyclerView rv = activity.findViewById(R.id.rv_admin_sessions_sessions);
        // Today's classes of the business, with their room.
        assertTrue(waitFor(() -> rv.getAdapter() != null && screen().contains("Spinning")));
        assertTrue(screen(), screen().contains("Sala Ciclo"));
        frames();
        // The week of the first room, Sala Ciclo: today's Spinning is there.
        rv.findViewById(R.id.bt_admin_sessions_week).performClick();
        idle();
        assertTrue(waitFor(() -> screen().contains(new SimpleDateFormat("EEEE '·' dd").format(new Date()).toUpperCase())
                && screen().contains("Spinning")));
        rv.findViewById(R.id.la_admin_sessions_room_selector_header).performClick();
        idle();
        clickText(activity.getWindow().getDecorView(), "Sala Polivalente");
        // Another room's week has no spinning classes.
        assertTrue(waitFor(() -> !screen().contains("Spinning")));
        assertEquals("Sala Polivalente", ((TextView) rv.findViewById(R.id.tv_admin_sessions_selected_room)).getText().toString());
    }

    // ---- helpers ----

    /** Week of the first court: today's "create", from 6 to 7, then Carlos, for "Club de pádel". */
    private void createSpecialSession() {
        AdminCreatePtSessionFragment create = openCreateSpecialSession();
        View v = create.getView();
        RecyclerView colors = v.findViewById(R.id.rv_admin_create_pt_session_color_selector_options);
        assertTrue(waitFor(() -> colors.getAdapter() != null && colors.getAdapter().getItemCount() > 0));
        // Times first and the user last: choosing the user is what enables the button.
        setTime(v.findViewById(R.id.time_admin_create_pt_session_start), 6);
        setTime(v.findViewById(R.id.time_admin_create_pt_session_end), 7);
        v.findViewById(R.id.la_admin_create_pt_session_user_selector).performClick();
        clickText(v.findViewById(R.id.la_admin_create_pt_session_user_selector_options), "Carlos Ruiz Pérez");
        assertTrue(waitFor(() -> v.findViewById(R.id.bt_admin_create_pt_session_admin_create).isEnabled()));
        ((EditText) v.findViewById(R.id.et_admin_create_pt_session_customer)).setText("Club de pádel");
        v.findViewById(R.id.bt_admin_create_pt_session_admin_create).performClick();
    }

    /** Week of the first court: today's "create", the special session form. */
    private AdminCreatePtSessionFragment openCreateSpecialSession() {
        openAs("admin_schedule", AdminScheduleFragment.class);
        assertTrue(waitFor(() -> screen().contains("PISTA DE PÁDEL 1")));
        String today = new SimpleDateFormat("EEEE '·' dd").format(new Date()).toUpperCase();
        click(R.id.bt_admin_schedule_week);
        // The first place's week is in before another place is asked for: the screen shows
        // whichever answer comes last.
        assertTrue(waitFor(() -> screen().contains(today)));
        click(R.id.la_admin_schedule_location_selector_header);
        clickText(activity.findViewById(R.id.la_admin_schedule_location_selector_options), "Pista de pádel 1");
        // The courts have no shifts.
        assertTrue(waitFor(() -> screen().contains(today) && !screen().contains("Carlos Ruiz Pérez")));
        View header = find(activity.findViewById(R.id.rv_admin_schedule_sessions), today, R.id.tv_schedule_sessions_day);
        while (!(header.getParent() instanceof RecyclerView)) header = (View) header.getParent();
        header.findViewById(R.id.vg_schedule_sessions_create).performClick();
        idle();
        return shownDialog(AdminCreatePtSessionFragment.class);
    }

    private void openAs(String key, Class<? extends Fragment> type) {
        login("laura.martin@example.com", "secreto123");
        assertTrue(waitForFragment(DashboardFragment.class));
        assertTrue(waitFor(() -> activity.findViewById(R.id.toolbar).getVisibility() == View.VISIBLE));
        openMenuItem(key);
        assertTrue(waitForFragment(type));
    }

    private String screen() {
        frames();
        return screenText(activity);
    }

    private static void frames() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Clicks the slot of the admin timetable whose title is this, unfolding its row first. */
    private void clickAdminSlot(String title) {
        frames();
        RecyclerView rv = activity.findViewById(R.id.rv_admin_schedule_sessions);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            View slots = row.findViewById(R.id.la_schedule_sessions_slots);
            if (slots == null) continue;
            if (slots.getVisibility() != View.VISIBLE) {
                row.findViewById(R.id.la_schedule_sessions_header).performClick();
                frames();
            }
            View t = find(slots, title, R.id.tv_item_schedule_session_title);
            if (t != null) {
                while (((View) t.getParent()).getId() != R.id.la_schedule_sessions_slots) t = (View) t.getParent();
                t.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no slot " + title + " in:\n" + screen());
    }

    /** Clicks the visible view under root that shows this text. */
    private static void clickText(View root, String text) {
        frames();
        View v = find(root, text, 0);
        assertNotNull("no " + text, v);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        frames();
    }

    /** The visible TextView under v showing this text (with this id, unless id is 0). */
    private static View find(View v, String text, int id) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if ((id == 0 || v.getId() == id) && v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text, id);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Sets a time picker to hour:00 with its buttons. */
    private static void setTime(View picker, int hour) {
        picker.findViewById(R.id.la_time_hedaer).performClick();
        picker.findViewById(R.id.bt_time_min_next).performClick();
        while (!"00".contentEquals(((TextView) picker.findViewById(R.id.tv_time_min)).getText())) {
            picker.findViewById(R.id.bt_time_min_next).performClick();
        }
        while (!String.format(Locale.US, "%02d", hour).contentEquals(((TextView) picker.findViewById(R.id.tv_time_hour)).getText())) {
            picker.findViewById(R.id.bt_time_hour_next).performClick();
        }
        idle();
    }

    private static JSONObject ptSessionOf(String customer) {
        synchronized (StandInServer.class) {
            JSONArray rows = StandInServer.data().optJSONArray("sessions");
            for (int i = 0; i < rows.length(); i++) {
                JSONObject q = rows.optJSONObject(i);
                if ("PtSession".equals(q.optString("type")) && customer.equals(q.optString("customer_name"))) return q;
            }
        }
        return null;
    }
}
