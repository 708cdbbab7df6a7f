/*
 * Unchecked exception that always wraps a cause; with the cause alone, the message becomes the
 * cause's string form, as RuntimeException does.
 */
package com.assaabloy.shared.dsr.exception;

/**
 * An error that a later retry of the same command may not meet again.
 */
public class RecoverableDsrRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RecoverableDsrRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public RecoverableDsrRuntimeException(Throwable cause) {
        super(cause);
    }
}
