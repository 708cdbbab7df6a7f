// Stand-in for the lock-side user store of the real lock module: the users each lock session has
// been given, with their slot in the lock's user table and their state, kept in memory. The
// simulated lock (stubs.simulated) loads the users placed here.
package com.assaabloy.shared.dsr.sargent.model;

import com.assaabloy.shared.dsr.model.dto.UserDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SargentUserDAO {

    /** Status of a user the lock has loaded. */
    static final String ON_LOCK = "ON_LOCK";

    private static final class StoredUser {
        private final UserDto user;
        private final int position;
        private volatile String status;

        private StoredUser(UserDto user, int position, String status) {
            this.user = user;
            this.position = position;
            this.status = status;
        }
    }

    private final Map<String, Map<String, StoredUser>> users = new ConcurrentHashMap<>();

    public void save(String accessPointId, UserDto user, int position, String status) {
        users.computeIfAbsent(accessPointId, id -> new ConcurrentHashMap<>()).put(user.getId(), new StoredUser(user, position, status));
    }

    /**
     * The users stored for this access point (only those in the given status, or all when it is
     * null), which from now on count as loaded by the lock.
     */
    public List<UserDto> takeUsers(String accessPointId, String status) {
        List<UserDto> taken = new ArrayList<>();
        for (StoredUser user : users.getOrDefault(accessPointId, Collections.emptyMap()).values()) {
            if (status == null || status.equals(user.status)) {
                taken.add(user.user);
                user.status = ON_LOCK;
            }
        }
        return taken;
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
