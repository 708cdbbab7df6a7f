/*
 * Adds the requested authorization to each of its access points that lacks it, using one
 * repository query instead of per-access-point lookups. getAllAuthorizationsForAccessPoints is
 * queried with the authorization's doors and maps each access point id to the ids of the
 * authorizations already there. One AuthorizationDto is built before the loop, and the same
 * instance is added to every access point that needs it.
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

import java.util.Map;
import java.util.Set;

import org.springframework.util.CollectionUtils;

public class AddAuthorizationCalculatorPerf extends AbstractCalculator {

    public AddAuthorizationCalculatorPerf(CalculatorRepository calculatorRepository) {
        super(calculatorRepository);
    }

    @Override
    public void doCalculate(CalculatorParams params, ResponseDelta calculatedDelta, CalculatorChain chain) {
        Authorization requestedAuthorization = (Authorization) params.get(ParamKey.AUTHORIZATION);
        AuthorizationDto authorizationDto = new AuthorizationDto(requestedAuthorization);
        Set<Door> accessPoints = requestedAuthorization.getAccessPoints();
        Map<String, Set<String>> allAuthorizationsForAccessPoints = calculatorRepository.getAllAuthorizationsForAccessPoints(requestedAuthorization.getDoors());
        for (Door accessPoint : accessPoints) {
            // A null or empty set counts as not holding the authorization. Example: the map is {D1
            // -> {A1, A7}} and A7 is requested, so D1 is skipped. D2 has no entry, so A7 is added
            // to D2's delta.
            Set<String> authIds = allAuthorizationsForAccessPoints.get(accessPoint.getId());
            if (!CollectionUtils.isEmpty(authIds) && authIds.contains(requestedAuthorization.getId())) {
                continue;// NO MORE CALCULATION NEEDED WHEN ALREADY PART OF AUTHORIZATION
            }
            AccessPointDelta accessPointDelta = calculatedDelta.getAccessPointDeltaByAccessPoint(accessPoint);
            accessPointDelta.addAddedAuthorization(authorizationDto);
        }
        // No timing is recorded here; the chain continues with the same params and delta.
        chain.doCalculate(params, calculatedDelta);
    }
}
