// Stand-in for the lock-side user service of the real lock module: it places users in a lock's
// user table (one slot each) and keeps a per-lock position helper (the next free slot), in memory.
// The simulated lock (stubs.simulated) loads the placed users when it connects or is cleared.
package com.assaabloy.shared.dsr.sargent;

import com.assaabloy.shared.dsr.model.dto.UserDto;
import com.assaabloy.shared.dsr.model.external.SargentUserStatus;
import com.assaabloy.shared.dsr.sargent.model.SargentUserDAO;
import com.assaabloy.shared.dsr.sargent.r3.SerialNumber;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class UserService {

    private SargentUserDAO sargentUserDAO = new SargentUserDAO();
    private final Map<String, AtomicInteger> nextPositions = new ConcurrentHashMap<>();

    public void setSargentUserDAO(SargentUserDAO sargentUserDAO) {
        this.sargentUserDAO = sargentUserDAO;
    }

    /**
     * Places the users on the lock. They stay PENDING until the lock has taken them.
     */
    public void addUsers(List<UserDto> users, String accessPointId, SerialNumber serialNumber) {
        Map<String, Integer> placed = sargentUserDAO.getPositions(accessPointId);
        for (UserDto user : users) {
            Integer position = placed.get(user.getId());
            if (position == null) {
                position = positionHelper(accessPointId).getAndIncrement();
            }
            sargentUserDAO.save(accessPointId, user, position, SargentUserStatus.PENDING.toString());
        }
    }

    /**
     * The users placed for the lock that it loads now: all of them, or only those still PENDING.
     */
    public List<UserDto> takeUsers(String accessPointId, boolean pendingOnly) {
        return sargentUserDAO.takeUsers(accessPointId, pendingOnly ? SargentUserStatus.PENDING.toString() : null);
    }

    public void deletePendingUsers(String accessPointId, String status) {
        sargentUserDAO.deleteByStatus(accessPointId, status);
    }

    /**
     * Empties the lock's user table.
     */
    public void cleanUsers(String accessPointId) {
        sargentUserDAO.deleteAll(accessPointId);
        nextPositions.remove(accessPointId);
    }

    public void removeUserpositionHelper(String accessPointId) {
        nextPositions.remove(accessPointId);
    }

    public void removeAllUserpositionHelper() {
        nextPositions.clear();
    }

    /**
     * The next free slot of the lock; rebuilt from the stored users when the helper was dropped.
     */
    private AtomicInteger positionHelper(String accessPointId) {
        return nextPositions.computeIfAbsent(accessPointId,
                id -> new AtomicInteger(sargentUserDAO.getPositions(id).values().stream().mapToInt(Integer::intValue).max().orElse(-1) + 1));
    }
}
