/*
 * Unchecked; the message is the entity type's string, a space, the id, a colon and the text, for
 * example "<type> 7: too long".
 */
package com.assaabloy.shared.dsr.exception;

import com.assaabloy.shared.dsr.model.external.EntityType;

/**
 * An entity given to the router breaks one of its rules.
 */
public class EntityException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public EntityException(EntityType entityType, String id, String message) {
        super(entityType + " " + id + ": " + message);
    }
}
