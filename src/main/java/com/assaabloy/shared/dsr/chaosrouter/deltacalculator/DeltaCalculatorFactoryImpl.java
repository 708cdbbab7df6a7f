/*
 * Builds a new DeltaCalculator for each kind of change the interface covers and passes it one of
 * two held collaborators. Calculators that read stored state directly get the repository.
 * Calculators for adding or modifying an authorization, for reload-all, and for adding or removing
 * users or access points on an authorization get the chain manager. The cascading user removal is
 * the one case given both. Each create method hands the current field values to the constructor it
 * calls, so both setters must run before any create method. Nothing is cached, so every call
 * returns a fresh calculator bound to its argument.
 */
package com.assaabloy.shared.dsr.chaosrouter.deltacalculator;

import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.chain.DeltaCalculatorChainManager;
import com.assaabloy.shared.dsr.dao.AccessControllerRepository;
import com.assaabloy.shared.dsr.model.dto.AccessPointDto;
import com.assaabloy.shared.dsr.model.internal.Authorization;
import com.assaabloy.shared.dsr.model.internal.User;
import com.assaabloy.shared.dsr.model.internal.accesspointmode.AccessPointMode;
import com.assaabloy.shared.dsr.model.internal.schedule.DayException;
import com.assaabloy.shared.dsr.model.internal.schedule.DayExceptionGroup;
import com.assaabloy.shared.dsr.model.internal.schedule.DayPeriod;
import com.assaabloy.shared.dsr.model.internal.schedule.Schedule;

import java.util.List;
import java.util.Set;

/**
 *
 * DeltaCalculatorFactoryImpl.
 *
 * Implementation of DeltaCalculatorFactory
 *
 */
public class DeltaCalculatorFactoryImpl implements DeltaCalculatorFactory {

    /**
     * Stays null until setAccessControllerRepository is called, and any calculator created before
     * then receives that null.
     */
    private AccessControllerRepository accessControllerRepository;
    /**
     * The constructors that take a CalculatorChainManager accept this DeltaCalculatorChainManager
     * as one.
     */
    private DeltaCalculatorChainManager deltaCalculatorChainManager;

    /**
     * The factory has no constructor arguments, so whatever wires it up must call both setters
     * before first use.
     */
    public void setAccessControllerRepository(AccessControllerRepository accessControllerRepository) {
        this.accessControllerRepository = accessControllerRepository;
    }

    public void setDeltaCalculatorChainManager(DeltaCalculatorChainManager deltaCalculatorChainManager) {
        this.deltaCalculatorChainManager = deltaCalculatorChainManager;
    }

    @Override
    public DeltaCalculator createModifyUserDeltaCalculator(User user) {
        return new ModifyUserDeltaCalculator(accessControllerRepository, user);
    }

    @Override
    public DeltaCalculator createModifyScheduleDeltaCalculator(Schedule schedule) {
        return new ModifyScheduleDeltaCalculator(accessControllerRepository, schedule);
    }

    @Override
    public DeltaCalculator createAddAuthorizationDeltaCalculator(Authorization authorization) {
        return new AddAuthorizationDeltaCalculator(deltaCalculatorChainManager, authorization);
    }

    @Override
    public DeltaCalculator createModifyAuthorizationDeltaCalculator(Authorization authorization) {
        return new ModifyAuthorizationDeltaCalculator(deltaCalculatorChainManager, authorization);
    }

    @Override
    public DeltaCalculator createRemoveAuthorizationDeltaCalculator(String authorizationId) {
        // Removal by id goes to the repository, whereas adding and modifying an authorization go
        // through the chain manager.
        return new RemoveAuthorizationDeltaCalculator(accessControllerRepository, authorizationId);
    }

    @Override
    public DeltaCalculator createReloadAllDeltaCalculator(String doorId) {
        // Only the door id is known here, so it is wrapped in an AccessPointDto built from that id
        // alone before it reaches the reload-all calculator.
        return new ReloadAllDeltaCalculator(deltaCalculatorChainManager, new AccessPointDto(doorId));
    }

    @Override
    public DeltaCalculator createAddAccessPointModeDeltaCalculator(AccessPointMode accessPointMode) {
        return new AddAccessPointModeDeltaCalculator(accessControllerRepository, accessPointMode);
    }

    @Override
    public DeltaCalculator createModifyAccessPointModeDeltaCalculator(AccessPointMode accessPointMode) {
        return new ModifyAccessPointModeDeltaCalculator(accessControllerRepository, accessPointMode);
    }

    @Override
    public DeltaCalculator createRemoveAccessPointModeDeltaCalculator(String accessPointModeId) {
        return new RemoveAccessPointModeDeltaCalculator(accessControllerRepository, accessPointModeId);
    }

    @Override
    public DeltaCalculator createAddUsersToAuthorizationDeltaCalculator(List<String> modifiedUserIds,
                                                                        Authorization existingAuthorization) {
        // Mind the argument order: this calculator takes the user ids first, while its removal
        // counterpart takes the authorization first.
        return new AddUsersToAuthorizationDeltaCalculator(deltaCalculatorChainManager,
                modifiedUserIds, existingAuthorization);
    }

    @Override
    public DeltaCalculator createRemoveUsersFromAuthorizationDeltaCalculator(Authorization existingAuthorization,
                                                                             List<String> usersToBeRemoved) {
        return new RemoveUsersFromAuthorizationDeltaCalculator(deltaCalculatorChainManager,
                existingAuthorization, usersToBeRemoved);
    }

    @Override
    public DeltaCalculator createAddAccessPointsToAuthorizationDeltaCalculator(Authorization existingAuthorization,
                                                                               Set<String> modifiedAccessPointIds) {
        return new AddAccessPointsToAuthorizationDeltaCalculator(deltaCalculatorChainManager,
                existingAuthorization, modifiedAccessPointIds);
    }

    @Override
    public DeltaCalculator createRemoveAccessPointsFromAuthorizationDeltaCalculator(Authorization existingAuthorization,
                                                                                    Set<String> accessPointToBeRemoved) {
        return new RemoveAccessPointsFromAuthorizationDeltaCalculator(deltaCalculatorChainManager,
                existingAuthorization, accessPointToBeRemoved);
    }

    @Override
    public DeltaCalculator createModifyDayExceptionDeltaCalculator(DayException modifiedDayException) {
        return new ModifyDayExceptionDeltaCalculator(accessControllerRepository, modifiedDayException);
    }

    @Override
    public DeltaCalculator createModifyDayExceptionGroupDeltaCalculator(DayExceptionGroup modifiedDayExceptionGroup) {
        return new ModifyDayExceptionGroupDeltaCalculator(accessControllerRepository, modifiedDayExceptionGroup);
    }

    @Override
    public DeltaCalculator createModifyDayPeriodDeltaCalculator(DayPeriod modifiedDayPeriod) {
        return new ModifyDayPeriodDeltaCalculator(accessControllerRepository, modifiedDayPeriod);
    }

    @Override
    public DeltaCalculator createRemoveUserCascadingDeltaCalculator(String userId) {
        // The repository comes first and the chain manager last, unlike the other constructors
        // here, which each take their single dependency first.
        return new RemoveUserCascadingDeltaCalculator(accessControllerRepository, userId, deltaCalculatorChainManager);
    }
}
