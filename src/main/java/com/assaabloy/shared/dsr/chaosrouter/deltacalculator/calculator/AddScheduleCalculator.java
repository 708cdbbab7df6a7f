/*
 * Adds the requested authorization's schedule to the delta of each access point that has no
 * schedule with the same id. The access point data repository comes from the shared context or,
 * when absent, is loaded for the affected access points and stored there. Each access point's
 * current schedules are checked with an id-matching predicate. Where none matches, a ScheduleDto
 * holding only the schedule id is added. Elapsed time is then logged to PerformanceBuilder and the
 * chain continues.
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
import com.assaabloy.shared.dsr.dao.PerformanceBuilder;
import com.assaabloy.shared.dsr.model.delta.AccessPointDelta;
import com.assaabloy.shared.dsr.model.dto.ScheduleDto;
import com.assaabloy.shared.dsr.model.internal.Authorization;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.schedule.Schedule;
import com.assaabloy.stg.commons.collections.CollectionUtils;

import java.util.Set;

public class AddScheduleCalculator extends AbstractCalculator {

    public AddScheduleCalculator(CalculatorRepository calculatorRepository) {
        super(calculatorRepository);
    }

    @Override
    public void doCalculate(CalculatorParams params, ResponseDelta calculatedDelta, CalculatorChain chain) {
        long t = System.currentTimeMillis();

        Authorization requestedAuthorization = (Authorization) params.get(ParamKey.AUTHORIZATION);

        Context context = params.getContext();
        // Uses the same context key as the other calculators shown here. A repository loaded
        // earlier in the chain is reused, and one loaded here is left for later calculators.
        AccessPointDataRepository accessPointDataRepository = (AccessPointDataRepository) context.get(ContextKey.ACCESS_POINT_REPOSITORY);
        if (accessPointDataRepository == null) {
            accessPointDataRepository = calculatorRepository.getAccessPointDataRepositoryForAffectedAccessPoints(requestedAuthorization);
            context.put(ContextKey.ACCESS_POINT_REPOSITORY, accessPointDataRepository);
        }
        Schedule schedule = requestedAuthorization.getSchedule();
        Set<Door> accessPoints = requestedAuthorization.getAccessPoints();
        for (Door accessPoint : accessPoints) {
            Set<Schedule> accessPointSchedules = accessPointDataRepository.getAccessPointSchedules(accessPoint);
            // Example: D1 has schedules S1 and S2, and the authorization's schedule is S2, so
            // nothing is added for D1. D2, with only S1, gets S2 added.
            boolean isExisting = CollectionUtils.exists(accessPointSchedules, CalculatorUtil.withSameIdAs(schedule));
            if (!isExisting) {
                AccessPointDelta accessPointDelta = calculatedDelta.getAccessPointDeltaByAccessPoint(accessPoint);
                // A new DTO carrying only the schedule id is created for each access point that
                // needs the schedule.
                accessPointDelta.addAddedSchedule(new ScheduleDto(schedule.getId()));
            }
        }
        t = System.currentTimeMillis() - t;
        PerformanceBuilder.getInstance().addLog("AddScheduleCalculator", t);
        // Timing is taken before this call, so the logged time covers only this calculator and not
        // the rest of the chain.
        chain.doCalculate(params, calculatedDelta);
    }
}
