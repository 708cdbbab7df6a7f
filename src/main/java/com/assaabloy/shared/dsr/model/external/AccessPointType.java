/*
 * Immutable pair of a door type id and its display name, both fixed at construction with no
 * setters, so one instance can be shared freely.
 */
package com.assaabloy.shared.dsr.model.external;

/**
 * The type of an access point: its type id (such as "SxPx_Batteries") and display name.
 */
public class AccessPointType {

    private final String doorTypeId;
    private final String displayName;

    public AccessPointType(String doorTypeId, String displayName) {
        this.doorTypeId = doorTypeId;
        this.displayName = displayName;
    }

    public String getDoorTypeId() {
        return doorTypeId;
    }

    public String getDisplayName() {
        return displayName;
    }
}
