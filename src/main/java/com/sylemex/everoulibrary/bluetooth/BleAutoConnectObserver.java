/*
 * Receives auto-connect events for a Device: it connected, an order was executed, or it failed
 * with an exception.
 */
package com.sylemex.everoulibrary.bluetooth;

import com.sylemex.everoulibrary.model.Device;

public interface BleAutoConnectObserver {
    void deviceConnected (Device dev);
    void orderExecuted (Device dev);
    void error (Device dev, Exception e);
}
