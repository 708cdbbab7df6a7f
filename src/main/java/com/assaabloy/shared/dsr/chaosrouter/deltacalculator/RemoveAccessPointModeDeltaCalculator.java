package com.assaabloy.shared.dsr.chaosrouter.deltacalculator;

import com.assaabloy.shared.dsr.dao.AccessControllerRepository;
import com.assaabloy.shared.dsr.model.delta.AccessPointDelta;
import com.assaabloy.shared.dsr.model.delta.CalculatedDelta;
import com.assaabloy.shared.dsr.model.dto.AccessPointDto;
import com.assaabloy.shared.dsr.model.dto.AccessPointModeDto;
import com.assaabloy.shared.dsr.model.dto.ScheduleDto;
import com.assaabloy.shared.dsr.model.internal.accesspointmode.AccessPointMode;

/**
 * This class is responsible to calculate the delta for a Remove AccessPointMode request
 * Given the id of the AccessPointMode to be removed:
 * - add the id to a new AccessPointModeDelta
 * - get the AccessPointMode instance from DataBase by that id
 * - for each of its doors:
 * - add a new AccessPointDelta(door id) to the Delta
 * - add the accessPointMode to the removedAccessPointModes of that accessPoint delta
 * - if only 1 schedule usage for that door:
 * - add that schedule to the removed schedules of that AccessPoint delta
 */
public class RemoveAccessPointModeDeltaCalculator implements DeltaCalculator {

    private AccessControllerRepository repository;
    private String accessPointModeId;

    public RemoveAccessPointModeDeltaCalculator(AccessControllerRepository accessControllerRepository, String accessPointModeId) {
        this.repository = accessControllerRepository;
        this.accessPointModeId = accessPointModeId;
    }

    @Override
    public CalculatedDelta calculateDelta() {
        AccessPointModeDto accessPointModeDto = new AccessPointModeDto(accessPointModeId);
        AccessPointModeDelta accessPointModeDelta = new AccessPointModeDelta(accessPointModeDto);
        // The mode is loaded by id. Its doors and schedule decide which access points appear in
        // the delta.
        AccessPointMode accessPointMode = repository.getAccessPointModeById(accessPointModeId);
        // Each door of the mode gets its own access point delta that removes this mode, so a mode
        // with no doors gives an empty delta.
        for (String doorId : accessPointMode.getDoors()) {
            AccessPointDelta accessPointDelta = new AccessPointDelta(new AccessPointDto(doorId));
            accessPointDelta.addRemovedAccessPointModes(accessPointModeDto);
            // A usage count of exactly 1 is taken to mean this mode is the schedule's only user on
            // that door, so the schedule is removed there too. Any other count leaves the schedule
            // in place.
            if (repository.countScheduleUsagesInDoor(doorId, accessPointMode.getSchedule()) == 1) {
                accessPointDelta.addRemovedSchedule(new ScheduleDto(accessPointMode.getSchedule().getId()));
            }
            accessPointModeDelta.addAccessPointDelta(accessPointDelta);
        }

        return accessPointModeDelta;
    }
}
