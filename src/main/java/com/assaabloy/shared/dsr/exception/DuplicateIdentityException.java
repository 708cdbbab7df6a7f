/*
 * Unchecked; the message is "Duplicate ", then the entity type, then " id: " and the id.
 */
package com.assaabloy.shared.dsr.exception;

import com.assaabloy.shared.dsr.model.external.EntityType;

public class DuplicateIdentityException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DuplicateIdentityException(String id, EntityType entityType) {
        super("Duplicate " + entityType + " id: " + id);
    }
}
