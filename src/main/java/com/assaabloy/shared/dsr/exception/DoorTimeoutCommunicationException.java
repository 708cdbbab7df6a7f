/*
 * A DoorCommunicationException, so handlers of general door communication failures also catch
 * timeouts unless they catch this type first.
 */
package com.assaabloy.shared.dsr.exception;

/**
 * The door did not answer in time.
 */
public class DoorTimeoutCommunicationException extends DoorCommunicationException {

    private static final long serialVersionUID = 1L;

    public DoorTimeoutCommunicationException(String message) {
        super(message);
    }

    public DoorTimeoutCommunicationException(String message, Throwable cause) {
        super(message, cause);
    }
}
