/*
 * Holds read-only reference data: one door type's default filter bit string for a target, in the
 * same format AccessPointFilters stores per access point.
 */
package com.assaabloy.shared.dsr.model.internal.config;

import com.assaabloy.shared.dsr.model.internal.DoorType;

/**
 * Reference data: the default event filter bit string of a door type for one target
 * (0 recording, 1 reporting).
 */
public class DefaultFilter {

    private Long id;
    private DoorType doorType;
    private Integer target;
    private String filtersBitString;

    protected DefaultFilter() {
    }

    public DoorType getDoorType() {
        return doorType;
    }

    public Integer getTarget() {
        return target;
    }

    public String getFiltersBitString() {
        return filtersBitString;
    }
}
