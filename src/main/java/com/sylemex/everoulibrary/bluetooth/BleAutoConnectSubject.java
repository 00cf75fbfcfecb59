/*
 * Publishing side of the auto-connect events; each post method takes the same arguments as one
 * BleAutoConnectObserver callback.
 */
package com.sylemex.everoulibrary.bluetooth;

import com.sylemex.everoulibrary.model.Device;

public interface BleAutoConnectSubject {
    void postDeviceConnected (Device dev);
    void postOrderExecuted (Device dev);
    void postError (Device dev, Exception e);
}
