/*
 * Index from access point id to the sets of authorization ids and access point mode ids that use
 * one schedule, filled by the add methods and read by the getters. The two maps are independent,
 * so an access point may appear in one and not the other.
 */
package com.assaabloy.shared.dsr.dao;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * For one schedule, the ids of the authorizations and of the access point modes that use it at
 * each access point.
 */
public class ScheduleDetails {

    /**
     * A set is created on the first add for an access point, so no access point ever maps to an
     * empty set.
     */
    private final Map<String, Set<String>> authorizationsByAccessPoint = new HashMap<>();
    private final Map<String, Set<String>> accessPointModesByAccessPoint = new HashMap<>();

    public void addScheduleAuthorization(String accessPointId, String authorizationId) {
        // Adding the same id twice for an access point keeps one copy, since the values are sets.
        authorizationsByAccessPoint.computeIfAbsent(accessPointId, id -> new HashSet<>()).add(authorizationId);
    }

    public void addScheduleAccessPointMode(String accessPointId, String accessPointModeId) {
        accessPointModesByAccessPoint.computeIfAbsent(accessPointId, id -> new HashSet<>()).add(accessPointModeId);
    }

    /**
     * Ids of the authorizations that use the schedule at the access point; empty when none.
     */
    public Set<String> getScheduleAuthorizations(String accessPointId) {
        // Returns the stored set itself, so callers see later additions; the empty default is
        // immutable.
        return authorizationsByAccessPoint.getOrDefault(accessPointId, Collections.emptySet());
    }

    /**
     * Ids of the access point modes that use the schedule at the access point; empty when none.
     */
    public Set<String> getScheduleAccessPointModes(String accessPointId) {
        return accessPointModesByAccessPoint.getOrDefault(accessPointId, Collections.emptySet());
    }
}
