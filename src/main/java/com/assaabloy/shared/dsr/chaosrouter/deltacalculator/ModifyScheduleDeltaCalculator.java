package com.assaabloy.shared.dsr.chaosrouter.deltacalculator;

import com.assaabloy.shared.dsr.dao.AccessControllerRepository;
import com.assaabloy.shared.dsr.model.delta.ScheduleDelta;
import com.assaabloy.shared.dsr.model.dto.ScheduleDto;
import com.assaabloy.shared.dsr.model.internal.schedule.Schedule;

import java.util.Set;

/**
 * This class is responsible to calculate the delta for a Modify Schedule request.
 * The doors with modified schedule are all the doors having a relation with
 * that Schedule.
 * <p>
 * From the Schedule, create a ScheduleDto. Find the doors affected and create a new ScheduleDelta
 * from those and return the new delta
 */
public class ModifyScheduleDeltaCalculator implements DeltaCalculator {
    private AccessControllerRepository repository;
    private final Schedule schedule;

    /**
     * Comment for the constructor: the doors are looked up when calculateDelta is called, not
     * here, so each call sees the repository as it is then.
     */
    public ModifyScheduleDeltaCalculator(AccessControllerRepository repository, Schedule schedule) {
        this.repository = repository;
        this.schedule = schedule;
    }

    @Override
    public ScheduleDelta calculateDelta() {
        Set<String> accessPointIds = repository.doorsAffectedBy(schedule);
        // The delta names only the schedule id. The doors are whatever the repository reports as
        // affected by this schedule.
        return new ScheduleDelta(new ScheduleDto(schedule.getId()), accessPointIds);
    }

}
