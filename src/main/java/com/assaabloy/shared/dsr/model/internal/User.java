/*
 * Holds a user's credentials, validity period and time to live, with equality and hashing on the
 * inherited id alone. The package-private id-only constructor leaves the credential list empty and
 * validity null, so such a user equals a fully built one with the same id and can stand in for it
 * in sets and maps.
 */
package com.assaabloy.shared.dsr.model.internal;

import com.assaabloy.shared.dsr.model.internal.schedule.DateTimePeriod;

import java.util.ArrayList;
import java.util.List;

/**
 * A person or card holder known to the locks by the credentials they present. The first
 * credential is the primary one. Users are equal when their ids are.
 */
public class User extends PersistenceBase {

    private static final long serialVersionUID = 1L;

    private List<Credential> credentials = new ArrayList<>();
    private DateTimePeriod validity;
    private int timeToLiveInSeconds;

    protected User() {
    }

    /**
     * A user known by its id only, to stand for a stored user.
     */
    User(String id) {
        super(id);
    }

    public User(String id, List<Credential> credentials, DateTimePeriod validity, int timeToLiveInSeconds) {
        super(id);
        // Copies the given credentials in their order, so the first stays the primary one; a null
        // list makes addAll throw.
        this.credentials.addAll(credentials);
        this.validity = validity;
        this.timeToLiveInSeconds = timeToLiveInSeconds;
    }

    public List<Credential> getCredentials() {
        return credentials;
    }

    /**
     * The user's credential with the given ordinal, or null.
     */
    public Credential getCredentialByOrdinal(Integer ordinal) {
        // Linear scan returning the first credential whose ordinal matches; a null ordinal never
        // matches, so the result is then null.
        for (Credential credential : credentials) {
            if (ordinal != null && ordinal.equals(credential.getOrdinal())) {
                return credential;
            }
        }
        return null;
    }

    /**
     * The period in which the user's credentials are valid; null means always.
     */
    public DateTimePeriod getValidity() {
        return validity;
    }

    public int getTimeToLiveInSeconds() {
        return timeToLiveInSeconds;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // A user without an id equals only itself.
        if (!(other instanceof User) || getId() == null) {
            return false;
        }
        return getId().equals(((User) other).getId());
    }

    @Override
    public int hashCode() {
        return getId() == null ? 0 : getId().hashCode();
    }
}
