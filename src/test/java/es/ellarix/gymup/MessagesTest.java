/*
 * Robolectric tests for the staff messages screen: reading a received message, replying,
 * forwarding, writing new messages to roles, activities, mailing lists and single users, and the
 * composer's rules. Each test logs in, opens the messages fragment from the dashboard menu and
 * works through the composer dialog tagged "dialog", whose closing after the send tap marks the
 * message as sent. The outcome is then read from the server's messages under a lock on the server
 * class. The static view helpers row, dump, findByText and contains are also called from other
 * test classes, and every wait polls the main looper through waitFor.
 */
package es.ellarix.gymup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import android.Manifest;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;

import androidx.fragment.app.DialogFragment;

import es.ellarix.gymup.ui.fragments.DashboardFragment;
import es.ellarix.gymup.ui.fragments.ReSendMessageFragment;
import es.ellarix.gymup.ui.fragments.MessagesFragment;
import stubs.server.StandInServer;

/** Staff read their messages, and send, forward and reply to them. */
public class MessagesTest extends AppTestCase {

    /**
     * Staff accounts land on the dashboard first; the messages entry of its menu opens the list.
     */
    private void openMessages(String email, String password) {
        login(email, password);
        assertTrue(waitForFragment(DashboardFragment.class));
        openMenuItem("messages");
        assertTrue(waitForFragment(MessagesFragment.class));
    }

    /** The row of the list that shows this text, once the server's page is bound. */
    private View row(int listId, String text) {
        // Searches the activity's window; the composer lives in its dialog's own window, so its
        // lists are searched through the static overload with the dialog's view as root.
        return row(activity.getWindow().getDecorView(), listId, text);
    }

