/*
 * For access points removed from an authorization, asks the calculator repository which of the
 * authorization's users should be removed from each one. Those users are recorded as removed on
 * each access point's delta, and then the chain continues.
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RemoveAccessPointCalculatorPerf extends AbstractCalculator {

    public RemoveAccessPointCalculatorPerf(CalculatorRepository calculatorRepository) {
        super(calculatorRepository);
    }

    @Override
    public void doCalculate(CalculatorParams params, ResponseDelta calculatedDelta, CalculatorChain chain) {
        Authorization requestedAuthorization = (Authorization) params.get(ParamKey.AUTHORIZATION);
        // Unchecked cast; the params are expected to hold a set of access point id strings under
        // this key.
        Set<String> removedAccessPointIds = (Set<String>) params.get(ParamKey.REMOVED_ACCESS_POINTS);
        Set<String> userIds = requestedAuthorization.getUsers();
        // Keys are access point ids and values are user ids; for example, {"D1": {"u1","u2"}}
        // leads to two removed-user DTOs on D1.
        Map<String, Set<String>> delta = calculatorRepository.getRemoveDelta(removedAccessPointIds, userIds);
        for (Map.Entry<String, Set<String>> entry : delta.entrySet()) {
            String key = entry.getKey();
            List<UserDto> userToBeRemoved = new ArrayList<>();
            for (String value : entry.getValue()) {
                userToBeRemoved.add(new UserDto(value));
            }
            // Door.createDoor(key) builds a door from the id alone, which is enough to look up
            // that access point's delta.
            AccessPointDelta accessPointDelta = calculatedDelta.getAccessPointDeltaByAccessPoint(Door.createDoor(key));
            accessPointDelta.addAllRemovedUser(userToBeRemoved);
        }
        chain.doCalculate(params, calculatedDelta);
    }
}
