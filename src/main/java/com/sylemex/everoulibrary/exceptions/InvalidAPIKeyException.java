/*
 * Checked exception signalling an invalid API key, wrapping its underlying cause.
 */
package com.sylemex.everoulibrary.exceptions;

public class InvalidAPIKeyException extends Exception {

    public InvalidAPIKeyException(Throwable cause) {
        super(cause);
    }

}
