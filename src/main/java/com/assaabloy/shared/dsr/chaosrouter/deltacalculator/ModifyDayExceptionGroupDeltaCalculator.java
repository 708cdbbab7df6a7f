package com.assaabloy.shared.dsr.chaosrouter.deltacalculator;

import com.assaabloy.shared.dsr.dao.AccessControllerRepository;
import com.assaabloy.shared.dsr.model.delta.AccessPointDelta;
import com.assaabloy.shared.dsr.model.delta.CalculatedDelta;
import com.assaabloy.shared.dsr.model.dto.ScheduleDto;
import com.assaabloy.shared.dsr.model.internal.schedule.DayExceptionGroup;
import com.assaabloy.shared.dsr.model.internal.schedule.Schedule;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This class is responsible to calculate the delta for a Modify DayExceptionGroup request
 * The DayExceptionGroup can be used in several Schedules
 * <p>
 * Given the id of the DayExceptionGroup:
 * - find the schedules within DataBase for that changedDayExceptionGroup
 * For each of those schedules:
 * - using the ModifyScheduleDeltaCalculator, add all the doors to the accessPointList that will be affected by the schedule modification
 * - add the modified schedule to the list using a ScheduleDto
 */
public class ModifyDayExceptionGroupDeltaCalculator implements DeltaCalculator {

    /**
     * Comment for ModifyDayExceptionGroupDeltaCalculator: all work happens in calculateDelta,
     * which reads the repository again on each call.
     */
    private AccessControllerRepository accessControllerRepository;

    private DayExceptionGroup dayExceptionGroup;

    public ModifyDayExceptionGroupDeltaCalculator(AccessControllerRepository accessControllerRepository, DayExceptionGroup dayExceptionGroup) {
        this.accessControllerRepository = accessControllerRepository;
        this.dayExceptionGroup = dayExceptionGroup;
    }

    @Override
    public CalculatedDelta calculateDelta() {
        // Each schedule that uses this day exception group is handled as a modified schedule. If
        // no schedule uses the group, the result holds no access points.
        List<Schedule> affectedSchedules = accessControllerRepository.getSchedulesForDayExceptionGroup(dayExceptionGroup.getId());
        // The map is keyed by access point id, so an access point reached through several
        // schedules ends up with one delta.
        Map<String, AccessPointDelta> accessPointDeltaMap = new HashMap<>();
        for (Schedule affectedSchedule : affectedSchedules) {
            ModifyScheduleDeltaCalculator modifyScheduleDeltaCalculator = new ModifyScheduleDeltaCalculator(accessControllerRepository, affectedSchedule);
            CalculatedDelta calculatedDelta = modifyScheduleDeltaCalculator.calculateDelta();
            List<AccessPointDelta> accessPointDeltas = calculatedDelta.getAccessPointDeltas();
            for (AccessPointDelta accessPointDelta : accessPointDeltas) {
                // The first delta seen for an access point is kept as the schedule calculator
                // built it. Later deltas for the same access point are dropped, and only their
                // schedule id is added to the kept one.
                if (!accessPointDeltaMap.containsKey(accessPointDelta.getAccessPoint().getId())) {
                    accessPointDeltaMap.put(accessPointDelta.getAccessPoint().getId(), accessPointDelta);
                } else {
                    AccessPointDelta pointDelta = accessPointDeltaMap.get(accessPointDelta.getAccessPoint().getId());
                    pointDelta.addModifiedSchedule(new ScheduleDto(affectedSchedule.getId()));
                }
            }
        }

        // Creates the anonymous class for delta calculator
        return new CalculatedDelta() {
            // Each call returns a new LinkedList in HashMap order. Callers can change the list
            // without touching the map, but the order is not the order of the schedules.
            public List<String> getAccessPointList() {
                return new LinkedList<>(accessPointDeltaMap.keySet());
            }

            @Override
            public List<AccessPointDelta> getAccessPointDeltas() {
                return new LinkedList<>(accessPointDeltaMap.values());
            }
        };

    }
}
