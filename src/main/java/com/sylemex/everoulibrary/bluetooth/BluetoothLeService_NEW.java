package com.sylemex.everoulibrary.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class BluetoothLeService_NEW extends Service implements BluetoothLeServiceI {
    private final static String TAG = "BLE_SERVICE";

    public final static String ACTION_GATT_CONNECTED = "BluetoothLeService.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "BluetoothLeService.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_MANUAL_DISCONNECTED = "BluetoothLeService.ACTION_GATT_MANUAL_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_GATT_SERVICES_DISCOVERY_ERROR = "BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERY_ERROR";

    public final static String ACTION_DATA_AVAILABLE = "BluetoothLeService.ACTION_DATA_AVAILABLE";
    public final static String ACTION_GATT_READ = "BluetoothLeService.ACTION_GATT_READ";
    public final static String ACTION_GATT_READ_ERROR = "BluetoothLeService.ACTION_GATT_READ_ERROR";
    public final static String EXTRA_DATA_RAW = "BluetoothLeService.EXTRA_DATA_RAW";
    public final static String EXTRA_UUID_CHAR = "BluetoothLeService.EXTRA_UUID_CHAR";
    public final static String ACTION_GATT_WRITE = "BluetoothLeService.ACTION_GATT_WRITE";
    public final static String ACTION_GATT_WRITE_ERROR = "BluetoothLeService.ACTION_GATT_WRITE_ERROR";

    public final static String ACTION_MTU_CHANGED = "BluetoothLeService.ACTION_MTU_CHANGED";
    public static final String ACTION_BLUETOOTH_DISABLED = "BluetoothLeService.ACTION_BLUETOOTH_DISABLED";
    public static final String ACTION_DEVICE_NOT_FOUND = "BluetoothLeService.ACTION_DEVICE_NOT_FOUND";
    public static final String ACTION_ERROR_KEY = "BluetoothLeService.ACTION_ERROR_KEY";
    public static final String ACTION_TIMEOUT = "BluetoothLeService.ACTION_TIMEOUT";
    public static final String ACTION_MAX_CONNECTIONS_REACHED = "BluetoothLeService.ACTION_MAX_CONNECTIONS_REACHED";

    private boolean mInitialized = false;
    private Long mLastConnectionCreateElapsedMillis = null;

    private final static int MAX_CONCURRENT_CONNECTIONS = 3;
    private final static long MIN_WAIT_BETWEEN_CONNECTIONS_MILLIS = 150;
    private final static long MIN_WAIT_BETWEEN_SAME_DEVICE_CONNECTIONS_MILLIS = 150;
    private final static long MAX_CONNECTION_TIME_BEFORE_DISCARD_MILLIS = TimeUnit.SECONDS.toMillis(15);

    /**
     * Handler threads and their handlers are static, so every instance of this service shares
     * them.
     */
    private final static HandlerThread mConnectionHandlerThread = new HandlerThread("BT_CONNECTION_HANDLER");
    private static Object mConnectionHandlerLock = new Object();
    private static Handler mConnectionHandler = null;
    private final static HandlerThread mEventsHandlerThread = new HandlerThread("BT_EVENTS_HANDLER");
    private static Object mEventsHandlerLock = new Object();
    private static Handler mEventsHandler = null;

    private final IBinder mBinder = new BluetoothLeServiceBinder(this);
    private final Object mDeviceConnectionLock = new Object();
    /**
     * Each actionUid maps to at most one connection; addActionUID refuses to overwrite an existing
     * entry.
     */
    private HashMap<String, SentioBluetoothConnection> mConnectionByActionUID = new HashMap<>();
    /**
     * A device may have several connections. A connection that ended but is reusable stays listed
     * so that createConnection can reuse it.
     */
    private HashMap<String, List<SentioBluetoothConnection>> mConnectionsByDevice = new HashMap<>();
    private HashMap<String, BluetoothDevice> mDeviceByAddress = new HashMap<>();
    /**
     * At most 3 non-background connections hold a permit at once. The semaphore is fair, so
     * waiting callers are served in arrival order.
     */
    private final Semaphore mGlobalConnectionsSema = new Semaphore(MAX_CONCURRENT_CONNECTIONS, true);
    private Object mDeviceSemasLock = new Object();
    /**
     * Each device has one fair single-permit semaphore, created on first use and never removed, so
     * only one connection setup per device runs at a time.
     */
    private HashMap<String, Semaphore> mDeviceSemas= new HashMap<>();
    private final HashMap<String, Object> mConnectionLocks = new HashMap<>();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d("UNBIND!", "UNBIND!");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        // Exceptions during teardown are swallowed, so a receiver that was never registered does
        // not stop the service from being destroyed.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(onConnectionStateChange);
            closeAll();
        } catch (Exception e) {
        }
    }

    @Override
    public boolean initialize() {
        Log.d("TAG", "------------------------ NEW BLUETOOTH SERVICE ---------------------");
        // Initializing more than once is harmless, because the state receiver is registered only
        // on the first call.
        if (mInitialized) {
            Log.d(TAG, "BluetoothLeService already initialized");
            return true;
        }
        Log.d(TAG, "Initializing BluetoothLeService...");

        // Register connection state updates
        LocalBroadcastManager.getInstance(this).registerReceiver(onConnectionStateChange, new IntentFilter(SentioBluetoothConnection.CONNECTION_STATE_UPDATED_BROADCAST));

        Log.d(TAG, "BluetoothLeService initialized");
        mInitialized = true;
        return true;
    }

    /**
     * Add SentioBluetoothConnection to HashMap
     * @param deviceAddress
     * @param connection
     */
    private void addDeviceConnection(String deviceAddress, SentioBluetoothConnection connection) {
        synchronized (mDeviceConnectionLock) {
            List<SentioBluetoothConnection> connections = mConnectionsByDevice.get(deviceAddress);
            if (connections == null) {
                connections = new ArrayList<>();
                mConnectionsByDevice.put(deviceAddress, connections);
            }
            connections.add(connection);
        }
    }

    /**
     * Remove device and corresponding SentioBluetoothConnection from HashMap
     * @param deviceAddress
     */
    private void removeDeviceConnection(String deviceAddress) {
        synchronized (mDeviceConnectionLock) {
            mConnectionsByDevice.remove(deviceAddress);
        }
    }

    /**
     * Add SentioBluetoothConnection actionUID to HashMap
     * @param actionUid
     * @param connection
     */
    private boolean addActionUID(String actionUid, SentioBluetoothConnection connection) {
        synchronized (mDeviceConnectionLock) {
            if (mConnectionByActionUID.get(actionUid) != null) {
                return false;
            }
            mConnectionByActionUID.put(actionUid, connection);
            return true;
        }
    }

    /**
     * Remove actionUid and corresponding SentioBluetoothConnection from HashMap
     * @param actionUid
     */
    private void removeActionUID(String actionUid) {
        synchronized (mDeviceConnectionLock) {
            // Dropping an actionUid also drops its entry in mConnectionLocks.
            mConnectionLocks.remove(actionUid);
            mConnectionByActionUID.remove(actionUid);
        }
    }

    /**
     * Check if a certain action uid exists already in HashMap
     * @param actionUid
     * @return
     */
    private boolean existsConnectionWithActionUID(String actionUid) {
        synchronized (mDeviceConnectionLock) {
            SentioBluetoothConnection connection = mConnectionByActionUID.get(actionUid);
            return (connection != null);
        }
    }

    /**
     * Gets the corresponding SentioBluetoothConnection relative to the passed actionUID
     * @param actionUid
     * @return
     */
    private SentioBluetoothConnection getConnectionByActionUID(String actionUid) {
        synchronized (mDeviceConnectionLock) {
            return mConnectionByActionUID.get(actionUid);
        }
    }

    /**
     * Returns a Bluetooth device for a certain device address
     *
     * @param deviceAddress the Bluetooth address of the device
     * @return a Bluetooth device
     */
    private BluetoothDevice getBluetoothDeviceByAddress(Context context, String deviceAddress) {
        // Devices are cached per address for the service's lifetime and guarded by the map's own
        // monitor, not by mDeviceConnectionLock.
        synchronized (mDeviceByAddress) {
            if (mDeviceByAddress.containsKey(deviceAddress)) {
                return mDeviceByAddress.get(deviceAddress);
            } else {
                // An address that getRemoteDevice rejects throws IllegalArgumentException rather
                // than returning null. In createConnection that ends in the generic catch, with no
                // ACTION_DEVICE_NOT_FOUND broadcast.
                final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                if (bluetoothAdapter == null) {
                    return null;
                }
                BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
                if (device == null) {
                    return null;
                }
                mDeviceByAddress.put(deviceAddress, device);
                return device;
            }
        }
    }

    /**
     * Gets a list of SentioBluetoothConnection relative to a certain bluetooth device
     * @param deviceAddress the bluetooth address of the device
     * @return
     */
    @Override
    public List<SentioBluetoothConnection> getConnectionsByDevice(String deviceAddress) {
        synchronized (mDeviceConnectionLock) {
            // This returns the map's own list, not a copy, or null if the device has no
            // connections.
            return mConnectionsByDevice.get(deviceAddress);
        }
    }

    /**
     * Returns all SentioBluetoothConnection objects open on this service
     *
     * @return all open connections
     */
    @Override
    public Set<SentioBluetoothConnection> getAllOpenConnections() {
        // A connection listed under both an actionUid and a device appears once, because the
        // result is a set.
        Set<SentioBluetoothConnection> set = new HashSet<SentioBluetoothConnection>();
        synchronized (mDeviceConnectionLock) {
            for (HashMap.Entry<String, SentioBluetoothConnection> entry : mConnectionByActionUID.entrySet()) {
                set.add(entry.getValue());
            }
            for (HashMap.Entry<String, List<SentioBluetoothConnection>> entry : mConnectionsByDevice.entrySet()) {
                for (SentioBluetoothConnection conn : entry.getValue()) {
                    set.add(conn);
                }
            }
        }
        return set;
    }

    /**
     * Acquires the semaphore for a certain device address, waiting if necessary
     * @param deviceAddress
     * @return true if acquired, false if not acquired
     */
    public boolean acquireDeviceSemaphore(String deviceAddress) {
        Semaphore deviceSemaphore;

        synchronized (mDeviceSemasLock) {
            deviceSemaphore = mDeviceSemas.get(deviceAddress);
            if (deviceSemaphore == null) {
                deviceSemaphore = new Semaphore(1, true);
                mDeviceSemas.put(deviceAddress, deviceSemaphore);
            }
        }

        try {
            Log.d(TAG, deviceAddress + " - " + deviceSemaphore.availablePermits() + " available permits on semaphore");
            // This blocks until the device's single permit is free. An interrupt makes it return
            // false without holding the permit.
            deviceSemaphore.acquire();
            Log.d(TAG, deviceAddress + " - Semaphore acquired");
            return true;
        } catch (Exception e) {
            Log.e(TAG, deviceAddress + " - Exception during the semaphore acquisition");
            return false;
        }
    }

    /**
     * Tries to acquire the semaphore for a certain device address
     * @param deviceAddress
     * @return true if acquired, false if not acquired
     */
    public boolean tryAcquireDeviceSemaphore(String deviceAddress) {
        Semaphore deviceSemaphore;

        synchronized (mDeviceSemasLock) {
            deviceSemaphore = mDeviceSemas.get(deviceAddress);
            if (deviceSemaphore == null) {
                deviceSemaphore = new Semaphore(1, true);
                mDeviceSemas.put(deviceAddress, deviceSemaphore);
            }
        }

        Log.d(TAG, deviceAddress + " - " + deviceSemaphore.availablePermits() + " available permits on semaphore");
        // This does not block: it returns false at once if another connection holds the device.
        if (deviceSemaphore.tryAcquire()) {
            Log.d(TAG, deviceAddress + " - Semaphore acquired");
            return true;
        }
        Log.w(TAG, deviceAddress + " - Semaphore not acquired");
        return false;
    }

    /**
     * Tries to release the semaphore for a certain device address
     * @param deviceAddress
     * @return
     */
    public boolean releaseDeviceSemaphore(String deviceAddress) {
        Semaphore deviceSemaphore;

        synchronized (mDeviceSemasLock) {
            deviceSemaphore = mDeviceSemas.get(deviceAddress);
        }

        // This returns false only if no semaphore was ever created for this address.
        if (deviceSemaphore != null) {
            Log.d(TAG, deviceAddress + " - Semaphore is going to be released");
            deviceSemaphore.release();
            Log.d(TAG, deviceAddress + " - Semaphore released (" + deviceSemaphore.availablePermits() + " permits available)");
            return true;
        } else {
            Log.e(TAG, deviceAddress + " - Semaphore cannot be released -> not found");
            return false;
        }
    }

    /**
     * Tries to acquire the global semaphore
     * @return
     */
    public boolean acquireGlobalSemaphore() {
        try {
            Log.d(TAG, "Global - " + mGlobalConnectionsSema.availablePermits() + " available permits on semaphore");
            // This blocks while 3 non-background connections hold permits. An interrupt returns
            // false.
            mGlobalConnectionsSema.acquire();
            Log.d(TAG, "Global - Semaphore acquired");
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Global - Exception during the semaphore acquisition");
            return false;
        }
    }

    /**
     * Tries to release the global semaphore
     * @return
     */
    public boolean releaseGlobalSemaphore() {
        try {
            Log.d(TAG, "Global - Semaphore going to be released");
            mGlobalConnectionsSema.release();
            Log.d(TAG, "Global - Semaphore released (" + mGlobalConnectionsSema.availablePermits() + " permits available)");
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Global - Semaphore cannot be released");
            return false;
        }
    }

    /**
     * Connects to device with default connection parameters
     * @param context the Android activity or service calling this method
     * @param deviceAddress the bluetooth address of the device
     * @param actionUid a unique identifier that identify this connection
     * @param autoConnect
     * @return true if connection is being attempted, false if caller needs to retry later
     */
    @Override
    public boolean createConnection(Context context, String deviceAddress, String actionUid, boolean autoConnect) {
        // Defaults are 10 attempts, a 5,000 ms timeout per attempt, no current-try timeout, and a
        // 10,000 ms total timeout.
        return createConnection(context, deviceAddress, actionUid, false, 10, 5000, 0L, 10000L, autoConnect);
    }

    /**
     * Connects to device with the given total timeout and default connection parameters
     * @param context the Android activity or service calling this method
     * @param deviceAddress the bluetooth address of the device
     * @param actionUid a unique identifier that identify this connection
     * @param totalTimeout milliseconds allowed for the whole connection, across all its tries
     * @param autoConnect
     * @return true if connection is being attempted, false if caller needs to retry later
     */
    @Override
    public boolean createConnection(Context context, String deviceAddress, String actionUid, long totalTimeout, boolean autoConnect) {
        return createConnection(context, deviceAddress, actionUid, false, 10, 5000, 0L, totalTimeout, autoConnect);
    }

    /**
     * Initiate a bluetooth connection with specific connection parameters
     * @param context the Android activity or service calling this method
     * @param deviceAddress the bluetooth address of the device
     * @param actionUid a unique identifier that identify this connection
     * @param background if true bypass global semaphore
     * @param attempts number of times to attempt to reestablish connection automatically to device
     * @param timeout force a timeout of timeout milliseconds for each device bluetooth connection attempt
     * @param currentTryTimeout milliseconds allowed for each connection try
     * @param totalTimeout milliseconds allowed for the whole connection, across all its tries
     * @param autoConnect
     * @return true if connection is being attempted, false if caller needs to retry later
     */
    @Override
    public boolean createConnection(Context context, String deviceAddress, String actionUid, boolean background, int attempts, long timeout, long currentTryTimeout, long totalTimeout, boolean autoConnect) {
        // Elapsed-time measurement starts before any blocking, so the time spent waiting for both
        // semaphores counts toward the 15 second discard limit checked below.
        long semaAcquireStart = SystemClock.elapsedRealtime();

        // Disconnect previous auto connector (if present) on the same device
        disconnectPreviousAutoconnector:
        {
            // Only the first auto-connect connection on the device is ended, and it is closed as
            // MANUAL. Background requests never end an auto-connector.
            List<SentioBluetoothConnection> connections = getConnectionsByDevice(deviceAddress);
            if (background || connections == null) {
                break disconnectPreviousAutoconnector;
            }
            List<SentioBluetoothConnection> snapshot;
            synchronized (mDeviceConnectionLock) {
                snapshot = new ArrayList<>(connections);
            }
            for (SentioBluetoothConnection conn : snapshot) {
                if (conn.isAutoConnect()) {
                    conn.end(SentioBluetoothConnection.CLOSE_REASON.MANUAL);
                    break;
                }
            }
        }

        // Acquire the device semaphore
        if (!acquireDeviceSemaphore(deviceAddress)) {
            return false;
        }

        // Acquire the global semaphore
        if (!(background ? true : acquireGlobalSemaphore())) {
            releaseDeviceSemaphore(deviceAddress);
            return false;
        }

        try {
            long semaAcquireEnd = SystemClock.elapsedRealtime();
            long semaAcquireElapsed = semaAcquireEnd - semaAcquireStart;
            // A request that waited too long for its permits is dropped rather than started late.
            // For example, with permits obtained 16,000 ms after the call, 16,000 > 15,000, so the
            // catch below releases both permits and the call returns false.
            if (semaAcquireElapsed > MAX_CONNECTION_TIME_BEFORE_DISCARD_MILLIS) {
                Log.d(TAG, deviceAddress + " - Connection discarded, " + TimeUnit.MILLISECONDS.toSeconds(semaAcquireElapsed) + " seconds elapsed");
                throw new Exception("Connection discarded");
            } else {
                Log.d(TAG, deviceAddress + " - Elapsed Sema = " + TimeUnit.MILLISECONDS.toSeconds(semaAcquireElapsed) + " seconds elapsed");
            }

            // Wait a minimum amount of time between two consecutive connections
            if (mLastConnectionCreateElapsedMillis != null) {
                long elapsedTimeFromLastConnectionMillis = semaAcquireEnd - mLastConnectionCreateElapsedMillis;
                if (elapsedTimeFromLastConnectionMillis < MIN_WAIT_BETWEEN_CONNECTIONS_MILLIS) {
                    long waitTimeMillis = MIN_WAIT_BETWEEN_CONNECTIONS_MILLIS - elapsedTimeFromLastConnectionMillis;
                    try {
                        Log.d(TAG, deviceAddress + " - Waiting " + waitTimeMillis + " milliseconds between connections");
                        Thread.sleep(waitTimeMillis);
                    } catch (Exception ignored) {
                    }
                }
            }

            mLastConnectionCreateElapsedMillis = SystemClock.elapsedRealtime();

            Log.d(TAG, deviceAddress + " --------------- CREATE " + (background ? "BACKGROUND " : "") + "CONNECTION -----------------");

            // A connection is reused in this order: the one already bound to this actionUid, then
            // the first connection of the device whose state is END. Only when neither exists is a
            // new one created.
            SentioBluetoothConnection bluetoothConnection = getConnectionByActionUID(actionUid);
            if (bluetoothConnection == null) {
                // Check if there is a connection idle for this device and reuse it
                List<SentioBluetoothConnection> connections = getConnectionsByDevice(deviceAddress);
                if (connections != null) {
                    for (SentioBluetoothConnection conn : connections) {
                        if (conn.getConnectionState() == SentioBluetoothConnection.CONNECTION_STATE.END) {
                            bluetoothConnection = conn;
                            break;
                        }
                    }
                }
            }

            if (bluetoothConnection == null) {
                // Could not find an idle connection, create a new one
                try {
                    // Get bluetooth device
                    BluetoothDevice device = getBluetoothDeviceByAddress(context, deviceAddress);
                    if (device == null) {
                        throw new SentioBluetoothConnection.DeviceException("Cannot get remote device with address " + deviceAddress);
                    }

                    bluetoothConnection = new SentioBluetoothConnection(getApplicationContext(), device, getConnectionHandler(), getEventsHandler());

                    synchronized (mDeviceConnectionLock) {
                        addDeviceConnection(deviceAddress, bluetoothConnection);
                        addActionUID(actionUid, bluetoothConnection);
                    }
                } catch (SentioBluetoothConnection.BluetoothNotAvailableException e) {
                    // Each setup failure is broadcast to the actionUid listener and then rethrown
                    // into the outer catch, which cleans up and returns false.
                    broadcastConnectionUpdate(context, ACTION_BLUETOOTH_DISABLED, actionUid, 0);
                    throw e;
                } catch (SentioBluetoothConnection.DeviceException e) {
                    broadcastConnectionUpdate(context, ACTION_DEVICE_NOT_FOUND, actionUid, 0);
                    throw e;
                } catch (SentioBluetoothConnection.ParametersException e) {
                    broadcastConnectionUpdate(context, SentioBluetoothConnection.ACTION_INVALID_PARAMS, actionUid, 0);
                    throw e;
                }
            } else {
                // An idle connection found
                synchronized (mDeviceConnectionLock) {
                    addActionUID(actionUid, bluetoothConnection);
                }
            }

            // A false result from connect is treated like any other failure, so the catch below
            // undoes the bindings and releases both permits.
            if (!bluetoothConnection.connect(actionUid, background, attempts, timeout, currentTryTimeout, totalTimeout)) {
                throw new Exception("Connection error");
            }
            return true;
        } catch (Exception e) {
            // On any failure the actionUid binding is dropped and the device's whole connection
            // list is removed from the map, not just the entry added here. Both permits taken
            // above are then released in reverse order.
            synchronized (mDeviceConnectionLock) {
                removeActionUID(actionUid);
                removeDeviceConnection(deviceAddress);
            }
            if (!background)
                releaseGlobalSemaphore();
            releaseDeviceSemaphore(deviceAddress);
            return false;
        }
    }

    /**
     * Initiate a bluetooth background connection with specific connection parameters parameters
     * @param context the Android activity or service calling this method
     * @param deviceAddress the bluetooth address of the device
     * @param actionUid a unique identifier that identify this connection
     * @return
     */
    @Override
    public boolean createBackgroundConnection(Context context, String deviceAddress, String actionUid) {
        // A background connection takes no global permit, ends no auto-connector, and makes zero
        // attempts with zero timeouts.
        return createConnection(context, deviceAddress, actionUid, true, 0, 0, 0L, 0L, false);
    }

    /**
     * After using a given BLE device, the app must call this method to ensure resources are
     * released properly.
     *
     * @param actionUid
     */
    @Override
    public boolean close(String actionUid) {
        // Ending the connection as MANUAL is what leads to its END state event, and permits are
        // released there rather than here.
        final SentioBluetoothConnection bleConnection = getConnectionByActionUID(actionUid);
        if (bleConnection != null) {
            Log.d(TAG, "Closing connection with actionUid " + actionUid);
            bleConnection.end(SentioBluetoothConnection.CLOSE_REASON.MANUAL);
            return true;
        } else {
            Log.e(TAG, "Connection with actionUid " + actionUid + " not found");
            return false;
        }
    }

    /**
     * After using a given BLE device, the app must call this method to ensure resources are
     * released properly.
     */
    @Override
    public boolean closeAll() {
        boolean status = true;
        synchronized (mDeviceConnectionLock) {
            for (HashMap.Entry<String, SentioBluetoothConnection> entry : mConnectionByActionUID.entrySet()) {
                SentioBluetoothConnection bleConnection = entry.getValue();
                if (bleConnection != null) {
                    status &= close(bleConnection.getActionUid());
                }
            }
        }
        return status;
    }

    /**
     * Request a read on a given {@code BluetoothGattCharacteristic}.
     *
     * @param characteristic The characteristic to read from.
     */
    @Override
    public boolean readCharacteristic(String actionUid, BluetoothGattCharacteristic characteristic) {
        SentioBluetoothConnection bleConnection = getConnectionByActionUID(actionUid);
        if (bleConnection != null) {
            bleConnection.readCharacteristic(characteristic);
            return true;
        }
        return false;
    }

    /**
     * Writes the given {@code BluetoothGattCharacteristic}.
     *
     * @param characteristic The characteristic to write.
     */
    @Override
    public boolean writeCharacteristic(String actionUid, BluetoothGattCharacteristic characteristic) {
        SentioBluetoothConnection bleConnection = getConnectionByActionUID(actionUid);
        if (bleConnection != null) {
            bleConnection.writeCharacteristic(characteristic);
            return true;
        }
        return false;
    }

    /**
     * Requests an MTU change on the connection with the given actionUid.
     *
     * @param mtu MTU
     */
    @Override
    public boolean requestMtu(String actionUid, int mtu) {
        // This returns false only when no connection is bound to actionUid. A true result does not
        // mean the MTU changed.
        SentioBluetoothConnection bleConnection = getConnectionByActionUID(actionUid);
        if (bleConnection != null) {
            bleConnection.requestMtu(mtu);
            return true;
        }
        return false;
    }

    /**
     * Retrieves a list of supported GATT services on the connected device. This should be
     * invoked only after (Connection to Gatt services) {@code BluetoothGatt#discoverServices()}  completes successfully.
     *
     * @return A {@code List} of supported services.
     */
    @Override
    public List<BluetoothGattService> getSupportedGattServices(String actionUid) {
        SentioBluetoothConnection bleConnection = getConnectionByActionUID(actionUid);
        if (bleConnection != null) {
            return bleConnection.getSupportedGattServices();
        }
        return null;
    }

    /**
     * Retrieves the supported GATT service with the given UUID on the connected device. This should be
     * invoked only after (Connection to Gatt services) {@code BluetoothGatt#discoverServices()}  completes successfully.
     *
     * @return the supported service, or null if no connection is found
     */
    @Override
    public BluetoothGattService getSupportedGattServiceByUUID(String actionUid, UUID gattServiceUUID) {
        SentioBluetoothConnection bleConnection = getConnectionByActionUID(actionUid);
        if (bleConnection != null) {
            return bleConnection.getSupportedGattServiceByUUID(gattServiceUUID);
        }
        return null;
    }

    /**
     * Starts discovery of Gatt services on the remote BLE device.
     *
     * @return true, if the discovery of Gatt services was started successfully
     */
    @Override
    public boolean discoverServices(String actionUid) {
        SentioBluetoothConnection bleConnection = getConnectionByActionUID(actionUid);
        if (bleConnection != null) {
            return bleConnection.discoverServices();
        }
        return false;
    }

    @Deprecated
    @Override
    public void connect(Context context, String... mac) {
    }

    /**
     * This receiver executes when connection state to a corresponding SentioBluetoothConnection is changed
     */
    protected BroadcastReceiver onConnectionStateChange = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A missing "state" extra maps to UNKNOWN, which falls through the switch without
                // any effect.
                int stateIndex = intent.getIntExtra("state", SentioBluetoothConnection.CONNECTION_STATE.UNKNOWN.ordinal());
                // An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException here.
                // It is caught below, so the event is only logged and no permits are released.
                SentioBluetoothConnection.CONNECTION_STATE connectionState = SentioBluetoothConnection.CONNECTION_STATE.values()[stateIndex];
                String actionUid = intent.getStringExtra("actionUid");
                String deviceAddress = intent.getStringExtra("address");
                boolean reusableConnection = intent.getBooleanExtra("reusableConnection", false);
                boolean autoconnect = intent.getBooleanExtra("autoconnect", false);

                Log.d(TAG, deviceAddress + " - onConnectionStateChange received " + connectionState.name() + " (" + stateIndex + ")");

                switch (connectionState) {
                    case END:
                        synchronized (mDeviceConnectionLock) {
                            removeActionUID(actionUid);

                            if (!reusableConnection) {
                                removeDeviceConnection(deviceAddress);
                            }
                        }

                        // An ending connection also restarts the inter-connection gap, so the next
                        // connection waits 150 ms after this disconnect as well as after the last
                        // start.
                        mLastConnectionCreateElapsedMillis = SystemClock.elapsedRealtime();

                        Log.d(TAG, deviceAddress + " --------------- CONNECTION END -----------------");

                        // The device permit is released 150 ms after END, on the connection
                        // handler thread, so a new connection to the same device cannot start
                        // immediately after the previous one ended.
                        getConnectionHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                releaseDeviceSemaphore(deviceAddress);
                            }
                        }, MIN_WAIT_BETWEEN_SAME_DEVICE_CONNECTIONS_MILLIS);

                        // Auto-connect connections give back no global permit when they end; every
                        // other ended connection releases one.
                        if (!autoconnect) {
                            releaseGlobalSemaphore();
                        }

                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    boolean broadcastConnectionUpdate(Context context, String action, String actionUid, int status) {
        if (actionUid == null)
            return false;

        // The intent action is the actionUid itself, so a listener receives these updates only by
        // registering for its own actionUid. A null actionUid sends nothing and returns false.
        Intent intent = new Intent(actionUid);
        intent.putExtra("action", action);
        intent.putExtra("status", status);
        Log.i(TAG, "Broadcast " + action + " to actionUid " + actionUid);
        return LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private static Handler getConnectionHandler() {
        synchronized (mConnectionHandlerLock) {
            // Each handler thread is started at most once, under its lock. Calling start() a
            // second time on a HandlerThread would throw IllegalThreadStateException. Daemon
            // threads do not keep the process alive.
            if (mConnectionHandler == null) {
                HandlerThread mThread = mConnectionHandlerThread;
                mThread.setDaemon(true);
                mThread.setPriority(Thread.MAX_PRIORITY);
                mThread.start();
                mConnectionHandler = new Handler(mThread.getLooper());
            }
            return mConnectionHandler;
        }
    }

    private static Handler getEventsHandler() {
        synchronized (mEventsHandlerLock) {
            if (mEventsHandler == null) {
                HandlerThread mThread = mEventsHandlerThread;
                mThread.setDaemon(true);
                mThread.setPriority(Thread.MAX_PRIORITY);
                mThread.start();
                mEventsHandler = new Handler(mThread.getLooper());
            }
            return mEventsHandler;
        }
    }
}
