/*
 * Acts as the library's single entry point: init looks up the user for an API key and keeps it,
 * and getDevices and enableDevice refuse to run until that has succeeded. enableDevice writes a
 * GPIO order over Bluetooth, closes the connection and reports the action to DeviceManager. When
 * the device rejects the Bluetooth key, the code asks DeviceManager whether the key has changed
 * and, if needed, negotiates a new key in two CREATE_USER exchanges. It then decrypts the key the
 * device returns, stores it on the Device and the server, and repeats the enable once.
 */
package com.sylemex.everoulibrary;

import android.content.Context;

import com.sylemex.everoulibrary.exceptions.FailedEnablingDeviceException;
import com.sylemex.everoulibrary.exceptions.GenerateBluetoothKeyException;
import com.sylemex.everoulibrary.exceptions.InitializationErrorException;
import com.sylemex.everoulibrary.exceptions.InvalidAPIKeyException;
import com.sylemex.everoulibrary.exceptions.ObtainingDevicesErrorException;
import com.sylemex.everoulibrary.managers.BluetoothManager;
import com.sylemex.everoulibrary.managers.DeviceManager;
import com.sylemex.everoulibrary.managers.UserManager;
import com.sylemex.everoulibrary.model.BleOrderS;
import com.sylemex.everoulibrary.model.Device;
import com.sylemex.everoulibrary.model.User;
import com.sylemex.everoulibrary.utils.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;

public class EverouManager {

    /**
     * Created lazily under lockManager by getInstance; every caller shares it and the user it
     * holds.
     */
    private static EverouManager instance = null;
    private static final Object lockManager = new Object();

    private final Context context;

    /**
     * Set by a successful init and read by every later call; while it is null, getDevices and
     * enableDevice throw InitializationErrorException.
     */
    private User user;

    private EverouManager(Context context) {
        // Only the application context is kept, so a passed Activity is not held for the life of
        // the singleton.
        this.context = context.getApplicationContext();
    }

    /**
     * The context argument matters only on the first call; later calls return the existing
     * instance whatever context they pass.
     */
    public static EverouManager getInstance(Context context) {
        synchronized (lockManager){
            if (instance == null) {
                instance = new EverouManager(context);
            }
        }
        return instance;
    }

    public User init(String APIKEY) throws InvalidAPIKeyException, InitializationErrorException {
        try {
            // If info throws, user keeps whatever value it had before, so a failed re-init leaves
            // an earlier login in place.
            user = UserManager.getInstance(context).info(APIKEY);
            // The key is stored on the User because later UserManager and DeviceManager calls
            // receive only the User.
            user.apikey = APIKEY;
            return user;
        } catch (UserManager.UnknownErrorException e) {
            throw new InitializationErrorException(e);
        } catch (UserManager.InvalidApiKeyException e) {
            e.printStackTrace();
            throw new InvalidAPIKeyException(e);
        }
    }

    public ArrayList<Device> getDevices() throws InvalidAPIKeyException, ObtainingDevicesErrorException, InitializationErrorException {
        if (user == null)
            throw new InitializationErrorException("Everou Library has not been initialized");
        try {
            // Returns UserManager's list directly; an API-key rejection and any other failure are
            // mapped to the library's own exception types.
            return  UserManager.getInstance(context).devices(user);
        } catch (UserManager.InvalidApiKeyException e) {
            throw new InvalidAPIKeyException(e);
        } catch (UserManager.UnknownErrorException e) {
            throw new ObtainingDevicesErrorException(e);
        }
    }

    public void enableDevice(Device device) throws GenerateBluetoothKeyException, FailedEnablingDeviceException, InitializationErrorException {
        // Public calls always start with keyRetried false, which allows exactly one key repair and
        // retry.
        enableDevice(device, false);
    }

