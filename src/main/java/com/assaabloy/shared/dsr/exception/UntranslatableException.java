/*
 * Unchecked exception built from a message, or a message and the underlying cause, so it
 * propagates without any throws clause.
 */
package com.assaabloy.shared.dsr.exception;

/**
 * An entity could not be translated into the form an access point takes.
 */
public class UntranslatableException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UntranslatableException(String message) {
        super(message);
    }

    public UntranslatableException(String message, Throwable cause) {
        super(message, cause);
    }
}
