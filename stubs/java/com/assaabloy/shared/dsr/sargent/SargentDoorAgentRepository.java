// Stand-in for the lock-side session registry of the real lock module: it knows which lock
// sessions are open. The simulated lock module registers a session id when a lock connects and
// removes it when the session ends.
package com.assaabloy.shared.dsr.sargent;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SargentDoorAgentRepository {

    private final Set<Long> clientIds = ConcurrentHashMap.newKeySet();

    public void addClientId(Long sessionId) {
        clientIds.add(sessionId);
    }

    public void removeClientId(Long sessionId) {
        clientIds.remove(sessionId);
    }

    /**
     * The ids of the open lock sessions.
     */
    public Collection<Long> getClientIds() {
        return Collections.unmodifiableSet(clientIds);
    }
}
