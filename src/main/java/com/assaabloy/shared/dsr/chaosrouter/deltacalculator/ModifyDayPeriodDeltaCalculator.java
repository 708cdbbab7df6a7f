package com.assaabloy.shared.dsr.chaosrouter.deltacalculator;

import com.assaabloy.shared.dsr.dao.AccessControllerRepository;
import com.assaabloy.shared.dsr.model.delta.AccessPointDelta;
import com.assaabloy.shared.dsr.model.delta.CalculatedDelta;
import com.assaabloy.shared.dsr.model.dto.ScheduleDto;
import com.assaabloy.shared.dsr.model.internal.schedule.DayPeriod;
import com.assaabloy.shared.dsr.model.internal.schedule.Schedule;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This class is responsible to calculate the delta for a Modify DayPeriod request
 * <p>
 * Given the id of the DayPeriod:
 * - find the schedules within DataBase for that changedDayPeriod
 * For each of those schedules:
 * - using the ModifyScheduleDeltaCalculator, add all the doors to the accessPointList that will be affected by the schedule modification
 * - add the modified schedule to the list using a ScheduleDto
 */
public class ModifyDayPeriodDeltaCalculator implements DeltaCalculator {

    private AccessControllerRepository repository = null;
    private final DayPeriod dayPeriod;

    public ModifyDayPeriodDeltaCalculator(AccessControllerRepository accessControllerRepository, DayPeriod dayPeriod) {
        this.dayPeriod = dayPeriod;
        this.repository = accessControllerRepository;
    }

    @Override
    public CalculatedDelta calculateDelta() {
        // Each schedule that uses this day period is handled as a modified schedule. An unused day
        // period gives a delta with no access points.
        List<Schedule> affectedSchedules = repository.getSchedulesForDayPeriod(dayPeriod.getId());
        // The map is keyed by access point id so that each access point gets exactly one delta,
        // however many affected schedules reach it.
        Map<String, AccessPointDelta> accessPointDeltaMap = new HashMap<>();
        for (Schedule affectedSchedule : affectedSchedules) {
            ModifyScheduleDeltaCalculator modifyScheduleDeltaCalculator = new ModifyScheduleDeltaCalculator(repository, affectedSchedule);
            CalculatedDelta scheduleDelta = modifyScheduleDeltaCalculator.calculateDelta();

            List<AccessPointDelta> accessPointDeltas = scheduleDelta.getAccessPointDeltas();
            for (AccessPointDelta accessPointDelta : accessPointDeltas) {
                // Only the first schedule's delta for an access point is stored. Each later
                // schedule for that access point adds just its id as a modified schedule on the
                // stored delta.
                if (!accessPointDeltaMap.containsKey(accessPointDelta.getAccessPoint().getId())) {
                    accessPointDeltaMap.put(accessPointDelta.getAccessPoint().getId(), accessPointDelta);
                } else {
                    AccessPointDelta pointDelta = accessPointDeltaMap.get(accessPointDelta.getAccessPoint().getId());
                    pointDelta.addModifiedSchedule(new ScheduleDto(affectedSchedule.getId()));
                }
            }
        }

        return createCalculatedDelta(accessPointDeltaMap);
    }

    /**
     * The returned delta reads the map each time a getter is called, so it shows whatever the map
     * holds at that moment.
     */
    private CalculatedDelta createCalculatedDelta(Map<String, AccessPointDelta> accessPointDeltaMap) {
        CalculatedDelta calculatedDelta = new CalculatedDelta() {
            // Both getters build a new LinkedList on each call, in HashMap iteration order.
            public List<String> getAccessPointList() {
                return new LinkedList<>(accessPointDeltaMap.keySet());
            }

            @Override
            public List<AccessPointDelta> getAccessPointDeltas() {
                return new LinkedList<>(accessPointDeltaMap.values());
            }
        };
        return calculatedDelta;
    }

}
