/*
 * Adds the authorization's schedule to each of its access points that lacks it, with one
 * repository query instead of per-access-point lookups. getSchedulesOfAccessPoints is queried with
 * the authorization's doors and maps each access point id to its schedule ids. One ScheduleDto is
 * built before the loop and shared by every access point that needs it.
 */
package com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator;

import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.input.CalculatorParams;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.input.ParamKey;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.output.ResponseDelta;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.chain.CalculatorChain;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.repository.CalculatorRepository;
import com.assaabloy.shared.dsr.model.delta.AccessPointDelta;
import com.assaabloy.shared.dsr.model.dto.ScheduleDto;
import com.assaabloy.shared.dsr.model.internal.Authorization;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.schedule.Schedule;

import java.util.Map;
import java.util.Set;

import org.springframework.util.CollectionUtils;

public class AddScheduleCalculatorPerf extends AbstractCalculator {

    public AddScheduleCalculatorPerf(CalculatorRepository calculatorRepository) {
        super(calculatorRepository);
    }

    @Override
    public void doCalculate(CalculatorParams params, ResponseDelta calculatedDelta, CalculatorChain chain) {
        Authorization requestedAuthorization = (Authorization) params.get(ParamKey.AUTHORIZATION);
        Schedule schedule = requestedAuthorization.getSchedule();
        ScheduleDto scheduleDto = new ScheduleDto(schedule.getId());
        Map<String, Set<String>> schedulesOfAccessPoints = calculatorRepository.getSchedulesOfAccessPoints(requestedAuthorization.getDoors());
        for(Door accessPoint : requestedAuthorization.getAccessPoints()) {
            Set<String> schedules = schedulesOfAccessPoints.get(accessPoint.getId());
            // A null or empty set counts as not having the schedule, so an access point missing
            // from the map still gets it. Example: with {D1 -> {S1}} and schedule S1, D1 is
            // skipped and S1 is added for D2.
            if (!CollectionUtils.isEmpty(schedules) && schedules.contains(schedule.getId())) {
                continue;
            }
            AccessPointDelta accessPointDelta = calculatedDelta.getAccessPointDeltaByAccessPoint(accessPoint);
            accessPointDelta.addAddedSchedule(scheduleDto);
        }
        // No timing is recorded; the chain continues with the same params and delta.
        chain.doCalculate(params, calculatedDelta);
    }
}
