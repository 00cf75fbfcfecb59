/*
 * Singleton that binds to a Bluetooth LE service once and then runs encrypted orders against
 * devices. The constructor blocks until a ServiceConnection callback reports the service. After
 * that, sendDeviceBleOrder builds the order's packets and registers an observer. The observer's
 * callbacks write packets, read replies, check them through handleDeviceResponse and store an
 * outcome that the calling thread waits for. handleConnectionResult turns that outcome into reply
 * bytes or a checked exception. Action uids in connections decide whether an order opens a new
 * link or reuses one, and auto-connect observers receive connect, execution and error events
 * fanned out from the callbacks.
 */
package com.sylemex.everoulibrary.managers;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;
import android.util.Pair;

import com.sylemex.everoulibrary.bluetooth.BleAutoConnectObserver;
import com.sylemex.everoulibrary.bluetooth.BleAutoConnectSubject;
import com.sylemex.everoulibrary.bluetooth.BleOrderObserver;
import com.sylemex.everoulibrary.bluetooth.BluetoothLeServiceBinder;
import com.sylemex.everoulibrary.bluetooth.BluetoothLeServiceI;
import com.sylemex.everoulibrary.model.BleOrderS;
import com.sylemex.everoulibrary.model.Device;
import com.sylemex.everoulibrary.utils.Util;

import java.security.SecureRandom;
import java.util.ArrayList;

public class BluetoothManager implements BleAutoConnectSubject {

    private static final String TAG = "BluetoothManager";
    /**
     * Monitor for lazy creation of instance, so concurrent first calls build only one manager.
     */
    private static final Object lockManager = new Object();
    private static BluetoothManager instance = null;

    /**
     * Not synchronized; the post methods iterate over a copy, so an observer may unregister itself
     * while it is being notified.
     */
    private final ArrayList<BleAutoConnectObserver> observers = new ArrayList<>();
    /**
     * Action uids whose link is open or being opened; every read and write synchronizes on the
     * list itself.
     */
    private final ArrayList<String> connections;
    private final Context context;

    private BluetoothLeServiceI bluetoothLeService;

    /**
     * Only the first successful call uses context; later calls return the stored instance and
     * ignore their argument. If the constructor throws, instance stays null and the next call
     * tries to bind again. The wait inside the constructor holds lockManager, so other callers
     * block until binding ends.
     */
    public static BluetoothManager getInstance(Context context) throws BluetoothInitializationException {
        synchronized (lockManager) {
            if (BluetoothManager.instance == null) {
                Log.e(TAG, "BluetoothManager is null, creating a new instance of BluetoothManager");
                BluetoothManager.instance = new BluetoothManager(context);
            }

        }
        return BluetoothManager.instance;
    }

    protected BluetoothManager(Context context) throws BluetoothInitializationException {
        // Keeping the application context avoids holding a shorter-lived context for the
        // singleton's whole life.
        this.context = context.getApplicationContext();
        this.connections = new ArrayList<>();
        this.initializeBluetoothService();
    }

    public BluetoothLeServiceI getService() {
        return bluetoothLeService;
    }

