/*
 * Robolectric tests that drive the app's punch, check-in, report and remuneration screens with
 * taps, simulated GPS fixes and Wi-Fi state, then check both the UI and the JSON tables that
 * StandInServer holds. Most tests log in through employee(), which grants location first, then
 * open a dialog with openCheckIn() or openCustomerCheckIn() and press its buttons through tap(),
 * which first advances the main looper by four seconds. Server data is read through rows(), row(),
 * punches() and openPunch(), and changed in place, always under a lock on StandInServer.class. A
 * @Before hook records the highest punch id already seeded, so punches() counts only rows created
 * by the test itself. punchNow() plants an open punch from ten minutes earlier and is called
 * before login, so the app finds it when it first loads.
 */
package es.ellarix.gymup;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import es.ellarix.gymup.ui.activities.MainActivity;
import es.ellarix.gymup.ui.activities.SignatureActivity;
import es.ellarix.gymup.ui.dialog.ConfirmationDialog;
import es.ellarix.gymup.ui.fragments.CheckInFragment;
import es.ellarix.gymup.ui.fragments.LoginFragment;
import es.ellarix.gymup.ui.fragments.CheckInMapDialogFragment;
import es.ellarix.gymup.ui.fragments.CheckInIncidentFragment;
import es.ellarix.gymup.ui.fragments.CheckInNoConnectionFragment;
import es.ellarix.gymup.ui.fragments.CheckInNoConnectionHelpFragment;
import es.ellarix.gymup.ui.fragments.CheckInReportedIncidentFragment;
import es.ellarix.gymup.ui.fragments.CheckInTokenErrorFragment;
import es.ellarix.gymup.ui.fragments.CheckinsFragment;
import es.ellarix.gymup.ui.fragments.CustomerCheckInFragment;
import es.ellarix.gymup.ui.fragments.CustomerCheckInNoConnectionFragment;
import es.ellarix.gymup.ui.fragments.CustomerCheckInNoConnectionHelpFragment;
import es.ellarix.gymup.ui.fragments.CustomerDashboardFragment;
import es.ellarix.gymup.ui.fragments.CustomerDashboardIncidentsFragment;
import es.ellarix.gymup.ui.fragments.DashboardFragment;
import es.ellarix.gymup.ui.fragments.InOutReportsDetailFragment;
import es.ellarix.gymup.ui.fragments.InOutsReportFragment;
import es.ellarix.gymup.ui.fragments.MyRemunerationFragment;
import es.ellarix.gymup.ui.fragments.WhoIsInFragment;
import stubs.server.StandInServer;

/**
 * Punching in and out, out of range, punch incidents, the check-in token, check-in
 * reminders, customers' check-in, the monthly and staff reports, who is in and remuneration.
 */
public class PunchJobsTest extends AppTestCase {

    // GymUp Centro (business 1), radius 150 m.
    private static final double CENTRO_LAT = 40.4168;
    private static final double CENTRO_LNG = -3.7038;
    /**
     * A point about 3.7 km north and 8.8 km east of the centre, roughly 9.5 km away in all, so
     * every fix taken here is well outside the 150 m radius.
     */
    private static final double FAR_LAT = 40.45;
    private static final double FAR_LNG = -3.60;

    /**
     * Highest punch id found in the seed data, set by rememberSeedPunches before each test; JUnit
     * makes a new instance per test, so it starts at 0 each time. punchNow's id 9000 only counts
     * as a test punch while the seed ids stay below 9000.
     */
    private long seedPunches;

    // ---- 28 ----

    @Test
    public void punchInPauseResumeAndOut() throws Exception {
        // Walks one working day through start, pause, resume and finish, reopening the dialog
        // between steps because each step changes which buttons the dialog offers.
        employee("carlos.ruiz@example.com", "monitor2024");
        CheckInFragment checkIn = openCheckIn();
        at(CENTRO_LAT, CENTRO_LNG);
        tap(checkIn, R.id.bt_checkin_start);
        // openPunch(2) is non-null once user 2 has a row without datetime_out, meaning the
        // punch-in reached the server.
        assertTrue(waitFor(() -> openPunch(2) != null));
        // After a punch-in the start button is disabled, so the same dialog cannot send a second
        // punch-in.
        assertTrue(waitFor(() -> !checkIn.getView().findViewById(R.id.bt_checkin_start).isEnabled()));
        assertEquals(color(R.color.checkInColorOn), toolbarCheckInColor());
        close(checkIn);

        // Reopened while punched in, the dialog shows finish and pause instead of start.
        CheckInFragment paused = openCheckIn();
        assertTrue(shown(paused, R.id.bt_checkin_finish) && shown(paused, R.id.bt_checkin_pause));
        tap(paused, R.id.bt_checkin_pause);
        // A pause closes the open punch on the server, so no open row is left, and it disables the
        // pause button.
        assertTrue(waitFor(() -> openPunch(2) == null && !paused.getView().findViewById(R.id.bt_checkin_pause).isEnabled()));
        // The newest test punch, the last in server order, carries paused=true.
        assertTrue(punches(2).get(punches(2).size() - 1).getBoolean("paused"));
        close(paused);

        // Reopened while paused, the dialog offers resume and shows how long the pause has lasted.
        CheckInFragment resume = openCheckIn();
        assertTrue(shown(resume, R.id.bt_checkin_resume) && shown(resume, R.id.vg_checkin_paused_time));
        assertEquals(color(R.color.checkInColorPaused), toolbarCheckInColor());
        tap(resume, R.id.bt_checkin_resume);
        // Resuming opens a new punch row, and the dialog returns to its running state.
        assertTrue(waitFor(() -> openPunch(2) != null && shown(resume, R.id.bt_checkin_start)));
        close(resume);

        CheckInFragment finish = openCheckIn();
        tap(finish, R.id.bt_checkin_finish);
        // Finishing closes the resumed punch, so the day ends with exactly two rows: the paused
        // one and the one opened by resume.
        assertTrue(waitFor(() -> openPunch(2) == null && punches(2).size() == 2));
        // Index 1 is the row opened by resume; a plain finish must not mark it paused.
        assertFalse(punches(2).get(1).getBoolean("paused"));
        assertTrue(waitFor(() -> color(R.color.checkInColorOff) == toolbarCheckInColor()));
        // The dialog then shows the week's running hours total; the text is the assertion message
        // so a failure prints what was on screen.
        assertTrue(text(finish.getView()), text(finish.getView()).contains("h esta semana"));
    }

