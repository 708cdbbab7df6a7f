/*
 * Records, for each access point linked to the requested authorization's id in the access point
 * data but missing from the authorization's requested door set, that the authorization is removed
 * there, then passes control on along the chain. The access point data repository is read from the
 * shared calculation context of the params. When it is absent, it is built once from the
 * calculator repository and stored back, so later calculators that read the same context key can
 * reuse it.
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
import com.assaabloy.shared.dsr.dao.AccessPointDetail;
import com.assaabloy.shared.dsr.model.delta.AccessPointDelta;
import com.assaabloy.shared.dsr.model.dto.AuthorizationDto;
import com.assaabloy.shared.dsr.model.internal.Authorization;
import com.assaabloy.shared.dsr.model.internal.Door;

import java.util.List;
import java.util.Set;

public class RemoveAuthorizationCalculator extends AbstractCalculator {

    public RemoveAuthorizationCalculator(CalculatorRepository calculatorRepository) {
        super(calculatorRepository);
    }

    @Override
    public void doCalculate(CalculatorParams params, ResponseDelta calculatedDelta, CalculatorChain chain) {
        Authorization requestedAuthorization =  (Authorization) params.get(ParamKey.AUTHORIZATION);
        Context context = params.getContext();

        AccessPointDataRepository accessPointDataRepository = (AccessPointDataRepository) context.get(ContextKey.ACCESS_POINT_REPOSITORY);
        // Null means no earlier calculator in this run has stored a repository; putting it under
        // the key lets any later calculator that reads the same key reuse it instead of building
        // it again.
        if (accessPointDataRepository == null) {
            accessPointDataRepository = calculatorRepository.getAccessPointDataRepositoryForAffectedAccessPoints(requestedAuthorization);
            context.put(ContextKey.ACCESS_POINT_REPOSITORY, accessPointDataRepository);
        }
        // Each detail describes one access point currently linked to the authorization; the
        // requested door set is the desired state, so a detail whose access point is absent from
        // it marks a door being dropped.
        List<AccessPointDetail> accessPointDetailsByAuthorization = accessPointDataRepository.getAccessPointDetailsByAuthorization(requestedAuthorization);
        Set<Door> accessPoints = requestedAuthorization.getAccessPoints();

        for (AccessPointDetail accessPointDetail : accessPointDetailsByAuthorization) {
            if (!accessPoints.contains(accessPointDetail.getAccessPoint())) {
                AccessPointDelta accessPointDelta = calculatedDelta.getAccessPointDeltaByAccessPoint(accessPointDetail.getAccessPoint());
                // A new DTO is built from the requested authorization on each dropped door, so no
                // two deltas share one instance.
                AuthorizationDto authorizationDto = new AuthorizationDto(requestedAuthorization);
                accessPointDelta.addRemovedAuthorization(authorizationDto);
            }
        }
        // Forwarding is unconditional, so the chain continues even when no door was dropped.
        chain.doCalculate(params, calculatedDelta);

    }
}
