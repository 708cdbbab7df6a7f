/*
 * Pairs the door ids and user ids of an authorization; both collections are kept as passed, not
 * copied, so later changes by the caller show through the getters.
 */
package com.assaabloy.shared.dsr.model.delta;

import java.util.Collection;

/**
 * The door ids and user ids of one authorization.
 */
public class AuthorizationDoorIdsUserIds {

    private final Collection<String> doorIds;
    private final Collection<String> userIds;

    public AuthorizationDoorIdsUserIds(Collection<String> doorIds, Collection<String> userIds) {
        this.doorIds = doorIds;
        this.userIds = userIds;
    }

    public Collection<String> getDoorIds() {
        return doorIds;
    }

    public Collection<String> getUserIds() {
        return userIds;
    }
}
