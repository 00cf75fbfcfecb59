package com.sylemex.everoulibrary.bluetooth;

import com.sylemex.everoulibrary.model.Device;
import com.sylemex.everoulibrary.model.User;

import java.util.List;

/**
 * API publica del Gestor Beacon.
 */

public interface BeaconManagerI {

    /* Registra un observador para recibir eventos de la clase. */
    public void registerObserver(BeaconManagerObserver observer);

    /* Elimina un observador que recibe eventos de la clase. */
    public void removeObserver(BeaconManagerObserver observer);

    /*
     * Inicia el escaneo de BT para detectar beacons. Una vez detecte un beacon que conste en
     * disps realizará los ajustes necesarios, a los cuales está suscrito este dispositivo.
     *
     * Si la llamada no produce error devuelve TRUE.
     */
    public boolean start(User user, List<Device> disps);

    /* Detiene el escaneo de BT */
    public boolean stop();

}
