package es.ellarix.gymup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;

import es.ellarix.gymup.ui.fragments.DashboardFragment;
import es.ellarix.gymup.ui.fragments.MessagesFragment;
import stubs.server.StandInServer;

/** Jobs 70 and 71: staff read their messages, and send, forward and reply to them. */
public class MessagesTest extends AppTestCase {

    private void openMessages(String email, String password) {
        login(email, password);
        assertTrue(waitForFragment(DashboardFragment.class));
        openMenuItem("messages");
        assertTrue(waitForFragment(MessagesFragment.class));
    }

    /** The row of the list that shows this text, once the server's page is bound. */
    private View row(int listId, String text) {
        View[] found = new View[1];
        waitFor(() -> {
            RecyclerView rv = activity.findViewById(listId);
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

    static String dump(View v, String indent) {
        StringBuilder sb = new StringBuilder(indent + v.getClass().getSimpleName() + " "
                + (v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "") + " vis=" + v.getVisibility()
                + " " + v.getWidth() + "x" + v.getHeight() + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "") + "\n");
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(dump(((ViewGroup) v).getChildAt(i), indent + " "));
        }
        return sb.toString();
    }

    static boolean contains(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (contains(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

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
        assertFalse(viewedBy(1, 2));
        row.performClick();
        assertTrue(waitFor(() -> viewedBy(1, 2)));
        assertTrue(waitFor(() -> screenText(activity).contains("la clase de Spinning empieza a las 19:00")));
    }
}
