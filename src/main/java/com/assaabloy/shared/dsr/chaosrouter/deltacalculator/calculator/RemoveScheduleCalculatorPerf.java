/*
 * Decides where an authorization's old schedule is dropped, using precomputed per-door usage data
 * instead of walking access point details. It loads the stored authorization and fetches schedule
 * details for the old schedule across the stored doors in one call. The schedule is marked removed
 * at each considered door where the stored authorization is its sole user and no access point mode
 * uses it. Control then passes on along the chain.
 */
package com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator;

import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.input.CalculatorParams;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.input.ParamKey;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.output.ResponseDelta;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.chain.CalculatorChain;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.repository.CalculatorRepository;
import com.assaabloy.shared.dsr.dao.ScheduleDetails;
import com.assaabloy.shared.dsr.model.delta.AccessPointDelta;
import com.assaabloy.shared.dsr.model.dto.ScheduleDto;
import com.assaabloy.shared.dsr.model.internal.Authorization;
import com.assaabloy.shared.dsr.model.internal.Door;

import java.util.Set;

import org.springframework.util.CollectionUtils;

public class RemoveScheduleCalculatorPerf extends AbstractCalculator {

    public RemoveScheduleCalculatorPerf(CalculatorRepository calculatorRepository) {
        super(calculatorRepository);
    }

    @Override
    public void doCalculate(CalculatorParams params, ResponseDelta calculatedDelta, CalculatorChain chain) {
        Authorization requestedAuthorization =  (Authorization) params.get(ParamKey.AUTHORIZATION);
        Authorization existingAuthorization = calculatorRepository.getAuthorizationById(requestedAuthorization.getId());
        String scheduleId = requestedAuthorization.getSchedule().getId();
        String oldScheduleId = existingAuthorization.getSchedule().getId();
        // When the schedule id is unchanged, nothing is removed at the doors the request keeps;
        // at the doors it drops, the old schedule is still a candidate for removal.
        boolean scheduleRetained = oldScheduleId.equals(scheduleId);
        // One DTO for the old schedule id is shared by the deltas of all doors it is removed from.
        ScheduleDto scheduleDto = new ScheduleDto(oldScheduleId);
        Set<String> accessPointIds = existingAuthorization.getDoors();
        // Details are fetched once for every stored door, so the loop below makes no further
        // repository calls.
        ScheduleDetails scheduleDetails = calculatorRepository.getScheduleDetailsForAccessPoints(oldScheduleId, accessPointIds);

        for(String accessPointId : accessPointIds){
            if (!scheduleRetained || !requestedAuthorization.getDoors().contains(accessPointId)){
                Set<String> scheduleAuths = scheduleDetails.getScheduleAuthorizations(accessPointId);
                Set<String> scheduleAPMs = scheduleDetails.getScheduleAccessPointModes(accessPointId);
                // Example: at a dropped door, authorizations {X} with X the stored id and no modes
                // yields removal; {X, Y}, any mode using the schedule, or an empty or null
                // authorization set keeps it.
                if(!CollectionUtils.isEmpty(scheduleAuths) && scheduleAuths.contains(existingAuthorization.getId()) && scheduleAuths.size() == 1 && CollectionUtils.isEmpty(scheduleAPMs)){
                    // The delta is looked up by a door built from the id string, since this loop
                    // only has door ids.
                    AccessPointDelta accessPointDelta = calculatedDelta.getAccessPointDeltaByAccessPoint(Door.createDoor(accessPointId));
                    accessPointDelta.addRemovedSchedule(scheduleDto);
                }
            }
        }
        // The chain continues whether or not any schedule removal was recorded.
        chain.doCalculate(params, calculatedDelta);
    }
}
