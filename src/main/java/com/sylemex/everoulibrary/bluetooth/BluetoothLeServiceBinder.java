package com.sylemex.everoulibrary.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;

import java.util.UUID;

/**
 * Binder that hands out the running Bluetooth service. Its static helpers keep BLE5 PHY options in
 * private shared preferences.
 */
public class BluetoothLeServiceBinder extends Binder {

    // Bluetooth services types
    // Legacy
    public static final int BLUETOOTH_SERVICE_LEGACY = 2;
    // Old new version
    public static final int BLUETOOTH_SERVICE_NEW = 0;
    // New alternative/simplified version
    public static final int BLUETOOTH_SERVICE_NEW_ALT = 1;

    // Default bluetooth service type
    public static final int DEFAULT_BLUETOOTH_SERVICE = BLUETOOTH_SERVICE_NEW_ALT;

    /* ------------------------               UUIDs               ------------------------ */

    /**
     * The Generic Attribute service is one of the 3 mandatory services a Bluetooth GATT based
     * device should include within its ATT server. It is defined by "Bluetooth Core Specification
     * 4.0.".
     *
     * The Generic Attribute service is intended to expose service and characteristic information
     * from the ATT server.
     *
     */
    public static final UUID GENERIC_ATTRIBUTE_SERVICE_UUID = UUID
            .fromString("00001801-0000-1000-8000-00805f9b34fb");

    /**
     * The UUID of the Service Changed Characteristic which allows the ATT server to indicate which
     * services have changed.
     *
     * This characteristic allows the ATT client to read or indicate a range of attribute handles.
     * The characteristic value shall have two fields - Start/End Handle of the affected attribute
     * handles. Once set, the ATT shall not be readable until the ATT Server has finished updating
     * the attribute handle values to reflect the new range of attribute values/handles.
     *
     */
    public static final UUID GENERIC_ATTRIBUTE_SERVICE_CHARACTERISTIC_UUID = UUID
            .fromString("00002A05-0000-1000-8000-00805f9b34fb");

    /**
     * The UUID of the client configuration descriptor which informs the server if it should send
     * indications, notifications or nothing.
     */
    public static final UUID GENERIC_ATTRIBUTE_SERVICE_CONFIG_DESCRIPTOR_UUID = UUID
            .fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Preferences file name. Renaming it loses every stored PHY option, and reads fall back to the
     * defaults.
     */
    public static final String BLE_SHARED_PREFERENCES = "user_ble_shared_preferences";

    // Bluetooth service class
    public static final Class DEFAULT_BLUETOOTH_SERVICE_CLASS = BluetoothLeService_NEW.class;


    /**
     * Returns the Bluetooth Service used to perform BLE data transfer.
     */
    public static final Class getBluetoothServiceClass(Context context) {
        // Both branches return DEFAULT_BLUETOOTH_SERVICE_CLASS, so the result never depends on
        // context.
        try {
            return DEFAULT_BLUETOOTH_SERVICE_CLASS;
        } catch (Exception e) {
            return DEFAULT_BLUETOOTH_SERVICE_CLASS;
        }
    }

    /**
     * Obtiene las opciones por defecto para las capas físicas de BT5.
     */
    public static Ble5PhyOption getBluetooth5DefaultOptions() {
        // PHY constants and isLeCodedPhySupported need API 26 (O). Below that this returns null,
        // so callers must handle null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return null;

        int txPhy = BluetoothDevice.PHY_LE_1M_MASK;
        int rxPhy = BluetoothDevice.PHY_LE_1M_MASK;
        int phyOptions = BluetoothDevice.PHY_OPTION_NO_PREFERRED;
        // getDefaultAdapter returns null on hardware without Bluetooth. In that case the 1M
        // defaults are kept.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Coded PHY with S8 coding is the long-range Bluetooth 5 mode. It is chosen only when the
        // adapter reports support.
        if (bluetoothAdapter != null && bluetoothAdapter.isLeCodedPhySupported()) {
            txPhy = BluetoothDevice.PHY_LE_CODED_MASK;
            rxPhy = BluetoothDevice.PHY_LE_CODED_MASK;
            phyOptions = BluetoothDevice.PHY_OPTION_S8;
        }
        Ble5PhyOption phy = new Ble5PhyOption(txPhy, rxPhy, phyOptions);
        return phy;
    }

    /**
     * Sets the physical layer options for BT5.
     *
     * @param context Context for shared preferences access.
     * @param options Physical layer options.
     */
    public static void setBle5PhysicalLayerOptions(Context context, Ble5PhyOption options) {
        // options must not be null. These keys must match the ones read in
        // getBluetooth5PhysicalLayerOption. apply() writes asynchronously.
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putInt("ble5_txPhy", options.txPhy);
        editor.putInt("ble5_rxPhy", options.rxPhy);
        editor.putInt("ble5_phyOptions", options.phyOptions);
        editor.apply();
    }

