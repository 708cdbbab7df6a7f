/*
 * Unchecked; it names the access point in its message, for example "Access point A1 is not
 * confirmed".
 */
package com.assaabloy.shared.dsr.exception;

public class AccessPointNotConfirmedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AccessPointNotConfirmedException(String accessPointId) {
        super("Access point " + accessPointId + " is not confirmed");
    }
}
