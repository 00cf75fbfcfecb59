/*
 * Checks the customer's week and the summons dialogs opened from it, with every test first calling
 * startsNow with the same arguments. The week lists booked classes and summons only, and the
 * download button must end in a PDF handed to a viewer. From a summons' details the customer gets
 * a maps intent, and the absence form writes attendance false and her comments on her own summons
 * (id 2 for Pedro). Other tests end the process with either dialog open, or close the form while
 * the server still holds its answer, and check the week shows again.
 */
package es.ellarix.gymup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import es.ellarix.gymup.ui.fragments.CustomerScheduleFragment;
import es.ellarix.gymup.ui.fragments.SummonDetailFragment;
import es.ellarix.gymup.ui.fragments.SummonNotifyNoAttendanceFragment;
import stubs.server.StandInServer;

/** The customer's week, and a summons (see it, get directions, say she won't come). */
public class CustomerScheduleTest extends BookingJobsTestCase {

    @Test
    public void myWeekShowsBookedClassesAndSummons() throws Exception {
        startsNow(7, 60);
        open("ana.lopez@example.com", "cliente2024", "customer_schedule", CustomerScheduleFragment.class);
        // Today's Spinning (booked) and the group run she is summoned to; not the classes she hasn't booked.
        assertTrue(pump(() -> screenText(activity).contains("SPINNING · 1h") && screenText(activity).contains("Grupo running")));
        // Body Pump is on the timetable, but Ana has not booked it, so it must not show.
        assertTrue(!screenText(activity).contains("Body Pump"));
        // The week as a PDF: downloaded and handed to a viewer.
        click(R.id.bt_customer_schedule_sessions_download);
        Intent[] view = new Intent[1];
        boolean opened = pump(() -> {
            // Drains the started activities until an ACTION_VIEW one turns up, skipping any
            // others; when none is left, pump tries again later.
            for (Intent i; view[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                view[0] = Intent.ACTION_VIEW.equals(i.getAction()) ? i : null;
            }
            return view[0] != null;
        });
        // If no viewer was opened, the last dialog and the latest toast show what went wrong.
        assertTrue(lastDialog() + org.robolectric.shadows.ShadowToast.getTextOfLatestToast(), opened);
        assertEquals("application/pdf", view[0].getType());
    }

    @Test
    public void summonDetailsDirectionsAndAbsence() throws Exception {
        startsNow(7, 60);
        // Pedro is the run's second participant: his week's summons is his own.
        open("pedro.sanchez@example.com", "pedro12345", "customer_schedule", CustomerScheduleFragment.class);
        tapText("Grupo running");
        SummonDetailFragment detail = dialog(SummonDetailFragment.class);
        View screen = detail.getDialog().getWindow().getDecorView();
        assertTrue(viewText(screen), viewText(screen).contains("Parque del Retiro, puerta de Alcalá"));
        screen.findViewById(R.id.ibt_summon_how_to_arrive).performClick();
        // The directions button starts Google Maps with a geo: URI whose coordinates are those of
        // the summons' meeting place.
        Intent maps = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", maps.getPackage());
        assertTrue(maps.getData().toString(), maps.getData().toString().startsWith("geo:40.42,-3.6888"));

        screen.findViewById(R.id.bt_summon_no_att).performClick();
        idle();
        View notify = dialog(SummonNotifyNoAttendanceFragment.class).getDialog().getWindow().getDecorView();
        ((EditText) notify.findViewById(R.id.et_summon_notify_no_attendance_comments)).setText("Estoy de viaje");
        notify.findViewById(R.id.bt_summon_notify_no_attendance_notify).performClick();
        // Only Pedro's summons (2) gets attendance false and his comment; the check after it shows
        // the first participant's summons (1) is left unanswered.
        assertTrue(pump(() -> Boolean.FALSE.equals(row("summons", s -> s.optLong("id") == 2).opt("attendance"))));
        assertEquals("Estoy de viaje", row("summons", s -> s.optLong("id") == 2).optString("comments"));
        assertTrue(row("summons", s -> s.optLong("id") == 1).isNull("attendance"));
        // Sending the absence closes both dialogs.
        assertTrue(pump(() -> find(SummonDetailFragment.class) == null && find(SummonNotifyNoAttendanceFragment.class) == null));
    }

    @Test
    public void summonsAfterTheProcessEnds() throws Exception {
        // Pedro has the run's summons open when the system ends the app; he comes back to his week.
        startsNow(7, 60);
        open("pedro.sanchez@example.com", "pedro12345", "customer_schedule", CustomerScheduleFragment.class);
        tapText("Grupo running");
        dialog(SummonDetailFragment.class);
        restoreAfterTheProcessEnds();
        assertTrue(waitFor(() -> shownFragment(SummonDetailFragment.class) == null));
        assertTrue(waitForFragment(CustomerScheduleFragment.class));
        assertTrue(screenText(activity), pump(() -> screenText(activity).contains("Grupo running")));
    }

    @Test
    public void absenceFormAfterTheProcessEnds() throws Exception {
        // Pedro has the form to say he won't come open when the system ends the app; he comes back to his week.
        startsNow(7, 60);
        open("pedro.sanchez@example.com", "pedro12345", "customer_schedule", CustomerScheduleFragment.class);
        tapText("Grupo running");
        dialog(SummonDetailFragment.class).getDialog().findViewById(R.id.bt_summon_no_att).performClick();
        idle();
        dialog(SummonNotifyNoAttendanceFragment.class);
        restoreAfterTheProcessEnds();
        assertTrue(waitFor(() -> shownFragment(SummonNotifyNoAttendanceFragment.class) == null
                && shownFragment(SummonDetailFragment.class) == null));
        assertTrue(waitForFragment(CustomerScheduleFragment.class));
    }

    @Test
    public void closeTheAbsenceFormBeforeItsAnswerComes() throws Exception {
        startsNow(7, 60);
        open("pedro.sanchez@example.com", "pedro12345", "customer_schedule", CustomerScheduleFragment.class);
        tapText("Grupo running");
        dialog(SummonDetailFragment.class).getDialog().findViewById(R.id.bt_summon_no_att).performClick();
        idle();
        SummonNotifyNoAttendanceFragment form = dialog(SummonNotifyNoAttendanceFragment.class);
        // A slow answer: he sends it, then goes back before it comes.
        synchronized (StandInServer.class) {
            // The send, the back press and the idle all run while this test holds the
            // StandInServer lock, so the form is gone before the answer can come.
            form.getDialog().findViewById(R.id.bt_summon_notify_no_attendance_notify).performClick();
            form.getDialog().onBackPressed();
            idle();
            assertTrue(find(SummonNotifyNoAttendanceFragment.class) == null);
        }
        // The answer still reaches the server after the form is gone.
        assertTrue(pump(() -> Boolean.FALSE.equals(row("summons", s -> s.optLong("id") == 2).opt("attendance"))));
        // Moves the clock on in 20-unit steps, sleeping in between, so that a late answer has time
        // to act on the screen.
        for (int i = 0; i < 50; i++) {
            advance(20);
            Thread.sleep(10);
        }
        // The late answer must not close the summons details that the back press returned to.
        assertTrue(find(SummonDetailFragment.class) != null);
    }
}
