package com.sylemex.everoulibrary.bluetooth;

import android.bluetooth.le.ScanFilter;

import com.sylemex.everoulibrary.model.Device;
import com.sylemex.everoulibrary.model.Trigger;

import java.util.List;

/**
 * Interfaz que expone los métodos de publicación de dispositivos Beacon.
 */

public interface BeaconManagerSubject {

    /* Envío de la lista de dispositivos y de los filtros de escaneo */
    void postDeviceList(List<Device> devices, List<ScanFilter> filters);

    /* Envío del estado del detector de beacons */
    void postBeaconDetectorStatus();

    /* Envío de beacon detectado a los observadores */
    void postDeviceDetected(String bluetoothId, int rssi);

    /* Envío de solicitud de acción a los observadores */
    void postActionAsk(Device d, Trigger t);

    /* Envío de reintento de acción a los observadores */
    void postActionRetry(Device d, Trigger t);

    /* Envío de solicitud de acción ignorada a los observadores */
    void postActionIgnored(Device d, Trigger t);

    /* Envío de acción ejecutada a los observadores */
    void postActionExecuted(Device d, Trigger t);

    /* Envío de clockin a los observadores */
    void postClockinAction(Device d, String type);

    /* Envío de error a los observadores */
    void postError(Device d, String msg);

    /* -------------------------         Errores de la solicitud de acción             ------------------------------*/

    /* Postea error cuando no se recibe una reserva para lock/unlock de device d */
	void postErrorNoReservation(Device d, Trigger t);

    /* Postea error cuando no se configuró una subscripción para lock/unlock de device d */
	void postErrorNoSubscriptionConfigured(Device d);

    /* Postea error cuando no se permite entrar a las barreras */
	void postErrorBarriersEntryNotAllowed(Device d);

    /* Postea error cuando no se agrego ninguna subscripción válida para poder hacer el clockin de device d */
	void postErrorNoClockinSubscriptionAdded(Device d);

    /* Registra un observador para recibir eventos de esta clase. */
    public void registerObserver(BeaconManagerObserver observer);

    /* Elimina un observador que está recibiendo los eventos. */
    public void removeObserver(BeaconManagerObserver observer);


}
