/*
 * Unchecked; the message is built from the access point id, and the cause is required, so the
 * underlying failure is always kept.
 */
package com.assaabloy.shared.dsr.exception;

/**
 * The access point cannot be used now, for example because waiting for it was interrupted.
 */
public class AccessPointUnavailableException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AccessPointUnavailableException(String accessPointId, Throwable cause) {
        super("Access point " + accessPointId + " is unavailable", cause);
    }
}
