/*
 * Implements the query contract by passing each call to the one QueryServiceRepository given to
 * the constructor, with no caching or state of its own. The by-id list methods return an empty
 * list for a null id list without touching the repository. Non-null lists, including empty ones,
 * and every other method go straight to the repository. Each per-type id getter maps onto
 * findAllIds with the matching model class.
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

import java.util.Collections;
import java.util.List;

public class QueryServiceInterfaceImpl implements QueryServiceInterface {
    /**
     * The constructor stores whatever is passed, so a null repository only shows up as a
     * NullPointerException on the first call that reaches it.
     */
    private QueryServiceRepository repository;

    public QueryServiceInterfaceImpl(QueryServiceRepository repository) {
        this.repository = repository;
    }

    @Override
    public List<Authorization> listAuthorizations(List<String> authorizationIds) {
        // Collections.emptyList() is immutable, so callers must not add to a result they got from
        // a null argument; the same guard repeats in every list-by-ids method below.
        if (authorizationIds == null) {
            return Collections.emptyList();
        }
        return repository.findAuthorizations(authorizationIds);
    }
    @Override
    public List<User> listUsers(List<String> userIds){
        if (userIds == null) {
            return Collections.emptyList();
        }
        return repository.findUsers(userIds);
    }

    @Override
    public List<Schedule> listSchedules(List<String> scheduleIds){
        if (scheduleIds == null) {
            return Collections.emptyList();
        }
        return repository.findSchedules(scheduleIds);
    }
    @Override
    public List<AccessPointMode> listAccessPointModes(List<String> accessPointModeIds){
        if (accessPointModeIds == null) {
            return Collections.emptyList();
        }
        return repository.findAccessPointModes(accessPointModeIds);
    }

    @Override
    public List<DayException> listDayExceptions(List<String> idList){
        if (idList == null) {
            return Collections.emptyList();
        }
        return repository.findDayExceptions(idList);
    }

    @Override
    public List<DayExceptionGroup> listDayExceptionGroups(List<String> idList){
        if (idList == null) {
            return Collections.emptyList();
        }
        return repository.findDayExceptionGroups(idList);
    }

    @Override
    public List<DayPeriod> listDayPeriods(List<String> idList) {
        if (idList == null) {
            return Collections.emptyList();
        }
        return repository.findDayPeriods(idList);
    }



    @Override
    public List<String> getUserIds() {
        // The id getters differ only in the class literal passed to findAllIds, for example
        // User.class here yields user ids; they take no argument, so there is nothing to guard.
        return repository.findAllIds(User.class);
    }

    @Override
    public List<String> getAuthorizationIds() {
        return repository.findAllIds(Authorization.class);
    }

    @Override
    public List<String> getScheduleIds() {
        return repository.findAllIds(Schedule.class);
    }

    @Override
    public List<String> getDayPeriodIds() {
        return repository.findAllIds(DayPeriod.class);
    }

    @Override
    public List<String> getDayExceptionGroupIds() {
        return repository.findAllIds(DayExceptionGroup.class);
    }

    @Override
    public List<String> getDayExceptionIds() {
        return repository.findAllIds(DayException.class);
    }

    @Override
    public List<String> getAccessPointModeIds() {
        return repository.findAllIds(AccessPointMode.class);
    }

    @Override
    public boolean entityExists(Class kls, String id) {
        return repository.entityExists(kls, id);
    }

    @Override
    public boolean entitiesExists(Class kls, List<String> ids) {
        return repository.entityExists(kls, ids);
    }

    @Override
    public Long getEntityIdCountForAccessPoint(EntityType entityType, String accessPointId, boolean isRemoval) {
        // The Long is passed through without unboxing, so any caller that unboxes it depends on
        // what the repository returns.
        return repository.getEntityIdCountForAccessPoint(entityType, accessPointId, isRemoval);
    }

    @Override
    public List<String> findEntityIdsForAccessPoint(EntityType entityType, String accessPointId, boolean isRemoval) {
        return repository.findEntityIdsForAccessPoint(entityType, accessPointId, isRemoval);
    }

    @Override
    public boolean userAlreadyExists(String userId, Credential primaryCredential) {
        return repository.userAlreadyExists(userId, primaryCredential);
    }

    @Override
    public List<Door> listAccessPoints(List<String> accessPointIds) {
        if (accessPointIds == null) {
            return Collections.emptyList();
        }
        return repository.findAccessPoints(accessPointIds);
    }

    @Override
    public BoardSerialNumber getBoardSerialNumberUsingAccessPointId(String accessPointId) {
        return repository.getBoardSerialNumberUsingAccessPointId(accessPointId);
    }

    @Override
    public List<Schedule> listAllSchedules() {
        return repository.findAllSchedules();
    }

    @Override
    public List<User> listAllUsers() {
        return repository.findAllUsers();
    }
}
