/*
 * Works out what each door of an access point mode must receive when the mode is added. Every door
 * gets the mode. A door also gets the mode's schedule unless that schedule is already in the set
 * the repository returns for it. The result is an AccessPointModeDelta keyed by door id.
 */
package com.assaabloy.shared.dsr.chaosrouter.deltacalculator;

import com.assaabloy.shared.dsr.dao.AccessControllerRepository;
import com.assaabloy.shared.dsr.model.delta.AccessPointDelta;
import com.assaabloy.shared.dsr.model.delta.CalculatedDelta;
import com.assaabloy.shared.dsr.model.dto.AccessPointDto;
import com.assaabloy.shared.dsr.model.dto.AccessPointModeDto;
import com.assaabloy.shared.dsr.model.dto.ScheduleDto;
import com.assaabloy.shared.dsr.model.internal.accesspointmode.AccessPointMode;
import com.assaabloy.shared.dsr.model.internal.schedule.Schedule;

import java.util.Set;

public class AddAccessPointModeDeltaCalculator implements DeltaCalculator {

    private AccessControllerRepository repository;
    private AccessPointMode accessPointMode;

    public AddAccessPointModeDeltaCalculator(AccessControllerRepository accessControllerRepository,
                                             AccessPointMode accessPointMode) {
        this.repository = accessControllerRepository;
        this.accessPointMode = accessPointMode;
    }

    @Override
    public CalculatedDelta calculateDelta() {

        // One DTO for the mode and one for its schedule are built once and shared by every door's
        // delta.
        AccessPointModeDto accessPointModeDto = new AccessPointModeDto(accessPointMode);
        // Delta holds the accesspointMode and the delta
        // for each accesspoint linked to the accesspointmode
        AccessPointModeDelta accessPointModeDelta = new AccessPointModeDelta(accessPointModeDto);

        ScheduleDto scheduleDto = new ScheduleDto(accessPointMode.getSchedule().getId());

        // A door id that appears twice produces two deltas, which AccessPointModeDelta merges into
        // one.
        for (String doorId : accessPointMode.getDoors()) {
            // create a delta
            AccessPointDelta accessPointDelta = new AccessPointDelta(new AccessPointDto(doorId));
            // The delta is registered before it is filled; the calls below change this same object
            // rather than adding it again.
            accessPointModeDelta.addAccessPointDelta(accessPointDelta);
            // first get all schedules for this accesspoint
            // then check if the schedule is already in the list.
            // if not in the list then add it to the AccessPointDelta
            Set<Schedule> schedules = repository.getSchedulesForAccessPoint(doorId);

            DeltaHelper.NotExistInPredicate<Schedule> newSchedulePredicate = new DeltaHelper.NotExistInPredicate<>(schedules);
            if (newSchedulePredicate.evaluate(accessPointMode.getSchedule())) {
                accessPointDelta.addAddedSchedule(scheduleDto);
            }
            // The mode is added on every door, whether or not the schedule was.
            accessPointDelta.addAddedAccessPointModes(accessPointModeDto);
        }

        return accessPointModeDelta;
    }

}
