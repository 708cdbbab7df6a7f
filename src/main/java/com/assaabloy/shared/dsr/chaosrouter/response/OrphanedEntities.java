/*
 * Mutable holder that pairs an entity type with a list of entity ids, using plain getters and
 * setters.
 */
package com.assaabloy.shared.dsr.chaosrouter.response;

import com.assaabloy.shared.dsr.model.external.EntityType;

import java.util.List;

public class OrphanedEntities {
    private EntityType entityType;
    /**
     * Starts as null rather than empty, so if the setter was never called, the getter returns null
     * and callers must check before iterating.
     */
    private List<String> entityIds = null;
    
    public List<String> getEntityIds() {
        return entityIds;
    }
    
    public EntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(EntityType entityType) {
        this.entityType = entityType;
    }

    public void setEntityIds(List<String> entityIds) {
        this.entityIds = entityIds;
    }
}