    /** Out of range, Carlos has the help open when the system ends the app: back in it, the help closes. */
    @Test
    public void outOfRangeHelpAfterTheProcessEnds() throws Exception {
        // Three failed retries bring up the help dialog, and restoring the activity after the
        // process ends must close that help without finishing the activity.
        employee("carlos.ruiz@example.com", "monitor2024");
        CheckInNoConnectionFragment noConnection = outOfRange(openCheckIn());
        // Each retry is followed by another far fix, so each one fails again.
        for (int i = 0; i < 3; i++) {
            tap(noConnection, R.id.bt_checkin_no_connection_retry);
            at(FAR_LAT, FAR_LNG);
        }
        assertNotNull(shownDialog(CheckInNoConnectionHelpFragment.class));
        restoreAfterTheProcessEnds();
        assertTrue(waitFor(() -> shownFragment(CheckInNoConnectionHelpFragment.class) == null));
        // Only the help closes; the activity itself must still be running.
        assertFalse(activity.isFinishing());
    }

    /** Carlos has his reported punch incident open when the system ends the app: back in it, it closes. */
    @Test
    public void reportedIncidentAfterTheProcessEnds() throws Exception {
        // The same incident flow as reportsAPunchIncident, stopped at the reported-incident dialog
        // before the process ends.
        employee("carlos.ruiz@example.com", "monitor2024");
        CheckInNoConnectionFragment noConnection = outOfRange(openCheckIn());
        tap(noConnection, R.id.bt_checkin_no_connection_delay);
        CheckInIncidentFragment incident = shownDialog(CheckInIncidentFragment.class);
        tap(incident, R.id.bt_checkin_incident_delay_on);
        tap(incident, R.id.bt_checkin_incident_report);
        shownDialog(CheckInReportedIncidentFragment.class);
        restoreAfterTheProcessEnds();
        assertTrue(waitFor(() -> shownFragment(CheckInReportedIncidentFragment.class) == null));
    }

    /** Laura has who is in open when the system ends the app: back in it, the list closes. */
    @Test
    public void whoIsInAfterTheProcessEnds() throws Exception {
        // This account shows the who-is-in entry; the list dialog must close once the activity
        // comes back from a process death.
        employee("laura.martin@example.com", "secreto123");
        click(R.id.bt_nav_who_in);
        shownDialog(WhoIsInFragment.class);
        restoreAfterTheProcessEnds();
        assertTrue(waitFor(() -> shownFragment(WhoIsInFragment.class) == null));
    }

    /** Punched in ten minutes ago: the clock shows the time since the check-in and keeps counting from there. */
    @Test
    public void theClockCountsFromTheCheckIn() throws Exception {
        // Planted before login with datetime_in 600000 ms back, ten minutes, so the app reads an
        // open punch already on the server.
        punchNow(2);
        employee("carlos.ruiz@example.com", "monitor2024");
        CheckInFragment checkIn = openCheckIn();
        TextView clock = checkIn.getView().findViewById(R.id.tv_checkin_time);
        // Ten minutes elapsed makes the clock read 00:10:ss; the text doubles as the failure
        // message.
        assertTrue(clock.getText().toString(), clock.getText().toString().startsWith("00:10:"));
        // Two more seconds on the main looper should still leave the clock inside the same minute,
        // so a reset to zero or a jump would fail here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(clock.getText().toString(), clock.getText().toString().startsWith("00:10:"));
    }

    // ---- 29 ----

    @Test
    public void outOfRangeRetriesThenHelpsThenPunches() throws Exception {
        // After three failed retries the help dialog appears; its retry with an in-range fix
        // closes the no-connection dialog without punching, and the original dialog's start then
        // punches.
        employee("carlos.ruiz@example.com", "monitor2024");
        CheckInFragment checkIn = openCheckIn();
        CheckInNoConnectionFragment noConnection = outOfRange(checkIn);
        assertTrue(text(noConnection.getView()).contains(activity.getString(R.string.out_of_range_check_in)));
        for (int i = 0; i < 3; i++) {
            tap(noConnection, R.id.bt_checkin_no_connection_retry);
            at(FAR_LAT, FAR_LNG);
        }
        CheckInNoConnectionHelpFragment help = shownDialog(CheckInNoConnectionHelpFragment.class);
        tap(help, R.id.bt_checkin_help_retry);
        at(CENTRO_LAT, CENTRO_LNG);
        // The fragment list is printed on failure so it shows which dialog stayed open.
        assertTrue(activity.getSupportFragmentManager().getFragments().toString(),
                waitFor(() -> shownFragment(CheckInNoConnectionFragment.class) == null));
        // Closing the no-connection dialog creates no punch on its own; the punch needs the tap
        // that follows.
        assertTrue(punches(2).isEmpty());
        // Back in range, the same check-in dialog punches.
        tap(checkIn, R.id.bt_checkin_start);
        assertTrue(waitFor(() -> openPunch(2) != null));
    }

