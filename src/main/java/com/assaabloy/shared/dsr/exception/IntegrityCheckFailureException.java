/*
 * Unchecked exception raised with a message, or a message and its cause, so callers need no throws
 * clause to let it propagate.
 */
package com.assaabloy.shared.dsr.exception;

/**
 * The integrity check of the access point's configuration failed.
 */
public class IntegrityCheckFailureException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public IntegrityCheckFailureException(String message) {
        super(message);
    }

    public IntegrityCheckFailureException(String message, Throwable cause) {
        super(message, cause);
    }
}
