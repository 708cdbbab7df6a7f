/*
 * Unchecked exception that keeps the missing ids grouped by entity type for callers to read back
 * through getEntities, and appends that map's string form to the given message. The map is held as
 * passed, not copied.
 */
package com.assaabloy.shared.dsr.exception;

import com.assaabloy.shared.dsr.model.external.EntityType;

import java.util.List;
import java.util.Map;

/**
 * Entities referred to that do not exist, their ids listed per entity type.
 */
public class MissingEntitiesException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final Map<EntityType, List<String>> entities;

    public MissingEntitiesException(Map<EntityType, List<String>> entities, String message) {
        super(message + ": " + entities);
        this.entities = entities;
    }

    public Map<EntityType, List<String>> getEntities() {
        return entities;
    }
}
