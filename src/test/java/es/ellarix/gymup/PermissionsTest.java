package es.ellarix.gymup;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import es.ellarix.gymup.ui.fragments.DashboardFragment;
import es.ellarix.gymup.ui.fragments.PermissionsFragment;

public class PermissionsTest extends AppTestCase {

    private void openAs(String email, String password, String key, Class<?> screen) {
        login(email, password);
        assertTrue(waitForFragment(DashboardFragment.class));
        assertTrue(waitFor(() -> activity.findViewById(R.id.toolbar).getVisibility() == android.view.View.VISIBLE));
        openMenuItem(key);
        assertTrue(waitForFragment(screen));
    }

    @Test
    public void seeMyPermissionsAndBalances() {
        openAs("carlos.ruiz@example.com", "monitor2024", "permissions", PermissionsFragment.class);
        assertTrue(waitFor(() -> activity.findViewById(R.id.sv).getVisibility() == android.view.View.VISIBLE));
        String screen = screenText(activity);
        System.out.println(screen);
    }
}
