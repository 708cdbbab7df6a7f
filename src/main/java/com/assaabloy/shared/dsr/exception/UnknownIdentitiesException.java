/*
 * Unchecked exception whose message names the entity type and lists the unknown ids in the
 * collection's own string form.
 */
package com.assaabloy.shared.dsr.exception;

import com.assaabloy.shared.dsr.model.external.EntityType;
import java.util.Collection;

public class UnknownIdentitiesException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UnknownIdentitiesException(Collection<String> ids, EntityType entityType) {
        super("Unknown " + entityType + " ids: " + ids);
    }
}
