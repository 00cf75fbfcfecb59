/*
 * Drives the interval timer through its views, the way a user would. openChrono logs in and opens
 * ChronoFragment from the drawer. openCreate and addRound fill in a round through
 * ChronoRoundCreateFragment's time pickers, and start goes through the preview to
 * ChronoExerciseFragment. The class's own advance moves the main looper forward in 50 ms slices,
 * so the timer's posted callbacks run as the clock reaches them. The tests read labels half a
 * second into a phase, away from the phase's edges. They cover a whole run, the phase order,
 * pausing, closing early, refused rounds, a cancelled press and the process ending.
 */
package es.ellarix.gymup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.time.Duration;

import es.ellarix.gymup.ui.fragments.ChronoExerciseFragment;
import es.ellarix.gymup.ui.fragments.ChronoFragment;
import es.ellarix.gymup.ui.fragments.ChronoPreviewFragment;
import es.ellarix.gymup.ui.fragments.ChronoRoundCreateFragment;
import es.ellarix.gymup.ui.fragments.DashboardFragment;

/** The interval timer, from the side drawer's shortcut. */
public class ChronoTest extends AppTestCase {

    // ---- 83 ----

    @Test
    public void roundRunsToTheEnd() {
        ChronoFragment chrono = openChrono();
        // A round of 3 s preparing, 5 s exercise and 2 s rest, so the list shows their sum: 3 + 5
        // + 2 = 10 s, or "00:10".
        addRound(chrono, 3, 5, 2);
        assertTrue(text(chrono.getView()), text(chrono.getView()).contains("Ronda 1\n00:10 Sec"));

        ChronoExerciseFragment exercise = start(chrono);
        assertEquals("Ronda 1 de 1", shows(exercise, R.id.tv_chrono_exercise_title));
        assertEquals("Prepárate", shows(exercise, R.id.tv_chrono_exercise_subtitle));
        // Half a second in, the whole seconds left show.
        advance(500);
        // 0.5 s into the 3 s preparation, 2.5 s remain, and the screen shows "02", not "03".
        assertEquals("02", shows(exercise, R.id.tv_chrono_exercise_step_time));
        // By now 10.5 s have passed, which is beyond the round's 10 s, so the completed layout
        // shows.
        advance(10000);
        assertTrue(exercise.getView().findViewById(R.id.la_chrono_exercise_completed).isShown());
        // Leaving the app and coming back keeps the finished workout as it is.
        controller.pause().resume();
        // A second after the resume the completed layout is still up; no phase has started again.
        advance(1000);
        assertTrue(exercise.getView().findViewById(R.id.la_chrono_exercise_completed).isShown());

        exercise.getView().findViewById(R.id.bt_chrono_exercise_finish).performClick();
        idle();
        // Finish closes the exercise screen and the preview below it.
        assertNull(shownFragment(ChronoExerciseFragment.class));
        assertNull(shownFragment(ChronoPreviewFragment.class));
        // Back on the rounds list, emptied for the next workout.
        assertEquals(1, ((RecyclerView) chrono.getView().findViewById(R.id.rv_chrono_rounds)).getAdapter().getItemCount());
        // With no rounds, the preview button is disabled again.
        assertFalse(chrono.getView().findViewById(R.id.bt_chrono_preview).isEnabled());
    }

    /** The system ends the app during a workout, then while a round is being made: back in it, the timer's dialogs close. */
    @Test
    public void dialogsCloseAfterTheProcessEnds() {
        ChronoFragment chrono = openChrono();
        addRound(chrono, 3, 5, 2);
        start(chrono);
        // First case: the process ends while the exercise screen is open. The new activity must
        // show none of the three timer screens.
        restoreAfterTheProcessEnds();
        assertTrue(waitFor(() -> shownFragment(ChronoExerciseFragment.class) == null
                && shownFragment(ChronoPreviewFragment.class) == null && shownFragment(ChronoFragment.class) == null));
        // Back on the dashboard, the drawer is opened again for the second case: the process ends
        // while the round editor is open.
        assertTrue(waitForFragment(DashboardFragment.class));
        assertTrue(waitFor(() -> activity.findViewById(R.id.toolbar).getVisibility() == View.VISIBLE));
        click(R.id.bt_tb_side_menu);
        click(R.id.bt_nav_chrono);
        // shownDialog fails the test if ChronoFragment does not come up again after the restore.
        openCreate(shownDialog(ChronoFragment.class));
        restoreAfterTheProcessEnds();
        assertTrue(waitFor(() -> shownFragment(ChronoRoundCreateFragment.class) == null && shownFragment(ChronoFragment.class) == null));
    }

