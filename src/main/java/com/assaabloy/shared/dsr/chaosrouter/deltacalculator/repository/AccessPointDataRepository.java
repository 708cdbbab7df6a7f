/*
 * Answers per-door questions about schedules, authorizations, users and access point modes by
 * scanning an in-memory collection of AccessPointDetail records. Queries for one door stop at the
 * first record whose door matches, so later records for that door are ignored. Some queries match
 * the door by id and others by Door.equals.
 */
package com.assaabloy.shared.dsr.chaosrouter.deltacalculator.repository;

import com.assaabloy.shared.dsr.dao.AccessPointDetail;
import com.assaabloy.shared.dsr.model.internal.Authorization;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.User;
import com.assaabloy.shared.dsr.model.internal.accesspointmode.AccessPointMode;
import com.assaabloy.shared.dsr.model.internal.schedule.Schedule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class AccessPointDataRepository {

    /**
     * The collection given to the constructor is held and returned without copying, so changes the
     * caller makes to it show up in every later query.
     */
    private Collection<AccessPointDetail> accessPointDetails;

    public AccessPointDataRepository(Collection<AccessPointDetail> accessPointDetails) {
        this.accessPointDetails = accessPointDetails;
    }


    public Collection<AccessPointDetail> getAccessPointDetails() {
        return accessPointDetails;
    }

    /**
     * Union of the schedules of the door's authorizations and of its access point modes, with
     * duplicates removed by the HashSet; an unknown door gives an empty mutable set.
     */
    public Set<Schedule> getAccessPointSchedules(Door accessPoint) {
        Set<Schedule> schedules = new HashSet<>();

        for (AccessPointDetail accessPointDetail : accessPointDetails) {
            Door dbAccessPoint = accessPointDetail.getAccessPoint();

            if (!dbAccessPoint.getId().equals(accessPoint.getId())) {
                continue;
            }

            List<Authorization> authorizations = accessPointDetail.getAuthorizations();

            for (Authorization authorization : authorizations) {
                schedules.add(authorization.getSchedule());
            }

            List<AccessPointMode> accessPointModes = accessPointDetail.getAccessPointModes();

            for (AccessPointMode accessPointMode : accessPointModes) {
                schedules.add(accessPointMode.getSchedule());
            }

            break;
        }

        return schedules;
    }

    /**
     * Same scan as getAccessPointSchedules, but takes schedules from authorizations only.
     */
    public Set<Schedule> getAccessPointSchedulesUsedByAuhorization(Door accessPoint) {
        Set<Schedule> schedules = new HashSet<>();

        for (AccessPointDetail accessPointDetail : accessPointDetails) {
            Door dbAccessPoint = accessPointDetail.getAccessPoint();

            if (!dbAccessPoint.getId().equals(accessPoint.getId())) {
                continue;
            }

            List<Authorization> authorizations = accessPointDetail.getAuthorizations();

            for (Authorization authorization : authorizations) {
                schedules.add(authorization.getSchedule());
            }

            break;
        }

        return schedules;
    }

    /**
     * Same scan, but takes schedules from access point modes only.
     */
    public Set<Schedule> getAccessPointSchedulesUsedByAccessPointMode(Door accessPoint) {
        Set<Schedule> schedules = new HashSet<>();

        for (AccessPointDetail accessPointDetail : accessPointDetails) {
            Door dbAccessPoint = accessPointDetail.getAccessPoint();

            if (!dbAccessPoint.getId().equals(accessPoint.getId())) {
                continue;
            }

            List<AccessPointMode> accessPointModes = accessPointDetail.getAccessPointModes();

            for (AccessPointMode accessPointMode : accessPointModes) {
                schedules.add(accessPointMode.getSchedule());
            }

            break;
        }

        return schedules;
    }

    /**
     * Collects each record that either holds an authorization with the given id or whose door is
     * listed in the given authorization's access points. Both tests sit inside the loop over the
     * record's authorizations, so a record with no authorizations is never added, even when its
     * door is listed.
     */
    public List<AccessPointDetail> getAccessPointDetailsByAuthorization(Authorization iAuthorization) {
        List<AccessPointDetail> authorizationAccessPointDetails = new ArrayList<>();

        for (AccessPointDetail accessPointDetail : accessPointDetails) {
            List<Authorization> authorizations = accessPointDetail.getAuthorizations();

            for (Authorization authorization : authorizations) {
                if (authorization.getId().equals(iAuthorization.getId())
                    || iAuthorization.getAccessPoints().contains(
                        accessPointDetail.getAccessPoint())) {
                    authorizationAccessPointDetails.add(accessPointDetail);
                    // One hit is enough; breaking here keeps a record from being added once per
                    // matching authorization.
                    break;
                }
            }
        }

        return authorizationAccessPointDetails;
    }

    /**
     * Returns the door's authorizations whose schedule id equals the given schedule's id; the
     * result is empty when the door is not found or none match.
     */
    public Set<Authorization> getAuthorizationsByAccessPointAndSchedule(Door accessPoint,
                                                                        Schedule schedule) {
        Set<Authorization> authorizations = new HashSet<>();

        for (AccessPointDetail accessPointDetail : accessPointDetails) {
            Door dbAccessPoint = accessPointDetail.getAccessPoint();

            if (!dbAccessPoint.getId().equals(accessPoint.getId())) {
                continue;
            }

            List<Authorization> accessPointAuthorizations = accessPointDetail.getAuthorizations();

            for (Authorization accessPointAuthorization : accessPointAuthorizations) {
                if (accessPointAuthorization.getSchedule().getId().equals(schedule.getId())) {
                    authorizations.add(accessPointAuthorization);
                }
            }

            break;
        }

        return authorizations;
    }

    /**
     * Merges the users of every authorization on the door, with the door matched by equals;
     * duplicate users collapse according to User's equals and hashCode.
     */
    public Set<User> allUsersForAccessPoint(Door accessPoint) {
        Set<User> users = new HashSet<User>();

        for (AccessPointDetail accessPointDetail : accessPointDetails) {
            if (accessPointDetail.getAccessPoint().equals(accessPoint)) {
                for (Authorization authorization : accessPointDetail.getAuthorizations()) {
                    users.addAll(authorization.users());
                }
                break;
            }
        }

        return users;
    }

    /**
     * Copies the first matching record's authorizations into a new set; with no match it returns
     * the immutable empty set, which callers must not modify.
     */
    public Set<Authorization> allAuthorizationsForAccessPoint(Door accessPoint) {
        for (AccessPointDetail accessPointDetail : accessPointDetails) {
            if (accessPointDetail.getAccessPoint().equals(accessPoint)) {
                return new HashSet<Authorization>(accessPointDetail.getAuthorizations());
            }
        }

        return Collections.emptySet();
    }

    /**
     * Looks within allAuthorizationsForAccessPoint for an authorization with the same id and
     * copies its users; the first id match wins, and a miss gives the immutable empty set.
     */
    public Set<User> allUsersByAccessPointAndAuthorization(Door accessPoint,
                                                           Authorization authorization) {
        for (Authorization existingAuthorization
            : this.allAuthorizationsForAccessPoint(accessPoint)) {
            if (existingAuthorization.getId().equals(authorization.getId())) {
                return new HashSet<User>(existingAuthorization.users());
            }
        }

        return Collections.emptySet();
    }

    /**
     * Keeps the door's authorizations for which isUserAuthorized accepts the user's id; the result
     * is always a new mutable set, empty if the door is unknown.
     */
    public Set<Authorization> allAuthorizationsByAccessPointAndUser(Door accessPoint, User user) {
        Set<Authorization> authorizations = new HashSet<Authorization>();

        for (Authorization authorization : this.allAuthorizationsForAccessPoint(accessPoint)) {
            if (authorization.isUserAuthorized(user.getId())) {
                authorizations.add(authorization);
            }
        }

        return authorizations;
    }

    /**
     * Copies the first matching record's modes, or returns the immutable empty set when no record
     * matches the door.
     */
    public Set<AccessPointMode> allAccessPointModesByAccessPoint(Door accessPoint) {
        for (AccessPointDetail accessPointDetail : accessPointDetails) {
            if (accessPointDetail.getAccessPoint().equals(accessPoint)) {
                return new HashSet<AccessPointMode>(accessPointDetail.getAccessPointModes());
            }
        }

        return Collections.emptySet();
    }

}
