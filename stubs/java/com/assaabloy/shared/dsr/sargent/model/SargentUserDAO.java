// Stand-in for the lock-side user store of the real lock module: the users each lock session has
// been given, with their slot in the lock's user table and their state, kept in memory.
package com.assaabloy.shared.dsr.sargent.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SargentUserDAO {

    private static final class StoredUser {
        private final int position;
        private final String status;

        private StoredUser(int position, String status) {
            this.position = position;
            this.status = status;
        }
    }

    private final Map<String, Map<String, StoredUser>> users = new ConcurrentHashMap<>();

    public void save(String accessPointId, String userId, int position, String status) {
        users.computeIfAbsent(accessPointId, id -> new ConcurrentHashMap<>()).put(userId, new StoredUser(position, status));
    }

    /**
     * User id to slot of the users stored for this access point.
     */
    public Map<String, Integer> getPositions(String accessPointId) {
        Map<String, Integer> positions = new HashMap<>();
        users.getOrDefault(accessPointId, Collections.emptyMap()).forEach((userId, user) -> positions.put(userId, user.position));
        return positions;
    }

    public void deleteByStatus(String accessPointId, String status) {
        Map<String, StoredUser> stored = users.get(accessPointId);
        if (stored != null) {
            stored.values().removeIf(user -> user.status.equals(status));
        }
    }

    public void deleteAll(String accessPointId) {
        users.remove(accessPointId);
    }
}
