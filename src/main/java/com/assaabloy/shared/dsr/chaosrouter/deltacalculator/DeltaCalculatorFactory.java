package com.assaabloy.shared.dsr.chaosrouter.deltacalculator;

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
 * DeltaCalculatorFactory interface.
 *
 * This class create different delta calculator and provide factory methods
 *
 */
public interface DeltaCalculatorFactory {

    /**
     * Creates delta calculator for user
     * @param user user
     * @return  DeltaCalculator
     */
    DeltaCalculator createModifyUserDeltaCalculator(User user);

    /**
     * Creates delta calculator for schedule
     * @param schedule schedule
     * @return DeltaCalculator
     */
    DeltaCalculator createModifyScheduleDeltaCalculator(Schedule schedule);

    /**
     * Creates delta calculator for adding authorization
     * @param authorization authorization
     * @return  DeltaCalculator
     */
    DeltaCalculator createAddAuthorizationDeltaCalculator(Authorization authorization);

    /**
     * Creates delta calculator for modifying authorization
     * @param authorization authorization
     * @return  DeltaCalculator
     */
    DeltaCalculator createModifyAuthorizationDeltaCalculator(Authorization authorization);

    /**
     * Creates delta calculator for removing authorization
     * @param authorizationId the authorization id
     * @return  DeltaCalculator
     */
    DeltaCalculator createRemoveAuthorizationDeltaCalculator(String authorizationId);

    /**
     * Creates delta calculator for reload all
     * @param doorId the door id
     * @return  DeltaCalculator
     */
    DeltaCalculator createReloadAllDeltaCalculator(String doorId);

    /**
     * Creates delta calculator for adding access point mode
     * @param accessPointMode access point mode
     * @return  DeltaCalculator
     */
    DeltaCalculator createAddAccessPointModeDeltaCalculator(AccessPointMode accessPointMode);

    /**
     * Creates delta calculator for modifying access point mode
     * @param accessPointMode access point mode
     * @return  DeltaCalculator
     */
    DeltaCalculator createModifyAccessPointModeDeltaCalculator(AccessPointMode accessPointMode);

    /**
     * Creates delta calculator for removing access point mode
     * @param accessPointModeId the access point mode id
     * @return  DeltaCalculator
     */
    DeltaCalculator createRemoveAccessPointModeDeltaCalculator(String accessPointModeId);

    /**
     * Creates delta calculator for adding users
     * @param modifiedUserIds user ids
     * @param existingAuthorization authorization
     * @return DeltaCalculator
     */
    DeltaCalculator createAddUsersToAuthorizationDeltaCalculator(List<String> modifiedUserIds,
                                                                 Authorization existingAuthorization);

    /**
     * Creates delta calculator for removing users
     * @param existingAuthorization authorization
     * @param usersToBeRemoved user list
     * @return DeltaCalculator
     */
    DeltaCalculator createRemoveUsersFromAuthorizationDeltaCalculator(Authorization existingAuthorization,
                                                                      List<String> usersToBeRemoved);
    /**
     * Creates delta calculator for adding access points
     * @param existingAuthorization authorization
     * @param modifiedAccessPointIds access point ids
     * @return DeltaCalculator
     */
    DeltaCalculator createAddAccessPointsToAuthorizationDeltaCalculator(Authorization existingAuthorization,
                                                                        Set<String> modifiedAccessPointIds);

    /**
     * Creates delta calculator for removing access points
     * @param existingAuthorization authorization
     * @param accessPointToBeRemoved access point list
     * @return DeltaCalculator
     */
    DeltaCalculator createRemoveAccessPointsFromAuthorizationDeltaCalculator(Authorization existingAuthorization,
                                                                             Set<String> accessPointToBeRemoved);

    /**
     * Creates delta calculator for modifying day exception
     * @param modifiedDayException day exception
     * @return DeltaCalculator
     */
    DeltaCalculator createModifyDayExceptionDeltaCalculator(DayException modifiedDayException);



    /**
     * Creates delta calculator for modifying day exception group
     * @param modifiedDayExceptionGroup day exception group
     * @return DeltaCalculator
     */
    DeltaCalculator createModifyDayExceptionGroupDeltaCalculator(DayExceptionGroup modifiedDayExceptionGroup);

    /**
     * Creates delta calculator for modifying day period
     * @param modifiedDayPeriod day period
     * @return DeltaCalculator
     */
    DeltaCalculator createModifyDayPeriodDeltaCalculator(DayPeriod modifiedDayPeriod);

    /**
     * Creates delta calculator for removing user
     * @param userId user id
     * @return DeltaCalculator
     */
    DeltaCalculator createRemoveUserCascadingDeltaCalculator(String userId);
}
