package com.sylemex.everoulibrary.bluetooth;

import com.sylemex.everoulibrary.model.Device;
import com.sylemex.everoulibrary.model.Trigger;

/**
 * Callbacks for beacon scanning events. Errors and executed triggers carry the Device involved, so
 * one observer can serve several devices.
 */
public interface BeaconManagerObserver {

    /* Devuelve un evento cuando cambie el estado del detector */
    void updateStatus(boolean isEnabled);

    /* Posteo el dispositivo cuando es detectado */
    void deviceDetected(String devBeaconID, int rssi);

    /*
     * Posteo del error, junto al modelo device para el cual ocurrió el error d,
     * con lo cual es posible identificar al dispositivo sobre el cual se produjo.
     */
    void error(Device d, String msg);

    /* Posteo de ejecución de acción sobre el trigger de device d */
    void triggerActionExecuted(Device d, Trigger trigger);

}