    /**
     * Only the rows the RecyclerView has laid out are its children, so a row scrolled out of view
     * is never found; the list is looked up again on every poll since it may not exist yet, and
     * null comes back when waitFor gives up.
     */
    static View row(View root, int listId, String text) {
        View[] found = new View[1];
        waitFor(() -> {
            RecyclerView rv = root.findViewById(listId);
            for (int i = 0; rv != null && i < rv.getChildCount(); i++) {
                if (contains(rv.getChildAt(i), text)) {
                    found[0] = rv.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * One line per view, each level one space deeper: type, id entry name when the id is positive,
     * visibility code, size and, for text views, the text; tests pass it as assertion messages.
     */
    static String dump(View v, String indent) {
        StringBuilder sb = new StringBuilder(indent + v.getClass().getSimpleName() + " "
                + (v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "") + " vis=" + v.getVisibility()
                + " " + v.getWidth() + "x" + v.getHeight() + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "") + "\n");
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(dump(((ViewGroup) v).getChildAt(i), indent + " "));
        }
        return sb.toString();
    }

    /** The visible view that shows this text, waiting for the server's data to be bound. */
    static View findByText(View root, String text) {
        View[] found = new View[1];
        waitFor(() -> (found[0] = firstWithText(root, text)) != null);
        return found[0];
    }

    /**
     * A view that is not VISIBLE hides its whole subtree; the match is a case-sensitive substring,
     * and the first one in depth-first order wins.
     */
    private static View firstWithText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = firstWithText(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** True when no visible view under root shows this text while the main looper runs for two seconds. */
    static boolean staysAbsent(View root, String text) {
        // The two seconds are wall-clock time, checked after an idle about every 10 ms, so roughly
        // two hundred checks; the first sighting or an interrupt ends the loop with false.
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (firstWithText(root, text) != null) return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Unlike firstWithText this ignores visibility, so hidden text inside a row still counts.
     */
    static boolean contains(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (contains(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /**
     * Linear scan by id; null when no message has it. Java locks are reentrant, so viewedBy can
     * call this while already holding the same lock.
     */
    private static JSONObject message(long id) {
        synchronized (StandInServer.class) {
            for (int i = 0; i < StandInServer.data().optJSONArray("messages").length(); i++) {
                JSONObject m = StandInServer.data().optJSONArray("messages").optJSONObject(i);
                if (m.optLong("id") == id) return m;
            }
        }
        return null;
    }

    private static boolean viewedBy(long messageId, long userId) {
        synchronized (StandInServer.class) {
            JSONObject m = message(messageId);
            for (int i = 0; i < m.optJSONArray("recipients").length(); i++) {
                JSONObject r = m.optJSONArray("recipients").optJSONObject(i);
                // A recipient has read the message once its "viewed" field holds anything but
                // null; a user who is not a recipient counts as not having read it.
                if (r.optLong("user_id") == userId) return !r.isNull("viewed");
            }
        }
        return false;
    }

    @Test
    public void employeeReadsAReceivedMessage() {
        openMessages("carlos.ruiz@example.com", "monitor2024");
        View row = row(R.id.rv_messages, "Cambio de horario");
        assertTrue(dump(activity.getWindow().getDecorView(), ""), row != null);
        // Checked before the tap, so the wait after it shows that the tap itself marked message 1
        // as read by user 2.
        assertFalse(viewedBy(1, 2));
        row.performClick();
        assertTrue(waitFor(() -> viewedBy(1, 2)));
        // The opened message's body must appear in the screen text.
        assertTrue(waitFor(() -> screenText(activity).contains("la clase de Spinning empieza a las 19:00")));
    }

    /** Carlos is replying when the system ends the app: back in it, the composer closes and his messages show. */
    @Test
    public void composerAfterTheProcessEnds() {
        openMessages("carlos.ruiz@example.com", "monitor2024");
        // The row's reply button opens the composer, and composer waits for it before the process
        // end is simulated.
        row(R.id.rv_messages, "Cambio de horario").findViewById(R.id.bt_message_item_reply).performClick();
        idle();
        composer();
        restoreAfterTheProcessEnds();
        // After the rebuild no ReSendMessageFragment may be shown and the message list must be
        // back.
        assertTrue(waitFor(() -> shownFragment(ReSendMessageFragment.class) == null));
        assertTrue(waitForFragment(MessagesFragment.class));
    }

    /** The composer dialog the messages screen opened. */
    private View composer() {
        // Waits until the fragment tagged "dialog" is the composer and its view exists, since the
        // dialog is added after the tap is handled.
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog") instanceof ReSendMessageFragment
                && ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getView() != null));
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
    }

    private boolean composerClosed() {
        // Tests take the composer's removal from the fragment manager as the end of the send.
        return waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog") == null);
    }

    /** Taps the row with this text in the composer's recipient list. */
    private void pickRecipient(View composer, String text) {
        // Searches from the composer's view, as the recipient list lives in the dialog's window.
        View row = row(composer, R.id.rv_messages_resend_destinataries_search, text);
        assertTrue(dump(composer, ""), row != null);
        row.performClick();
        idle();
    }

    /** Taps the composer's send button, which the user can only tap once it is enabled. */
    private void send(View composer) {
        View button = composer.findViewById(R.id.bt_messages_resend_messages_resend);
        // Tapping a disabled button would do nothing, so the wait for it to be enabled comes
        // first; the other composer steps set what enables it.
        assertTrue(waitFor(button::isEnabled));
        button.performClick();
        assertTrue(composerClosed());
    }

    /**
     * The newest message is the last one in the array.
     */
    private static JSONObject lastMessage() {
        synchronized (StandInServer.class) {
            org.json.JSONArray a = StandInServer.data().optJSONArray("messages");
            return a.optJSONObject(a.length() - 1);
        }
    }

    /**
     * True when any recipient entry of the message has this user id.
     */
    private static boolean hasRecipient(JSONObject m, long userId) {
        synchronized (StandInServer.class) {
            for (int i = 0; i < m.optJSONArray("recipients").length(); i++) {
                if (m.optJSONArray("recipients").optJSONObject(i).optLong("user_id") == userId) return true;
            }
        }
        return false;
    }

    @Test
    public void adminSendsAMessageToARoleByEmailWithATemplate() {
        openMessages("laura.martin@example.com", "secreto123");
        // The header row, found by its "Recibidos" label, carries the new-message button.
        View header = row(R.id.rv_messages, "Recibidos");
        assertTrue(header != null);
        header.findViewById(R.id.bt_messages_new).performClick();
        idle();
        View composer = composer();
        ((EditText) composer.findViewById(R.id.tv_messages_resend_message_title)).setText("Reunión de monitores");
        ((EditText) composer.findViewById(R.id.tv_messages_resend_message_content)).setText("El jueves a las 14:00 en la sala 2.");
        // The arrow opens the recipient search list that pickRecipient then searches.
        composer.findViewById(R.id.tv_messages_resend_search_user_arrow).performClick();
        idle();
        // Picking a role adds its members; the wait confirms that a member of that role shows
        // among the chosen recipients.
        pickRecipient(composer, "Monitor");
        assertTrue(waitFor(() -> contains(composer.findViewById(R.id.la_messages_resend_destinataries), "Carlos")));
        // Turning email on selects a template, and the wait is for that template's name to show.
        composer.findViewById(R.id.bt_messages_resend_message_email_off).performClick();
        assertTrue(waitFor(() -> contains(composer.findViewById(R.id.tv_messages_resend_selected_email_template), "Plantilla general")));
        send(composer);
        JSONObject m = lastMessage();
        assertEquals("Reunión de monitores", m.optString("title"));
        // The ids come from the server's data: sender 1 is the admin account, recipient 2 a member
        // of the chosen role, template 1 the one shown.
        assertEquals(1, m.optLong("from_user_id"));
        assertTrue(hasRecipient(m, 2));
        assertTrue(m.optBoolean("send_email"));
        assertEquals(1, m.optLong("template_id"));
    }

    @Test
    public void adminSendsAMessageWithAPictureToAMailingList() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        openMessages("laura.martin@example.com", "secreto123");
        View composer = newMessage();
        ((EditText) composer.findViewById(R.id.tv_messages_resend_message_title)).setText("Cartel de la fiesta");
        composer.findViewById(R.id.tv_messages_resend_search_user_arrow).performClick();
        idle();
        // The mailing lists come with the recipient groups, which are in once their roles show.
        assertTrue(row(composer, R.id.rv_messages_resend_destinataries_search, "Monitores de actividades") != null);
        // The mailing lists entry shows the lists; picking one adds its members, and the wait
        // looks for one of them among the recipients.
        pickRecipient(composer, "Listas de correo");
        pickRecipient(composer, "Monitores");
        assertTrue(waitFor(() -> contains(composer.findViewById(R.id.la_messages_resend_destinataries), "Marta")));
        ViewGroup documents = composer.findViewById(R.id.la_messages_resend_message_documents);
        // The first child of the documents row is the slot that opens the attachment chooser, as a
        // child of the composer, which pickPicture then works through.
        documents.getChildAt(0).performClick();
        idle();
        IncidentsTest.pickPicture(activity, activity.getSupportFragmentManager().findFragmentByTag("dialog"), "cartel.png");
        // Once the picture is taken in, the documents row must hold two children instead of one.
        assertTrue(waitFor(() -> documents.getChildCount() == 2));
        send(composer);
        JSONObject m = lastMessage();
        // Users 2 and 5 must both be recipients, and the one picture must be stored as one
        // document.
        assertTrue(hasRecipient(m, 2) && hasRecipient(m, 5));
        synchronized (StandInServer.class) {
            assertEquals(1, m.optJSONArray("documents").length());
        }
    }

    @Test
    public void adminWritesToTheInstructorsOfAnActivity() {
        openMessages("laura.martin@example.com", "secreto123");
        View composer = newMessage();
        ((EditText) composer.findViewById(R.id.tv_messages_resend_message_title)).setText("Sala de yoga");
        composer.findViewById(R.id.tv_messages_resend_search_user_arrow).performClick();
        idle();
        // Choosing the activity instructors group and then the activity adds only that activity's
        // instructors: user 2 is in, user 5 is not.
        pickRecipient(composer, "Monitores de actividades");
        pickRecipient(composer, "Yoga");
        assertTrue(waitFor(() -> contains(composer.findViewById(R.id.la_messages_resend_destinataries), "Carlos")));
        send(composer);
        JSONObject m = lastMessage();
        assertEquals("Sala de yoga", m.optString("title"));
        assertTrue(hasRecipient(m, 2));
        assertFalse(hasRecipient(m, 5));
    }

    @Test
    public void employeeRepliesToAMessage() {
        openMessages("carlos.ruiz@example.com", "monitor2024");
        View row = row(R.id.rv_messages, "Cambio de horario");
        row.findViewById(R.id.bt_message_item_reply).performClick();
        idle();
        View composer = composer();
        ((EditText) composer.findViewById(R.id.tv_messages_resend_message_content)).setText("De acuerdo, gracias.");
        send(composer);
        JSONObject m = lastMessage();
        // A reply points at message 1, takes its title with "RE: " in front and goes to that
        // message's sender, user 1.
        assertEquals(1, m.optLong("parent_id"));
        assertEquals("RE: Cambio de horario", m.optString("title"));
        assertTrue(hasRecipient(m, 1));
    }

    @Test
    public void adminForwardsASentMessageToAUserFoundByName() {
        openMessages("laura.martin@example.com", "secreto123");
        // Tapping the header shows the choice between received and sent messages.
        row(R.id.rv_messages, "Recibidos").findViewById(R.id.la_messages_header).performClick();
        idle();
        click(R.id.bt_messages_sent);
        View row = row(R.id.rv_messages, "Cambio de horario");
        assertTrue(dump(activity.getWindow().getDecorView(), ""), row != null);
        row.findViewById(R.id.bt_message_item_forward).performClick();
        idle();
        View composer = composer();
        // The roles come first; a search typed before them would be replaced by them.
        RecyclerView recipients = composer.findViewById(R.id.rv_messages_resend_destinataries_search);
        assertTrue(waitFor(() -> recipients.getAdapter().getItemCount() > 0));
        ((EditText) composer.findViewById(R.id.et_messages_resend_filter)).setText("Marta");
        pickRecipient(composer, "Marta Gómez");
        send(composer);
        // The forward adds the user to message 1's recipients, so the check reads message 1 rather
        // than the last message.
        assertTrue(hasRecipient(message(1), 5));
    }

    @Test
    public void switchingToSentBeforeTheReceivedPageArrivesShowsOnlySentMessages() {
        openMessages("laura.martin@example.com", "secreto123");
        // The received page is loaded first, so its message is known to be there before the
        // switch.
        assertTrue(row(R.id.rv_messages, "Material de la sala") != null);
        row(R.id.rv_messages, "Recibidos").findViewById(R.id.la_messages_header).performClick();
        idle();
        // Both taps come before either page is back.
        activity.findViewById(R.id.bt_messages_received).performClick();
        activity.findViewById(R.id.bt_messages_sent).performClick();
        View row = row(R.id.rv_messages, "Cambio de horario");
        assertTrue(dump(activity.getWindow().getDecorView(), ""), row != null);
        // The sent page must arrive and the received page's message must stay out for two seconds,
        // so a received page that comes back late may not be shown.
        assertTrue(staysAbsent(activity.findViewById(R.id.rv_messages), "Material de la sala"));
    }

    // ---- rules the composer checks ----

    private View newMessage() {
        View header = row(R.id.rv_messages, "Recibidos");
        header.findViewById(R.id.bt_messages_new).performClick();
        idle();
        return composer();
    }

    @Test
    public void aNewMessageNeedsATitleAndARecipient() {
        openMessages("laura.martin@example.com", "secreto123");
        View composer = newMessage();
        View sendButton = composer.findViewById(R.id.bt_messages_resend_messages_resend);
        ((EditText) composer.findViewById(R.id.tv_messages_resend_message_content)).setText("Sin asunto");
        composer.findViewById(R.id.tv_messages_resend_search_user_arrow).performClick();
        idle();
        pickRecipient(composer, "Recepción");
        assertTrue(waitFor(() -> contains(composer.findViewById(R.id.la_messages_resend_destinataries), "Javier")));
        // With content and a recipient but no title, the button stays disabled; setting the title
        // enables it at once.
        assertFalse(sendButton.isEnabled());
        ((EditText) composer.findViewById(R.id.tv_messages_resend_message_title)).setText("Turnos");
        assertTrue(sendButton.isEnabled());
    }

    @Test
    public void aGroupLargerThanTheCentreAllowsIsRefused() throws Exception {
        synchronized (StandInServer.class) {
            // The first business now allows one recipient per message, so any role with more
            // members goes over the limit.
            StandInServer.data().optJSONArray("businesses").optJSONObject(0).put("message_max_recipients", 1);
        }
        openMessages("laura.martin@example.com", "secreto123");
        View composer = newMessage();
        composer.findViewById(R.id.tv_messages_resend_search_user_arrow).performClick();
        idle();
        pickRecipient(composer, "Monitor");
        // The refusal is an alert dialog; the wait needs the latest one to be showing.
        assertTrue(waitFor(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null
                && org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        assertTrue(screenText(activity) + "", shadowOfDialogMessage().contains("máximo de destinatarios"));
        // After the refusal no recipient may have been added.
        assertEquals(0, ((ViewGroup) composer.findViewById(R.id.la_messages_resend_destinataries)).getChildCount());
    }

    /**
     * String.valueOf turns a null message into "null", so the contains check fails instead of
     * throwing.
     */
    private static String shadowOfDialogMessage() {
        return String.valueOf(org.robolectric.Shadows.shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
