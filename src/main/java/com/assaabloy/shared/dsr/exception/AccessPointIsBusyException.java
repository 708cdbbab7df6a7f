/*
 * Unchecked; the constructor builds the message from the id, for example "Access point A1 is
 * busy".
 */
package com.assaabloy.shared.dsr.exception;

/**
 * Another call holds the access point.
 */
public class AccessPointIsBusyException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AccessPointIsBusyException(String accessPointId) {
        super("Access point " + accessPointId + " is busy");
    }
}
