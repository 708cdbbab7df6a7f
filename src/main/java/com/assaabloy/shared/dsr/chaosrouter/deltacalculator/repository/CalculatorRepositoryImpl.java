/*
 * Adapts AccessControllerRepository and DoorRepository to CalculatorRepository. Every method but
 * one forwards its arguments unchanged to accessControllerRepository and returns its result;
 * getDoorDefaultConfigItemsByCode goes to doorRepository. The three access point detail lookups
 * differ only in wrapping what they fetch in a new AccessPointDataRepository, which callers then
 * query in memory.
 */
package com.assaabloy.shared.dsr.chaosrouter.deltacalculator.repository;

import com.assaabloy.shared.dsr.dao.AccessControllerRepository;
import com.assaabloy.shared.dsr.dao.AccessPointDetail;
import com.assaabloy.shared.dsr.dao.ScheduleDetails;
import com.assaabloy.shared.dsr.dao.UserDetails;
import com.assaabloy.shared.dsr.model.internal.Authorization;
import com.assaabloy.shared.dsr.model.internal.BoardSerialNumber;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.User;
import com.assaabloy.shared.dsr.model.internal.config.AccessPointConfigItem;
import com.assaabloy.shared.dsr.modules.DoorRepository;
import com.assaabloy.stg.commons.collections.Pair;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CalculatorRepositoryImpl implements CalculatorRepository {

    /**
     * Source for all lookups except default door config items; set by the constructor and not
     * reassigned anywhere in this class.
     */
    private AccessControllerRepository accessControllerRepository;
    /**
     * Used only by getDoorDefaultConfigItemsByCode.
     */
    private DoorRepository doorRepository;

    /**
     * Stores both collaborators as given with no null check, so a null argument fails only when a
     * method that uses it is called.
     */
    public CalculatorRepositoryImpl(AccessControllerRepository accessControllerRepository,
            DoorRepository doorRepository) {
        this.accessControllerRepository = accessControllerRepository;
        this.doorRepository = doorRepository;
    }

    /**
     * Each call builds a fresh AccessPointDataRepository around the fetched collection, so results
     * reflect the backing store at call time and nothing is cached between calls.
     */
    @Override
    public AccessPointDataRepository getAccessPointDataRepositoryForAffectedAccessPoints(Authorization iAuthorization) {
        Collection<AccessPointDetail> accessPointDetails =
            accessControllerRepository.getAccessPointDetailsForAffectedAccessPoints(iAuthorization);

        return new AccessPointDataRepository(accessPointDetails);
    }

    @Override
    public Map<String, Set<String>> getSchedulesOfAccessPoints(Set<String> accessPointIds) {
        return accessControllerRepository.getSchedulesOfAccessPoints(accessPointIds);
    }

    @Override
    public Map<String, Set<String>> getUsersForAccessPoints(Set<String> accessPointIds) {
        return accessControllerRepository.getUsersForAccessPoints(accessPointIds);
    }

    @Override
    public Map<String, Set<String>> getAllAuthorizationsForAccessPoints(Set<String> accessPointIds) {
        return accessControllerRepository.getAllAuthorizationsForAccessPoints(accessPointIds);
    }

    @Override
    public Authorization getAuthorizationById(String iAuthorizationId) {
        return accessControllerRepository.getAuthorizationById(iAuthorizationId);
    }

    /**
     * Same wrapping as the affected-access-point lookup, but the detail collection is selected by
     * user.
     */
    @Override
    public AccessPointDataRepository getAccessPointDataRepositoryByUser(User iUser) {
        Collection<AccessPointDetail> accessPointDetails =
            accessControllerRepository.getAccessPointDetailsByUser(iUser);

        return new AccessPointDataRepository(accessPointDetails);
    }

    @Override
    public AccessPointDataRepository getAccessPointDataRepositoryByAccessPoint(Door iAccessPoint) {
        // The single detail for the door is wrapped with Collections.singleton, giving an
        // immutable one-element collection; it must not be null, since singleton would hold null
        // as the element and the data repository's scans read each element's access point.
        AccessPointDetail accessPointDetail =
            accessControllerRepository.getAccessPointDetailByAccessPoint(iAccessPoint);

        return new AccessPointDataRepository(Collections.singleton(accessPointDetail));
    }

    @Override
    public BoardSerialNumber getModifiedSerialNumberByAccessPoint(String iAccessPointId) {
        return accessControllerRepository.getModifiedSerialNumberForDoor(iAccessPointId);
    }

    @Override
    public Door getAccessPointById(String accessPointId) {
        return accessControllerRepository.getAccessPointById(accessPointId);
    }

    @Override
    public Map<String, UserDetails> getUsersDetailsForAccessPoints(Set<String> userIds, Set<String> accessPointIds) {
        return accessControllerRepository.getUsersDetailsForAccessPoints(userIds, accessPointIds);
    }

    @Override
    public ScheduleDetails getScheduleDetailsForAccessPoints(String scheduleId, Set<String> accessPointIds) {
        return accessControllerRepository.getScheduleDetailsForAccessPoints(scheduleId, accessPointIds);
    }

    @Override
    public String getAuthorizationForDoorAndUser(String accessPointId, String userId) {
        return accessControllerRepository.getAuthorizationForDoorAndUser(accessPointId, userId);
    }

    @Override
    public Map<String, Set<String>> getRemoveDelta(Set<String> accessPointIds,
            Set<String> userIds) {
        return accessControllerRepository.getRemoveDelta(accessPointIds, userIds);
    }

    /**
     * Only delta method that takes a whole Authorization rather than id sets.
     */
    @Override
    public List<Pair<String, String>> getAddDelta(Authorization auth) {
        return accessControllerRepository.getAddDelta(auth);
    }

    /**
     * Unlike the other methods, this one reaches doorRepository; the list of integer codes is
     * passed on as is.
     */
    @Override
    public Set<AccessPointConfigItem> getDoorDefaultConfigItemsByCode(String accessPointId,
            List<Integer> wakeUpConfigItem) {
        return doorRepository.getDoorDefaultConfigItemsByCode(accessPointId, wakeUpConfigItem);
    }

}
