package com.assaabloy.shared.dsr.chaosrouter.deltacalculator;

import com.assaabloy.shared.dsr.dao.AccessControllerRepository;
import com.assaabloy.shared.dsr.model.delta.AccessPointDelta;
import com.assaabloy.shared.dsr.model.delta.AuthorizationDelta;
import com.assaabloy.shared.dsr.model.dto.AccessPointDto;
import com.assaabloy.shared.dsr.model.dto.AuthorizationDto;
import com.assaabloy.shared.dsr.model.dto.ScheduleDto;
import com.assaabloy.shared.dsr.model.dto.UserDto;
import com.assaabloy.shared.dsr.model.internal.Authorization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This class is responsible to calculate the delta for a Remove Authorisation request
 * <p>
 * For each of the doors of the authorization:
 * - Create an AccessPointDelta for that door and add the authorization to its removed authorizations.
 * - Add the users which are to be removed from that door because of this authorization to its removed users.
 * - If the authorization's schedule is used only once in that door, add it to the removed schedules.
 * - Add the AccessPointDelta to the AuthorizationDelta.
 */
public class RemoveAuthorizationDeltaCalculator implements DeltaCalculator {

    private AccessControllerRepository repository;
    private Authorization authorization;

    /**
     * Takes the authorization id and search the authorization from the DB and call DeltaCalculator for that Authorization
     */
    public RemoveAuthorizationDeltaCalculator(AccessControllerRepository repository, String authorizationId) {
        this(repository, repository.getAuthorizationById(authorizationId));
    }

    public RemoveAuthorizationDeltaCalculator(AccessControllerRepository repository, Authorization authorization) {
        this.repository = repository;
        this.authorization = authorization;
    }

    @Override
    public AuthorizationDelta calculateDelta() {
        // One AuthorizationDelta covers every door of the authorization. An authorization with no
        // doors gives a delta with no access point deltas.
        AuthorizationDelta authorizationDelta = new AuthorizationDelta(new AuthorizationDto(authorization));
        for (String door : authorization.getDoors()) {
            AccessPointDelta accessPointDelta = new AccessPointDelta(new AccessPointDto(door));
            // The same AuthorizationDto is recorded as removed on every door's delta.
            accessPointDelta.addRemovedAuthorization(authorizationDelta.getAuthorizationDto());
            // The repository decides which users lose access at this door because this
            // authorization is removed. Each of those users is added as a removed user.
            Collection<String> usersToBeRemoved = repository.getUserToBeRemovedForAuth(authorization.getId(), door);
            for(String user: usersToBeRemoved) {
                accessPointDelta.addRemovedUser(new UserDto(user));
            }
            // A count of exactly 1 is read as this authorization being the schedule's only use on
            // the door, so the schedule is removed from that door. Other counts keep it.
            if (repository.countScheduleUsagesInDoor(door, authorization.getSchedule()) == 1) {
                accessPointDelta.addRemovedSchedule(new ScheduleDto(authorization.getSchedule().getId()));
            }

            authorizationDelta.addAccessPointDelta(accessPointDelta);
        }
        return authorizationDelta;
    }

    private List<Authorization> getDoorUserIntersections(Collection<Authorization> authorizations, String accessPointId, String authorizedUserId, String removedAuthorizationId) {
        List<Authorization> authorizationList = new ArrayList<>();
        for (Authorization authorizationData : authorizations) {
            if (authorizationData.getAuthorizedDoorIds().contains(accessPointId)
                    && authorizationData.getAuthorizedUserIds().contains(authorizedUserId)
                    && !authorizationData.getId().equals(removedAuthorizationId)) {
                authorizationList.add(authorizationData);
            }
        }
        return authorizationList;
    }
}
