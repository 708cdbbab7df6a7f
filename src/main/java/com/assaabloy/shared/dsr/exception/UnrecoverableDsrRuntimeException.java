/*
 * Unchecked base for the non-retryable failures, with UnrecoverableDoorCommunicationException as a
 * subclass; it takes a message, optionally together with the underlying cause.
 */
package com.assaabloy.shared.dsr.exception;

/**
 * An error that retrying will not fix. A command failing with it is not retried and its access
 * point is set out of sync.
 */
public class UnrecoverableDsrRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UnrecoverableDsrRuntimeException(String message) {
        super(message);
    }

    public UnrecoverableDsrRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
