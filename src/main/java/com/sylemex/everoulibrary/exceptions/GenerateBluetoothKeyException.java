/*
 * Checked exception for a failure to generate a Bluetooth key, wrapping its cause.
 */
package com.sylemex.everoulibrary.exceptions;

public class GenerateBluetoothKeyException extends Exception {

    public GenerateBluetoothKeyException(Throwable cause) {
        super(cause);
    }

}