    /** A press on "+" that the screen takes over (a scroll cancels it) steps once and stops there. */
    @Test
    public void aCancelledPressStopsStepping() {
        ChronoRoundCreateFragment create = openCreate(openChrono());
        View picker = create.getView().findViewById(R.id.time_chrono_round_create_exercise);
        // Tapping the header opens the picker, as setTime does.
        picker.findViewById(R.id.la_chrono_time_hedaer).performClick();
        View plus = picker.findViewById(R.id.bt_chrono_time_sec_next);
        long t = SystemClock.uptimeMillis();
        // The ACTION_DOWN alone steps once, to "00:01".
        plus.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        idle();
        // ACTION_CANCEL comes 50 ms later on the press's own clock. The full second that follows
        // would show more than "00:01" if stepping had gone on.
        plus.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_CANCEL, 5, 5, 0));
        advance(1000);
        assertEquals("00:01", shows(picker, R.id.tv_chrono_time_chrono_time));
    }

    // ---- the rules the timer rests on ----

    @Test
    public void roundWithoutEveryTimeIsRefused() {
        ChronoFragment chrono = openChrono();
        // An empty round list leaves nothing to preview.
        assertFalse(chrono.getView().findViewById(R.id.bt_chrono_preview).isEnabled());
        ChronoRoundCreateFragment create = openCreate(chrono);
        View add = create.getView().findViewById(R.id.bt_chrono_round_create_create);
        setTime(create, R.id.time_chrono_round_create_preparing, 5);
        setTime(create, R.id.time_chrono_round_create_exercise, 20);
        // Preparing and exercise are set but rest is still at zero, so adding is refused until
        // rest is set as well.
        assertFalse(add.isEnabled());
        setTime(create, R.id.time_chrono_round_create_rest, 10);
        assertTrue(add.isEnabled());
        // A round added and deleted again leaves nothing to preview.
        add.performClick();
        idle();
        RecyclerView rounds = chrono.getView().findViewById(R.id.rv_chrono_rounds);
        // Two children: the header row and the new round.
        assertTrue(waitFor(() -> rounds.getChildCount() == 2));
        assertTrue(chrono.getView().findViewById(R.id.bt_chrono_preview).isEnabled());
        // Child 0 is the header, so child 1 is the round just added; deleting it leaves an empty
        // list.
        rounds.getChildAt(1).findViewById(R.id.bt_item_chrono_round_delete).performClick();
        idle();
        assertFalse(chrono.getView().findViewById(R.id.bt_chrono_preview).isEnabled());
    }

    @Test
    public void phasesFollowInOrderRoundByRound() {
        ChronoFragment chrono = openChrono();
        // The first round lasts 2 + 3 + 2 = 7 s and the second 1 + 4 + 1 = 6 s. The workout ends
        // at 13 s.
        addRound(chrono, 2, 3, 2);
        addRound(chrono, 1, 4, 1);
        ChronoExerciseFragment exercise = start(chrono);

        // Read half a second into each phase.
        advance(500);
        assertEquals("Prepárate", shows(exercise, R.id.tv_chrono_exercise_subtitle));
        assertEquals("Ejercicio", shows(exercise, R.id.tv_chrono_exercise_next_step));
        // At 2.5 s, the 2 s preparation is over and 0.5 s of the 3 s exercise has passed, which
        // leaves 2.5 s and shows "02".
        advance(2000);
        assertEquals("¡A trabajar!", shows(exercise, R.id.tv_chrono_exercise_subtitle));
        assertEquals("02", shows(exercise, R.id.tv_chrono_exercise_step_time));
        assertEquals("Descanso", shows(exercise, R.id.tv_chrono_exercise_next_step));
        // At 5.5 s, round 1's rest runs from 5 s to 7 s. The next step shown is round 2 with its
        // own 4 s exercise.
        advance(3000);
        assertEquals("Descansa", shows(exercise, R.id.tv_chrono_exercise_subtitle));
        // Next comes round 2, with its own times.
        assertEquals("Ronda 2", shows(exercise, R.id.tv_chrono_exercise_next_step));
        assertEquals("00:04 Sec", shows(exercise, R.id.tv_item_chrono_exercise_next_exercise_time));
        // At 7.5 s, round 2's 1 s preparation runs from 7 s to 8 s.
        advance(2000);
        assertEquals("Ronda 2 de 2", shows(exercise, R.id.tv_chrono_exercise_title));
        assertEquals("Prepárate", shows(exercise, R.id.tv_chrono_exercise_subtitle));
        // At 8.5 s, the exercise runs from 8 s to 12 s with 3.5 s left, which shows "03".
        advance(1000);
        assertEquals("¡A trabajar!", shows(exercise, R.id.tv_chrono_exercise_subtitle));
        assertEquals("03", shows(exercise, R.id.tv_chrono_exercise_step_time));
        // At 12.5 s, the last rest runs from 12 s to 13 s and the next step is "Fin". The workout
        // is not yet marked complete.
        advance(4000);
        assertEquals("Descansa", shows(exercise, R.id.tv_chrono_exercise_subtitle));
        assertEquals("Fin", shows(exercise, R.id.tv_chrono_exercise_next_step));
        assertFalse(exercise.getView().findViewById(R.id.la_chrono_exercise_completed).isShown());
        // At 13.5 s the workout is over and the completed layout shows.
        advance(1000);
        assertTrue(exercise.getView().findViewById(R.id.la_chrono_exercise_completed).isShown());
    }

    @Test
    public void pausedTimerStandsStillAndClosingEarlyKeepsTheRounds() {
        ChronoFragment chrono = openChrono();
        addRound(chrono, 3, 5, 2);
        ChronoExerciseFragment exercise = start(chrono);
        // At 3.5 s, the 3 s preparation is over and 4.5 s of the 5 s exercise remain, which shows
        // "04".
        advance(3500);
        assertEquals("04", shows(exercise, R.id.tv_chrono_exercise_step_time));
        exercise.getView().findViewById(R.id.bt_chrono_exercise_pause).performClick();
        // Ten seconds while paused change neither the phase nor the count.
        advance(10000);
        assertEquals("¡A trabajar!", shows(exercise, R.id.tv_chrono_exercise_subtitle));
        assertEquals("04", shows(exercise, R.id.tv_chrono_exercise_step_time));
        // Leaving the app and coming back keeps the pause.
        controller.pause().resume();
        advance(2000);
        assertEquals("04", shows(exercise, R.id.tv_chrono_exercise_step_time));
        // Resumes from the whole seconds shown: 4 s of exercise, then the rest.
        exercise.getView().findViewById(R.id.bt_chrono_exercise_resume).performClick();
        // Three and a half seconds after resuming is still inside the 4 s left; one more second
        // passes the 4 s and the rest begins.
        advance(3500);
        assertEquals("¡A trabajar!", shows(exercise, R.id.tv_chrono_exercise_subtitle));
        advance(1000);
        assertEquals("Descansa", shows(exercise, R.id.tv_chrono_exercise_subtitle));

        // This cancel closes the exercise screen before the workout ends.
        exercise.getView().findViewById(R.id.ibt_cancel).performClick();
        idle();
        assertNull(shownFragment(ChronoExerciseFragment.class));
        // The preview stays open on the same rounds, ready to start again.
        ChronoPreviewFragment preview = shownFragment(ChronoPreviewFragment.class);
        assertNotNull(preview);
        assertTrue(text(preview.getView()).contains("Ronda 1"));
        assertTrue(chrono.getView().findViewById(R.id.bt_chrono_preview).isEnabled());
    }

    // ---- helpers ----

    /** Logs in as an employee whose profile has the chrono shortcut and opens it from the drawer. */
    private ChronoFragment openChrono() {
        login("carlos.ruiz@example.com", "monitor2024");
        assertTrue(waitForFragment(DashboardFragment.class));
        // The toolbar shows after the dashboard, so the drawer button is tapped only once it is
        // visible.
        assertTrue(waitFor(() -> activity.findViewById(R.id.toolbar).getVisibility() == View.VISIBLE));
        click(R.id.bt_tb_side_menu);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nav_chrono).getVisibility());
        click(R.id.bt_nav_chrono);
        return shownDialog(ChronoFragment.class);
    }

    private ChronoRoundCreateFragment openCreate(ChronoFragment chrono) {
        RecyclerView rounds = chrono.getView().findViewById(R.id.rv_chrono_rounds);
        // Rows bind only after a layout pass, so waitFor runs the looper until the first child,
        // the header with the add control, exists.
        assertTrue(waitFor(() -> rounds.getChildCount() > 0));
        rounds.getChildAt(0).findViewById(R.id.vg_item_chrono_header_add).performClick();
        idle();
        return shownDialog(ChronoRoundCreateFragment.class);
    }

    private void addRound(ChronoFragment chrono, int preparing, int exercise, int rest) {
        // Each round opens a fresh editor. This returns only once the editor is gone, so the next
        // addRound or start begins from the rounds list.
        ChronoRoundCreateFragment create = openCreate(chrono);
        setTime(create, R.id.time_chrono_round_create_preparing, preparing);
        setTime(create, R.id.time_chrono_round_create_exercise, exercise);
        setTime(create, R.id.time_chrono_round_create_rest, rest);
        create.getView().findViewById(R.id.bt_chrono_round_create_create).performClick();
        idle();
        assertTrue(waitFor(() -> shownFragment(ChronoRoundCreateFragment.class) == null));
    }

    /** Opens the time picker and taps the seconds' "+" once per second. */
    private void setTime(Fragment create, int pickerId, int seconds) {
        View picker = create.getView().findViewById(pickerId);
        picker.findViewById(R.id.la_chrono_time_hedaer).performClick();
        View plus = picker.findViewById(R.id.bt_chrono_time_sec_next);
        // One DOWN and UP pair per second, with the looper run after each event, so each press
        // counts once. The check below assumes the picker starts at "00:00" and that seconds stays
        // under 60.
        for (int i = 0; i < seconds; i++) {
            long t = SystemClock.uptimeMillis();
            plus.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
            idle();
            plus.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
            idle();
        }
        // For example, 5 taps give "00:05".
        assertEquals(String.format("00:%02d", seconds), shows(picker, R.id.tv_chrono_time_chrono_time));
    }

    /** Preview, then start: the exercise screen opens. */
    private ChronoExerciseFragment start(ChronoFragment chrono) {
        chrono.getView().findViewById(R.id.bt_chrono_preview).performClick();
        idle();
        // Fails the test if the preview does not come up.
        ChronoPreviewFragment preview = shownDialog(ChronoPreviewFragment.class);
        preview.getView().findViewById(R.id.bt_chrono_preview_start).performClick();
        idle();
        return shownDialog(ChronoExerciseFragment.class);
    }

    /** Lets this much time pass on the device's clock, in the timer's own 50 ms steps. */
    private static void advance(long millis) {
        // Rounds up to whole slices: 30 ms still runs one 50 ms slice, and 500 ms runs ten.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static String shows(Fragment f, int id) {
        return shows(f.getView(), id);
    }

    private static String shows(View parent, int id) {
        // The id must be that of a TextView inside this parent.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
