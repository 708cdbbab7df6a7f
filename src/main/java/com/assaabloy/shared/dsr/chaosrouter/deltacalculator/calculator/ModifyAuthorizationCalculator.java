/*
 * For each access point of the requested authorization, finds the authorization with the same id
 * among those the access point already holds. If that authorization's types, schedule id or users
 * differ from the request, the requested authorization is recorded as modified on that access
 * point's delta. The access point data repository is shared with other calculators through
 * ContextKey.ACCESS_POINT_REPOSITORY and is built only when absent. The calculator's own elapsed
 * time is logged before control passes down the chain.
 */
package com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator;

import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.context.Context;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.context.ContextKey;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.input.CalculatorParams;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.input.ParamKey;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.output.ResponseDelta;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.chain.CalculatorChain;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.repository.AccessPointDataRepository;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.repository.CalculatorRepository;
import com.assaabloy.shared.dsr.dao.PerformanceBuilder;
import com.assaabloy.shared.dsr.model.delta.AccessPointDelta;
import com.assaabloy.shared.dsr.model.dto.AuthorizationDto;
import com.assaabloy.shared.dsr.model.internal.Authorization;
import com.assaabloy.shared.dsr.model.internal.Door;

import java.util.Collection;
import java.util.Set;

public class ModifyAuthorizationCalculator extends AbstractCalculator {
    public ModifyAuthorizationCalculator(CalculatorRepository calculatorRepository) {
        super(calculatorRepository);
    }

    @Override
    public void doCalculate(CalculatorParams params, ResponseDelta calculatedDelta, CalculatorChain chain) {
        // Start time in milliseconds; the difference taken after the loop covers repository setup
        // and all comparisons, but not the rest of the chain.
        long t = System.currentTimeMillis();
        Authorization requestedAuthorization = (Authorization) params.get(ParamKey.AUTHORIZATION);
        Context context = params.getContext();

        AccessPointDataRepository accessPointDataRepository = (AccessPointDataRepository) context.get(ContextKey.ACCESS_POINT_REPOSITORY);
        if (accessPointDataRepository == null) {
            accessPointDataRepository = calculatorRepository.getAccessPointDataRepositoryForAffectedAccessPoints(requestedAuthorization);
            context.put(ContextKey.ACCESS_POINT_REPOSITORY, accessPointDataRepository);
        }

        Set<Door> accessPoints = requestedAuthorization.getAccessPoints();
        for (Door accessPoint : accessPoints) {
            // Access points that do not yet hold an authorization with the requested id get
            // nothing from this loop.
            Collection<Authorization> authorizations = accessPointDataRepository.allAuthorizationsForAccessPoint(accessPoint);
            for (Authorization authorization : authorizations) {
                if (authorization.getId().equals(requestedAuthorization.getId())) {
                    Authorization existingAuthorization = authorization;
                    // Types are compared as sets by checking containment both ways, so {A} against
                    // {A,B} counts as a change, while the same members in any order do not.
                    boolean typeChange = !(existingAuthorization.getAuthorizationTypes().containsAll(requestedAuthorization.getAuthorizationTypes())) ||
                            !requestedAuthorization.getAuthorizationTypes().containsAll(existingAuthorization.getAuthorizationTypes());
                    // Only schedule ids are compared, not the rest of the schedule objects.
                    boolean scheduleChange = !existingAuthorization.getSchedule().getId().equals(requestedAuthorization.getSchedule().getId());
                    boolean userChanged = !(existingAuthorization.getUsers().containsAll(requestedAuthorization.getUsers())) ||
                            !requestedAuthorization.getUsers().containsAll(existingAuthorization.getUsers());

                    if (typeChange || scheduleChange || userChanged) {
                        AccessPointDelta accessPointDelta = calculatedDelta.getAccessPointDeltaByAccessPoint(accessPoint);
                        AuthorizationDto authorizationDto = new AuthorizationDto(requestedAuthorization);
                        accessPointDelta.addModifiedAuthorization(authorizationDto);
                    }
                    // Stops at the first authorization with a matching id, so an access point
                    // receives at most one modified entry from this calculator.
                    break;
                }
            }
        }
        t = System.currentTimeMillis() - t;
        // The log entry is written before the chain call, so time spent in later calculators is
        // excluded.
        PerformanceBuilder.getInstance().addLog("ModifyAuthorizationCalculator",t);
        chain.doCalculate(params, calculatedDelta);
    }
}
