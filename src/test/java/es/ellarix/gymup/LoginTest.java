/*
 * Robolectric login tests: an employee reaches the staff dashboard, a customer reaches either
 * customer dashboard, and a wrong password keeps the login screen, each checked through the shown
 * fragment and the text on screen.
 */
package es.ellarix.gymup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;

import es.ellarix.gymup.io.SharedPreferencesHelper;
import es.ellarix.gymup.ui.fragments.CustomerDashboardFragment;
import es.ellarix.gymup.ui.fragments.CustomerDashboardIncidentsFragment;
import es.ellarix.gymup.ui.fragments.DashboardFragment;
import es.ellarix.gymup.ui.fragments.LoginFragment;

public class LoginTest extends AppTestCase {

    @Test
    public void employeeReachesTheDashboard() {
        login("carlos.ruiz@example.com", "monitor2024");
        assertTrue(waitForFragment(DashboardFragment.class));
        // The dashboard shows the toolbar once the server's data is bound.
        assertTrue(waitFor(() -> activity.findViewById(R.id.toolbar).getVisibility() == View.VISIBLE));
        // The logged-in user is stored through the shared preferences helper, and its email must
        // match the one typed.
        assertEquals("carlos.ruiz@example.com", SharedPreferencesHelper.getUser().email);
        String screen = screenText(activity);
        // The whole screen text is the assertion message, so a failure shows what was on screen
        // instead.
        assertTrue(screen, screen.contains("Hola, Carlos") && screen.contains("Spinning"));
    }

    @Test
    public void customerReachesTheCustomerDashboard() {
        login("ana.lopez@example.com", "cliente2024");
        assertTrue(waitFor(() -> current() instanceof CustomerDashboardFragment
                || current() instanceof CustomerDashboardIncidentsFragment));
        assertTrue(waitFor(() -> activity.findViewById(R.id.toolbar).getVisibility() == View.VISIBLE));
        String screen = screenText(activity);
        assertTrue(screen, screen.contains("Hola, Ana") && screen.contains("Pádel"));
    }

    @Test
    public void wrongPasswordStaysOnTheLoginScreen() {
        login("carlos.ruiz@example.com", "wrongpass1");
        EditText password = activity.findViewById(R.id.password);
        // A wrong password shows up as the password field's hint; contentEquals compares the
        // expected string with that CharSequence.
        assertTrue(waitFor(() -> activity.getString(R.string.error_incorrect_password).contentEquals(password.getHint())));
        assertTrue(current() instanceof LoginFragment);
    }
}