    private void enableDevice(Device device, boolean keyRetried) throws GenerateBluetoothKeyException, FailedEnablingDeviceException, InitializationErrorException {
        if (user == null)
            throw new InitializationErrorException("Everou Library has not been initialized");
        if (device == null) throw new FailedEnablingDeviceException("Device is null");
        try {
            // The payload is the int 1 as four big-endian bytes, 00 00 00 01, sent as a GPIO write
            // order.
            BleOrderS order = new BleOrderS(context)
                    .setOperation(BleOrderS.BLE_OPERATION.GPIORDER)
                    .setAction(BleOrderS.GPIORDER_ACTION.WRITE)
                    .setData(ByteBuffer.allocate(4).putInt(1).array());
            BluetoothManager bluetooth_manager = BluetoothManager.getInstance(context);
            try {
                bluetooth_manager.sendDeviceBleOrder(device, order);
                // The connection is closed before the server call, so actionMobile runs only after
                // a send that did not throw.
                bluetooth_manager.closeConnection(order);
                // Reports the action for device.uid with value 1 and no extra data.
                DeviceManager
                    .getInstance(context, user)
                    .actionMobile(device.uid, 1, null, null, null, null, null, null);
            } catch (BluetoothManager.InvalidBluetoothKeyException e) {
                // The connection is closed before any key handling, then the whole operation is
                // retried once with the same Device object, which generateNewBluetoothKey may have
                // updated.
                bluetooth_manager.closeConnection(order);
                // On the second attempt a rejected key ends the operation instead of recursing
                // again.
                if (keyRetried) throw new FailedEnablingDeviceException(e);
                // A GenerateBluetoothKeyException from here is not caught below and reaches the
                // caller unchanged.
                handleInvalidBluetoothKey(device, user);
                enableDevice(device, true);
            } catch (BluetoothManager.MaxBluetoothConnectionReachedException | BluetoothManager.UnknownErrorException
                    | BluetoothManager.BluetoothDeviceNotFoundException | BluetoothManager.ConnectionTimeoutException
                    | BluetoothManager.TimeNotConfigException | BluetoothManager.BluetoothNotEnabledException
                    | BluetoothManager.DeviceFullQueueException e) {
                // The connection is closed before rethrowing, and the outer catch then wraps the
                // error in FailedEnablingDeviceException.
                bluetooth_manager.closeConnection(order);
                throw e;
            }
        } catch (BluetoothManager.MaxBluetoothConnectionReachedException | DeviceManager.DeviceNotExistsException
                | BluetoothManager.UnknownErrorException | BluetoothManager.BluetoothDeviceNotFoundException
                | BluetoothManager.ConnectionTimeoutException | BluetoothManager.BluetoothInitializationException
                | DeviceManager.UnknownErrorException | BluetoothManager.TimeNotConfigException
                | BluetoothManager.BluetoothNotEnabledException | BluetoothManager.DeviceFullQueueException e
        ) {
            // Also catches errors raised outside the inner try, such as
            // BluetoothInitializationException from building the order or manager and
            // DeviceManager errors from actionMobile.
            throw new FailedEnablingDeviceException(e);
        }
    }

    private void handleInvalidBluetoothKey(
            Device device, User user
    ) throws GenerateBluetoothKeyException {
        try {
            // A new key is generated only when compareKeys returns false; otherwise the retry uses
            // the Device as it is.
            if (!checkBluetoothKeyIsChanged(device, user)) {
                generateNewBluetoothKey(device, user);
            }
        } catch (
                DeviceManager.UnknownErrorException | GenerateBluetoothKeyException
                        | DeviceManager.DeviceNotExistsException e
        ) {
            throw new GenerateBluetoothKeyException(e);
        }
    }

