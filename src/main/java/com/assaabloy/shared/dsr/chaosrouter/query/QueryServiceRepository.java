/*
 * Declares the storage lookups behind every query operation, which QueryServiceInterfaceImpl calls
 * directly. Finders turn id lists into entities, and findAllIds lists ids for a model class. The
 * access-point methods count or list entity ids by EntityType with an isRemoval flag.
 */
package com.assaabloy.shared.dsr.chaosrouter.query;

import com.assaabloy.shared.dsr.model.external.EntityType;
import com.assaabloy.shared.dsr.model.internal.Authorization;
import com.assaabloy.shared.dsr.model.internal.BoardSerialNumber;
import com.assaabloy.shared.dsr.model.internal.Credential;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.User;
import com.assaabloy.shared.dsr.model.internal.accesspointmode.AccessPointMode;
import com.assaabloy.shared.dsr.model.internal.schedule.DayException;
import com.assaabloy.shared.dsr.model.internal.schedule.DayExceptionGroup;
import com.assaabloy.shared.dsr.model.internal.schedule.DayPeriod;
import com.assaabloy.shared.dsr.model.internal.schedule.Schedule;

import java.util.List;

public interface QueryServiceRepository {

    /**
     * The implementation calls these finders only with non-null id lists, because it answers a
     * null list itself.
     */
    List<Door> findAccessPoints(List<String> accessPointIds);
    List<Authorization> findAuthorizations(List<String> authorizationIds);
    List<User> findUsers(List<String> userIds);
    List<Schedule> findSchedules(List<String> scheduleIds);
    List<AccessPointMode> findAccessPointModes(List<String> accessPointModeIds);
    List<DayException> findDayExceptions(List<String> idList);
    List<DayExceptionGroup> findDayExceptionGroups(List<String> idList);
    List<DayPeriod> findDayPeriods(List<String> idList);


    /**
     * The implementation calls this with User, Authorization, Schedule, DayPeriod,
     * DayExceptionGroup, DayException and AccessPointMode classes, so it must handle each of them.
     */
    List<String> findAllIds(Class kls);

    boolean entityExists(Class kls, String id);

    /**
     * The single-id overload backs entityExists and this list overload backs entitiesExists in the
     * implementation.
     */
    boolean entityExists(Class kls, List<String> ids);


    Long getEntityIdCountForAccessPoint(EntityType entityType, String accessPointId, boolean isRemoval);

    List<String> findEntityIdsForAccessPoint(EntityType entityType, String accessPointId, boolean isRemoval);

    boolean userAlreadyExists(String userId, Credential primaryCredential);

    BoardSerialNumber getBoardSerialNumberUsingAccessPointId(String accessPointId);

    /**
     * These take no ids; they back listAllSchedules and listAllUsers.
     */
    List<Schedule> findAllSchedules();
    List<User> findAllUsers();
}
