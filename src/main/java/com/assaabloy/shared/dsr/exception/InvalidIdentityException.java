/*
 * Unchecked exception whose message is always the offending id after a fixed label; the second
 * constructor also keeps the underlying cause.
 */
package com.assaabloy.shared.dsr.exception;

/**
 * An id that is not a well-formed UUID.
 */
public class InvalidIdentityException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InvalidIdentityException(String id) {
        super("Invalid id: " + id);
    }

    public InvalidIdentityException(String id, Throwable cause) {
        super("Invalid id: " + id, cause);
    }
}
