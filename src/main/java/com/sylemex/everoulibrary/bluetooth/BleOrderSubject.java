package com.sylemex.everoulibrary.bluetooth;

/**
 * Interfaz para el envío de eventos de bluetooth & ble a los observadores.
 */
public interface BleOrderSubject {
    /* Registro de observadores que escuchen eventos */
    void registerObserver (BleOrderObserver bleOrderObserver);

    /* Eliminación de observadores que están escuchando eventos */
    void removeObserver (BleOrderObserver bleOrderObserver);

    /* Eliminación de todos los observadores que estanm escuchando eventos */
    void removeObservers ();

    /* Postea el estado del dispositivo cuando se conecta exitosamente */
    void postDeviceStatusConnected();

    /* Postea cuando se descubrieron los servicios exitosamente */
    void postServicesDiscovered ();

    /* Postea los datos obtenidos en un byte array */
    void postDataAvailable (byte[] data);

    /* Postea el error de tiempo de espera de conexión agotado */
    void postConnectionTimeout ();

    /* Postea que se desconecto el dispositivo */
    void postDeviceDisconnected ();

    /* Postea el error de bluetooth desactivado */
    void postBluetoothNotEnabled ();

    /* Postea el error de bluetooth clave de seguridad no válida */
    void postInvalidBluetoothKey ();

    /* Error por dispositivo bluetooth no encontrado */
    void postBluetoothDeviceNotFound ();

    /* Postea el error de maxima cantidad de conexiones concurrentes excedida. */
    void postErrorMaxConnectionsReached ();

    /* Postea el avance en la orden */
    void postProgress (int progress);

    /* Postea cuando se envio la orden BLE */
    void postOrderSent ();

    /* Postea el cambio de tamaño de MTU */
    void postMtuChanged();
}
