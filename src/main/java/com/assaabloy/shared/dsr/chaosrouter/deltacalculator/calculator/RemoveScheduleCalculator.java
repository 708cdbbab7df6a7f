/*
 * Finds access points where the schedule of the stored authorization with the requested id should
 * be removed, records that in the response delta and hands on to the chain. For each access point
 * linked to the authorization, the stored copy with the same id is located. Its schedule becomes a
 * candidate when the door is dropped, or when the door stays but the schedule id changes. A
 * candidate is removed only if no other authorization at that door uses the schedule and no access
 * point mode there refers to it. The access point data repository is shared through the params
 * context and built on first use.
 */
package com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator;

import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.context.Context;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.context.ContextKey;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.input.CalculatorParams;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.input.ParamKey;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.output.ResponseDelta;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.util.CalculatorUtil;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.chain.CalculatorChain;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.repository.AccessPointDataRepository;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.repository.CalculatorRepository;
import com.assaabloy.shared.dsr.dao.AccessPointDetail;
import com.assaabloy.shared.dsr.model.delta.AccessPointDelta;
import com.assaabloy.shared.dsr.model.dto.ScheduleDto;
import com.assaabloy.shared.dsr.model.internal.Authorization;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.schedule.Schedule;
import com.assaabloy.stg.commons.collections.CollectionUtils;

import java.util.List;
import java.util.Set;

public class RemoveScheduleCalculator extends AbstractCalculator {

    public RemoveScheduleCalculator(CalculatorRepository calculatorRepository) {
        super(calculatorRepository);
    }

    @Override
    public void doCalculate(CalculatorParams params, ResponseDelta calculatedDelta, CalculatorChain chain) {
        Authorization requestedAuthorization =  (Authorization) params.get(ParamKey.AUTHORIZATION);
        Context context = params.getContext();

        // The helper methods below read the repository from the context again, so it must be
        // stored here before they run.
        AccessPointDataRepository accessPointDataRepository = (AccessPointDataRepository) context.get(ContextKey.ACCESS_POINT_REPOSITORY);
        if (accessPointDataRepository == null) {
            accessPointDataRepository = calculatorRepository.getAccessPointDataRepositoryForAffectedAccessPoints(requestedAuthorization);
            context.put(ContextKey.ACCESS_POINT_REPOSITORY, accessPointDataRepository);
        }
        List<AccessPointDetail> accessPointDetailsByAuthorization = accessPointDataRepository.getAccessPointDetailsByAuthorization(requestedAuthorization);
        Set<Door> accessPoints = requestedAuthorization.getAccessPoints();

        for (AccessPointDetail accessPointDetail : accessPointDetailsByAuthorization) {
            // Null means none of this access point's authorizations has the requested id, and the
            // access point is skipped entirely.
            Authorization existingAuthorization = (Authorization) CollectionUtils.find(accessPointDetail.getAuthorizations(), CalculatorUtil.withSameIdAs(requestedAuthorization));
            if(existingAuthorization != null){
                Schedule existingSchedule = existingAuthorization.getSchedule();
                Schedule newSchedule = requestedAuthorization.getSchedule();
                // Kept door: only a changed schedule id makes the old schedule a candidate.
                // Dropped door: the old schedule is always a candidate, even when the id is
                // unchanged.
                if (accessPoints.contains(accessPointDetail.getAccessPoint())){
                    if(!newSchedule.getId().equals(existingSchedule.getId())) {
                        getAccessPointDelta(calculatedDelta, params, existingSchedule, accessPointDetail.getAccessPoint());
                    }
                } else {
                    getAccessPointDelta(calculatedDelta, params, existingSchedule, accessPointDetail.getAccessPoint());
                }
            }
        }
        chain.doCalculate(params, calculatedDelta);

    }

    /**
     * Adds the existing schedule's id as a removed schedule on the door's delta unless the
     * schedule is still in use at that door; returns the updated delta, or null when nothing was
     * added.
     */
    private AccessPointDelta getAccessPointDelta(ResponseDelta calculatedDelta, CalculatorParams params, Schedule existingSchedule, Door accessPoint) {

        Authorization requestedAuthorization =  (Authorization) params.get(ParamKey.AUTHORIZATION);
        Context context = params.getContext();
        // Read from the context rather than passed in, so this relies on doCalculate having stored
        // the repository first.
        AccessPointDataRepository accessPointDataRepository = (AccessPointDataRepository) context.get(ContextKey.ACCESS_POINT_REPOSITORY);

        if (!verifySchedule(requestedAuthorization, accessPointDataRepository, existingSchedule, accessPoint)) {
            AccessPointDelta accessPointDelta = calculatedDelta.getAccessPointDeltaByAccessPoint(accessPoint);
            accessPointDelta.addRemovedSchedule(new ScheduleDto(existingSchedule.getId()));
            return accessPointDelta;
        }
        return null;
    }

    /**
     * True when the schedule is still needed at the door: first by any authorization other than
     * the requested one, then by an access point mode. The mode lookup runs only when the
     * authorization check finds nothing.
     */
    private boolean verifySchedule(Authorization requestedAuthorization, AccessPointDataRepository accessPointDataRepository, Schedule existingSchedule, Door accessPoint) {

        boolean isScheduleExistForOtherAuthorization = verifyWithAuthorizations(accessPointDataRepository, accessPoint, requestedAuthorization, existingSchedule);
        if(isScheduleExistForOtherAuthorization){
            return true;
        }
        boolean isScheduleExistForAcessPointMode = verifyWithAccessPointModes(accessPointDataRepository, accessPoint, existingSchedule);
        return isScheduleExistForAcessPointMode;
    }

    private boolean verifyWithAuthorizations(AccessPointDataRepository accessPointDataRepository, Door accessPoint, Authorization authorization, Schedule schedule) {
        // Example: authorizations with ids {7, 9} using the schedule at this door and requested id
        // 7 give true, because 9 differs; a set holding only 7, or an empty set, gives false.
        Set<Authorization> authorizations = accessPointDataRepository.getAuthorizationsByAccessPointAndSchedule(accessPoint, schedule);
        boolean isScheduleExistForOtherAuthorization = false;
        for (Authorization auth : authorizations) {
            if(!auth.getId().equals(authorization.getId())){
                isScheduleExistForOtherAuthorization = true;
                break;
            }
        }
        return isScheduleExistForOtherAuthorization;
    }

    private boolean verifyWithAccessPointModes(AccessPointDataRepository accessPointDataRepository, Door accessPoint, Schedule schedule) {
        // Schedules are compared by id, so a different instance with the same id still counts as a
        // match and keeps the schedule.
        Set<Schedule> schedulesUsedByAccessPointModes = accessPointDataRepository.getAccessPointSchedulesUsedByAccessPointMode(accessPoint);
        boolean isScheduleExistForAcessPointMode = false;
        for (Schedule accessPointModeSchedule : schedulesUsedByAccessPointModes) {
            if(accessPointModeSchedule.getId().equals(schedule.getId())){
                isScheduleExistForAcessPointMode = true;
                break;
            }
        }
        return isScheduleExistForAcessPointMode;
    }

}
