package es.ellarix.gymup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import es.ellarix.gymup.service.EverouService;
import es.ellarix.gymup.ui.fragments.DashboardFragment;

/** Job 87: the door-lock service starts after login for a user with a lock key and scans for the user's doors. */
public class DoorAccessTest extends AppTestCase {

    @Test
    public void loginStartsTheLockServiceWhichScansForTheUsersDoors() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        login("laura.martin@example.com", "secreto123");
        assertTrue(waitForFragment(DashboardFragment.class));

        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(EverouService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(EverouService.class, service).create().startCommand(0, 1);

        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The library waits a few seconds of the clock before it starts scanning.
        assertTrue(waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return !shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty();
        }));
        // The scan looks for the door that the lock server lists for this user's key.
        assertEquals("00:05:0A:1B:2C:3D", shadowOf(adapter.getBluetoothLeScanner()).getActiveScans()
                .iterator().next().scanFilters().get(0).getDeviceAddress());
    }
}
