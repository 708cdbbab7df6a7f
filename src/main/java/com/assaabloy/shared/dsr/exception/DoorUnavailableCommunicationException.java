/*
 * Subtype of DoorCommunicationException for an unreachable door, so code can tell it from a
 * timeout by type and still catch both through the parent.
 */
package com.assaabloy.shared.dsr.exception;

/**
 * The door cannot be reached, for example because it is offline.
 */
public class DoorUnavailableCommunicationException extends DoorCommunicationException {

    private static final long serialVersionUID = 1L;

    public DoorUnavailableCommunicationException(String message) {
        super(message);
    }

    public DoorUnavailableCommunicationException(String message, Throwable cause) {
        super(message, cause);
    }
}
