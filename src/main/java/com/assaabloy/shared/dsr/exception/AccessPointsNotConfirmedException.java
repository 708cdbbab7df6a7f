/*
 * Plural form for many ids; for a list, its toString goes into the message, for example "Access
 * points not confirmed: [A1, B2]".
 */
package com.assaabloy.shared.dsr.exception;

import java.util.Collection;

public class AccessPointsNotConfirmedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AccessPointsNotConfirmedException(Collection<String> accessPointIds) {
        super("Access points not confirmed: " + accessPointIds);
    }
}
