/*
 * Flattens an Authorization into ids and sets that can travel in a queued command. The
 * Authorization constructor delegates to the five-argument one with fresh HashSet copies, then
 * fills the use count and per-user counts. The five-argument constructor keeps the sets it is
 * given. removeAuthorizedAccessPointIds trims the DTO before it goes to one access point.
 */
package com.assaabloy.shared.dsr.model.dto;

import com.assaabloy.shared.dsr.model.internal.Authorization;
import com.assaabloy.shared.dsr.model.internal.AuthorizationType;
import com.assaabloy.shared.dsr.model.internal.AuthorizationUser;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * An authorization as it is sent to an access point: its schedule, users, types and use counts.
 * The collections are copies, so changing them never touches the stored authorization.
 */
public class AuthorizationDto extends BaseDto {

    private static final long serialVersionUID = 1L;

    private final String scheduleId;
    private final Set<String> userIds;
    private final Set<String> accessPointIds;
    private final Set<AuthorizationType> authorizationTypes;
    private int useCount;
    private Set<AuthorizationUser> authUsers = new HashSet<>();

    public AuthorizationDto(Authorization authorization) {
        // A missing schedule gives a null schedule id; the three sets are new copies, so clearing
        // them later leaves the authorization untouched.
        this(authorization.getId(),
                authorization.getSchedule() != null ? authorization.getSchedule().getId() : null,
                new HashSet<>(authorization.getAuthorizedUserIds()),
                new HashSet<>(authorization.getAuthorizedDoorIds()),
                new HashSet<>(authorization.getAuthorizationTypes()));
        this.useCount = authorization.getUseCount();
        this.authUsers = new HashSet<>(authorization.getAuthUsers());
    }

    /**
     * Stores the given sets themselves, so later changes by the caller appear here, and clearing
     * the access point ids clears the caller's set; useCount starts at 0 and authUsers starts
     * empty.
     */
    public AuthorizationDto(String id, String scheduleId, Set<String> userIds, Set<String> accessPointIds,
            Set<AuthorizationType> authorizationTypes) {
        super(id);
        this.scheduleId = scheduleId;
        this.userIds = userIds;
        this.accessPointIds = accessPointIds;
        this.authorizationTypes = authorizationTypes;
    }

    public String getScheduleId() {
        return scheduleId;
    }

    public Set<String> getUserIds() {
        return userIds;
    }

    public Set<String> getAccessPointIds() {
        return accessPointIds;
    }

    public Set<AuthorizationType> getAuthorizationTypes() {
        return authorizationTypes;
    }

    public int getUseCount() {
        return useCount;
    }

    public void setUseCount(int useCount) {
        this.useCount = useCount;
    }

    /**
     * The users with the uses each has left, for limited-use authorizations.
     */
    public Set<AuthorizationUser> getAuthUsers() {
        return authUsers;
    }

    public void setAuthUsers(Collection<AuthorizationUser> authUsers) {
        // Null becomes an empty set, so getAuthUsers never returns null; otherwise the elements
        // are copied into a new set.
        this.authUsers = authUsers == null ? new HashSet<>() : new HashSet<>(authUsers);
    }

    /**
     * Drops the access point ids: a command goes to one access point, which does not need the
     * others.
     */
    public void removeAuthorizedAccessPointIds() {
        // The five-argument constructor may be given a null set, hence the check.
        if (accessPointIds != null) {
            accessPointIds.clear();
        }
    }
}
