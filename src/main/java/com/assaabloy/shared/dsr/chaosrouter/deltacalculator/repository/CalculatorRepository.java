/*
 * Read-side contract for delta calculation: three methods wrap access point detail lookups (by
 * authorization, user or door) in an AccessPointDataRepository, and the rest return single
 * entities, maps from string ids to id sets, detail objects, or add and remove deltas.
 */
package com.assaabloy.shared.dsr.chaosrouter.deltacalculator.repository;

import com.assaabloy.shared.dsr.dao.ScheduleDetails;
import com.assaabloy.shared.dsr.dao.UserDetails;
import com.assaabloy.shared.dsr.model.internal.Authorization;
import com.assaabloy.shared.dsr.model.internal.BoardSerialNumber;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.User;
import com.assaabloy.shared.dsr.model.internal.config.AccessPointConfigItem;
import com.assaabloy.stg.commons.collections.Pair;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface CalculatorRepository {
    AccessPointDataRepository getAccessPointDataRepositoryForAffectedAccessPoints(Authorization iAuthorization);

    AccessPointDataRepository getAccessPointDataRepositoryByUser(User iUser);

    AccessPointDataRepository getAccessPointDataRepositoryByAccessPoint(Door iAccessPoint);

    Authorization getAuthorizationById(String iAuthorizationId);

    BoardSerialNumber getModifiedSerialNumberByAccessPoint(String iAccessPointId);

    Map<String, Set<String>> getUsersForAccessPoints(Set<String> accessPointIds);

    Map<String, Set<String>> getSchedulesOfAccessPoints(Set<String> accessPointIds);

    Map<String, Set<String>> getAllAuthorizationsForAccessPoints(Set<String> accessPointIds);

    Map<String, UserDetails> getUsersDetailsForAccessPoints(Set<String> userIds, Set<String> accessPointIds);

    ScheduleDetails getScheduleDetailsForAccessPoints(String iScheduleId, Set<String> accessPointIds);

    String getAuthorizationForDoorAndUser(String accessPointId, String userId);

    /**
     * Takes door ids and user ids and returns a map of string ids to id sets; getAddDelta instead
     * takes a whole Authorization and returns a list of string pairs.
     */
    Map<String, Set<String>> getRemoveDelta(Set<String> accessPointIds,
            Set<String> userIds);

    List<Pair<String, String>> getAddDelta(Authorization auth);

    Door getAccessPointById(String accessPointId);

    /**
     * Only config-related method; the implementation serves it from a different backing repository
     * than the rest.
     */
    Set<AccessPointConfigItem> getDoorDefaultConfigItemsByCode(String accessPointId,
            List<Integer> wakeUpConfigItem);

}