    private void initializeBluetoothService() throws BluetoothInitializationException {
        // One-element arrays let the anonymous callback hand its result to this method;
        // serviceResult also serves as the monitor for wait and notify.
        final BluetoothLeServiceI[] serviceResult = new BluetoothLeServiceI[1];
        final boolean[] reported = new boolean[1];
        final ServiceConnection serviceConnection = new ServiceConnection() {

            private static final String TAG = "BluetoothLeService";

            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // Called when the connection with the service has been
                // established, giving us the service object we can use to
                // interact with the service.

                if (service instanceof BluetoothLeServiceBinder) {
                    BluetoothLeServiceI bluetoothLeService = ((BluetoothLeServiceBinder) service).getService();

                    // A service that fails to initialize is replaced by null, which makes the
                    // waiting code below unbind and throw.
                    if (!bluetoothLeService.initialize()) {
                        Log.e(TAG, "Unable to initialize Bluetooth service");
                        bluetoothLeService = null;
                    }
                    synchronized (serviceResult) {
                        serviceResult[0] = bluetoothLeService;
                        // reported is set on every callback path, so the wait ends even when no
                        // usable service was obtained.
                        reported[0] = true;
                        Log.d(TAG, "Bluetooth service has been initialized successfully");
                        serviceResult.notify();
                    }
                } else {
                    Log.e(TAG, "IBinder service is not instance of BluetoothLeServiceBinder");
                    synchronized (serviceResult) {
                        reported[0] = true;
                        serviceResult.notify();
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                synchronized (serviceResult) {
                    Log.e(TAG, "On Service Disconnected");
                    // A disconnect that arrives before any connect ends the wait with
                    // serviceResult still null, so construction fails. After a successful start it
                    // only sets the flag and leaves the bluetoothLeService field unchanged.
                    reported[0] = true;
                    serviceResult.notify();
                }
            }
        };

        Intent gattServiceIntent = new Intent(context, BluetoothLeServiceBinder.getBluetoothServiceClass(context));
        // If bindService returns false, no callback is expected: the loop below is skipped, the
        // result stays null, and the constructor throws without unbinding.
        boolean bound = context.getApplicationContext().bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        synchronized (serviceResult) {
            try {
                // Blocks until a ServiceConnection callback reports back. An
                // interrupt is treated as a failed initialization.
                while (bound && !reported[0]) {
                    serviceResult.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                Log.e(TAG, "Timeout");
                serviceResult[0] = null;
            }
            // The field is assigned only after the callback has reported, so getService returns
            // null only when construction threw.
            bluetoothLeService = serviceResult[0];
            if (bluetoothLeService == null) {
                if (bound) {
                    // Unbinding is only valid for a binding that succeeded, hence the bound check.
                    context.getApplicationContext().unbindService(serviceConnection);
                }
                throw new BluetoothInitializationException();
            }
        }
    }


    public void registerAutoConnectObserver(BleAutoConnectObserver obj) {
        observers.add(obj);
    }

    public void unRegisterAutoConnectObserver(BleAutoConnectObserver obj) {
        observers.remove(obj);
    }

    @Override
    public void postDeviceConnected(Device device) {
        // Snapshot of the observer list so that additions or removals made by observers do not
        // disturb this loop.
        ArrayList<BleAutoConnectObserver> list = new ArrayList<>(observers);
        for (BleAutoConnectObserver obs : list) {
            obs.deviceConnected(device);
        }
    }

    @Override
    public void postOrderExecuted(Device device) {
        ArrayList<BleAutoConnectObserver> list = new ArrayList<>(observers);
        for (BleAutoConnectObserver obs : list) {
            obs.orderExecuted(device);
        }
    }

    @Override
    public void postError(Device device, Exception error) {
        ArrayList<BleAutoConnectObserver> list = new ArrayList<>(observers);
        for (BleAutoConnectObserver obs : list) {
            obs.error(device, error);
        }
    }

    /**
     * Sends one order and, unless it is an auto-connect order, blocks until a callback stores an
     * outcome. Returns the device's reply bytes on success. It also returns null for auto-connect
     * orders and when mtuChanged reports completion without data. Every other outcome becomes the
     * matching exception. Callbacks arrive on other threads, so calling this from a thread that
     * must deliver those callbacks would keep it waiting.
     */
    public byte[] sendDeviceBleOrder(final Device device, final BleOrderS deviceBleOrder) throws
            ConnectionTimeoutException,
            BluetoothNotEnabledException,
            MaxBluetoothConnectionReachedException,
            InvalidBluetoothKeyException,
            BluetoothDeviceNotFoundException,
            UnknownErrorException,
            TimeNotConfigException,
            DeviceFullQueueException {
        deviceBleOrder.setDevice(device).setBluetoothLeService(bluetoothLeService);
        // Outcome slot and monitor shared with the callbacks. A later callback may overwrite an
        // earlier outcome before the waiter wakes, and the waiter reads whatever is stored then.
        final Pair<CONNECTION_RESULT, Object>[] result = new Pair[1];
        // Packets built up front; servicesDiscovered writes them from the head of this list.
        final ArrayList<byte[]> buffer = deviceBleOrder.build();

        BleOrderObserver observer = new BleOrderObserver() {

            @Override
            public void updateProgress(int percentage) {

            }

            @Override
            public void deviceConnectedSuccessfully() {
                // Only informs the auto-connect observers; no outcome is stored, so the caller
                // keeps waiting.
                postDeviceConnected(device);
            }

            @Override
            public void deviceNotFound() {
                postError(device, new BluetoothDeviceNotFoundException());
                synchronized (result) {
                    result[0] = new Pair<>(CONNECTION_RESULT.DEVICE_NOT_FOUND, null);
                    result.notify();
                }
            }

            @Override
            public void bluetoothIsDisabled() {
                postError(device, new BluetoothNotEnabledException());
                synchronized (result) {
                    result[0] = new Pair<>(CONNECTION_RESULT.BLUETOOTH_NOT_ENABLED, null);
                    result.notify();
                }
            }

            @Override
            public void connectionTimeout() {
                postError(device, new ConnectionTimeoutException());
                synchronized (result) {
                    result[0] = new Pair<>(CONNECTION_RESULT.TIMEOUT, null);
                    result.notify();
                }
            }

            @Override
            public void maxConnectionsReached() {
                postError(device, new MaxBluetoothConnectionReachedException());
                synchronized (result) {
                    result[0] = new Pair<>(CONNECTION_RESULT.MAX_CONNECTIONS_REACHED, null);
                    result.notify();
                }
            }

            @Override
            public void servicesDiscovered(BluetoothGattCharacteristic characteristic) {
                // An empty buffer closes the link without storing an outcome, so a waiting caller
                // depends on a later callback such as deviceDisconnected to wake.
                if (buffer.isEmpty()) {
                    bluetoothLeService.close(deviceBleOrder.getActionUid());
                } else {
                    // Removing from index 0 sends packets in build order, one per callback.
                    byte[] data = buffer.remove(0);
                    Log.e(TAG, "DATA: " + Util.toHexString(data));
                    characteristic.setValue(data);
                    bluetoothLeService.writeCharacteristic(deviceBleOrder.getActionUid(), characteristic);
                }
            }

            @Override
            public void characteristicNotFound() {
                // Observers receive an UnknownErrorException, but the caller gets
                // ConnectionTimeoutException because TIMEOUT is stored.
                postError(device, new UnknownErrorException());
                synchronized (result) {
                    result[0] = new Pair<>(CONNECTION_RESULT.TIMEOUT, null);
                    result.notify();
                }
            }

            @Override
            public void bleOrderSent(BluetoothGattCharacteristic characteristic) {
                // After a write completes, the characteristic is read to fetch the device's reply,
                // which arrives in deviceResponse.
                bluetoothLeService.readCharacteristic(deviceBleOrder.getActionUid(), characteristic);
            }

            @Override
            public void mtuChanged() {
                // Completion without data: handleConnectionResult casts the null second value, and
                // sendDeviceBleOrder returns null.
                synchronized (result) {
                    result[0] = new Pair<>(CONNECTION_RESULT.ORDER_EXECUTED, null);
                    result.notify();
                }
            }

            @Override
            public void invalidDeviceKey() {
                // Unlike the other failures, no error is posted to the auto-connect observers
                // here.
                synchronized (result) {
                    result[0] = new Pair<>(CONNECTION_RESULT.INVALID_KEY, null);
                    result.notify();
                }
            }

            @Override
            public void deviceDisconnected() {
                // A dropped link is reported to observers and the caller as a timeout.
                postError(device, new ConnectionTimeoutException());
                synchronized (result) {
                    result[0] = new Pair<>(CONNECTION_RESULT.TIMEOUT, null);
                    result.notify();
                }
            }

            @Override
            public void deviceResponse(byte[] data, BluetoothGattCharacteristic characteristic) {
                try {
                    // Throws for replies that carry an error code or fail validation. On success,
                    // deviceBleOrder.random2 holds the device's new random.
                    handleDeviceResponse(device, deviceBleOrder, data);

                    //Run after Successful
                    device.setRandom(Util.toHexString(deviceBleOrder.random2));
                    deviceBleOrder.generateRandom1();
                    deviceBleOrder.removeWrotePacket();

                    if (deviceBleOrder.hasLeftPackets()) {
                        // Packets still queued were built with the old randoms, so the buffer is
                        // rebuilt each round. Only its head is written now, and the rest waits for
                        // the next reply cycle.
                        buffer.clear();
                        try {
                            buffer.addAll(deviceBleOrder.build());
                        } catch (InvalidBluetoothKeyException e) {
                            synchronized (result) {
                                result[0] = new Pair<>(CONNECTION_RESULT.INVALID_KEY, null);
                                result.notify();
                            }
                            return;
                        }
                        characteristic.setValue(buffer.remove(0));
                        bluetoothLeService.writeCharacteristic(deviceBleOrder.getActionUid(), characteristic);
                    } else {
                        // Observers are told before the waiter is woken, and the final reply bytes
                        // become the return value.
                        postOrderExecuted(device);
                        synchronized (result) {
                            result[0] = new Pair<>(CONNECTION_RESULT.ORDER_EXECUTED, data);
                            result.notify();
                        }
                    }
                } catch (UnknownErrorException e) {
                    // Checked last among the success steps: a reply that cannot be parsed or
                    // validated is reported to the caller as a timeout.
                    e.printStackTrace();
                    postError(device, e);
                    synchronized (result) {
                        result[0] = new Pair<>(CONNECTION_RESULT.TIMEOUT, null);
                        result.notify();
                    }
                } catch (InvalidRandomException e) {
                    e.printStackTrace();
                    try {
                        // Take the device's random from the response and resend the order
                        BleOrderS bleOrder = new BleOrderS(context);
                        bleOrder.key = deviceBleOrder.key;
                        bleOrder.parse(data);
                        deviceBleOrder.random2 = bleOrder.random2;
                        // A fresh 16-byte IV from SecureRandom is used for the resent order,
                        // together with the device's random2 taken from the rejected reply.
                        deviceBleOrder.iv = new byte[16];
                        new SecureRandom().nextBytes(deviceBleOrder.iv);
                        buffer.clear();
                        buffer.addAll(deviceBleOrder.build());
                        characteristic.setValue(buffer.remove(0));
                        // The resend goes through the normal cycle again, so a second rejection
                        // repeats this branch.
                        bluetoothLeService.writeCharacteristic(deviceBleOrder.getActionUid(), characteristic);
                    } catch (InvalidBluetoothKeyException ex) {
                        ex.printStackTrace();
                        postError(device, ex);
                        synchronized (result) {
                            result[0] = new Pair<>(CONNECTION_RESULT.INVALID_KEY, null);
                            result.notify();
                        }
                    } catch (UnknownErrorException ex) {
                        ex.printStackTrace();
                        postError(device, ex);
                        synchronized (result) {
                            result[0] = new Pair<>(CONNECTION_RESULT.TIMEOUT, null);
                            result.notify();
                        }
                    }
                } catch (DeviceFullQueueException e) {
                    e.printStackTrace();
                    BleOrderS bleOrder = new BleOrderS(context);
                    bleOrder.key = deviceBleOrder.key;
                    bleOrder.parse(data);
                    postError(device, e);
                    synchronized (result) {
                        // A full device queue ends the order; observers get the exception and the
                        // caller gets DeviceFullQueueException.
                        result[0] = new Pair<>(CONNECTION_RESULT.FULL_QUEUE_ERROR, null);
                        result.notify();
                    }
                } catch (TimeNotConfigException e) {
                    e.printStackTrace();
                    postError(device, e);
                    synchronized (result) {
                        result[0] = new Pair<>(CONNECTION_RESULT.TIME_NOT_CONFIGURED, null);
                        result.notify();
                    }
                }
            }
        };
        // Registered before any connection work starts, so early callbacks are not missed.
        deviceBleOrder.registerObserver(observer);

        final boolean isNewConnection;
        // Checking and adding under one lock stops two concurrent orders with the same uid from
        // both opening a link.
        synchronized (connections) {
            isNewConnection = !connections.contains(deviceBleOrder.getActionUid());
            if (isNewConnection) {
                connections.add(deviceBleOrder.getActionUid());
            }
        }
        // A uid already in connections reuses its link by rediscovering services, which leads to
        // servicesDiscovered writing the first packet.
        if (isNewConnection) {
            // The receiver is registered only when a link is opened, and
            // closeConnection(BleOrderS) unregisters it.
            deviceBleOrder.registerReceiver();
            if (deviceBleOrder.getFlag() == BleOrderS.FLAG_AUTOCONNECT) {
                // Auto-connect orders use a background connection; other orders connect directly
                // with a false final argument.
                new Thread(() -> {
                    bluetoothLeService.createBackgroundConnection(context, device.getAddress(), deviceBleOrder.getActionUid());
                }).start();
            } else {
                new Thread(() -> {
                    bluetoothLeService.createConnection(context, device.getAddress(), deviceBleOrder.getActionUid(), false);
                }).start();
            }
        } else {
            new Thread(() -> {
                bluetoothLeService.discoverServices(deviceBleOrder.getActionUid());
            }).start();
        }

        // Background orders don't wait for a result
        if (deviceBleOrder.getFlag() == BleOrderS.FLAG_AUTOCONNECT) {
            // The observer stays registered, so later outcomes reach only the auto-connect
            // observers through the post methods.
            return null;
        }

        synchronized (result) {
            try {
                // The loop guards against spurious wakeups; wait releases the monitor so callbacks
                // can store the outcome.
                while (result[0] == null) {
                    result.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                // An interrupt is reported to the caller as a timeout.
                result[0] = new Pair<>(CONNECTION_RESULT.TIMEOUT, null);
            }
            // The observer is detached before the outcome is translated, so later callbacks for
            // this order no longer touch result.
            deviceBleOrder.removeObserver(observer);
            return handleConnectionResult(result[0]);
        }
    }

    /**
     * Maps a stored outcome to its return value. ORDER_EXECUTED returns the stored bytes, which
     * may be null, and every other state throws its matching exception.
     */
    private byte[] handleConnectionResult(Pair<CONNECTION_RESULT, Object> result) throws ConnectionTimeoutException, InvalidBluetoothKeyException, BluetoothDeviceNotFoundException, MaxBluetoothConnectionReachedException, BluetoothNotEnabledException, TimeNotConfigException, DeviceFullQueueException {
        // A null pair means no callback stored a result, for example after an interrupt, and is
        // reported as a timeout.
        if (result == null) {
            throw new ConnectionTimeoutException();
        }
        CONNECTION_RESULT resultState = result.first;
        Object resultObject = result.second;
        switch (resultState) {
            case ORDER_EXECUTED:
                return (byte[]) resultObject;
            case TIMEOUT:
                throw new ConnectionTimeoutException();
            case INVALID_KEY:
                throw new InvalidBluetoothKeyException();
            case DEVICE_NOT_FOUND:
                throw new BluetoothDeviceNotFoundException();
            case MAX_CONNECTIONS_REACHED:
                throw new MaxBluetoothConnectionReachedException();
            case BLUETOOTH_NOT_ENABLED:
                throw new BluetoothNotEnabledException();
            case TIME_NOT_CONFIGURED:
                throw new TimeNotConfigException();
            case FULL_QUEUE_ERROR:
                throw new DeviceFullQueueException();
        }
        return null;
    }

    /**
     * Closes the service link and forgets the uid, then detaches the order's observers and
     * receiver, so a later order with this uid opens a fresh link.
     */
    public void closeConnection(BleOrderS bleOrder) {
        closeConnection(bleOrder.getActionUid());
        bleOrder.removeObservers();
        bleOrder.unRegisterReceiver();
    }

    public void closeConnection(String actionUid) {
        synchronized (connections) {
            // Closing inside the lock keeps a concurrent sendDeviceBleOrder from seeing the uid as
            // open while its link is being torn down.
            bluetoothLeService.close(actionUid);
            connections.remove(actionUid);
        }
    }


    /**
     * Throws when a parsed and valid response carries an error code. If parsing or validation
     * fails, random2 keeps its previous value and UnknownErrorException is thrown, except for a
     * user creation order, whose reply is not sealed with the device key:
     * EverouManager.generateNewBluetoothKey reads it raw.
     */
    public void handleDeviceResponse(Device device, BleOrderS deviceBleOrder, byte[] deviceResponse) throws DeviceFullQueueException, InvalidRandomException, UnknownErrorException, TimeNotConfigException {
        // The reply is parsed into a separate order that shares the key, so deviceBleOrder changes
        // only through random2 or through the error that is thrown.
        BleOrderS orderS = new BleOrderS(context);
        orderS.key = deviceBleOrder.key;
        if (orderS.parse(deviceResponse)) {
            Log.d(TAG, orderS.toString());
            if (deviceBleOrder.isValidResponse(orderS, device)) {
                BleOrderS.ERROR error = orderS.getResponseError();
                if (error != null) {
                    //Throw Error
                    handleErrorReponse(error);
                } else {
                    // Only a valid, error-free reply advances random2; deviceResponse then copies
                    // it to the device.
                    deviceBleOrder.random2 = orderS.random2;
                }
            } else if (deviceBleOrder.operation != BleOrderS.BLE_OPERATION.CREATE_USER) {
                throw new UnknownErrorException("Invalid device response");
            }
        } else if (deviceBleOrder.operation != BleOrderS.BLE_OPERATION.CREATE_USER) {
            throw new UnknownErrorException("Unparseable device response");
        }
    }

    private void handleErrorReponse(BleOrderS.ERROR errorCode) throws UnknownErrorException, DeviceFullQueueException, InvalidRandomException, TimeNotConfigException {
        // Maps device error codes to exceptions; any code without its own case becomes
        // UnknownErrorException.
        switch (errorCode) {
            case INVALID_RANDOM_2:
                throw new InvalidRandomException();
            case FULL_QUEUE:
                throw new DeviceFullQueueException();
            case TIME_NOT_CONFIG:
                throw new TimeNotConfigException();
            default:
                throw new UnknownErrorException();
        }
    }

    /**
     * Outcomes stored by the order callbacks. Each one except ORDER_EXECUTED becomes an exception
     * in handleConnectionResult.
     */
    public enum CONNECTION_RESULT {
        ORDER_EXECUTED,
        DEVICE_NOT_FOUND,
        BLUETOOTH_NOT_ENABLED,
        TIMEOUT,
        MAX_CONNECTIONS_REACHED,
        INVALID_KEY,
        FULL_QUEUE_ERROR,
        TIME_NOT_CONFIGURED
    }


    /**
     * Thrown when binding fails, the binder has an unexpected type, the service fails to
     * initialize or the wait is interrupted.
     */
    public static class BluetoothInitializationException extends Exception {
    }

    public static class UnknownErrorException extends Exception {

        public UnknownErrorException() {
        }

        public UnknownErrorException(String message) {
            super(message);
        }

        public UnknownErrorException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Raised by handleErrorReponse for INVALID_RANDOM_2. deviceResponse catches it and resends the
     * order, so it does not reach callers of sendDeviceBleOrder.
     */
    public static class InvalidRandomException extends Exception {
    }

    public static class DeviceFullQueueException extends Exception {
    }

    /**
     * Covers timeouts, disconnects, interrupts, missing characteristics and replies that could not
     * be parsed or validated, which all share the TIMEOUT outcome.
     */
    public static class ConnectionTimeoutException extends Exception {
    }

    public static class InvalidBluetoothKeyException extends Exception {
    }

    public static class BluetoothDeviceNotFoundException extends Exception {

        public BluetoothDeviceNotFoundException() {
            super();
        }

        public BluetoothDeviceNotFoundException(String message) {
            super(message);
        }

        public BluetoothDeviceNotFoundException(Throwable cause) {
            super(cause);
        }
    }

    public static class MaxBluetoothConnectionReachedException extends Exception {
    }

    public static class BluetoothNotEnabledException extends Exception {
    }

    public static class TimeNotConfigException extends Exception {
    }

    public static class NoHardwareClockException extends Exception {
    }
}