    /**
     * Obtiene las opciones configuradas para las capas físicas de BLE5.
     *
     * @param context Context for shared preferences access.
     */
    public static Ble5PhyOption getBluetooth5PhysicalLayerOption(Context context) {
        SharedPreferences prefs = getSharedPreferences(context);
        // Only the tx key is checked. If it is absent, the defaults are returned, and these are
        // null below API 26.
        if (!prefs.contains("ble5_txPhy"))
            return getBluetooth5DefaultOptions();

        Ble5PhyOption option = new Ble5PhyOption();
        // A missing key falls back to the 1M mask.
        option.txPhy = prefs.getInt("ble5_txPhy", BluetoothDevice.PHY_LE_1M_MASK);
        option.rxPhy = prefs.getInt("ble5_rxPhy", BluetoothDevice.PHY_LE_1M_MASK);
        option.phyOptions = prefs.getInt("ble5_phyOptions", BluetoothDevice.PHY_OPTION_NO_PREFERRED);

        return option;
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(BLE_SHARED_PREFERENCES, android.content.Context.MODE_PRIVATE);
    }


    public static class Ble5PhyOption {
        public int txPhy;
        public int rxPhy;
        public int phyOptions;

        /**
         * Defaults to 1M on both directions with no coding preference.
         */
        public Ble5PhyOption() {
            this(BluetoothDevice.PHY_LE_1M_MASK, BluetoothDevice.PHY_LE_1M_MASK, BluetoothDevice.PHY_OPTION_NO_PREFERRED);
        }

        public Ble5PhyOption(int txPhy, int rxPhy, int phyOptions) {
            this.txPhy = txPhy;
            this.rxPhy = rxPhy;
            this.phyOptions = phyOptions;
        }

        /**
         * Describes a bit mask, not a single PHY. For example, mask 5 (1M mask 1 | coded mask 4)
         * gives "[1m,leCoded,]" with a trailing comma, and 0 gives "[]".
         */
        public static String getPhyMaskDesc(int phyMask) {
            StringBuilder sb = new StringBuilder();
            sb.append("[");
            if ((phyMask & BluetoothDevice.PHY_LE_1M_MASK) != 0)
                sb.append("1m,");
            if ((phyMask & BluetoothDevice.PHY_LE_2M_MASK) != 0)
                sb.append("2m,");
            if ((phyMask & BluetoothDevice.PHY_LE_CODED_MASK) != 0)
                sb.append("leCoded,");
            sb.append("]");
            return sb.toString();
        }

        @Override
        public String toString() {
            // txPhy and rxPhy are treated as masks here, while phyOptions is a single option code.
            return "txPhy=" + getPhyMaskDesc(txPhy) + " rxPhy=" + getPhyMaskDesc(rxPhy) +
                    " phyOptions=" + getPhyOptionsDesc(phyOptions);
        }

        /**
         * Takes a single PHY value, not a mask. Any other value gives "unknown".
         */
        public static String getPhyDesc(int phy) {
            switch (phy) {
                case BluetoothDevice.PHY_LE_1M:
                    return "1m";
                case BluetoothDevice.PHY_LE_2M:
                    return "2m";
                case BluetoothDevice.PHY_LE_CODED:
                    return "leCoded";
            }
            return "unknown";
        }

        /**
         * Any code outside the three listed options gives "unknown".
         */
        public static String getPhyOptionsDesc(int phyOption) {
            switch (phyOption) {
                case BluetoothDevice.PHY_OPTION_NO_PREFERRED:
                    return "noPreferred";
                case BluetoothDevice.PHY_OPTION_S2:
                    return "s2";
                case BluetoothDevice.PHY_OPTION_S8:
                    return "s8";
            }
            return "unknown";
        }

    }



    /* ---------------------------------------------------------------------------------------*/
    /* -------------                                                                 ---------*/
    /* ------------                         BLUETOOTH SERVICE                          -------- */
    /* -----------                              CONTROLLER                              ------ */
    /* ----------                                                                       ------ */
    /* ---------                                                                         ----- */
    /* ---------------------------------------------------------------------------------------*/


    private BluetoothLeServiceI mService; // Instancia real del servicio Bluetooth

    /*
     * Constructor.
     * Recibe la instancia de Bluetooth Service para que
     * luego pueda ser obtenido desde otras entidades.
     */
    public BluetoothLeServiceBinder(BluetoothLeServiceI service) {
        // The binder only holds this reference. The service's lifecycle stays with whoever created
        // it.
        mService = service;
    }


    /*
     * Devuelve la instancia actual del Servicio Bluetooth Perteneciente
     * al objeto contenedor BluetoothLeServiceBinder.
     */
    public BluetoothLeServiceI getService(){
        return mService;
    }


}
