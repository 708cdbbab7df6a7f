// Stand-in for the lock-side time zone service of the real lock module: it keeps, per lock, which
// slot of the lock's time zone table each schedule occupies (the position helper), in memory.
package com.assaabloy.shared.dsr.sargent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TimeZoneService {

    private final Map<String, Map<String, Integer>> positions = new ConcurrentHashMap<>();

    /**
     * The slot of the schedule on the lock, given the next free one the first time.
     */
    public synchronized int getTimeZonePosition(String accessPointId, String scheduleId) {
        Map<String, Integer> lockPositions = positions.computeIfAbsent(accessPointId, id -> new ConcurrentHashMap<>());
        return lockPositions.computeIfAbsent(scheduleId, id -> lockPositions.size());
    }

    public void removeTimeZonePositionHelper(String accessPointId) {
        positions.remove(accessPointId);
    }

    public void removeAllTimeZonePositionHelper() {
        positions.clear();
    }
}
