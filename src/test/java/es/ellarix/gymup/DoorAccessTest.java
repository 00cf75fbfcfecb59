package es.ellarix.gymup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.sylemex.everoulibrary.EverouManager;
import com.sylemex.everoulibrary.bluetooth.BeaconManager;
import com.sylemex.everoulibrary.bluetooth.BeaconManagerObserver;
import com.sylemex.everoulibrary.bluetooth.BluetoothLeService_NEW;
import com.sylemex.everoulibrary.managers.DeviceManager;
import com.sylemex.everoulibrary.managers.UserManager;
import com.sylemex.everoulibrary.model.BleOrderS;
import com.sylemex.everoulibrary.model.Device;
import com.sylemex.everoulibrary.model.Trigger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import es.ellarix.gymup.service.EverouService;
import es.ellarix.gymup.ui.fragments.DashboardFragment;
import es.ellarix.gymup.ui.fragments.LoginFragment;
import stubs.server.StandInServer;

/**
 * The door-lock service starts after login for a user with a lock key, scans for the user's doors and opens
 * the door whose beacon it hears.
 */
public class DoorAccessTest extends AppTestCase {

    private static final String LOCK_ADDRESS = "00:05:0A:1B:2C:3D";

    private BluetoothLeScanner scanner;
    private ServiceController<EverouService> everou;
    private final List<Trigger> executed = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();

    /** Each test is a new start of the app: the lock library's managers begin unmade, as in a new process. */
    @Before
    public void newLockLibrary() throws Exception {
        for (Class<?> manager : new Class<?>[]{EverouManager.class, UserManager.class, DeviceManager.class,
                com.sylemex.everoulibrary.managers.BluetoothManager.class, BeaconManager.class}) {
            Field instance = manager.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @Test
    public void theLockServiceScansForTheUsersDoorsAndOpensTheOneItHears() throws Exception {
        Lock lock = startTheLockService();

        // The door's beacon is heard: the scanner hands the result to the library's receiver, in a batch after a
        // result it kept from 11 s ago, which is too old to act on.
        hear(lock, 11, 0);

        // The trigger of the entrance opens the door over Bluetooth and reports the opening to the lock server.
        assertTrue(waitFor(() -> !executed.isEmpty()));
        assertEquals("trg-entrada", executed.get(0).uid);
        assertEquals(1, lock.orders.size());
        assertEquals(BleOrderS.GPIORDER_ACTION.WRITE.getByte(), lock.orders.get(0)[4]);
        assertArrayEquals(new byte[]{0, 0, 0, 1}, Arrays.copyOfRange(lock.orders.get(0), 5, 9));
        synchronized (StandInServer.class) {
            JSONArray actions = StandInServer.data().optJSONArray("lock_actions");
            assertEquals(1, actions.length());
            JSONObject action = actions.optJSONObject(0);
            assertEquals("dev-centro-main", action.optString("device_uid"));
            assertEquals(1, action.optInt("status"));
        }

        // Logging out stops the service, and with it the scan for the user's doors.
        Application app = RuntimeEnvironment.getApplication();
        openMenuItem("logout");
        assertTrue(waitForFragment(LoginFragment.class));
        assertEquals(EverouService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        everou.destroy();
        assertTrue(waitFor(() -> shadowOf(scanner).getActiveScans().isEmpty()));
    }

    @Test
    public void aLockWhoseQueueIsFullStaysShutAndNoOpeningIsReported() throws Exception {
        Lock lock = startTheLockService();
        lock.fullQueue = true;
        hear(lock, 0);

        // The lock answers the order with its full-queue error: the library reports the error, not an opening.
        assertTrue(waitFor(() -> !errors.isEmpty()));
        assertEquals(1, lock.orders.size());
        assertTrue(executed.isEmpty());
        synchronized (StandInServer.class) {
            assertEquals(0, StandInServer.data().optJSONArray("lock_actions").length());
        }
        everou.destroy();
        assertTrue(waitFor(() -> shadowOf(scanner).getActiveScans().isEmpty()));
    }

    /**
     * Laura logs in with the library's Bluetooth service bound, the lock service starts and scans for her door,
     * and its events are kept in executed and errors.
     */
    private Lock startTheLockService() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // The system binds the library's Bluetooth service when the library asks for it.
        BluetoothLeService_NEW bluetoothService = Robolectric.buildService(BluetoothLeService_NEW.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BluetoothLeService_NEW.class),
                new ComponentName(app, BluetoothLeService_NEW.class), bluetoothService.onBind(null));
        login("laura.martin@example.com", "secreto123");
        assertTrue(waitForFragment(DashboardFragment.class));

        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(EverouService.class.getName(), service.getComponent().getClassName());
        everou = Robolectric.buildService(EverouService.class, service).create().startCommand(0, 1);

        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        scanner = adapter.getBluetoothLeScanner();
        // The library waits a few seconds of the clock before it starts scanning.
        assertTrue(waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return !shadowOf(scanner).getActiveScans().isEmpty();
        }));
        // The scan looks for the door that the lock server lists for this user's key.
        assertEquals(LOCK_ADDRESS, shadowOf(scanner).getActiveScans().iterator().next().scanFilters().get(0)
                .getDeviceAddress());

