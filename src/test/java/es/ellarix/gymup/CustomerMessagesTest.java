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

/** Customers read their messages, and send and reply to the staff. */
public class CustomerMessagesTest extends AppTestCase {

    private void openMessages() {
        login("ana.lopez@example.com", "cliente2024");
        // After login a customer lands on one of two dashboards, and the menu is used only once
        // either one is showing.
        assertTrue(waitFor(() -> current() instanceof CustomerDashboardFragment
                || current() instanceof CustomerDashboardIncidentsFragment));
        openMenuItem("messages_customer");
        assertTrue(waitForFragment(CustomerMessagesFragment.class));
    }

    private View composer() {
        // The fragment is added before its view exists, so both checks are needed; returning at
        // once could give a null view to findViewById.
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog") instanceof CustomerReSendMessageFragment
                && ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getView() != null));
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
    }

    /** Taps the composer's send button, which the user can only tap once it is enabled. */
    private void send(View composer) {
        View button = composer.findViewById(R.id.bt_customer_messages_resend_messages_resend);
        // Clicking a disabled button does nothing, so it is clicked only once it is enabled.
        assertTrue(waitFor(button::isEnabled));
        button.performClick();
        // The composer leaving the "dialog" tag marks the end of the send, and lastMessage is only
        // read after that.
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog") == null));
    }

    private static JSONObject lastMessage() {
        synchronized (StandInServer.class) {
            JSONArray a = StandInServer.data().optJSONArray("messages");
            // New messages are appended, so the last element is the newest one; an empty array
            // would give index -1 and a null result.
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
            // Index 2 is the message whose row is "Nuevo horario de verano", and Ana is its first
            // recipient; a null "viewed" means she hasn't opened it.
            JSONArray r = StandInServer.data().optJSONArray("messages").optJSONObject(2).optJSONArray("recipients");
            return !r.optJSONObject(0).isNull("viewed");
        }
    }

    @Test
    public void customerReadsAMessage() {
        openMessages();
        View row = MessagesTest.row(activity.getWindow().getDecorView(), R.id.rv_customer_messages, "Nuevo horario de verano");
        assertTrue(MessagesTest.dump(activity.getWindow().getDecorView(), ""), row != null);
        // The message starts unread, so the true that comes after the tap shows that the tap is
        // what marked it.
        assertFalse(viewedByAna());
        row.performClick();
        assertTrue(waitFor(CustomerMessagesTest::viewedByAna));
        assertTrue(waitFor(() -> screenText(activity).contains("el centro abre de 7:00 a 23:00")));
    }

    /** Ana is writing a message when the system ends the app: back in it, the composer closes and her messages show. */
    @Test
    public void composerAfterTheProcessEnds() {
        openMessages();
        MessagesTest.row(activity.getWindow().getDecorView(), R.id.rv_customer_messages, "Recibidos")
                .findViewById(R.id.bt_customer_messages_new).performClick();
        idle();
        composer();
        restoreAfterTheProcessEnds();
        assertTrue(waitFor(() -> shownFragment(CustomerReSendMessageFragment.class) == null));
        assertTrue(waitForFragment(CustomerMessagesFragment.class));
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
        // Sent from Ana's profile as user 3, to Carlos Ruiz, who was picked through the name
        // filter and is user 2.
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
        // A reply is linked to message 3 and goes to its sender, user 1, with no recipient picked
        // by hand.
        assertEquals(3, m.optLong("parent_id"));
        assertEquals(1, firstRecipient(m));
    }

    @Test
    public void switchingToSentBeforeTheReceivedPageArrivesShowsNoReceivedMessage() {
        openMessages();
        assertTrue(MessagesTest.row(activity.getWindow().getDecorView(), R.id.rv_customer_messages, "Nuevo horario de verano") != null);
        // The header is tapped before the received and sent buttons are used, here and in the
        // forwarding test.
        MessagesTest.row(activity.getWindow().getDecorView(), R.id.rv_customer_messages, "Recibidos")
                .findViewById(R.id.la_customer_messages_header).performClick();
        idle();
        // Both taps come before either page is back; Ana has sent nothing.
        activity.findViewById(R.id.bt_customer_messages_received).performClick();
        activity.findViewById(R.id.bt_customer_messages_sent).performClick();
        // The sent page is empty, so its "no messages" view must show even if the received page
        // answers later.
        assertTrue(waitFor(() -> activity.findViewById(R.id.la_customer_message_no_customer_message).getVisibility() == View.VISIBLE));
        // A late received page must not fill the list with its message after the switch to sent.
        assertTrue(MessagesTest.staysAbsent(activity.findViewById(R.id.rv_customer_messages), "Nuevo horario de verano"));
    }

    @Test
    public void customerForwardsASentMessage() throws Exception {
        synchronized (StandInServer.class) {
            JSONArray messages = StandInServer.data().optJSONArray("messages");
            // Seeds message 4, sent by Ana to user 2 and dated like message 3. It is appended at
            // index 3, which is what the check at the end reads.
            messages.put(new JSONObject().put("id", 4).put("profile", "customer").put("business_id", 1).put("from_user_id", 3)
                    .put("title", "Duda sobre la cuota").put("content", "¿Cuándo se cobra la cuota de enero?").put("parent_id", 0)
                    .put("created_at", messages.optJSONObject(2).optString("created_at")).put("all_users", false)
                    .put("recipients", new JSONArray().put(new JSONObject().put("user_id", 2).put("viewed", JSONObject.NULL)))
                    .put("documents", new JSONArray()));
        }
        openMessages();
        MessagesTest.row(activity.getWindow().getDecorView(), R.id.rv_customer_messages, "Recibidos")
                .findViewById(R.id.la_customer_messages_header).performClick();
        idle();
        click(R.id.bt_customer_messages_sent);
        View row = MessagesTest.row(activity.getWindow().getDecorView(), R.id.rv_customer_messages, "Duda sobre la cuota");
        assertTrue(MessagesTest.dump(activity.getWindow().getDecorView(), ""), row != null);
        row.findViewById(R.id.bt_customer_message_item_forward).performClick();
        idle();
        View composer = composer();
        ((EditText) composer.findViewById(R.id.et_customer_messages_resend_filter)).setText("Javier");
        View javier = MessagesTest.row(composer, R.id.rv_customer_messages_resend_destinataries_search, "Javier Torres");
        assertTrue(MessagesTest.dump(composer, ""), javier != null);
        javier.performClick();
        idle();
        send(composer);
        synchronized (StandInServer.class) {
            // The forward is checked on the seeded message itself: its second recipient must be
            // Javier Torres, user 6, after the original recipient 2.
            JSONArray recipients = StandInServer.data().optJSONArray("messages").optJSONObject(3).optJSONArray("recipients");
            assertEquals(6, recipients.optJSONObject(1).optLong("user_id"));
        }
    }
}
