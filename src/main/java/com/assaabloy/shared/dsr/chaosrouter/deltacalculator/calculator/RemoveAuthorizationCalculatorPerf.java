/*
 * Computes removed-authorization deltas by comparing door sets directly. It loads the stored
 * authorization by the requested id and marks it removed at every stored door the request no
 * longer lists. No access point data repository or shared context is touched, and control then
 * passes on along the chain.
 */
package com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator;

import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.input.CalculatorParams;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.input.ParamKey;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.output.ResponseDelta;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.chain.CalculatorChain;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.repository.CalculatorRepository;
import com.assaabloy.shared.dsr.model.delta.AccessPointDelta;
import com.assaabloy.shared.dsr.model.dto.AuthorizationDto;
import com.assaabloy.shared.dsr.model.internal.Authorization;
import com.assaabloy.shared.dsr.model.internal.Door;

import java.util.Set;

public class RemoveAuthorizationCalculatorPerf extends AbstractCalculator {

    public RemoveAuthorizationCalculatorPerf(CalculatorRepository calculatorRepository) {
        super(calculatorRepository);
    }

    @Override
    public void doCalculate(CalculatorParams params, ResponseDelta calculatedDelta, CalculatorChain chain) {
        Authorization requestedAuthorization =  (Authorization) params.get(ParamKey.AUTHORIZATION);
        Authorization existingAuthorization = calculatorRepository.getAuthorizationById(requestedAuthorization.getId());
        Set<Door> accessPoints = requestedAuthorization.getAccessPoints();
        // One DTO, built from the stored authorization rather than the request, is shared by the
        // delta of every affected door.
        AuthorizationDto authorizationDto = new AuthorizationDto(existingAuthorization);
        // Example: stored doors {A, B, C} and requested doors {A, C} give a removal entry only at
        // B; identical sets give none, and doors only in the request are never visited.
        for (Door accessPoint : existingAuthorization.getAccessPoints()) {
            if (!accessPoints.contains(accessPoint)) {
                AccessPointDelta accessPointDelta = calculatedDelta.getAccessPointDeltaByAccessPoint(accessPoint);
                accessPointDelta.addRemovedAuthorization(authorizationDto);
            }
        }
        chain.doCalculate(params, calculatedDelta);
    }
}
