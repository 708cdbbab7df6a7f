/*
 * Links one access point mode type to a schedule and to the doors in that mode. Callers deal only
 * in door ids. The constructor turns each id into a Door, getDoors and getModedDoorIds build fresh
 * id sets from those Doors, and removeDoors drops Doors whose id is in the given collection.
 */
package com.assaabloy.shared.dsr.model.internal.accesspointmode;

import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.PersistenceBase;
import com.assaabloy.shared.dsr.model.internal.schedule.Schedule;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A mode (e.g. unlocked) some access points are put in while a schedule is active.
 */
public class AccessPointMode extends PersistenceBase {

    private static final long serialVersionUID = 1L;

    private String accessPointModeType;
    private Schedule schedule;
    /**
     * Holds Door objects rather than ids, so a duplicate id collapses into one entry only if Door
     * equality treats the two Doors as the same.
     */
    private Set<Door> doors = new HashSet<>();

    protected AccessPointMode() {
    }

    public AccessPointMode(String id, String accessPointModeType, Schedule schedule, Collection<String> doorIds) {
        super(id);
        this.accessPointModeType = accessPointModeType;
        this.schedule = schedule;
        // A null doorIds collection throws here, and an empty one leaves the mode with no doors.
        for (String doorId : doorIds) {
            doors.add(Door.createDoor(doorId));
        }
    }

    public String getAccessPointModeType() {
        return accessPointModeType;
    }

    public Schedule getSchedule() {
        return schedule;
    }

    /**
     * Ids of the access points in this mode; a new set on each call.
     */
    public Set<String> getDoors() {
        // The order follows the iteration of the underlying HashSet. Because the set is a copy,
        // adding ids to it or removing ids from it leaves the mode unchanged.
        Set<String> doorIds = new LinkedHashSet<>();
        for (Door door : doors) {
            doorIds.add(door.getId());
        }
        return doorIds;
    }

    /**
     * Takes the access points with the given ids out of this mode.
     */
    public void removeDoors(Collection<String> doorIds) {
        // Ids that match no door in the mode are ignored. Only doors whose id is contained in
        // doorIds are removed.
        doors.removeIf(door -> doorIds.contains(door.getId()));
    }

    /**
     * Ids of the access points in this mode; a new set on each call.
     */
    public Set<String> getModedDoorIds() {
        return getDoors();
    }
}
