/*
 * Checked exception for an initialization failure, built from either a cause or a message.
 */
package com.sylemex.everoulibrary.exceptions;

public class InitializationErrorException extends Exception {

    public InitializationErrorException(Throwable cause) {
        super(cause);
    }

    public InitializationErrorException(String message) {
        super(message);
    }

}