    @Test
    public void outOfRangeWithoutLocationTheRetryAsksForIt() throws Exception {
        // Permission is revoked after the no-connection dialog is open, so its retry meets missing
        // permission rather than a bad position.
        employee("carlos.ruiz@example.com", "monitor2024");
        CheckInNoConnectionFragment noConnection = outOfRange(openCheckIn());
        // Location is taken from the app in the settings; this screen never asked: the system prompt asks.
        denyLocation();
        tap(noConnection, R.id.bt_checkin_no_connection_retry);
        // Only coarse location is requested, and no ConfirmationDialog pointing to the settings
        // page appears.
        assertArrayEquals(new String[]{ACCESS_COARSE_LOCATION}, lastRequestedPermissions());
        assertNull(shownFragment(ConfirmationDialog.class));
    }

    // ---- 30 ----

    @Test
    public void reportsAPunchIncident() throws Exception {
        // From the no-connection dialog the delay button opens the incident form; choosing the
        // delay-on option and reporting stores a punch_incidents row and shows the confirmation.
        employee("carlos.ruiz@example.com", "monitor2024");
        CheckInNoConnectionFragment noConnection = outOfRange(openCheckIn());
        tap(noConnection, R.id.bt_checkin_no_connection_delay);
        CheckInIncidentFragment incident = shownDialog(CheckInIncidentFragment.class);
        // Report stays disabled until an incident option is chosen, so an empty report cannot be
        // sent.
        assertFalse(incident.getView().findViewById(R.id.bt_checkin_incident_report).isEnabled());
        tap(incident, R.id.bt_checkin_incident_delay_on);
        tap(incident, R.id.bt_checkin_incident_report);
        CheckInReportedIncidentFragment reported = shownDialog(CheckInReportedIncidentFragment.class);
        // The confirmation greets the employee by first name.
        assertTrue(text(reported.getView()).contains("Carlos"));
        // First row of the table: an incident for user 2, with type 3 stored for the delay-on
        // option.
        JSONObject row = rows("punch_incidents").get(0);
        assertEquals(2, row.getLong("user_id"));
        assertEquals(3, row.getInt("type"));
        // After a reported incident the toolbar check-in button switches to the rosy_pink colour.
        assertEquals(color(R.color.rosy_pink), toolbarCheckInColor());
    }

    // ---- 31 ----

    @Test
    public void badCheckInTokenLeadsToAReset() throws Exception {
        // Replacing user 2's token on the server makes the app's stored token invalid, so a
        // punch-in gets the token error dialog instead of a punch.
        employee("carlos.ruiz@example.com", "monitor2024");
        // The business has since given Carlos a new token: the one the app holds no longer counts.
        synchronized (StandInServer.class) {
            user(2).put("check_in_token", "cit-carlos-new1");
        }
        CheckInFragment checkIn = openCheckIn();
        at(CENTRO_LAT, CENTRO_LNG);
        tap(checkIn, R.id.bt_checkin_start);
        CheckInTokenErrorFragment error = shownDialog(CheckInTokenErrorFragment.class);
        // The rejected token leaves no punch behind.
        assertTrue(punches(2).isEmpty());
        // The error dialog names the account's email address.
        assertTrue(text(error.getView()).contains("carlos.ruiz@example.com"));
        tap(error, R.id.bt_checkin_token_error_request);
        // The requested layout appears once the reset request is answered.
        assertTrue(waitFor(() -> shown(error, R.id.la_checkin_token_error_requested)));
        synchronized (StandInServer.class) {
            // The reset must have changed the token again, away from the value set above.
            assertNotEquals("cit-carlos-new1", user(2).getString("check_in_token"));
        }
    }

    // ---- 32 ----

    @Test
    public void reminderAlarmOpensTheCheckIn() throws Exception {
        // Login schedules reminder alarms from the working_dates stored in the default
        // preferences; firing the next one while the activity is in front raises the in-app
        // banner, and clicking the banner opens the check-in dialog.
        employee("carlos.ruiz@example.com", "monitor2024");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        assertTrue(waitFor(() -> !alarms.getScheduledAlarms().isEmpty()));
        // The default "[]" gives an empty array when the key is missing, so the length check below
        // fails rather than throwing.
        JSONArray dates = new JSONArray(androidx.preference.PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("working_dates", "[]"));
        assertTrue(dates.length() > 0);
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        // RTC_WAKEUP means the reminder is set in wall-clock time and wakes the device.
        assertEquals(AlarmManager.RTC_WAKEUP, next.type);
        // The alarm goes off: its receiver raises the in-app banner.
        alarms.fireAlarm(next);
        idle();
        View banner = activity.findViewById(R.id.la_new_notification);
        assertTrue(waitFor(() -> banner.getVisibility() == View.VISIBLE));
        assertTrue(text(banner).contains(activity.getString(R.string.checkin_notification_text)));
        // The banner's click handler opens the check-in dialog.
        banner.performClick();
        idle();
        assertNotNull(shownDialog(CheckInFragment.class));
    }

