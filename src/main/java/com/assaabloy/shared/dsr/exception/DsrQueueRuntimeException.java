/*
 * Unchecked, with constructors for a message, a message and a cause, or only a cause.
 */
package com.assaabloy.shared.dsr.exception;

/**
 * A failure of the command queue or of the messaging under it.
 */
public class DsrQueueRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DsrQueueRuntimeException(String message) {
        super(message);
    }

    public DsrQueueRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * With only a cause, the message comes from the cause's toString, as for any Throwable.
     */
    public DsrQueueRuntimeException(Throwable cause) {
        super(cause);
    }
}
