/*
 * Computes the delta for giving an authorization extra access points. It runs the
 * ADD_ACCESSPOINT_TO_AUTHORIZATION_PERF calculator chain on a copy of the authorization with the
 * new doors added. The chain reads its input from a parameter map and writes into a
 * ResponseCalculatedDelta, which is returned. The time taken is logged at debug level.
 */
package com.assaabloy.shared.dsr.chaosrouter.deltacalculator;

import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.input.DeltaCalculatorParams;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.input.ParamKey;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.output.ResponseCalculatedDelta;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.chain.CalculatorChain;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.chain.CalculatorChainManager;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.chain.CalculatorChainType;
import com.assaabloy.shared.dsr.model.delta.CalculatedDelta;
import com.assaabloy.shared.dsr.model.internal.Authorization;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AddAccessPointsToAuthorizationDeltaCalculator implements DeltaCalculator {
    private final static Logger LOGGER = LogManager.getLogger(AddAccessPointsToAuthorizationDeltaCalculator.class);
    private final Authorization authorization;
    private final Set<String> newAccessPointIds;
    private final CalculatorChainManager calculatorChainManager;


    public AddAccessPointsToAuthorizationDeltaCalculator(
            CalculatorChainManager calculatorChainManager,
            Authorization authorization,
            Set<String> newAccessPointIds) {
        this.authorization = authorization;
        this.newAccessPointIds = newAccessPointIds;
        this.calculatorChainManager = calculatorChainManager;
    }
 
    @Override
    public CalculatedDelta calculateDelta() {
        long startTime = System.currentTimeMillis();
        // addDoors is applied to the copy, not to the authorization passed in, so the chain sees
        // old and new doors together.
        Authorization authorizationParam = authorization.getCopy();
        authorizationParam.addDoors(newAccessPointIds);
        
        // gets the PERF delta calculator chain
        CalculatorChain chain = calculatorChainManager.getChain(CalculatorChainType.ADD_ACCESSPOINT_TO_AUTHORIZATION_PERF);

        // The chain's only input is the authorization under ParamKey.AUTHORIZATION, and the
        // capacity of 1 matches that single entry.
        Map<ParamKey, Object> params = new HashMap<>(1);
        params.put(ParamKey.AUTHORIZATION, authorizationParam);
        DeltaCalculatorParams deltaCalculatorParams = new DeltaCalculatorParams(params);
        // Starts empty and is filled in place by the chain; this same object is the method's
        // result.
        final ResponseCalculatedDelta reponseCalculatedDelta = new ResponseCalculatedDelta();
        chain.doCalculate(deltaCalculatorParams, reponseCalculatedDelta);


        // The guard skips the argument array and the second clock read when debug is off. The
        // elapsed time covers copying, chain lookup and calculation; newAccessPointIds.size()
        // counts the requested ids, not the doors that actually changed.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(
                    "Calculated delta {} to add no of accesspoints : {} to authorization id : {} | chain-name : {} takes {} ms  ",
                        reponseCalculatedDelta, newAccessPointIds.size(), authorization.getId(),
                    "ADD_ACCESSPOINT_TO_AUTHORIZATION_PERF", System.currentTimeMillis() - startTime);
        }

        return reponseCalculatedDelta;
    }

}
