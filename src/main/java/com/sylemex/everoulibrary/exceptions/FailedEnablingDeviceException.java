/*
 * Checked exception for a failure to enable a device, built from either a cause or a message.
 */
package com.sylemex.everoulibrary.exceptions;

public class FailedEnablingDeviceException extends Exception {

    public FailedEnablingDeviceException(Throwable cause) {
        super(cause);
    }

    public FailedEnablingDeviceException(String message) {
        super(message);
    }

}
