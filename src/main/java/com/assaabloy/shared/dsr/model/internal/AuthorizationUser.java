/*
 * Holds one user of an authorization with the count of uses left, as an immutable value.
 * Authorization replaces it with a new instance when a use is counted.
 */
package com.assaabloy.shared.dsr.model.internal;

import java.io.Serializable;

/**
 * A user of an authorization, with the number of uses left to the user (for LIMITED_USE
 * authorizations). Two are equal when both the user and the count are.
 */
public class AuthorizationUser implements Serializable {

    private static final long serialVersionUID = 1L;

    private String userId;
    private int useCount;

    /**
     * Leaves userId null and the count at zero.
     */
    protected AuthorizationUser() {
    }

    public AuthorizationUser(String userId, int useCount) {
        this.userId = userId;
        this.useCount = useCount;
    }

    public String getUserId() {
        return userId;
    }

    public int getUseCount() {
        return useCount;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AuthorizationUser)) {
            return false;
        }
        AuthorizationUser that = (AuthorizationUser) other;
        // Equality and the hash both include the count, so (a,2) and (a,1) are different set
        // members; a null userId equals only another null userId.
        return useCount == that.useCount && (userId == null ? that.userId == null : userId.equals(that.userId));
    }

    @Override
    public int hashCode() {
        return 31 * (userId == null ? 0 : userId.hashCode()) + useCount;
    }
}
