/*
 * Index from access point id to the ids of one user's authorizations there, filled by
 * addUserAuthorization and read by getUserAuthorizations.
 */
package com.assaabloy.shared.dsr.dao;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * For one user, the ids of the authorizations that give it access at each access point.
 */
public class UserDetails {

    /**
     * A set is created only on the first add for an access point, and repeated ids collapse into
     * one.
     */
    private final Map<String, Set<String>> authorizationsByAccessPoint = new HashMap<>();

    public void addUserAuthorization(String accessPointId, String authorizationId) {
        authorizationsByAccessPoint.computeIfAbsent(accessPointId, id -> new HashSet<>()).add(authorizationId);
    }

    /**
     * Ids of the authorizations that give the user access at the access point; empty when none.
     */
    public Set<String> getUserAuthorizations(String accessPointId) {
        // Returns the stored set itself, or an immutable empty set when the access point has none.
        return authorizationsByAccessPoint.getOrDefault(accessPointId, Collections.emptySet());
    }
}
