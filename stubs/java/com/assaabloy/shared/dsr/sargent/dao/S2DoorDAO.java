// Stand-in for the lock module's door record store of the real lock module: S2Door records kept
// in memory.
package com.assaabloy.shared.dsr.sargent.dao;

import com.assaabloy.shared.dsr.sargent.S2Door;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class S2DoorDAO {

    private final Map<String, S2Door> doors = new ConcurrentHashMap<>();

    public void save(S2Door door) {
        doors.put(door.getMiddlewareDoorId(), door);
    }

    /**
     * The one door whose property ("middlewareDoorId" or "serialnumber") equals value, or null.
     */
    public Object getUniqueByEqRestriction(String property, Object value) {
        if ("middlewareDoorId".equals(property)) {
            return value == null ? null : doors.get(value.toString());
        }
        if ("serialnumber".equals(property)) {
            return doors.values().stream().filter(door -> Objects.equals(door.getSerialnumber(), value)).findFirst().orElse(null);
        }
        throw new IllegalArgumentException("S2Door has no property " + property);
    }

    public void purseAllS2Door() {
        doors.clear();
    }
}
