/*
 * Computes the delta for a modified day exception by reusing the group calculation. Each day
 * exception group that contains the exception is run through a
 * ModifyDayExceptionGroupDeltaCalculator. The resulting per-door deltas are merged by access point
 * id into one CalculatedDelta. The repository supplies both the group lookup and the group
 * calculators.
 */
package com.assaabloy.shared.dsr.chaosrouter.deltacalculator;

import com.assaabloy.shared.dsr.dao.AccessControllerRepository;
import com.assaabloy.shared.dsr.model.delta.AccessPointDelta;
import com.assaabloy.shared.dsr.model.delta.CalculatedDelta;
import com.assaabloy.shared.dsr.model.dto.ScheduleDto;
import com.assaabloy.shared.dsr.model.internal.schedule.DayException;
import com.assaabloy.shared.dsr.model.internal.schedule.DayExceptionGroup;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ModifyDayExceptionDeltaCalculator implements DeltaCalculator {

    private AccessControllerRepository repository = null;

    private final DayException dayException;

    public ModifyDayExceptionDeltaCalculator(AccessControllerRepository accessControllerRepository, DayException dayException) {
        this.repository = accessControllerRepository;
        this.dayException = dayException;
    }

    @Override
    public CalculatedDelta calculateDelta() {

        //Get day exception groups in which dayException's id is present.
        List<DayExceptionGroup> dayExceptionGroupList = repository.getDayExceptionGroupForDayException(dayException.getId());

        // Keyed by access point id, it holds the first delta seen for each door, and later groups
        // extend that delta.
        Map<String, AccessPointDelta> accessPointDeltaMap = new HashMap<>();

        for (DayExceptionGroup dayExceptionGroup:dayExceptionGroupList) {

            ModifyDayExceptionGroupDeltaCalculator groupDeltaCalculator =
                    new ModifyDayExceptionGroupDeltaCalculator(repository, dayExceptionGroup);

            CalculatedDelta calculatedDelta = groupDeltaCalculator.calculateDelta();

            // A group whose calculator returns null contributes nothing.
            if(calculatedDelta != null) {

                List<AccessPointDelta> accessPointDeltas = calculatedDelta.getAccessPointDeltas();

                //for each access point, merge the modified schedules into one delta
                if(! accessPointDeltas.isEmpty()) {
                    for (AccessPointDelta accessPointDelta : accessPointDeltas) {
                        // For a door already in the map, only the new delta's modified schedules
                        // are copied onto the stored delta. For example, if group G1 gives door D1
                        // schedule S1 and group G2 gives D1 S2 and D2 S3, D1 ends up holding S1
                        // and S2 and D2 holds S3.
                        if (accessPointDeltaMap.containsKey(accessPointDelta.getAccessPoint().getId())) {
                            AccessPointDelta accessPointDeltaOne = accessPointDeltaMap.get(accessPointDelta.getAccessPoint().getId());
                            Set<ScheduleDto> schedules = accessPointDelta.getModifiedSchedules();

                            for (ScheduleDto scheduleDto:schedules
                                 ) {
                                accessPointDeltaOne.addModifiedSchedule(scheduleDto);
                            }
                        }else{
                            // The group calculator's delta object itself is stored, so later
                            // merges add to it in place.
                            accessPointDeltaMap.put(accessPointDelta.getAccessPoint().getId(), accessPointDelta);
                        }
                    }
                }
            }
        }

        //At the end, merge into single result

        CalculatedDelta dayCalculatedDelta = createCalculatedDelta(accessPointDeltaMap);


       return dayCalculatedDelta;
    }

    /**
     * Each call to the returned views builds a new LinkedList from the map. Their order therefore
     * follows HashMap iteration, not group order, and editing a returned list leaves the map
     * unchanged. With no matching groups, both lists are empty.
     */
    private CalculatedDelta createCalculatedDelta(Map<String, AccessPointDelta> accessPointDeltaMap) {

        return new CalculatedDelta() {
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
