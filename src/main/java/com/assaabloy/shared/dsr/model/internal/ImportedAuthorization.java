/*
 * Holds an authorization by ids: a schedule id, door ids, and users each paired with a use count.
 * Users are stored as AuthorizationUser objects but added and read back by user id, and addUserIds
 * skips ids already present, so one user id is never held twice. Each new user takes the useCount
 * current at the moment of adding, so setUseCount affects only users added after it.
 */
package com.assaabloy.shared.dsr.model.internal;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * An authorization as the bulk import handles it: by the ids of its schedule, users and doors
 * rather than by the entities, so that many can be merged and stored without loading them.
 * Equal when their ids are.
 */
public class ImportedAuthorization extends PersistenceBase {

    private static final long serialVersionUID = 1L;

    private String scheduleId;
    private Set<AuthorizationType> authorizationTypes = new HashSet<>();
    private int useCount;
    private Set<AuthorizationUser> users = new HashSet<>();
    private Set<String> doorIds = new HashSet<>();

    protected ImportedAuthorization() {
    }

    /**
     * Each user starts with the authorization's use count.
     */
    public ImportedAuthorization(String id, String scheduleId, Set<AuthorizationType> authorizationTypes, int useCount,
            Collection<String> userIds, Collection<String> doorIds) {
        super(id);
        this.scheduleId = scheduleId;
        // Copies the given types into this object's own set instead of keeping the caller's; a
        // null collection makes addAll throw.
        this.authorizationTypes.addAll(authorizationTypes);
        this.useCount = useCount;
        // Runs after useCount is assigned, so the first users get the given use count rather than
        // 0.
        addUserIds(userIds);
        this.doorIds.addAll(doorIds);
    }

    public String getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(String scheduleId) {
        this.scheduleId = scheduleId;
    }

    public Set<AuthorizationType> getAuthorizationTypes() {
        // The live set, so changes made through the returned set change the authorization.
        return authorizationTypes;
    }

    public void addAuthorizationTypes(Collection<AuthorizationType> types) {
        authorizationTypes.addAll(types);
    }

    public int getUseCount() {
        return useCount;
    }

    public void setUseCount(int useCount) {
        this.useCount = useCount;
    }

    /**
     * The ids of the users.
     */
    public Set<String> getUserIds() {
        // LinkedHashSet keeps the order in which users are iterated; the result is a fresh set, so
        // changing it leaves the authorization untouched.
        Set<String> userIds = new LinkedHashSet<>();
        for (AuthorizationUser user : users) {
            userIds.add(user.getUserId());
        }
        return userIds;
    }

    public Collection<String> getAuthorizedUserIds() {
        return getUserIds();
    }

    /**
     * Adds the users not in yet, each with the authorization's current use count.
     */
    public void addUserIds(Collection<String> userIds) {
        Set<String> present = getUserIds();
        for (String userId : userIds) {
            // add returns false for an id already present or repeated within userIds; for example
            // [a, a] on an empty authorization adds one user.
            if (present.add(userId)) {
                users.add(new AuthorizationUser(userId, useCount));
            }
        }
    }

    public Set<AuthorizationUser> getAuthUsers() {
        // Read-only view; new users come in only through addUserIds.
        return Collections.unmodifiableSet(users);
    }

    public Set<String> getDoorIds() {
        return doorIds;
    }

    public void addDoorIds(Collection<String> ids) {
        doorIds.addAll(ids);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // An authorization without an id equals only itself.
        if (!(other instanceof ImportedAuthorization) || getId() == null) {
            return false;
        }
        return getId().equals(((ImportedAuthorization) other).getId());
    }

    @Override
    public int hashCode() {
        return getId() == null ? 0 : getId().hashCode();
    }
}
