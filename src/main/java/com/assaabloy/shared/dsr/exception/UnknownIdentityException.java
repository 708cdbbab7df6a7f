/*
 * Unchecked exception for one id not found, its message naming the entity type and the id, which
 * may be null.
 */
package com.assaabloy.shared.dsr.exception;

import com.assaabloy.shared.dsr.model.external.EntityType;

public class UnknownIdentityException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UnknownIdentityException(String id, EntityType entityType) {
        super("Unknown " + entityType + " id: " + id);
    }
}
