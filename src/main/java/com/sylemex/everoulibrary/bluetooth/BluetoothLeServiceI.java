package com.sylemex.everoulibrary.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Bluetooth LE service contract. Every connection is addressed by the action uid of the order that
 * opened it. Write, read, MTU and discovery calls only start a request. A true return means the request was issued,
 * and the outcome arrives later through BleOrderObserver. getSupportedGattServices needs a
 * completed discoverServices first. Connection results also come later, through the GATT
 * connection state callback rather than the return value.
 */
public interface BluetoothLeServiceI {

    /**
     * Máxima cantidad de conexiones concurrentes admisibles.
     */
    final int MAX_DEVICE_CONCURRENT_CONNECTIONS = 1;

    /**
     * Inicia una operación de escritura sobre la caracteristica especificada.
     *
     * El resultado se informa asincrónicamente a través del
     * Callback. Informa el resultado a través de BleOrderObserver.bleOrderSent().
     *
     * @return Si fue posible iniciar la operación/solicitud, devuelve "true".
     */
    boolean writeCharacteristic(String actionUid, BluetoothGattCharacteristic characteristic);

    /**
     * Inicia una operación de lectura sobre la caracteristica especificada.
     *
     * El resultado se informa asincrónicamente a través del
     * Callback. Informa el resultado a través de BleOrderObserver.deviceResponse().
     *
     * @return Si fue posible iniciar la operación/solicitud,
     * devuelve "true".
     */
    boolean readCharacteristic(String actionUid, BluetoothGattCharacteristic characteristic);

    /**
     * Inicia una operación para manejar una solicitud de cambio de tamaño MTU,
     * o sea flujo de datos.
     *
     * El resultado de la solicitud de cambio de mtu se informa asincrónicamente a través del
     * Callback. Informa el resultado a través de BleOrderObserver.mtuChanged().
     *
     * @return Si fue posible iniciar la operación/solicitud, devuelve "true".
     */
    public boolean requestMtu (String actionUid, int size);

    /**
     * Inicia una operación de descubrimiento de servicios.
     *
     * El resultado de la búsqueda de servicios se informa asincrónicamente a través del
     * Callback. Informa el resultado a través de BleOrderObserver.servicesDiscovered().
     */
    boolean discoverServices(String actionUid);

    /**
     * Obtiene la lista de servicios GATT soportados por el gadget BLE.
     *
     * Para poder tener acceso a los servicios debe llamar a discoverServices() al menos una vez
     * antes de llamar a este método.
     */
    List<BluetoothGattService> getSupportedGattServices(String actionUid);

    /**
     * Obtiene un servicio GATT soportado por UUID específico, del dispositivo con el addres dado.
     */
    BluetoothGattService getSupportedGattServiceByUUID(String actionUid, UUID serviceUUID);


    /**
     * Inicia las operaciones iniciales para funcionar con bluetooth & ble
     */
    boolean initialize();


    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     *
     * @return Return true if the connection is initiated successfully. The connection result
     *         is reported asynchronously through the
     *         {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     *         callback.
     */
    boolean createConnection(Context context, String address, String actionUid, final boolean autoConnect);

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     *
     * @return Return true if the connection is initiated successfully. The connection result
     *         is reported asynchronously through the
     *         {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     *         callback.
     */
    boolean createConnection(Context context, String address, String actionUid, final boolean background, final int maxReintento, long timeout, long currentTryTimeout, long totalTimeout, boolean autoConnect);

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     *
     * @return Return true if the connection is initiated successfully. The connection result
     *         is reported asynchronously through the
     *         {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     *         callback.
     */
    boolean createConnection(Context context, String address, String actionUid,
                            final long totalTimeout,
                            final boolean autoConnect);

    /**
     * Conexión al servidor GATT en segundo plano en el dispositivo Bluetooth LE.
     */
    boolean createBackgroundConnection(Context context, String address, String actionUid);

    /**
     * Conecta a uno o más equipos BLE.
     *
     * @deprecated
     */
    @Deprecated
    void connect (Context context, String... addresses);

    /**
     * Cierra todas conexiones abiertas.
     */
    boolean closeAll();

    /**
     * Cierra una conexión abierta.
     */
    boolean close(String actionUid);

    /**
     * Return conexiones abiertas para la dirección MAC de bluetooth dada.
     */
    List<SentioBluetoothConnection> getConnectionsByDevice(String bluetoothAddress);

    /**
     * Returns TODAS las conexiones abiertas.
     */
    Set<SentioBluetoothConnection> getAllOpenConnections();


}
