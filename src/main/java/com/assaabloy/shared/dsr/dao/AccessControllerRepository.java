/*
 * Query contract over the stored provisioning data, organized around what changes at each access
 * point when a user, schedule, authorization or mode changes. Single lookups fetch one entity by
 * id, and the authorization and schedule lookups tell which doors and users a change reaches. The
 * map methods answer for many doors at once, keyed by door id, so callers avoid one query per
 * door. getAddDelta and getRemoveDelta give the difference a changed authorization makes, as pairs
 * to add and users to remove per door.
 */
package com.assaabloy.shared.dsr.dao;

import com.assaabloy.shared.dsr.model.internal.Authorization;
import com.assaabloy.shared.dsr.model.internal.BoardSerialNumber;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.User;
import com.assaabloy.shared.dsr.model.internal.accesspointmode.AccessPointMode;
import com.assaabloy.shared.dsr.model.internal.schedule.DayExceptionGroup;
import com.assaabloy.shared.dsr.model.internal.schedule.Schedule;
import com.assaabloy.stg.commons.collections.Pair;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Read access to the stored provisioning data (users, schedules, authorizations, access point
 * modes) and how it relates to the access points. The bean is "accessControllerRepository".
 */
public interface AccessControllerRepository {

    // Single entities; an unknown id raises UnknownIdentityException.

    User getUserById(String userId);

    /**
     * Like the other single lookups, this takes the id string and returns the entity.
     */
    Schedule getScheduleById(String scheduleId);

    Authorization getAuthorizationById(String authorizationId);

    AccessPointMode getAccessPointModeById(String accessPointModeId);

    /**
     * Door is the model type returned for an access point; the argument is the access point id.
     */
    Door getAccessPointById(String accessPointId);

    /**
     * The board serial number change requested for the door, or null.
     */
    BoardSerialNumber getModifiedSerialNumberForDoor(String accessPointId);

    // Authorizations

    List<Authorization> getAuthorizationsForUser(User user);

    List<Authorization> getAuthorizationsForSchedule(Schedule schedule);

    /**
     * Takes the door id string, unlike the user and schedule forms above, which take the entity.
     */
    List<Authorization> getAuthorizationsForDoor(String accessPointId);

    /**
     * Returns door ids only, not Door objects.
     */
    List<String> getDoorIdsByAuthorization(String authorizationId);

    /**
     * Returns ids only, so callers can act on these authorizations without loading each one.
     */
    List<String> getAllAuthIdsWithEmptyUsersOrEmptyAccessPoints();

    /**
     * Id of an authorization that gives the user access at the door, or null.
     */
    String getAuthorizationForDoorAndUser(String accessPointId, String userId);

    /**
     * Ids of the users of the authorization that no other authorization gives access at the door.
     */
    Collection<String> getUserToBeRemovedForAuth(String authorizationId, String accessPointId);

    // Schedules

    /**
     * Ids of the doors that use the schedule, by authorization or access point mode.
     */
    Set<String> doorsAffectedBy(Schedule schedule);

    /**
     * How many authorizations and access point modes at the door use the schedule.
     */
    long countScheduleUsagesInDoor(String accessPointId, Schedule schedule);

    /**
     * Returns the Schedule entities themselves, as a set, rather than ids.
     */
    Set<Schedule> getSchedulesForAccessPoint(String accessPointId);

    /**
     * This lookup and the two below go upward through the schedule structure, from a day period or
     * day exception group to the schedules that use it.
     */
    List<Schedule> getSchedulesForDayPeriod(String dayPeriodId);

    List<Schedule> getSchedulesForDayExceptionGroup(String dayExceptionGroupId);

    /**
     * With the lookups above, a day exception change can be followed to its groups, then to their
     * schedules, and through doorsAffectedBy to the doors.
     */
    List<DayExceptionGroup> getDayExceptionGroupForDayException(String dayExceptionId);

    // Per access point details for the delta calculators

    Collection<AccessPointDetail> getAccessPointDetailsForAffectedAccessPoints(Authorization authorization);

    /**
     * The same detail type as the authorization form, but reached from a user.
     */
    Collection<AccessPointDetail> getAccessPointDetailsByUser(User user);

    /**
     * Single-door form that takes the Door entity, not its id.
     */
    AccessPointDetail getAccessPointDetailByAccessPoint(Door accessPoint);

    /**
     * Ids of the schedules used at each of the doors, by door id.
     */
    Map<String, Set<String>> getSchedulesOfAccessPoints(Set<String> accessPointIds);

    /**
     * Ids of the users that have access at each of the doors, by door id.
     */
    Map<String, Set<String>> getUsersForAccessPoints(Set<String> accessPointIds);

    /**
     * Ids of the authorizations of each of the doors, by door id.
     */
    Map<String, Set<String>> getAllAuthorizationsForAccessPoints(Set<String> accessPointIds);

    /**
     * For each of the users, the authorizations it has at each of the doors, by user id.
     */
    Map<String, UserDetails> getUsersDetailsForAccessPoints(Set<String> userIds, Set<String> accessPointIds);

    /**
     * The authorizations and access point modes that use the schedule at each of the doors.
     */
    ScheduleDetails getScheduleDetailsForAccessPoints(String scheduleId, Set<String> accessPointIds);

    /**
     * Ids of the users to remove from each of the doors (by door id): those among the users that
     * only one stored authorization (the one being changed) gives access there.
     */
    Map<String, Set<String>> getRemoveDelta(Set<String> accessPointIds, Set<String> userIds);

    /**
     * The (door id, user id) pairs the authorization gives that no stored authorization gives yet.
     */
    List<Pair<String, String>> getAddDelta(Authorization authorization);
}
