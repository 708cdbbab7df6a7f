/*
 * Unchecked exception built from a message, or a message and the underlying cause, so it
 * propagates without any throws clause.
 */
package com.assaabloy.shared.dsr.exception;

/**
 * The access point did not accept new communication keys.
 */
public class KeyChangeFailureException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KeyChangeFailureException(String message) {
        super(message);
    }

    public KeyChangeFailureException(String message, Throwable cause) {
        super(message, cause);
    }
}
