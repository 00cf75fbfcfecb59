/*
 * Represents one command exchanged with a BLE peripheral. It holds the order's fields, turns them
 * into the byte packets written to the characteristic, decrypts and parses replies, and relays
 * GATT events to observers. The core payload is a 16-byte block of origin, action, data, random1
 * and random2, encrypted with AES/ECB under the device key. Longer payloads for the key-receiver
 * and Wi-Fi operations are split into 16-byte blocks, queued in leftOrders and encrypted with
 * AES/CBC; after each CBC build, iv holds the last ciphertext block, so the next build continues
 * the chain. build returns the head chunk without dequeuing it, so removeWrotePacket must drop it
 * before the next build, and hasLeftPackets tells whether any chunk remains. registerReceiver
 * makes broadcasts whose action equals actionUid reach mGattUpdateReceiver, which fans events out
 * through the post methods to every registered BleOrderObserver.
 */
package com.sylemex.everoulibrary.model;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ParcelUuid;
import android.provider.BaseColumns;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sylemex.everoulibrary.bluetooth.BleOrderObserver;
import com.sylemex.everoulibrary.bluetooth.BleOrderSubject;
import com.sylemex.everoulibrary.bluetooth.BluetoothLeServiceI;
import com.sylemex.everoulibrary.bluetooth.BluetoothLeService_NEW;
import com.sylemex.everoulibrary.managers.BluetoothManager;
import com.sylemex.everoulibrary.utils.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class BleOrderS implements BaseColumns, BleOrderSubject {

    /**
     * getServiceCharacteristic looks up this service and characteristic, and hasService checks for
     * the service among advertised UUIDs. Both strings are parsed again on every call.
     */
    public static final String CHARACTERISTIC_UUID = "0000fff1-0000-1000-8000-00805f9b34fb";
    public static final String SERVICE_UUID = "0000fff0-0000-1000-8000-00805f9b34fb";
    public static final String TAG = "BLE_GATT";
    public static final byte KEY_RECEIVER_ACTION_CREATE = 0;
    public static final byte KEY_RECEIVER_ACTION_DELETE = 1;
    public static final byte KEY_RECEIVER_ACTION_RENAME = 2;
    public static final byte THERMOSTAT_ACTION_LINE_PROGRAMMING = 0;
    public static final byte THERMOSTAT_ACTION_NOT_PROGRAMMING = 1;
    /**
     * The FLAG_ values are distinct powers of two, so several can be combined with bitwise OR into
     * one flag value.
     */
    public static final int FLAG_CREATE_USER = 1;
    public static final int NO_FLAGS = 0;
    public static final int FLAG_AUTOCONNECT = 8;
    public static final int FLAG_DISABLE_FIX = 2;
    public static final int FLAG_BACKGROUND_CONNECTION = 4;
    public static final int FLAG_REQUEST_MTU = 16;
    public static final int TIMEOUT = 30;
    public static final byte[] SPECIAL_BLEID = {-1, -1, -1, -2};
    public Device device;
    /**
     * Four bytes. Every encrypting build method rejects any other length with
     * InvalidBluetoothKeyException. parse overwrites it with the decrypted origin, which
     * isValidResponse compares with the device's bluetoothId.
     */
    public byte[] bleOrigin;
    public BLE_OPERATION operation;
    public GPIORDER_ACTION action;
    public byte[] data;
    /**
     * Three bytes per order. A reply validates in isValidResponse only if it carries the same
     * value, so regenerating it invalidates replies to the earlier value.
     */
    public byte[] random1;
    public byte[] random2;
    /**
     * AES key. buildGPIOrder and buildKeyReceiver require exactly 16 bytes, so AES-128 is used.
     */
    public byte[] key;
    /**
     * Filler appended after the encrypted block in buildKeyReceiver. It defaults to 15 bytes,
     * which makes that header 4 + 1 + 16 + 15 = 36 bytes.
     */
    public byte[] emptySpace;
    public byte[] extraData;
    /**
     * CBC initialization vector, set to 16 random bytes at construction. When chunks are queued it
     * is also the first plaintext block. Each CBC build overwrites it with the last ciphertext
     * block it produced, so a later build on the same order continues the same chain.
     */
    public byte[] iv;
    /**
     * Identifies this order in broadcasts. registerReceiver filters on it, and
     * getServiceCharacteristic passes it to the service to select the GATT connection.
     */
    public String actionUid;
    private static final Object actionUidLock = new Object();
    /**
     * Shared by all instances and only touched under actionUidLock, so concurrent constructors get
     * distinct ids.
     */
    private static long actionUidCounter = 0;
    /**
     * Holds the last ECB ciphertext. It is set by buildGPIOrder, buildKeyReceiver and parse, or
     * given through setEncriptedData for CREATE_USER and VALIDATION, which send it unchanged.
     */
    private byte[] encriptedData;
    private boolean flagUserCreated = false;
    protected Context context;
    protected boolean retry = true;
    protected Long connectionTimeout = null;
    protected int flag;
    protected BluetoothLeServiceI mBluetoothLeService;
    /**
     * Queue of chunks still to be written. buildKeyReceiver and buildWifiOrder fill it on their
     * first call when it is empty, or setBuildPackets replaces it wholesale. Builds read index 0
     * without removing it.
     */
    private ArrayList<byte[]> leftOrders;
    private boolean mAdvertised;
    private int totalOrders;

    /**
     * Only an ERROR reply carries an error code, read from data[3]. For example, data[3] = 0x0B
     * gives DOOR_OPEN, and a code not listed in ERROR gives UNKNOWN rather than an exception. Any
     * other action returns null.
     */
    public ERROR getResponseError() {
        if (this.action == GPIORDER_ACTION.ERROR)
            return ERROR.valueOf(ERROR.getNameByValue(data[3]));
        return null;
    }

    public BleOrderS setEncriptedData(byte[] encriptedData) {
        this.encriptedData = encriptedData;
        return this;
    }

    /**
     * The defaults lay out the plaintext block that the build methods encrypt: origin 4 + action 1
     * + data 4 + random1 3 + random2 4 = 16 bytes, exactly one AES block, as the NoPadding ciphers
     * require. key and extraData stay null until set.
     */
    public BleOrderS(Context context, String uid) {
        this.context = context;
        this.bleOrigin = new byte[]{0, 0, 0, 0};
        this.operation = BLE_OPERATION.NULL;
        this.action = GPIORDER_ACTION.NO_ACTION;
        this.data = new byte[]{0, 0, 0, 0}; // 4 bytes
        generateRandom1(); // 3 bytes
        this.random2 = new byte[]{0, 0, 0, 0}; // 4 bytes
        this.flag = NO_FLAGS;
        this.actionUid = uid;
        this.emptySpace = new byte[15];
        iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        leftOrders = new ArrayList<>();
    }

    public BleOrderS(Context context) {
        this(context, getNextActionUid());
    }

    /**
     * Hands out process-wide hex ids from a shared counter, returning the value before the
     * increment. The first call returns "0" and the 27th returns "1a".
     */
    public static String getNextActionUid() {
        synchronized (actionUidLock) {
            return Long.toString(actionUidCounter++, 16);
        }
    }

    public String getActionUid() {
        return actionUid;
    }

    public BleOrderS setActionUid(String actionUid) {
        this.actionUid = actionUid;
        return this;
    }

    /**
     * Replaces random1 with 3 new SecureRandom bytes, so replies checked by isValidResponse must
     * then carry the new value.
     */
    public void generateRandom1() {
        this.random1 = new byte[3];
        new SecureRandom().nextBytes(this.random1);
    }

    /**
     * Draws the next shared id. If the receiver is already registered, its filter still uses the
     * old id.
     */
    public void generateActionUid(){
        this.actionUid = getNextActionUid();
    }

    public BleOrderS setRandom1(byte[] random1) {
        this.random1 = random1;
        return this;
    }

    public BleOrderS setBleOrigin(byte[] origin) {
        this.bleOrigin = origin;
        return this;
    }

    public BleOrderS setOperation(BLE_OPERATION opera) {
        this.operation = opera;
        return this;
    }

    public BleOrderS setAction(GPIORDER_ACTION action) {
        this.action = action;
        return this;
    }

    /**
     * data must stay 4 bytes to keep the encrypted plaintext at 16 bytes. Other lengths make the
     * NoPadding cipher fail in buildGPIOrder and buildKeyReceiver.
     */
    public BleOrderS setData(byte[] data) {
        this.data = data;
        return this;
    }

    /**
     * Converts origin and key from the device's strings via Util. random2 is taken from
     * device.random only when that string has exactly 8 characters; null or any other length gets
     * 4 fresh SecureRandom bytes instead.
     */
    public BleOrderS setDevice(Device bdevice) {
        this.device = bdevice;
        this.bleOrigin = Util.hexStringToByteArray(bdevice.origin);
        this.key = Util.hexStringToByteArray(bdevice.bluetoothKey);
        if (bdevice.random != null && bdevice.random.length() == 8) {
            this.random2 = Util.hexStringToByteArray(bdevice.random);
        } else {
            byte[] bytes1 = new byte[4];
            new SecureRandom().nextBytes(bytes1);
            this.random2 = bytes1;
        }
        return this;
    }

    public BleOrderS setKey(byte[] key) {
        this.key = key;
        return this;
    }

    /**
     * Null or empty input is ignored and keeps the current random2.
     */
    public BleOrderS setRandom2(byte[] random2) {
        if (random2 == null || random2.length <= 0) {
            return this;
        } else
            this.random2 = random2;
        return this;
    }

    public BleOrderS setEmptySpace(byte[] emptySpace) {
        this.emptySpace = emptySpace;
        return this;
    }

    public BleOrderS setExtraData(byte[] extraData) {
        this.extraData = extraData;
        return this;
    }

    public BleOrderS setFlag(int flag) {
        this.flag = flag;
        return this;
    }

    public BleOrderS setBluetoothLeService(BluetoothLeServiceI mBLE) {
        this.mBluetoothLeService = mBLE;
        return this;
    }

    public int getFlag() {
        return this.flag;
    }

    public BleOrderS setConnectionTimeout(Long time) {
        this.connectionTimeout = time;
        return this;
    }

    public boolean getRetry() {
        return retry;
    }

    public BleOrderS setRetry(boolean retry) {
        this.retry = retry;
        return this;
    }

    /**
     * Replaces the CBC IV. Builds read it when queuing chunks (as the first plaintext block) and
     * when encrypting, then overwrite it.
     */
    public BleOrderS setInitializationVector(byte[] iv) {
        this.iv = iv;
        return this;
    }

    /**
     * Stores the caller's list itself, cast to ArrayList; any other List type throws
     * ClassCastException. removeWrotePacket therefore removes from that same list. NFC_CARD_LIST
     * sends these entries as they are, and a non-empty list also stops buildKeyReceiver and
     * buildWifiOrder from queuing chunks of their own.
     */
    public BleOrderS setBuildPackets(List<byte[]> packets){
        leftOrders = (ArrayList<byte[]>) packets;
        totalOrders = packets.size();
        return this;
    }
    // Handles various events fired by the Service.
    // ACTION_GATT_CONNECTED: connected to a GATT server.
    // ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
    // ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
    // ACTION_DATA_AVAILABLE: received data from the device.
    //  This can be a result of read
    //  or notification operations.
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

        // Dispatch uses the "action" string extra, not the Intent's own action; that action is
        // actionUid, so the filter only matches this order. A missing extra returns early, and
        // unknown values fall through the switch and are ignored.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("action");
            Log.d(TAG, "Broadcast " + action + " received");
            if (action == null)
                return;
            switch (action) {
                case BluetoothLeService_NEW.ACTION_GATT_WRITE:
                    postOrderSent();
                    break;
                case BluetoothLeService_NEW.ACTION_GATT_MANUAL_DISCONNECTED:
                case BluetoothLeService_NEW.ACTION_GATT_DISCONNECTED:
                    postDeviceDisconnected();
                    break;
                case BluetoothLeService_NEW.ACTION_GATT_SERVICES_DISCOVERED:
                    postServicesDiscovered();
                    break;
                case BluetoothLeService_NEW.ACTION_DATA_AVAILABLE:
                    // The raw byte extra is forwarded as is and is null if the broadcast omitted
                    // it.
                    postDataAvailable(intent.getByteArrayExtra(BluetoothLeService_NEW.EXTRA_DATA_RAW));
                    break;
                case BluetoothLeService_NEW.ACTION_TIMEOUT:
                    postConnectionTimeout();
                    break;
                case BluetoothLeService_NEW.ACTION_GATT_CONNECTED:
                    postDeviceStatusConnected();
                    break;
                case BluetoothLeService_NEW.ACTION_ERROR_KEY:
                    postInvalidBluetoothKey();
                    break;
                case BluetoothLeService_NEW.ACTION_MAX_CONNECTIONS_REACHED:
                    postErrorMaxConnectionsReached();
                    break;
                case BluetoothLeService_NEW.ACTION_BLUETOOTH_DISABLED:
                    postBluetoothNotEnabled();
                    break;
                case BluetoothLeService_NEW.ACTION_DEVICE_NOT_FOUND:
                    postBluetoothDeviceNotFound();
                    break;
                case BluetoothLeService_NEW.ACTION_MTU_CHANGED:
                    postMtuChanged();
                    break;
            }
        }
    };

    /**
     * The filter is built from the current actionUid, so set the id before calling this. Until it
     * is called, no events reach observers.
     */
    public void registerReceiver() {
        LocalBroadcastManager.getInstance(context).registerReceiver(mGattUpdateReceiver, new IntentFilter(actionUid));
    }

    /**
     * Any exception from unregistering is swallowed, so this can be called more than once or
     * before registering.
     */
    public void unRegisterReceiver() {
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(mGattUpdateReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * Returns null when no service is given, when the service reports no GATT service with
     * SERVICE_UUID for this actionUid, or when that service lacks CHARACTERISTIC_UUID.
     */
    public BluetoothGattCharacteristic getServiceCharacteristic(final BluetoothLeServiceI bleService) {
        if (bleService == null) {
            return null;
        }
        final BluetoothGattService gattService = bleService.getSupportedGattServiceByUUID(actionUid, UUID.fromString(SERVICE_UUID));
        if (gattService == null) {
            return null;
        }
        final BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(UUID.fromString(CHARACTERISTIC_UUID));
        return characteristic;
    }

    public boolean isValidResponse(BleOrderS order, Device device) {
        // A reply is accepted only if its random1 equals this order's and its origin, as a hex
        // string, equals device.bluetoothId ignoring case.
        return Util.toHexString(order.random1).equals(Util.toHexString(this.random1)) && Util.toHexString(order.bleOrigin).toUpperCase().equals(device.bluetoothId.toUpperCase());
    }

    /**
     * Same check against this.device, so setDevice must have been called first or this throws
     * NullPointerException.
     */
    public boolean isValidResponse(BleOrderS order) {
        return Util.toHexString(order.random1).equals(Util.toHexString(this.random1)) && Util.toHexString(order.bleOrigin).toUpperCase().equals(this.device.bluetoothId.toUpperCase());
    }

    /**
     * Builds the chunk list for the current operation. WIFI_CREDENTIALS, GPIORDER_ALARM,
     * CONFIGURATION_DEVICE, THERMOSTAT, DROP_USER and NULL return an empty list. NFC_CARD_LIST
     * returns every queued entry at once, while KEY_RECEIVER and WIFI_EFR32 return one chunk per
     * call.
     */
    public ArrayList<byte[]> build() throws BluetoothManager.InvalidBluetoothKeyException, BluetoothManager.UnknownErrorException {
        ArrayList<byte[]> packets = new ArrayList<>();
        switch (this.operation) {
            case GPIORDER:
                packets.add(buildGPIOrder());
                break;
            case WIFI_CREDENTIALS:
                break;
            case CREATE_USER:
            case VALIDATION:
                // CREATE_USER and VALIDATION send the ciphertext given through setEncriptedData.
                // An IOException is only printed and leaves the list empty.
                try {
                    packets.add(buildCreateUser());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case GPIORDER_ALARM:
                break;
            case CONFIGURATION_DEVICE:
                break;
            case WIFI_EFR32:
                // Any failure in the Wi-Fi build is rethrown wrapped, including an empty queue
                // with no extraData.
                try {
                    packets.add(buildWifiOrder());
                } catch (Exception e) {
                    throw new BluetoothManager.UnknownErrorException(e);
                }
                break;
            case KEY_RECEIVER:
                packets.add(buildKeyReceiver());
                break;
            case THERMOSTAT:
                break;
            case DROP_USER:
                break;
            case NFC_CARD_LIST:
                packets.addAll(leftOrders);
                break;
            case NULL:
                break;
        }
        return packets;
    }

    /**
     * Produces one write: a 36-byte header (origin, operation, ECB block, emptySpace) followed by
     * the head chunk of leftOrders. In that chunk, each 18-byte record keeps its 2-byte prefix in
     * clear and has its 16-byte body CBC-encrypted. The header is rebuilt for every chunk. Length
     * checks throw InvalidBluetoothKeyException, while stream or CBC failures are printed and give
     * an empty array.
     */
    private byte[] buildKeyReceiver() throws BluetoothManager.UnknownErrorException, BluetoothManager.InvalidBluetoothKeyException {
        //Encriptar: bleOrder.bleOrigin + bleOrder.action + bleOrder.data + bleOrder.random1 + bleOrder.random2
        byte[] packet1;
        try {
            if (this.bleOrigin == null || this.bleOrigin.length != 4) {
                throw new BluetoothManager.InvalidBluetoothKeyException();
            }
            if (this.key == null || this.key.length != 16) {
                throw new BluetoothManager.InvalidBluetoothKeyException();
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(this.bleOrigin);
            out.write(this.action.getByte());
            out.write(this.data);
            out.write(this.random1);
            out.write(this.random2);
            Log.d(TAG, "Random 1: " + Util.toHexString(this.random1));

            try {
                // ECB-encrypts the 16-byte block. A wrong total length fails here and becomes
                // UnknownErrorException.
                packet1 = encrypt(key, out.toByteArray());
                encriptedData = packet1;
            } catch (Exception e) {
                throw new BluetoothManager.UnknownErrorException(e);
            }

            ByteArrayOutputStream followingPackets = new ByteArrayOutputStream();
            // Chunks are queued only on a call that finds the queue empty; later calls send the
            // next queued chunk.
            if(leftOrders.isEmpty()) {
                // IV followed by the extra data, split into 16-byte blocks,
                // each prefixed with its index and the last index, three blocks per order
                followingPackets.write(this.iv);
                followingPackets.write(this.extraData);

                ByteArrayOutputStream Partes = new ByteArrayOutputStream();
                byte[] packets = followingPackets.toByteArray();
                followingPackets = new ByteArrayOutputStream();

                // For example, iv 16 + extraData 40 = 56 bytes is 3 full blocks plus 8 bytes, so
                // numPackets = 4 and totalPackets = 3. numOrders is then 2: the first chunk holds
                // blocks 0-2 (54 bytes) and the second holds block 3 alone (18 bytes).
                int numPackets = packets.length / 16;
                int resto = packets.length % 16;
                if (resto != 0) {
                    numPackets++;
                }
                int totalPackets = numPackets - 1;

                int offset;
                int numOrders = numPackets / 3;
                int resto_orders = numPackets % 3;
                if (resto_orders != 0) {
                    numOrders++;
                }
                int l = 0;
                for (int k = 0; k < numOrders; k++) {
                    for (int i = 0; i < 3 && l < numPackets; i++, l++) {
                        Partes.write(new byte[]{(byte) l});
                        Partes.write(new byte[]{(byte) totalPackets});
                        offset = l * 16;
                        // For the last partial block, Arrays.copyOfRange reads past the end and
                        // fills the missing bytes with zeros. Every block is therefore exactly 16
                        // bytes, as NoPadding CBC needs.
                        Partes.write(Arrays.copyOfRange(packets, offset, offset + 16));
                    }
                    leftOrders.add(Partes.toByteArray());
                    Partes = new ByteArrayOutputStream();
                }
            }
            // followingPackets is empty at this point whichever branch ran, so the output starts
            // with the header.
            out = followingPackets;
            out.write(bleOrigin);
            out.write(this.operation.value);
            out.write(packet1);
            out.write(this.emptySpace);

            // Only the head chunk is sent; it stays queued until removeWrotePacket.
            byte[] packet = leftOrders.get(0);
            int actualLength = packet.length / 18;
            byte[] firstPacket, partialPacket;
            ArrayList<byte[]> packetsFull = new ArrayList<>();
            int offset;
            for (int n = 0; n < actualLength; n++) {
                offset = n * 18;
                firstPacket = Arrays.copyOfRange(packet, offset, offset + 18);
                // Drops the 2-byte index/last-index prefix; only the 16-byte body is encrypted.
                partialPacket = Arrays.copyOfRange(firstPacket, 2, firstPacket.length);
                packetsFull.add(partialPacket);

                Log.d(TAG, "Packet " + (n + 1) + ": " + Util.toHexString(firstPacket));
            }

            byte[] bytes;
            try {
                // All bodies of the chunk are encrypted as one chain starting from iv. The
                // prefixes are then re-read and written before each ciphertext block, giving 18
                // bytes per record, for example 36 + 3 × 18 = 90 bytes for a three-record chunk.
                ArrayList<byte[]> encriptedOrderCBC = BleOrderS.encryptCBC(key, packetsFull, iv);
                for (int m = 0; m < actualLength; m++) {
                    offset = m * 18;
                    firstPacket = Arrays.copyOfRange(packet, offset, offset + 18);
                    bytes = Arrays.copyOfRange(firstPacket, 0, 2);
                    out.write(bytes);

                    // After the loop, iv holds the last ciphertext block, which seeds the chain
                    // for the next chunk's build.
                    iv = encriptedOrderCBC.get(m);
                    Log.d(TAG, "IV: " + Util.toHexString(iv));

                    out.write(iv);
                }
                byte[] partialPackets = out.toByteArray();
                return partialPackets;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }catch (IOException e){
            e.printStackTrace();
        }
        return new byte[0];
    }

    /**
     * Returns 21 bytes: origin 4, the operation byte, then the 16-byte ECB ciphertext of origin,
     * action, data, random1 and random2. Wrong origin or key lengths throw
     * InvalidBluetoothKeyException. A plaintext that is not a multiple of 16 bytes fails in the
     * cipher and, like stream errors, becomes UnknownErrorException. encriptedData keeps the
     * ciphertext afterwards.
     */
    public byte[] buildGPIOrder() throws BluetoothManager.InvalidBluetoothKeyException, BluetoothManager.UnknownErrorException {
        //Encriptar: bleOrder.bleOrigin + bleOrder.action + bleOrder.data + bleOrder.random1 + bleOrder.random2
        try {
            if (this.bleOrigin == null || this.bleOrigin.length != 4) {
                throw new BluetoothManager.InvalidBluetoothKeyException();
            }
            if (this.key == null || this.key.length != 16) {
                throw new BluetoothManager.InvalidBluetoothKeyException();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(this.bleOrigin);
            out.write(this.action.getByte());
            out.write(this.data);
            out.write(this.random1);
            out.write(this.random2);
            try {
                encriptedData = encrypt(key, out.toByteArray());
            } catch (Exception e) {
                throw new BluetoothManager.UnknownErrorException(e);
            }
        } catch (IOException e) {
            throw new BluetoothManager.UnknownErrorException(e);
        }

        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(this.bleOrigin);
            out.write(this.operation.value);
            out.write(encriptedData);
            byte[] body = out.toByteArray();
            return body;
        } catch (IOException e) {
            throw new BluetoothManager.UnknownErrorException(e);
        }
    }

    /**
     * Sends origin, the operation byte and whatever ciphertext was given through setEncriptedData,
     * with no encryption or length checks here.
     */
    private byte[] buildCreateUser() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(this.bleOrigin);
        out.write(this.operation.value);
        out.write(encriptedData);
        return out.toByteArray();
    }

    /**
     * Unlike buildKeyReceiver, the whole iv + extraData payload is queued as one chunk without
     * index prefixes, and the output has a 5-byte header and no ECB block. For example, 20 bytes
     * of extraData give 36 bytes, zero-filled by copyOfRange to 3 blocks (48 bytes), so the result
     * is 5 + 48 = 53 bytes. Exceptions propagate to build.
     */
    public byte[] buildWifiOrder() throws Exception {
        ByteArrayOutputStream wholeInitialPackets = new ByteArrayOutputStream();
        byte[] partialPackets;
        byte[] packet;
        if(extraData != null && leftOrders.isEmpty()) {
            wholeInitialPackets.write(this.iv);
            wholeInitialPackets.write(this.extraData);

            ByteArrayOutputStream leftOrder = new ByteArrayOutputStream();
            packet = wholeInitialPackets.toByteArray();
            wholeInitialPackets = new ByteArrayOutputStream();

            int numPackets = packet.length / 16;
            int resto = packet.length % 16;
            if (resto != 0) { // Si hay resto es un paquete mas
                numPackets++;
            }
            int offset;
            for (int l = 0; l < numPackets; l++) {
                offset = l * 16;
                leftOrder.write(Arrays.copyOfRange(packet, offset, offset + 16));
            }
            leftOrders.add(leftOrder.toByteArray());
        }
        wholeInitialPackets = new ByteArrayOutputStream();
        wholeInitialPackets.write(bleOrigin);
        wholeInitialPackets.write(operation.value);

        Log.d(TAG, "Header: " + Util.toHexString(wholeInitialPackets.toByteArray()));

        // With no extraData and an empty queue, get(0) throws IndexOutOfBoundsException, which
        // build wraps in UnknownErrorException.
        packet = leftOrders.get(0);
        int actualLength = packet.length / 16;
        byte[] firstPacket;
        ArrayList<byte[]> packetsFull = new ArrayList<>();
        int offset;

        for (int n = 0; n < actualLength; n++) {
            packet = leftOrders.get(0);
            offset = n * 16;
            firstPacket = Arrays.copyOfRange(packet, offset, offset + 16);
            partialPackets = Arrays.copyOfRange(firstPacket, 0, firstPacket.length);
            packetsFull.add(partialPackets);

            Log.d(TAG, "Packet " + (n + 1) + ": " + firstPacket.length + " bytes");
        }

        // The blocks are chained from the current iv; afterwards iv holds the last ciphertext
        // block, ready for a following chunk.
        ArrayList<byte[]> encryptedPackets = BleOrderS.encryptCBC(key, packetsFull, iv);

        for (int l = 0; l < actualLength; l++) {
            partialPackets = encryptedPackets.get(l);
            iv = partialPackets;

            Log.d(TAG, "Encrypted: " + Util.toHexString(iv));

            wholeInitialPackets.write(iv);

        }

        int lenthToWrite = wholeInitialPackets.size();
        partialPackets = wholeInitialPackets.toByteArray();

        Log.d(TAG, "Length to write: " + lenthToWrite);

        return partialPackets;
    }

    /**
     * Skips body[0] and ECB-decrypts the next 16 bytes into the layout the build methods encrypt:
     * origin 0-3, action 4, data 5-8, random1 9-11, random2 12-15. An action byte not in
     * GPIORDER_ACTION becomes NO_ACTION. A body shorter than 17 bytes is zero-filled by
     * copyOfRange rather than rejected. Any exception, such as a null or non-16-byte key, returns
     * false, though encriptedData may already be overwritten.
     */
    public boolean parse(byte[] body) {

        try {
            this.encriptedData = Arrays.copyOfRange(body, 1, 17);
            byte[] decripted = decrypt(this.key, this.encriptedData);
            this.bleOrigin = Arrays.copyOfRange(decripted, 0, 4);
            this.action = GPIORDER_ACTION.valueOf(GPIORDER_ACTION.getNameByValue(decripted[4]));
            this.data = Arrays.copyOfRange(decripted, 5, 9);
            this.random1 = Arrays.copyOfRange(decripted, 9, 12);
            this.random2 = Arrays.copyOfRange(decripted, 12, 16);
            return true;
        } catch (Exception e) {
            return false;
        }

    }

    public String toString() {
        String ret = "";
        ret += "Ble Origin: " + Util.toHexString(this.bleOrigin) + "\n";
        ret += "Action: " + Util.toHexString(new byte[]{this.action.getByte()}) + "\n";
        ret += "Data: " + Util.toHexString(this.data) + "\n";
        ret += "Random 1: " + Util.toHexString(this.random1) + "\n";
        ret += "Random 2: " + Util.toHexString(this.random2) + "\n";
        ret += "Key: " + Util.toHexString(this.key);
        return ret;
    }

    /**
     * An empty key returns the input unencrypted. ECB with NoPadding encrypts each 16-byte block
     * independently and throws IllegalBlockSizeException unless the input length is a multiple of
     * 16.
     */
    private static byte[] encrypt(byte[] keyValue, byte[] input) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {

        if (keyValue.length == 0) return input;

        Key key = new SecretKeySpec(keyValue, "AES");

        Cipher ecipher;
        ecipher = Cipher.getInstance("AES/ECB/NoPadding");
        ecipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encrypted = ecipher.doFinal(input);
        return encrypted;

    }

    /**
     * Each packet goes through update and the last through doFinal; an empty key returns the same
     * list. The list must hold at least one packet, since get(size - 1) is always called.
     */
    private static ArrayList<byte[]> encryptECB(byte[] keyValue, ArrayList<byte[]> packets) throws InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException {

        if (keyValue.length == 0) return packets;

        ArrayList<byte[]> encryptedPackets = new ArrayList<>();

        Key key = new SecretKeySpec(keyValue, "AES");

        Cipher ecipher;

        ecipher = Cipher.getInstance("AES/ECB/NoPadding");
        ecipher.init(Cipher.ENCRYPT_MODE, key);

        for (int i = 0; i < packets.size() - 1; i++) {
            encryptedPackets.add(ecipher.update(packets.get(i)));
        }
        encryptedPackets.add(ecipher.doFinal(packets.get(packets.size() - 1)));

        return encryptedPackets;
    }


    /**
     * Unlike encrypt, an empty key throws InvalidKeyException. Passing the packets through
     * successive update calls keeps one CBC chain, so each 16-byte packet's ciphertext depends on
     * all before it, and the last output block can seed a later call as its IV. With a null IV the
     * provider picks one itself. A total length not divisible by 16 fails at doFinal.
     */
    private static ArrayList<byte[]> encryptCBC(byte[] keyValue, ArrayList<byte[]> packets, byte[] aiv) throws Exception {

        if (keyValue.length == 0) throw new InvalidKeyException("Empty key");

        ArrayList<byte[]> encryptedPackets = new ArrayList<>();

        Key key = new SecretKeySpec(keyValue, "AES");

        Cipher ecipher;

        ecipher = Cipher.getInstance("AES/CBC/NoPadding");
        Log.d(TAG, "Initialization Vector: " + Util.toHexString(aiv));

        if (aiv != null) {
            IvParameterSpec oivc = new IvParameterSpec(aiv);
            ecipher.init(Cipher.ENCRYPT_MODE, key, oivc);
        } else {
            ecipher.init(Cipher.ENCRYPT_MODE, key);
        }

        for (int i = 0; i < packets.size() - 1; i++) {
            encryptedPackets.add(ecipher.update(packets.get(i)));
        }
        encryptedPackets.add(ecipher.doFinal(packets.get(packets.size() - 1)));

        return encryptedPackets;
    }


    /**
     * Inverse of encryptCBC, with one chain across all packets. An empty key returns the packets
     * undecrypted, and at least one packet is required.
     */
    public static ArrayList<byte[]> decryptCBC(byte[] keyValue, ArrayList<byte[]> packets, byte[] aiv) throws Exception {

        if (keyValue.length == 0) return packets;

        ArrayList<byte[]> decryptedPackets = new ArrayList<>();

        Key key = new SecretKeySpec(keyValue, "AES");

        Cipher ecipher;

        ecipher = Cipher.getInstance("AES/CBC/NoPadding");
        Log.d(TAG, "Initialization Vector: " + Util.toHexString(aiv));

        if (aiv != null) {
            IvParameterSpec oivc = new IvParameterSpec(aiv);
            ecipher.init(Cipher.DECRYPT_MODE, key, oivc);
        } else {
            ecipher.init(Cipher.DECRYPT_MODE, key);
        }

        for (int i = 0; i < packets.size() - 1; i++) {
            decryptedPackets.add(ecipher.update(packets.get(i)));
        }
        decryptedPackets.add(ecipher.doFinal(packets.get(packets.size() - 1)));

        return decryptedPackets;
    }

    /**
     * Single ECB decrypt with no padding. The input must be a multiple of 16 bytes, and an empty
     * key fails in SecretKeySpec instead of passing the input through.
     */
    public static byte[] decrypt(byte[] keyValue, byte[] input) throws Exception {
        byte[] decrypted;
        Key key = new SecretKeySpec(keyValue, "AES");
        Cipher ecipher;
        ecipher = Cipher.getInstance("AES/ECB/NoPadding");
        ecipher.init(Cipher.DECRYPT_MODE, key);
        decrypted = ecipher.doFinal(input);
        return decrypted;
    }

    /**
     * True only if the scan record advertises SERVICE_UUID among its service UUIDs; a null result,
     * record or UUID list gives false.
     */
    public static boolean hasService(final ScanResult bleDevice) {
        if (bleDevice == null)
            return false;
        ScanRecord DeviceRecord = bleDevice.getScanRecord();
        if (DeviceRecord == null)
            return false;
        ParcelUuid ServiceToCompare = ParcelUuid.fromString(BleOrderS.SERVICE_UUID);
        List<ParcelUuid> ServiceUuids = DeviceRecord.getServiceUuids();
        if (ServiceUuids != null)
            return ServiceUuids.contains(ServiceToCompare);
        else
            return false;
    }

    /**
     * Each code is stored as a single byte so it compares directly with data[3].
     */
    public enum ERROR {
        UNKNOWN(0xFF),                 //255
        INVALID_RANDOM_2(0x03),        //3
        FULL_QUEUE(0x0A),              //10
        DOOR_OPEN(0x0B),               //11
        NOT_CALIBRATED(0x0F),          //15
        TIME_NOT_CONFIG(0x12),         //18
        NO_HW_CLOCK(0x13);             //19

        byte value;

        ERROR(int value) {
            this.value = (byte) value;
        }

        /**
         * Returns a name rather than the constant, so callers pair it with valueOf; unknown codes
         * map to UNKNOWN.
         */
        public static String getNameByValue(byte value) {
            for (ERROR error : ERROR.values()) {
                if (error.value == value) {
                    return error.name();
                }
            }
            return ERROR.UNKNOWN.name();
        }

    }

    /**
     * Codes above 0x7F wrap when cast to byte (0xF0 becomes -16). The decrypted byte is signed
     * too, so getNameByValue still matches ERROR.
     */
    public enum GPIORDER_ACTION {
        NO_ACTION(0x00),                // 000
        LOCK(0x01),                     // 001
        TH(0x03),                       // 003
        ACCELEROMETER(0x04),            // 004
        BATTERY(0x06),                  // 006
        LOCATING(0x07),                 // 007
        FREQUENCY(0x08),                // 008
        TXPOWER(0x09),                  // 009
        WRITE(0x0A),                    // 010
        READ_GENERAL(0x0B),             // 011
        TIMER(0x0C),                    // 012
        MOISTURE(0x0E),                 // 014
        FLOOD(0x0F),                    // 015
        WRITE_MULTI(0x12),              // 018
        SENSIBILITY_ADJUST(0x19),       // 025
        RELAY_ACTION_DELAYED(0x1A),     // 026
        BUTTON_MANUAL_TYPE(0x1B),       // 027
        DEVICE_CONFIGURATION(0X1C),     // 028
        DELETE_ALL_USERS(0X1D),         // 029
        RESET_FACTORY(0X20),            // 032
        BUTTON_PRESSED(0X21),           // 033
        TIME(0X22),                     // 034
        WRITE_PROGRAMMING_STATE(0X23),  // 035
        MOVEMENT(0X24),                 // 036
        READ_PROGRAMMING_STATE(0X26),   // 038
        REBOOT(0x29),                   // 041
        ALARM(0X2A),                    // 042
        DEVICE_CALIBRATION(0X2B),       // 043
        MOVEMENT_CONFIGURATION(0X2D),   // 045
        RESET_SERVICE(0X2F),            // 047
        PERIODIC_RESET_CONFIGURATION(0X30), // 048
        READ_DEVICE_VERSION_AND_TYPE(0X31),
        AUTOCHECK_DEVICE_HARDWARE(0X32),
        READ_TIME(0X33),
        CHECK_WIFI_STATUS(0x34),
        PAIRING_ENABLE(0xE0),
        TEST_INTEGRATION(0xE3),
        LED_DOOR_OPEN(0xE9),
        LED_DOOR_CLOSE(0xEA),
        LED_HALO(0xEB),
        IR_TEST(0xED),
        ERROR(0xF0);                    // 240

        byte value;

        GPIORDER_ACTION(int value) {
            this.value = (byte) value;
        }

        public byte getByte() {
            return value;
        }

        public static String getNameByValue(byte value) {
            for (GPIORDER_ACTION gpioOrderAction : GPIORDER_ACTION.values()) {
                if (gpioOrderAction.value == value) {
                    return gpioOrderAction.name();
                }
            }
            return GPIORDER_ACTION.NO_ACTION.name();
        }
    }

    /**
     * value is the byte written right after the 4-byte origin in each packet that buildGPIOrder,
     * buildKeyReceiver, buildCreateUser and buildWifiOrder produce.
     */
    public enum BLE_OPERATION {
        NULL(0x00),
        WIFI_CREDENTIALS(0x01),
        GPIORDER(0x02),
        CREATE_USER(0x03),
        DROP_USER(0x04),
        GPIORDER_ALARM(0x05),
        VALIDATION(0x06),
        CONFIGURATION_DEVICE(0x07),
        KEY_RECEIVER(0x08),
        THERMOSTAT(0x09),
        NFC_CARD_LIST(0x0A),
        WIFI_EFR32(0x0B);

        byte value;

        BLE_OPERATION(int value) {
            this.value = (byte) value;
        }

    }

    /** Observers; the caller waiting for a result removes its own while the events thread still posts to them. */
    final List<BleOrderObserver> observers = new CopyOnWriteArrayList<>();

    @Override
    public void registerObserver(BleOrderObserver bleOrderObserver) {
        this.observers.add(bleOrderObserver);
    }

    @Override
    public void removeObserver(BleOrderObserver bleOrderObserver) {
        this.observers.remove(bleOrderObserver);
    }

    @Override
    public void removeObservers() {
        if(this.observers != null){
            this.observers.clear();
        }
    }

    @Override
    public void postProgress(int progress) {
        // Iterates a snapshot of the copy-on-write list, so an observer may remove itself inside
        // its callback without ConcurrentModificationException.
        for (BleOrderObserver observer : this.observers){
            observer.updateProgress(progress);
        }
    }

    @Override
    public void postDeviceStatusConnected() {
        for (BleOrderObserver observer : this.observers){
            observer.deviceConnectedSuccessfully();
        }
    }

    @Override
    public void postBluetoothDeviceNotFound() {
        for (BleOrderObserver observer : this.observers){
            observer.deviceNotFound();
        }
    }

    @Override
    public void postBluetoothNotEnabled() {
        for (BleOrderObserver observer : this.observers){
            observer.bluetoothIsDisabled();
        }
    }

    @Override
    public void postConnectionTimeout() {
        for (BleOrderObserver observer : this.observers){
            observer.connectionTimeout();
        }
    }

    @Override
    public void postDeviceDisconnected() {
        for (BleOrderObserver observer : this.observers){
            observer.deviceDisconnected();
        }
    }

    @Override
    public void postErrorMaxConnectionsReached() {
        for (BleOrderObserver observer : this.observers){
            observer.maxConnectionsReached();
        }
    }

    /**
     * Looks the characteristic up once and tells every observer either characteristicNotFound or
     * servicesDiscovered. Without a service set through setBluetoothLeService, every observer gets
     * characteristicNotFound.
     */
    @Override
    public void postServicesDiscovered() {
        BluetoothGattCharacteristic characteristic = getServiceCharacteristic(mBluetoothLeService);
        if (characteristic == null) {
            for (BleOrderObserver observer : this.observers){
                observer.characteristicNotFound();
            }
        } else {
            for (BleOrderObserver observer : this.observers){
                observer.servicesDiscovered(characteristic);
            }
        }
    }

    @Override
    public void postMtuChanged() {
        for (BleOrderObserver observer : this.observers){
            observer.mtuChanged();
        }
    }

    @Override
    public void postDataAvailable(byte[] body) {
        // The characteristic is looked up again for each observer and may be null.
        for (BleOrderObserver observer : this.observers){
            observer.deviceResponse(body, getServiceCharacteristic(mBluetoothLeService));
        }
    }

    @Override
    public void postOrderSent() {
        // Runs for ACTION_GATT_WRITE; each observer gets a fresh lookup of the characteristic,
        // possibly null.
        for (BleOrderObserver observer : this.observers){
            observer.bleOrderSent(getServiceCharacteristic(mBluetoothLeService));
        }
    }

    @Override
    public void postInvalidBluetoothKey() {
        for (BleOrderObserver observer : this.observers){
            observer.invalidDeviceKey();
        }
    }

    /**
     * Stays true until removeWrotePacket has been called once per queued chunk, because the build
     * methods never dequeue.
     */
    public boolean hasLeftPackets() {
        return !leftOrders.isEmpty();
    }

    /**
     * Drops the head chunk once it has been written, so the next build sends the following one;
     * does nothing on an empty queue.
     */
    public void removeWrotePacket(){
        if(!leftOrders.isEmpty()) {
            leftOrders.remove(0);
        }
    }
}