    @Test
    public void logoutCancelsTheReminders() throws Exception {
        // Alarms are scheduled after login; logging out must return to the login screen and leave
        // the activity's alarm list empty.
        employee("carlos.ruiz@example.com", "monitor2024");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        assertTrue(waitFor(() -> !alarms.getScheduledAlarms().isEmpty()));
        openMenuItem("logout");
        assertTrue(waitForFragment(LoginFragment.class));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    // ---- 33 ----

    @Test
    public void customerChecksInAtTheGym() throws Exception {
        // This flow logs in without employee(), so location is granted here first.
        grantLocation();
        login("ana.lopez@example.com", "cliente2024");
        // A customer can land on either dashboard variant, so both count.
        assertTrue(waitFor(() -> current() instanceof CustomerDashboardFragment
                || current() instanceof CustomerDashboardIncidentsFragment));
        assertTrue(waitFor(() -> activity.findViewById(R.id.bt_tb_check_in_customer).getVisibility() == View.VISIBLE));
        click(R.id.bt_tb_check_in_customer);
        CustomerCheckInFragment checkIn = shownDialog(CustomerCheckInFragment.class);
        // The start button is enabled and the customer data layout is shown only after the dialog
        // has loaded, so tapping earlier would test a half-loaded screen.
        assertTrue(waitFor(() -> checkIn.getView().findViewById(R.id.bt_checkin_customer_start).isEnabled()
                && shown(checkIn, R.id.la_checkin_customer_checkin_customer_data)));
        assertTrue(text(checkIn.getView()), text(checkIn.getView()).contains("GymUp Centro"));
        // A fix is fed both before and after the tap, as in outOfRange, so one is delivered on
        // either side of the tap.
        at(CENTRO_LAT, CENTRO_LNG);
        tap(checkIn, R.id.bt_checkin_customer_start);
        at(CENTRO_LAT, CENTRO_LNG);
        assertTrue(waitFor(() -> shown(checkIn, R.id.la_checkin_customer_chech_in_done)));
        List<JSONObject> rows = rows("customer_check_ins");
        // Exactly one check-in row, of kind "in", for business 1.
        assertEquals(1, rows.size());
        assertEquals("in", rows.get(0).getString("kind"));
        assertEquals(1, rows.get(0).getLong("business_id"));
        // The toolbar customer button turns to the check-in-on colour.
        assertEquals(color(R.color.checkInColorOn), ((TextView) activity.findViewById(R.id.bt_tb_check_in_customer)).getCurrentTextColor());
    }

    // ---- 34 ----

    @Test
    public void monthlyReportAndSignedWeeklyValidation() throws Exception {
        // Opens the monthly punch list, goes back one month, opens and closes a day's punch map,
        // then validates a week through confirmation and a signature, and checks that the weekly
        // report row is stored as signed.
        employee("carlos.ruiz@example.com", "monitor2024");
        openMenuItem("ior");
        assertTrue(waitForFragment(CheckinsFragment.class));
        // Last month's weeks are all over, so they can be validated.
        click(R.id.bt_calendar_picker_prev);
        RecyclerView list = activity.findViewById(R.id.rv_in_outs_reports_checkins);
        // Both counts are needed: the adapter may have items before any row is attached, and
        // firstShown only looks at attached children.
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0));
        assertTrue(screenText(activity).contains("Carlos Ruiz"));
        // A day's punch icon opens the map of where it was made.
        firstShown(list, R.id.tv_item_checkin_day_icon2).performClick();
        idle();
        CheckInMapDialogFragment map = shownDialog(CheckInMapDialogFragment.class);
        map.getView().findViewById(R.id.iv_cancel_big).performClick();
        idle();
        assertTrue(waitFor(() -> shownFragment(CheckInMapDialogFragment.class) == null));
        View validate = firstShown(list, R.id.bt_item_checkin_week_validate_report);
        assertNotNull(validate);
        validate.performClick();
        idle();
        // Validating asks for confirmation first; OK then starts SignatureActivity.
        ConfirmationDialog confirm = shownDialog(ConfirmationDialog.class);
        okOf(confirm).performClick();
        idle();
        // Robolectric records started activities without launching them, so the intent is taken
        // here and the signature screen is built from it by hand.
        Intent sign = shadowOf(activity).getNextStartedActivity();
        assertEquals(SignatureActivity.class.getName(), sign.getComponent().getClassName());
        SignatureActivity signature = Robolectric.buildActivity(SignatureActivity.class, sign).setup().get();
        idle();
        View pad = signature.findViewById(R.id.signature_pad);
        // A drawn stroke gives the pad content; the save button's effect depends on a stroke being
        // there.
        draw(pad);
        signature.findViewById(R.id.save_button).performClick();
        assertTrue(waitFor(signature::isFinishing));
        // The result intent of the signature activity is handed back to the main activity, as the
        // system would on return.
        shadowOf(activity).receiveResult(sign, android.app.Activity.RESULT_OK, shadowOf(signature).getResultIntent());
        idle();
        // reportId is read as an int extra; a missing extra gives 0, which matches no row, and
        // week is then null.
        long reportId = sign.getIntExtra("reportId", 0);
        synchronized (StandInServer.class) {
            JSONObject week = row("weekly_reports", reportId);
            // Status 1 and a non-empty signature mean the week was stored as validated and signed.
            assertEquals(1, week.getInt("status"));
            assertTrue(week.getInt("signature_size") > 0);
        }
        // The list then shows the checked badge in place of the validate button.
        assertTrue(waitFor(() -> firstShown(list, R.id.la_item_checkin_week_checked_report) != null));
    }

    // ---- 35 ----

    @Test
    public void staffDailyReportAndItsDetail() throws Exception {
        // With one open punch planted for user 2, the staff daily report shows one working
        // employee and lists that employee; clicking the row opens the detail with the full name
        // and a list of weeks.
        punchNow(2);
        employee("laura.martin@example.com", "secreto123");
        openMenuItem("in_outs_report");
        assertTrue(waitForFragment(InOutsReportFragment.class));
        TextView working = activity.findViewById(R.id.tv_in_outs_report_working_employees);
        assertTrue(waitFor(() -> "1".equals(working.getText().toString())));
        RecyclerView list = activity.findViewById(R.id.rv_in_outs_report);
        assertTrue(waitFor(() -> screenText(activity).contains("Carlos Ruiz")));
        // rowWithText only searches attached rows and returns null if none matches, so the click
        // throws if the row is not laid out.
        View carlos = rowWithText(list, "Carlos Ruiz");
        carlos.performClick();
        idle();
        assertTrue(waitForFragment(InOutReportsDetailFragment.class));
        TextView name = current().getView().findViewById(R.id.tv_in_outs_reports_name);
        assertTrue(waitFor(() -> "Carlos Ruiz Pérez".equals(name.getText().toString())));
        RecyclerView weeks = current().getView().findViewById(R.id.rv_in_outs_reports_in_outs_reports_detail);
        assertTrue(waitFor(() -> weeks.getAdapter().getItemCount() > 0));
    }

    @Test
    public void staffReportDetailSurvivesTurningTheDevice() throws Exception {
        // Opens the same staff detail as staffDailyReportAndItsDetail, then recreates the activity
        // as a rotation would.
        punchNow(2);
        employee("laura.martin@example.com", "secreto123");
        openMenuItem("in_outs_report");
        assertTrue(waitForFragment(InOutsReportFragment.class));
        RecyclerView list = activity.findViewById(R.id.rv_in_outs_report);
        assertTrue(waitFor(() -> screenText(activity).contains("Carlos Ruiz")));
        rowWithText(list, "Carlos Ruiz").performClick();
        idle();
        assertTrue(waitForFragment(InOutReportsDetailFragment.class));
        // Turning the device recreates the detail, which still shows the same employee.
        controller.recreate();
        // recreate() yields a new activity instance, so the field is pointed at it before any
        // lookups.
        activity = controller.get();
        assertTrue(waitForFragment(InOutReportsDetailFragment.class));
        TextView name = current().getView().findViewById(R.id.tv_in_outs_reports_name);
        assertTrue(waitFor(() -> "Carlos Ruiz Pérez".equals(name.getText().toString())));
    }

    @Test
    public void aStaffReportDayThatFailsToLoadLeavesTheScreenUsable() throws Exception {
        // The report first loads while the session is valid; the previous day is then requested
        // after the server's sessions are cleared.
        punchNow(2);
        employee("laura.martin@example.com", "secreto123");
        openMenuItem("in_outs_report");
        assertTrue(waitForFragment(InOutsReportFragment.class));
        assertTrue(waitFor(() -> screenText(activity).contains("Carlos Ruiz")));
        // The session ends on the server, so the day before fails to load.
        synchronized (StandInServer.class) {
            // An empty tokens object leaves the server with no sessions.
            StandInServer.data().put("tokens", new JSONObject());
        }
        click(R.id.bt_calendar_picker_prev);
        // The progress view must go back to GONE after the failed load, rather than blocking the
        // screen.
        assertTrue(waitFor(() -> activity.findViewById(R.id.login_progress).getVisibility() == View.GONE));
    }

    // ---- 36 ----

    @Test
    public void whoIsIn() throws Exception {
        // With an open punch planted for user 2, this account sees the who-is-in entry, and its
        // dialog lists that employee and a count of 1.
        punchNow(2);
        employee("laura.martin@example.com", "secreto123");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nav_who_in).getVisibility());
        click(R.id.bt_nav_who_in);
        WhoIsInFragment whoIsIn = shownDialog(WhoIsInFragment.class);
        assertTrue(waitFor(() -> text(whoIsIn.getView()).contains("Carlos Ruiz")));
        TextView working = whoIsIn.getView().findViewById(R.id.tv_who_is_in_working_employees);
        // Read once the name is on screen, by which point the count has been filled in.
        assertEquals("1", working.getText().toString());
    }

    // ---- 37 ----

    @Test
    public void myRemunerationAndPayslip() throws Exception {
        // Opens the remuneration screen, checks the name, role and weekly hours text, then
        // downloads the payslip and expects a VIEW intent for a PDF.
        employee("carlos.ruiz@example.com", "monitor2024");
        openMenuItem("my_remuneration");
        assertTrue(waitForFragment(MyRemunerationFragment.class));
        assertTrue(waitFor(() -> activity.findViewById(R.id.sv).getVisibility() == View.VISIBLE));
        String screen = screenText(activity);
        assertTrue(screen, screen.contains("Carlos Ruiz") && screen.contains("Monitor"));
        assertTrue(screen, screen.contains("30 horas semanales"));
        // The payslip is downloaded from the server and handed to a PDF viewer.
        click(R.id.bt_my_remuneration_download_payslip);
        // A one-element array lets the lambda store the intent it finds, since captured locals
        // must be effectively final.
        Intent[] view = new Intent[1];
        assertTrue(waitFor(() -> {
            // getNextStartedActivity removes each intent it returns, so intents other than a VIEW
            // are skipped and the next one is checked on the following poll.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && Intent.ACTION_VIEW.equals(next.getAction())) view[0] = next;
            return view[0] != null;
        }));
        assertEquals("application/pdf", view[0].getType());
    }

    @Test
    public void myRemunerationStepsBackOneMonthWestOfUtc() throws Exception {
        // The default time zone is JVM-wide, so the old one is kept and restored in finally,
        // whether the asserts pass or not.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/Mexico_City"));
        try {
            employee("carlos.ruiz@example.com", "monitor2024");
            openMenuItem("my_remuneration");
            assertTrue(waitForFragment(MyRemunerationFragment.class));
            assertTrue(waitFor(() -> activity.findViewById(R.id.sv).getVisibility() == View.VISIBLE));
            click(R.id.bt_calendar_picker_prev);
            // The expected label is built in the same default zone: set to day 1, then moved back
            // one month, so a 31st steps back into the previous month's 1st; the result is
            // formatted as a full month name in the default locale, which must match the label
            // exactly.
            Calendar previous = Calendar.getInstance();
            previous.set(Calendar.DAY_OF_MONTH, 1);
            previous.add(Calendar.MONTH, -1);
            TextView month = activity.findViewById(R.id.tv_my_remuneration_month_label);
            assertEquals(new SimpleDateFormat("MMMM").format(previous.getTime()), month.getText().toString());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    // ---- rules these jobs rest on ----

    @Test
    public void reminderWithTheAppInTheBackgroundIsANotification() throws Exception {
        // With the activity paused and stopped, a fired reminder must post exactly one system
        // notification whose tap opens MainActivity with the checkin flag set.
        employee("carlos.ruiz@example.com", "monitor2024");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        assertTrue(waitFor(() -> !alarms.getScheduledAlarms().isEmpty()));
        // Pausing then stopping takes the activity out of the foreground, which the in-app banner
        // needs.
        controller.pause().stop();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(activity.getString(R.string.check_in_notification_title),
                shadowOf(posted.get(0)).getContentTitle().toString());
        // getSavedIntent gives the intent inside the notification's PendingIntent, which is what a
        // tap would start.
        Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("checkin", false));
    }

    @Test
    public void alarmsComeBackAfterARestart() throws Exception {
        // Records the trigger times of the alarms set at login, cancels them all, sends
        // BOOT_COMPLETED, then expects the same set of trigger times scheduled again.
        employee("carlos.ruiz@example.com", "monitor2024");
        AlarmManager manager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager alarms = shadowOf(manager);
        assertTrue(waitFor(() -> !alarms.getScheduledAlarms().isEmpty()));
        List<Long> before = new ArrayList<>();
        // The shadow's list is copied first because cancel removes entries from it while it is
        // being looped over.
        for (ShadowAlarmManager.ScheduledAlarm a : new ArrayList<>(alarms.getScheduledAlarms())) {
            before.add(a.triggerAtTime);
            manager.cancel(a.operation);
        }
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // The device restarts: the system tells the app's boot receiver.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // Robolectric keeps one alarm list per context's manager; the receiver schedules with the application's.
        List<Long> after = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            after.add(a.triggerAtTime);
        }
        // Both lists are sorted so the comparison checks the same times, ignoring the order in
        // which they were scheduled.
        java.util.Collections.sort(before);
        java.util.Collections.sort(after);
        assertEquals(before, after);
    }

    @Test
    public void wrongWifiSendsToTheRetryDialog() throws Exception {
        // Turning on SSID checks for user 2 before login means the app loads the setting with the
        // session.
        synchronized (StandInServer.class) {
            user(2).getJSONObject("employee").put("check_ssids", true);
        }
        employee("carlos.ruiz@example.com", "monitor2024");
        // Connected to a network that is not the gym's, a punch-in in range still ends in the
        // no-connection dialog.
        wifi("Otra-Red");
        CheckInFragment checkIn = openCheckIn();
        at(CENTRO_LAT, CENTRO_LNG);
        tap(checkIn, R.id.bt_checkin_start);
        close(shownDialog(CheckInNoConnectionFragment.class));
        assertTrue(punches(2).isEmpty());
        // On the gym's network the punch goes through.
        wifi("GymUp-Centro");
        // A fresh fix after the network change, so the retry is judged on the new SSID.
        at(CENTRO_LAT, CENTRO_LNG);
        tap(checkIn, R.id.bt_checkin_start);
        assertTrue(waitFor(() -> openPunch(2) != null));
        close(checkIn);
        // A pause turned back by the wrong network, then the end of the day: a plain punch-out.
        CheckInFragment in = openCheckIn();
        wifi("Otra-Red");
        tap(in, R.id.bt_checkin_pause);
        // The wrong network turns back the pause as well, and the punch stays open.
        close(shownDialog(CheckInNoConnectionFragment.class));
        wifi("GymUp-Centro");
        at(CENTRO_LAT, CENTRO_LNG);
        tap(in, R.id.bt_checkin_finish);
        assertTrue(waitFor(() -> openPunch(2) == null));
        // The only test punch is closed by the finish, not by a pause, so paused stays false.
        assertFalse(punches(2).get(0).getBoolean("paused"));
    }

    @Test
    public void withoutLocationPermissionThePunchAsksForIt() throws Exception {
        // Logs in without employee(), so location permission is never granted.
        login("carlos.ruiz@example.com", "monitor2024");
        assertTrue(waitForFragment(DashboardFragment.class));
        assertTrue(waitFor(() -> activity.findViewById(R.id.toolbar).getVisibility() == View.VISIBLE));
        CheckInFragment checkIn = openCheckIn();
        // Never asked before: the system prompt asks, not the settings page.
        assertArrayEquals(new String[]{ACCESS_COARSE_LOCATION}, lastRequestedPermissions());
        assertNull(shownFragment(ConfirmationDialog.class));
        // Refused there, the punch sends to the settings page.
        tap(checkIn, R.id.bt_checkin_start);
        ConfirmationDialog ask = shownDialog(ConfirmationDialog.class);
        assertTrue(text(ask.getView()).contains(activity.getString(R.string.location_title)));
        assertTrue(punches(2).isEmpty());
    }

    @Test
    public void customerWithoutLocationIsAskedForIt() throws Exception {
        // openCustomerCheckIn grants nothing, so the customer has no location permission.
        CustomerCheckInFragment checkIn = openCustomerCheckIn("ana.lopez@example.com", "cliente2024");
        // Never asked before: the system prompt asks, not the settings page.
        assertArrayEquals(new String[]{ACCESS_COARSE_LOCATION}, lastRequestedPermissions());
        assertNull(shownFragment(ConfirmationDialog.class));
        // Refused there, the check-in sends to the settings page.
        tap(checkIn, R.id.bt_checkin_customer_start);
        ConfirmationDialog ask = shownDialog(ConfirmationDialog.class);
        assertTrue(text(ask.getView()).contains(activity.getString(R.string.location_title)));
        assertTrue(rows("customer_check_ins").isEmpty());
    }

    @Test
    public void customerOutOfRangeGetsTheRetryDialog() throws Exception {
        // Granted first, so the far fix inside customerOutOfRange is what fails, not a missing
        // permission.
        grantLocation();
        assertNotNull(customerOutOfRange());
        assertTrue(rows("customer_check_ins").isEmpty());
    }

    @Test
    public void customerOutOfRangeWithoutLocationTheRetryAsksForIt() throws Exception {
        grantLocation();
        // Permission is revoked after the customer's no-connection dialog is open, matching the
        // employee case.
        CustomerCheckInNoConnectionFragment noConnection = customerOutOfRange();
        // Location is taken from the app in the settings; this screen never asked: the system prompt asks.
        denyLocation();
        tap(noConnection, R.id.bt_customer_checkin_no_connection_retry);
        assertArrayEquals(new String[]{ACCESS_COARSE_LOCATION}, lastRequestedPermissions());
        assertNull(shownFragment(ConfirmationDialog.class));
    }

    @Test
    public void customerHelpDialogClosesAfterTheProcessEnds() throws Exception {
        // Three failed customer retries bring up the customer help dialog, which must close after
        // the process ends without finishing the activity.
        grantLocation();
        CustomerCheckInNoConnectionFragment noConnection = customerOutOfRange();
        for (int i = 0; i < 3; i++) {
            tap(noConnection, R.id.bt_customer_checkin_no_connection_retry);
            at(FAR_LAT, FAR_LNG);
        }
        assertNotNull(shownDialog(CustomerCheckInNoConnectionHelpFragment.class));
        // The system ends the app in the background; back in it, the help has no one to answer and closes.
        restoreAfterTheProcessEnds();
        assertTrue(waitFor(() -> shownFragment(CustomerCheckInNoConnectionHelpFragment.class) == null));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theWeekInProgressCannotBeValidated() throws Exception {
        // The last row of the monthly list is taken as the week in progress; its validate button
        // must not be VISIBLE.
        employee("carlos.ruiz@example.com", "monitor2024");
        openMenuItem("ior");
        assertTrue(waitForFragment(CheckinsFragment.class));
        RecyclerView list = activity.findViewById(R.id.rv_in_outs_reports_checkins);
        assertTrue(waitFor(() -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0));
        int count = list.getAdapter().getItemCount();
        // Scrolling makes the last position laid out; findViewByPosition returns null for rows
        // that are not laid out.
        list.scrollToPosition(count - 1);
        idle();
        View lastRow = list.getLayoutManager().findViewByPosition(count - 1);
        assertNotNull(lastRow);
        // Only VISIBLE fails; GONE or INVISIBLE both pass.
        assertNotEquals(View.VISIBLE, lastRow.findViewById(R.id.bt_item_checkin_week_validate_report).getVisibility());
    }

    // ---- helpers ----

    @Before
    public void rememberSeedPunches() {
        // optLong gives 0 for a row without an id, so such rows leave the maximum unchanged.
        for (JSONObject p : rows("punches")) {
            seedPunches = Math.max(seedPunches, p.optLong("id"));
        }
    }

    private void grantLocation() {
        // Granted on the application shadow, so permission checks made through any context of the
        // app see it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
    }

    /** Location is turned off for the app in the system settings. */
    private void denyLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
    }

    /** The permissions of the app's last system prompt. */
    private String[] lastRequestedPermissions() {
        // Null if nothing was requested yet, in which case this throws.
        return shadowOf(activity).getLastRequestedPermission().requestedPermissions;
    }

    /**
     * Location is granted before login, then the dashboard and a visible toolbar are awaited so
     * the toolbar check-in button can be clicked.
     */
    private void employee(String email, String password) {
        grantLocation();
        login(email, password);
        assertTrue(waitForFragment(DashboardFragment.class));
        assertTrue(waitFor(() -> activity.findViewById(R.id.toolbar).getVisibility() == View.VISIBLE));
    }

    /** The device is on this Wi-Fi network. */
    private void wifi(String ssid) {
        // Set on both the application and the activity contexts so code reading either one's
        // services sees the same connected network and SSID.
        for (Context context : new Context[]{RuntimeEnvironment.getApplication(), activity}) {
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Marks Wi-Fi as connected and available, so the SSID below belongs to a live
            // connection.
            shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setSSID(ssid);
            shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        }
    }

    /** The device reports this position, as the GPS would. */
    private void at(double lat, double lng) {
        // Accuracy 10 m; both wall-clock and elapsed-realtime timestamps are set to now so the fix
        // reads as current.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Delivered through the activity's LocationManager, then the looper is idled so listeners
        // get the fix before the next step.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    private CheckInFragment openCheckIn() {
        click(R.id.bt_tb_check_in);
        CheckInFragment f = shownDialog(CheckInFragment.class);
        // Waits for the check-in data layout, which is shown once the dialog has loaded its state.
        assertTrue(waitFor(() -> f.getView().findViewById(R.id.la_checkin_checkin_data).getVisibility() == View.VISIBLE));
        return f;
    }

    private CustomerCheckInFragment openCustomerCheckIn(String email, String password) {
        // Nothing is granted here; callers that need location grant it before calling.
        login(email, password);
        assertTrue(waitFor(() -> activity.findViewById(R.id.bt_tb_check_in_customer).getVisibility() == View.VISIBLE));
        click(R.id.bt_tb_check_in_customer);
        CustomerCheckInFragment f = shownDialog(CustomerCheckInFragment.class);
        assertTrue(waitFor(() -> f.getView().findViewById(R.id.bt_checkin_customer_start).isEnabled()
                && shown(f, R.id.la_checkin_customer_checkin_customer_data)));
        return f;
    }

    /** Ana taps check-in far from the gym: the customer's no-connection dialog opens. */
    private CustomerCheckInNoConnectionFragment customerOutOfRange() {
        // A fix is fed before and after the tap, both far away, so the check-in fails on distance.
        CustomerCheckInFragment checkIn = openCustomerCheckIn("ana.lopez@example.com", "cliente2024");
        at(FAR_LAT, FAR_LNG);
        tap(checkIn, R.id.bt_checkin_customer_start);
        at(FAR_LAT, FAR_LNG);
        return shownDialog(CustomerCheckInNoConnectionFragment.class);
    }

    /** Taps start far from the gym: the no-connection dialog opens. */
    private CheckInNoConnectionFragment outOfRange(CheckInFragment checkIn) {
        // Fix before and after the tap, both far, so the punch-in fails on distance and the
        // no-connection dialog opens.
        at(FAR_LAT, FAR_LNG);
        tap(checkIn, R.id.bt_checkin_start);
        at(FAR_LAT, FAR_LNG);
        return shownDialog(CheckInNoConnectionFragment.class);
    }

    /** Taps a view of a dialog, after the punch buttons' lock-out time. */
    private void tap(Fragment dialog, int id) {
        // Four seconds on the main looper clock also runs every pending delayed post that falls
        // due in that time before the click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        dialog.getView().findViewById(id).performClick();
        idle();
    }

    private void close(Fragment dialog) {
        // Clicks the dialog's cancel button, then waits until no fragment of that class is shown.
        dialog.getView().findViewById(R.id.ibt_cancel).performClick();
        idle();
        assertTrue(waitFor(() -> shownFragment(dialog.getClass()) == null));
    }

    private boolean shown(Fragment dialog, int id) {
        // Only VISIBLE counts; GONE and INVISIBLE both give false.
        return dialog.getView().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private View okOf(ConfirmationDialog dialog) {
        return dialog.getView().findViewById(R.id.bt_ok);
    }

    private int toolbarCheckInColor() {
        return ((TextView) activity.findViewById(R.id.bt_tb_check_in)).getCurrentTextColor();
    }

    private int color(int id) {
        return activity.getResources().getColor(id);
    }

    private void draw(View pad) {
        // The stroke goes down at (10,10), moves ten times, 20 ms apart, by 15 px across and 8 px
        // down, reaching (160,90) at 200 ms, and lifts there at 240 ms.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int i = 1; i <= 10; i++) {
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 10 + i * 15, 10 + i * 8, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, 160, 90, 0));
        idle();
    }

    private static View firstShown(RecyclerView list, int id) {
        // Only attached children are searched, top to bottom; the first visible match is returned,
        // or null.
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i).findViewById(id);
            if (v != null && v.getVisibility() == View.VISIBLE) {
                return v;
            }
        }
        return null;
    }

    private static View rowWithText(RecyclerView list, String s) {
        // Matches on the text of each attached row, returning the first that contains s.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i)).contains(s)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    // ---- the stand-in's data ----

    private static List<JSONObject> rows(String table) {
        // optJSONArray yields null for an absent table, which ends the loop and gives an empty
        // list; the list is new but holds the stored JSONObjects themselves.
        synchronized (StandInServer.class) {
            List<JSONObject> list = new ArrayList<>();
            JSONArray a = StandInServer.data().optJSONArray(table);
            for (int i = 0; a != null && i < a.length(); i++) {
                list.add(a.optJSONObject(i));
            }
            return list;
        }
    }

    private static JSONObject row(String table, long id) {
        // Linear scan by id; a row with no id reads as 0; null when nothing matches.
        for (JSONObject o : rows(table)) {
            if (o.optLong("id") == id) return o;
        }
        return null;
    }

    private static JSONObject user(long id) {
        return row("users", id);
    }

    /** The user's punches made during this test (the seed's history left out). */
    private List<JSONObject> punches(long userId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject p : rows("punches")) {
            // Keeps rows for this user whose id is above the seed's highest, in server order.
            if (p.optLong("user_id") == userId && p.optLong("id") > seedPunches) list.add(p);
        }
        return list;
    }

    private JSONObject openPunch(long userId) {
        for (JSONObject p : punches(userId)) {
            // isNull is also true when datetime_out is missing, so such a row counts as open; the
            // first open one wins.
            if (p.isNull("datetime_out")) return p;
        }
        return null;
    }

    /** Puts an open punch for the user on the server, as if they had punched in a moment ago. */
    private static void punchNow(long userId) throws Exception {
        synchronized (StandInServer.class) {
            // ISO-8601 with milliseconds and zone offset, in the default time zone.
            java.text.SimpleDateFormat iso = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
            // getJSONArray throws if there is no punches table; the fixed id 9000 means a second
            // call in one test adds a duplicate id.
            StandInServer.data().getJSONArray("punches").put(new JSONObject().put("id", 9000).put("user_id", userId)
                    .put("business_id", 1).put("paused", false).put("forgotten", false)
                    .put("datetime_in", iso.format(new java.util.Date(System.currentTimeMillis() - 600000)))
                    .put("datetime_out", JSONObject.NULL));
        }
    }
}
