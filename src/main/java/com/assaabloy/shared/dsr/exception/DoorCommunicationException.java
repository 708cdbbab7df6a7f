/*
 * Unchecked base for door communication failures; the timeout and unavailable variants extend it,
 * so one catch covers them.
 */
package com.assaabloy.shared.dsr.exception;

/**
 * Talking to a door failed. Retrying may succeed.
 */
public class DoorCommunicationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DoorCommunicationException(String message) {
        super(message);
    }

    public DoorCommunicationException(String message, Throwable cause) {
        super(message, cause);
    }
}
