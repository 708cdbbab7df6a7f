/*
 * Unchecked exception built from a message only; unlike its sibling exceptions it has no
 * constructor taking a cause.
 */
package com.assaabloy.shared.dsr.exception;

/**
 * The command queue of an access point could not be emptied.
 */
public class PurgeAccessPointCommandQueueFailureException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public PurgeAccessPointCommandQueueFailureException(String message) {
        super(message);
    }
}
