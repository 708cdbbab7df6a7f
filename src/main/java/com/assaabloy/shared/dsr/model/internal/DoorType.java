/*
 * Models a door type as a reference value whose identity is its doorTypeId alone; id and
 * displayName play no part in equality, hashing or toString. Three predicates classify the type by
 * that same doorTypeId: battery power by a substring test, the other two by exact, case-sensitive
 * match against fixed ids.
 */
package com.assaabloy.shared.dsr.model.internal;

import java.io.Serializable;

/**
 * A kind of door (lock model and power supply), a reference row identified by its doorTypeId such
 * as "SxPx_Batteries". Two instances are equal when their doorTypeIds are equal, so a type built in
 * code (for example from a parsed serial number) matches the stored one and can key maps.
 */
public class DoorType implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String MEDECO_CYLINDER_TYPE_ID = "Medeco_Cylinder";
    private static final String MSF_OFFLINE_TYPE_ID = "Msf_Offline";
    /**
     * Matched as a case-sensitive substring, so any doorTypeId containing it counts as battery
     * powered, whatever comes before or after it.
     */
    private static final String BATTERY_POWERED_MARK = "Batter";

    private String id;
    private String doorTypeId;
    private String displayName;

    protected DoorType() {
    }

    public DoorType(String id, String doorTypeId, String displayName) {
        this.id = id;
        this.doorTypeId = doorTypeId;
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public String getDoorTypeId() {
        return doorTypeId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isDoorTypeBatteryPowered() {
        // A null doorTypeId is never battery powered.
        return getDoorTypeId() != null && getDoorTypeId().contains(BATTERY_POWERED_MARK);
    }

    public boolean isDoorTypeMedecoCylinder() {
        return MEDECO_CYLINDER_TYPE_ID.equals(getDoorTypeId());
    }

    public boolean isDoorTypeMsfOffline() {
        return MSF_OFFLINE_TYPE_ID.equals(getDoorTypeId());
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DoorType)) {
            return false;
        }
        String otherTypeId = ((DoorType) other).getDoorTypeId();
        // Two types with null doorTypeIds are equal, which agrees with hashCode returning 0 for
        // null.
        return getDoorTypeId() == null ? otherTypeId == null : getDoorTypeId().equals(otherTypeId);
    }

    @Override
    public int hashCode() {
        return getDoorTypeId() == null ? 0 : getDoorTypeId().hashCode();
    }

    @Override
    public String toString() {
        // Returns null when doorTypeId is null.
        return getDoorTypeId();
    }
}
