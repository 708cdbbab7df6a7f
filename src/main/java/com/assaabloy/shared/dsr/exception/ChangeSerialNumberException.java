/*
 * Unchecked, with a message and optionally the underlying cause of the failed serial number
 * change.
 */
package com.assaabloy.shared.dsr.exception;

/**
 * Changing the serial number on an access point failed.
 */
public class ChangeSerialNumberException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ChangeSerialNumberException(String message) {
        super(message);
    }

    public ChangeSerialNumberException(String message, Throwable cause) {
        super(message, cause);
    }
}