        BeaconManager.getInstance(app).registerObserver(new BeaconManagerObserver() {
            @Override public void updateStatus(boolean status) { }
            @Override public void deviceDetected(String bluetoothId, int rssi) { }
            @Override public void triggerActionExecuted(Device device, Trigger trigger) { executed.add(trigger); }
            @Override public void error(Device device, String message) { errors.add(message); }
        });
        return new Lock(adapter.getRemoteDevice(LOCK_ADDRESS));
    }

    /** The scanner hands the library's receiver a batch of the lock's beacon, heard these many seconds ago. */
    private void hear(Lock lock, long... secondsAgo) throws Exception {
        ArrayList<ScanResult> results = new ArrayList<>();
        for (long ago : secondsAgo) {
            results.add(new ScanResult(lock.device, ScanRecord.parseFromBytes(Lock.BEACON), -60,
                    SystemClock.elapsedRealtimeNanos() - TimeUnit.SECONDS.toNanos(ago)));
        }
        shadowOf(scanner).getActiveScans().iterator().next().pendingIntent().send(RuntimeEnvironment.getApplication(),
                0, new Intent().putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, results));
    }

    /** The door lock at the entrance: it advertises its beacon and answers the orders written to it. */
    private static class Lock {
        /** An iBeacon advertisement whose major and minor carry the lock's bluetooth id 0A1B2C3D. */
        static final byte[] BEACON = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15,
                (byte) 0xE2, (byte) 0xC5, 0x6D, (byte) 0xB5, (byte) 0xDF, (byte) 0xFB, 0x48, (byte) 0xD2,
                (byte) 0xB0, 0x60, (byte) 0xD0, (byte) 0xF5, (byte) 0xA7, 0x10, (byte) 0x96, (byte) 0xE0,
                0x0A, 0x1B, 0x2C, 0x3D, (byte) 0xC5};
        static final byte[] ID = Arrays.copyOfRange(BEACON, 25, 29);
        /** The key that the lock server keeps for this door and this user. */
        static final byte[] KEY = {0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88, (byte) 0x99,
                (byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD, (byte) 0xEE, (byte) 0xFF};

        final BluetoothDevice device;
        /** The orders received, decrypted: origin, action, data, the phone's and the lock's randoms. */
        final List<byte[]> orders = new ArrayList<>();
        /** Whether the lock's queue of orders is full, so that it answers each order with that error. */
        boolean fullQueue;

        Lock(BluetoothDevice device) {
            this.device = device;
            BluetoothGattService service = new BluetoothGattService(UUID.fromString(BleOrderS.SERVICE_UUID),
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(BleOrderS.CHARACTERISTIC_UUID),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE) {
                // What the phone writes is an order; what it reads back is the lock's answer.
                @Override
                public boolean setValue(byte[] value) {
                    return super.setValue(answer(value));
                }
            });
            // The lock accepts each connection and offers its order service.
            shadowOf(device).setGattConnectionInterceptor(gatt -> {
                shadowOf(gatt).addDiscoverableService(service);
                new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(LOCK_ADDRESS));
            });
        }

        /** Carries out an order (origin, operation, encrypted body) and answers with its id and the same randoms. */
        byte[] answer(byte[] order) {
            try {
                Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
                aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
                byte[] body = aes.doFinal(Arrays.copyOfRange(order, 5, 21));
                orders.add(body);
                byte[] reply = body.clone();
                System.arraycopy(ID, 0, reply, 0, 4);
                if (fullQueue) {
                    reply[4] = BleOrderS.GPIORDER_ACTION.ERROR.getByte();
                    reply[8] = 0x0A; // the lock's code for a full queue
                }
                aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
                byte[] answer = new byte[17];
                answer[0] = order[4];
                System.arraycopy(aes.doFinal(reply), 0, answer, 1, 16);
                return answer;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
