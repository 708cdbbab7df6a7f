/*
 * A subtype of EntityException with the same message format, so handlers of EntityException also
 * catch these data cases.
 */
package com.assaabloy.shared.dsr.exception;

import com.assaabloy.shared.dsr.model.external.EntityType;

/**
 * An entity is well formed but its data cannot be taken, for example because a limit is reached.
 */
public class EntityDataValidationException extends EntityException {

    private static final long serialVersionUID = 1L;

    public EntityDataValidationException(EntityType entityType, String id, String message) {
        super(entityType, id, message);
    }
}
