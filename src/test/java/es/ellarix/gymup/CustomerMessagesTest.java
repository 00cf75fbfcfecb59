package es.ellarix.gymup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import es.ellarix.gymup.ui.fragments.CustomerDashboardFragment;
import es.ellarix.gymup.ui.fragments.CustomerDashboardIncidentsFragment;
import es.ellarix.gymup.ui.fragments.CustomerMessagesFragment;
import es.ellarix.gymup.ui.fragments.CustomerReSendMessageFragment;
import stubs.server.StandInServer;

/** Jobs 72 and 73: customers read their messages, and send and reply to the staff. */
public class CustomerMessagesTest extends AppTestCase {

    private void openMessages() {
        login("ana.lopez@example.com", "cliente2024");
        assertTrue(waitFor(() -> current() instanceof CustomerDashboardFragment
                || current() instanceof CustomerDashboardIncidentsFragment));
        openMenuItem("messages_customer");
        assertTrue(waitForFragment(CustomerMessagesFragment.class));
    }

    private View composer() {
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog") instanceof CustomerReSendMessageFragment
                && ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getView() != null));
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
    }

    /** Taps the composer's send button, which the user can only tap once it is enabled. */
    private void send(View composer) {
        View button = composer.findViewById(R.id.bt_customer_messages_resend_messages_resend);
        assertTrue(waitFor(button::isEnabled));
        button.performClick();
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog") == null));
    }

    private static JSONObject lastMessage() {
        synchronized (StandInServer.class) {
            JSONArray a = StandInServer.data().optJSONArray("messages");
            return a.optJSONObject(a.length() - 1);
        }
    }

    private static long firstRecipient(JSONObject m) {
        synchronized (StandInServer.class) {
            return m.optJSONArray("recipients").optJSONObject(0).optLong("user_id");
        }
    }

    private static boolean viewedByAna() {
        synchronized (StandInServer.class) {
            JSONArray r = StandInServer.data().optJSONArray("messages").optJSONObject(2).optJSONArray("recipients");
            return !r.optJSONObject(0).isNull("viewed");
        }
    }

    @Test
    public void customerReadsAMessage() {
        openMessages();
        View row = MessagesTest.row(activity.getWindow().getDecorView(), R.id.rv_customer_messages, "Nuevo horario de verano");
        assertTrue(MessagesTest.dump(activity.getWindow().getDecorView(), ""), row != null);
        assertFalse(viewedByAna());
        row.performClick();
        assertTrue(waitFor(CustomerMessagesTest::viewedByAna));
        assertTrue(waitFor(() -> screenText(activity).contains("el centro abre de 7:00 a 23:00")));
    }

    @Test
    public void customerWritesToAnInstructorFoundByName() {
        openMessages();
        View header = MessagesTest.row(activity.getWindow().getDecorView(), R.id.rv_customer_messages, "Recibidos");
        header.findViewById(R.id.bt_customer_messages_new).performClick();
        idle();
        View composer = composer();
        ((EditText) composer.findViewById(R.id.tv_customer_messages_resend_message_title)).setText("Clase de Spinning");
        ((EditText) composer.findViewById(R.id.tv_customer_messages_resend_message_content)).setText("¿Hay plazas el viernes?");
        ((EditText) composer.findViewById(R.id.et_customer_messages_resend_filter)).setText("Carlos");
        View carlos = MessagesTest.row(composer, R.id.rv_customer_messages_resend_destinataries_search, "Carlos Ruiz");
        assertTrue(MessagesTest.dump(composer, ""), carlos != null);
        carlos.performClick();
        idle();
        send(composer);
        JSONObject m = lastMessage();
        assertEquals("Clase de Spinning", m.optString("title"));
        assertEquals("customer", m.optString("profile"));
        assertEquals(3, m.optLong("from_user_id"));
        assertEquals(2, firstRecipient(m));
    }

    @Test
    public void customerRepliesToTheSender() {
        openMessages();
        View row = MessagesTest.row(activity.getWindow().getDecorView(), R.id.rv_customer_messages, "Nuevo horario de verano");
        row.findViewById(R.id.bt_customer_message_item_reply).performClick();
        idle();
        View composer = composer();
        ((EditText) composer.findViewById(R.id.tv_customer_messages_resend_message_content)).setText("¿Y los domingos?");
        send(composer);
        JSONObject m = lastMessage();
        assertEquals(3, m.optLong("parent_id"));
        assertEquals(1, firstRecipient(m));
    }
}
