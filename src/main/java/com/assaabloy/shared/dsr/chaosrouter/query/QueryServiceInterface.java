/*
 * Declares the query contract for access-control entities: doors (access points), authorizations,
 * users, schedules, access point modes, and the day exception, day exception group and day period
 * parts of schedules. Callers can fetch entities by id list, get the ids of one entity type, check
 * whether ids exist, and count or find entity ids tied to an access point. They can also resolve
 * an access point's board serial number and list every schedule or user.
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

public interface QueryServiceInterface {

    List<Door> listAccessPoints(List<String> accessPointIds);
    List<Authorization> listAuthorizations(List<String> authorizationIds);
    List<User> listUsers(List<String> userIds);
    List<Schedule> listSchedules(List<String> scheduleIds);
    List<AccessPointMode> listAccessPointModes(List<String> accessPointModeIds);
    List<DayException> listDayExceptions(List<String> idList);
    List<DayExceptionGroup> listDayExceptionGroups(List<String> idList);
    List<DayPeriod> listDayPeriods(List<String> idList);

    List<String> getUserIds();
    List<String> getAuthorizationIds();
    List<String> getScheduleIds();
    List<String> getDayPeriodIds();
    List<String> getDayExceptionGroupIds();
    List<String> getDayExceptionIds();
    List<String> getAccessPointModeIds();

    /**
     * Takes a model class rather than an EntityType, so the caller names the type to check by its
     * class literal; the plural form checks a whole id list in one call.
     */
    boolean entityExists(Class kls, String id);
    boolean entitiesExists(Class kls, List<String> ids);

    /**
     * Both methods select by entity type and access point together with the isRemoval flag; the
     * count comes back as a boxed Long rather than a primitive.
     */
    Long getEntityIdCountForAccessPoint(EntityType entityType, String accessPointId, boolean isRemoval);
    List<String> findEntityIdsForAccessPoint(EntityType entityType, String accessPointId, boolean isRemoval);
    /**
     * A user is looked up by its id together with its primary credential, not by the id alone.
     */
    boolean userAlreadyExists(String userId, Credential primaryCredential);

    BoardSerialNumber getBoardSerialNumberUsingAccessPointId(String accessPointId);
    List<Schedule> listAllSchedules();
    List<User> listAllUsers();
}
