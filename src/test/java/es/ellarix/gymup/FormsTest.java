package es.ellarix.gymup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import es.ellarix.gymup.ui.activities.FormActivity;
import es.ellarix.gymup.ui.activities.RatingActivity;
import stubs.server.StandInServer;

/** The pending form and rating survey that open after login. */
public class FormsTest extends AppTestCase {

    private static final long PEDRO = 4;

    private ActivityController<? extends FragmentActivity> opened;

    @Before
    public void realViewAnimations() {
        // The rating screen's zero-length bounce would loop forever in Robolectric's animation
        // runner while the clock stands still; real view animations run as the view draws.
        ShadowView.setUseRealViewAnimations(true);
    }

    @After
    public void defaultAnimations() {
        ShadowView.setUseRealViewAnimations(false);
    }

    /** Logs in and opens, as the host does, the activity that the app starts for a result. */
    private View openAfterLogin(Class<? extends FragmentActivity> type, String tag) {
        login("pedro.sanchez@example.com", "pedro12345");
        Intent[] started = new Intent[1];
        assertTrue(waitFor(() -> {
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent() != null) started[0] = next.intent;
            return started[0] != null;
        }));
        Intent intent = started[0];
        assertEquals(type.getName(), intent.getComponent().getClassName());
        opened = Robolectric.buildActivity(type, intent).setup();
        idle();
        return ((DialogFragment) opened.get().getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    /** Turns the device: the opened activity is recreated and shows its one dialog again. */
    private View rotate(String tag) {
        opened.recreate();
        idle();
        assertEquals(1, opened.get().getSupportFragmentManager().getFragments().size());
        return ((DialogFragment) opened.get().getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    private static JSONArray answered(String table) {
        synchronized (StandInServer.class) {
            return StandInServer.data().optJSONArray(table).optJSONObject(0).optJSONArray("answered_user_ids");
        }
    }

    /** After the form's first question, only booking questions for these products (the manager's type 6). */
    private static void bookingQuestionsAfterTheFirst(long... products) throws Exception {
        synchronized (StandInServer.class) {
            JSONObject step = StandInServer.data().optJSONArray("forms").optJSONObject(0).optJSONArray("form_steps").optJSONObject(0);
            JSONArray questions = new JSONArray().put(step.optJSONArray("form_questions").opt(0));
            for (long product : products) {
                questions.put(new JSONObject().put("id", 10 + questions.length()).put("form_question_type", 6)
                        .put("question_text", "Reserva tu sesión").put("booking_configuration_id", 3).put("booking_product_id", product));
            }
            step.put("form_questions", questions);
        }
    }

    /** The options of the shown question, laid out as on the screen. */
    private static RecyclerView options(View form) {
        RecyclerView options = form.findViewById(R.id.rv_form_question_options);
        options.measure(0, 0);
        options.layout(0, 0, 1000, 1000);
        return options;
    }

    /** Taps the first option and the action button, and waits for what that asks of the server. */
    private static void pickFirstAndGoOn(View form) {
        options(form).getChildAt(0).performClick();
        form.findViewById(R.id.bt_form_action).performClick();
        assertTrue(waitFor(() -> form.findViewById(R.id.v_processing).getVisibility() == View.GONE));
    }

    @Test
    public void pendingFormIsAnsweredAndSent() {
        openAfterLogin(FormActivity.class, "form");
        View form = rotate("form");
        View action = form.findViewById(R.id.bt_form_action);
        assertTrue(!action.isEnabled());

        RecyclerView options = form.findViewById(R.id.rv_form_question_options);
        options.measure(0, 0);
        options.layout(0, 0, 1000, 1000);
        options.getChildAt(0).performClick();
        assertTrue(action.isEnabled());
        action.performClick();

        // A free-text question, then a long text typed in the text-area field.
        ((EditText) form.findViewById(R.id.et_form_question_text_text)).setText("Ninguna");
        action.performClick();
        assertEquals(View.VISIBLE, form.findViewById(R.id.la_form_question_text_area).getVisibility());
        ((EditText) form.findViewById(R.id.et_form_question_text_area_text)).setText("Entreno por las mañanas");
        action.performClick();

        assertTrue(waitFor(() -> form.findViewById(R.id.la_form_finished).getVisibility() == View.VISIBLE));
        assertEquals(PEDRO, answered("forms").optLong(0));
    }

    @Test
    public void ratingSurveyOpensWhenNoFormIsPendingAndIsSent() throws Exception {
        synchronized (StandInServer.class) {
            answered("forms").put(PEDRO);
        }
        openAfterLogin(RatingActivity.class, "form");
        View rating = rotate("form");
        RecyclerView skills = rating.findViewById(R.id.rv_rating);
        skills.measure(0, 0);
        skills.layout(0, 0, 1000, 1000);
        View send = rating.findViewById(R.id.bt_rating_send_rating);
        assertEquals(2, skills.getChildCount());
        // A tap offers the first skill still unrated; a tap on the offered skill rates it.
        for (int i = 0; i < skills.getChildCount(); i++) {
            assertTrue(!send.isEnabled());
            skills.getChildAt(i).findViewById(R.id.ibt_item_skill_4).performClick();
            skills.getChildAt(i).findViewById(R.id.ibt_item_skill_4).performClick();
        }
        assertTrue(send.isEnabled());
        send.performClick();

        assertTrue(waitFor(() -> rating.findViewById(R.id.la_rating_finished).getVisibility() == View.VISIBLE));
        assertEquals(PEDRO, answered("rating_groups").optLong(0));
    }

    @Test
    public void slotsThatCannotBeLoadedShowAnError() throws Exception {
        // The server knows no product 99, so it refuses the booking question's slots.
        bookingQuestionsAfterTheFirst(99);
        pickFirstAndGoOn(openAfterLogin(FormActivity.class, "form"));
        assertEquals("Error", String.valueOf(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void eachBookingQuestionOffersTheFirstFreeSlots() throws Exception {
        bookingQuestionsAfterTheFirst(10, 10);
        View form = openAfterLogin(FormActivity.class, "form");
        pickFirstAndGoOn(form);
        // Turned after the slots came: the form starts again and offers the same four slots, once.
        form = rotate("form");
        pickFirstAndGoOn(form);
        assertEquals(5, options(form).getAdapter().getItemCount());
        String second = text(options(form).getChildAt(1));

        // Booking the first slot: the next booking question starts again from now.
        pickFirstAndGoOn(form);
        assertEquals(second, text(options(form).getChildAt(0)));
    }
}
