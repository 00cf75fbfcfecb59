/*
 * Checked exception for a failure to obtain devices, wrapping its cause.
 */
package com.sylemex.everoulibrary.exceptions;

public class ObtainingDevicesErrorException extends Exception {

    public ObtainingDevicesErrorException(Throwable cause) {
        super(cause);
    }

}
