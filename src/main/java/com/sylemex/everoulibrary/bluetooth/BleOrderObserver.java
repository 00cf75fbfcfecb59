package com.sylemex.everoulibrary.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Observador para recibir eventos de bluetooth & ble.
 */
public  interface  BleOrderObserver {
    /*
     * Orden BLE enviada sobre la característica indicada.
     */
    void bleOrderSent (BluetoothGattCharacteristic characteristic);

    /* Envio de progreso al observador */
    void updateProgress (int progress);

    /* Dispositivo conectado exitosamente. */
    void deviceConnectedSuccessfully();

    /* Dispositivo desconectado. */
    void deviceDisconnected();

    /* Cambió el tamaño de MTU de la conexión */
    void mtuChanged ();

    /* Descubrimiento de servicios completado exitosamente. */
    void servicesDiscovered (BluetoothGattCharacteristic write);

    /* Envió datos recibidos */
    void deviceResponse(byte[] data, BluetoothGattCharacteristic read);

    /* Error por tiempo de espera de conexión agotado. */
    void connectionTimeout ();

    /* Error por bluetooth desactivado. */
    void bluetoothIsDisabled ();

    /* Error por clave de bluetooth inválida. */
    void invalidDeviceKey ();

    /* Error por falta de equipo disponible. El equipo no está en el entorno. */
    void deviceNotFound ();

    /* Error por característica requerida no encontrada. */
    void characteristicNotFound ();

    /* Error por maxima cantidad de conexiones concurrentes excedida.  */
    void maxConnectionsReached ();
}
