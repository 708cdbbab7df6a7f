/*
 * Unchecked, with a message and an optional cause; it is not a DoorCommunicationException, so
 * handlers of communication failures do not catch it.
 */
package com.assaabloy.shared.dsr.exception;

/**
 * The integrity check found a setting on the access point above the maximum the router holds for it.
 */
public class DoorMaxLimitMisMatchException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DoorMaxLimitMisMatchException(String message) {
        super(message);
    }

    public DoorMaxLimitMisMatchException(String message, Throwable cause) {
        super(message, cause);
    }
}
