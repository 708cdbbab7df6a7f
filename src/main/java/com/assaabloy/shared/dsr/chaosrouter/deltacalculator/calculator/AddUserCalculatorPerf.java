/*
 * Hands the whole user-add calculation to a single repository query, getAddDelta. It only maps
 * that result onto the response delta before continuing the chain.
 */
package com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator;

import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.input.CalculatorParams;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.input.ParamKey;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.output.ResponseDelta;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.chain.CalculatorChain;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.repository.CalculatorRepository;
import com.assaabloy.shared.dsr.model.delta.AccessPointDelta;
import com.assaabloy.shared.dsr.model.dto.UserDto;
import com.assaabloy.shared.dsr.model.internal.Authorization;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.stg.commons.collections.Pair;

import java.util.List;

/**
 * Adds the users to add for an authorization, as (access point id, user id) pairs
 * delivered by the repository, to the delta of each access point.
 */
public class AddUserCalculatorPerf extends AbstractCalculator {



    public AddUserCalculatorPerf(CalculatorRepository calculatorRepository) {
        super(calculatorRepository);
    }

    @Override
    public void doCalculate(CalculatorParams params, ResponseDelta calculatedDelta, CalculatorChain chain) {
        Authorization requestedAuthorization = (Authorization) params.get(ParamKey.AUTHORIZATION);
        List<Pair<String, String>> delta = calculatorRepository.getAddDelta(requestedAuthorization);
       for(Pair<String, String> d : delta) {
           // The left value is an access point id, turned into a Door with Door.createDoor to look
           // up that point's delta. The right value is a user id. Example: pairs (D1, u1), (D1,
           // u2), (D2, u1) add u1 and u2 to D1 and u1 to D2. An empty list adds nothing.
           AccessPointDelta accessPointDelta = calculatedDelta.getAccessPointDeltaByAccessPoint(Door.createDoor(d.getLeft()));
            accessPointDelta.addAddedUser(new UserDto(d.getRight()));
       }
        chain.doCalculate(params, calculatedDelta);
    }
}