    private boolean checkBluetoothKeyIsChanged(
            Device device, User user
    ) throws DeviceManager.UnknownErrorException, DeviceManager.DeviceNotExistsException {
        // Fetches the server's origin-key record for the device and compares it with the Device's
        // own values.
        return DeviceManager.getInstance(context, user).originKeyInfo(device.uid).compareKeys(device);
    }
    private void generateNewBluetoothKey(
            Device device, User user
    ) throws GenerateBluetoothKeyException {
        // Declared outside the try so that the catch block can close the connection opened by the
        // first send.
        BluetoothManager bm = null;
        BleOrderS order = null;
        try {
            DeviceManager dM = DeviceManager.getInstance(context, user);
            bm = BluetoothManager.getInstance(context);
            // Request a first creation packet without key data
            DeviceManager.DeviceUserCreationPacket packet = dM.newKey(device.uid, null, null, null, null, null);
            // Save in the device object the current origin for future calls
            device.setOrigin(Util.toHexString(packet.origin));
            //Build an order and send it
            order = new BleOrderS(context)
                    .setOperation(BleOrderS.BLE_OPERATION.CREATE_USER)
                    .setEncriptedData(packet.packet);

            byte[] responseSession = bm.sendDeviceBleOrder(device, order);

            // The first byte of the reply is dropped; a 9-byte reply, for example, yields 8 bytes,
            // or 16 hex characters, which go back to the server.
            String deviceHex = Util.toHexString(Arrays.copyOfRange(responseSession, 1, responseSession.length));
            // Generate a random 8 byte key.
            byte[] lKey_bytes = new byte[8];
            SecureRandom ran = new SecureRandom();
            ran.nextBytes(lKey_bytes);
            // Eight random bytes become a 16-character hex string sent in the second request.
            String bleKey = Util.toHexString(lKey_bytes);
            // Generate a packet with the intended key and sends it to the device.
            DeviceManager.DeviceUserCreationPacket keyPacket = dM.newKey(device.uid, device.roomUid, bleKey, deviceHex, null, null);
            // The same order object is reused, so the second packet is sent under the origin from
            // the first request.
            order.setBleOrigin(packet.origin)
                    .setOperation(BleOrderS.BLE_OPERATION.CREATE_USER)
                    .setEncriptedData(keyPacket.packet);

            //Create the packet and send it
            byte[] new_key = bm.sendDeviceBleOrder(device, order);

            // Encrypted key returned by the device
            byte[] responseKey = Arrays.copyOfRange(new_key, 1, new_key.length);

            // Connection, observers and receiver are released before decryption, so they are freed
            // even when decryption throws.
            bm.closeConnection(order.getActionUid());
            order.removeObservers();
            order.unRegisterReceiver();

            try {
                // Build the decryption key from our random key, the bluetooth id and the origin.
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                // The decryption key is the 8 random bytes, then the device's Bluetooth id decoded
                // from hex, then the origin bytes, in that order.
                outputStream.write(lKey_bytes);
                outputStream.write(Util.hexStringToByteArray(device.getBluetoothId()));
                outputStream.write(packet.origin);
                byte[] originalKey =  BleOrderS.decrypt(outputStream.toByteArray(), responseKey);
                String originalKeyHex =  Util.toHexString(originalKey);

                // Save it in the device and in the service for future BLE Connections.
                device.setOrigin(Util.toHexString(packet.origin));
                device.setBluetoothKey(Util.toHexString(originalKey));
                // The server receives the same origin and decrypted key that were just set on the
                // Device.
                dM.originKeyUpdate(device.uid, Util.toHexString(packet.origin), originalKeyHex);

            } catch (IOException e) {
                // Failures in this block are rethrown as GenerateBluetoothKeyException.
                e.printStackTrace();
                throw new GenerateBluetoothKeyException(e);
            } catch (Exception e) {
                e.printStackTrace();
                // Any other failure while building or decrypting the key is wrapped the same way
                // as an IOException.
                throw new GenerateBluetoothKeyException(e);
            }
        } catch (
                BluetoothManager.BluetoothDeviceNotFoundException | BluetoothManager.TimeNotConfigException
                        | BluetoothManager.BluetoothNotEnabledException | BluetoothManager.InvalidBluetoothKeyException
                        | BluetoothManager.MaxBluetoothConnectionReachedException | BluetoothManager.UnknownErrorException
                        | BluetoothManager.ConnectionTimeoutException | BluetoothManager.BluetoothInitializationException
                        | DeviceManager.IncorrectBluetoothKeyException | DeviceManager.DeviceNotExistsException
                        | DeviceManager.UnknownErrorException | DeviceManager.DeviceTypeUpdateNotAllowedException
                        | BluetoothManager.DeviceFullQueueException e
        ) {
            // order is assigned only after bm, so bm is set whenever this cleanup runs; a failure
            // before the first order was built leaves no connection to close.
            if (order != null) {
                bm.closeConnection(order.getActionUid());
                order.removeObservers();
                order.unRegisterReceiver();
            }
            throw new GenerateBluetoothKeyException(e);
        }
    }
}
