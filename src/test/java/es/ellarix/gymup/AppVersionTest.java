/*
 * Logs in, waits for the dashboard, then pauses and resumes the activity. It checks that user 2's
 * row in StandInServer's users table gets app_version "1.0", that the dashboard stays current and
 * that the activity is not finishing.
 */
package es.ellarix.gymup;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import es.ellarix.gymup.ui.fragments.DashboardFragment;
import stubs.server.StandInServer;

/** Each resume reports the app's version; the Play stand-in has no update, and the app goes on. */
public class AppVersionTest extends AppTestCase {

    /**
     * Reads under the StandInServer.class lock, like the helpers in BookingJobsTestCase. Returns
     * null when no user has this id or the row has no app_version.
     */
    private static String reportedVersion(long userId) {
        synchronized (StandInServer.class) {
            JSONArray users = StandInServer.data().optJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                JSONObject u = users.optJSONObject(i);
                if (u.optLong("id") == userId) return u.optString("app_version", null);
            }
            return null;
        }
    }

    @Test
    public void resumeReportsTheVersionAndStaysOnTheDashboard() {
        login("carlos.ruiz@example.com", "monitor2024");
        assertTrue(waitForFragment(DashboardFragment.class));
        controller.pause().resume();
        // The report reaches the server after the resume, not during it, so the check polls with
        // waitFor instead of reading once.
        assertTrue(waitFor(() -> "1.0".equals(reportedVersion(2))));
        assertTrue(current() instanceof DashboardFragment);
        assertFalse(activity.isFinishing());
    }
}
