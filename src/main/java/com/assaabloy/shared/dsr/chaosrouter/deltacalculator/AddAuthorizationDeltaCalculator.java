/*
 * Computes the delta for a newly added authorization by running the ADD_AUTHORIZATION_PERF
 * calculator chain with that authorization as its only parameter. Unlike the add-users and
 * add-access-points calculators, it passes the authorization itself rather than a modified copy,
 * because nothing is added to it first. The filled ResponseCalculatedDelta is returned with its
 * concrete type, and the time taken is logged at debug level.
 */
package com.assaabloy.shared.dsr.chaosrouter.deltacalculator;

import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.input.DeltaCalculatorParams;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.input.ParamKey;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.output.ResponseCalculatedDelta;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.chain.CalculatorChain;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.chain.CalculatorChainManager;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.chain.CalculatorChainType;
import com.assaabloy.shared.dsr.model.internal.Authorization;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AddAuthorizationDeltaCalculator implements DeltaCalculator {

    private static final Logger LOGGER = LogManager.getLogger(AddAuthorizationDeltaCalculator.class);

    private final CalculatorChainManager deltaCalculatorChainManager;

    private final Authorization authorization;

    public AddAuthorizationDeltaCalculator(
            CalculatorChainManager deltaCalculatorChainManager,
            Authorization authorization) {
        this.authorization = authorization;
        this.deltaCalculatorChainManager = deltaCalculatorChainManager;
    }

    @Override
    public ResponseCalculatedDelta calculateDelta() {
        long startTime = System.currentTimeMillis();

        CalculatorChain chain = deltaCalculatorChainManager.getChain(CalculatorChainType.ADD_AUTHORIZATION_PERF);

        Map<ParamKey, Object> params = new HashMap<>(1);
        params.put(ParamKey.AUTHORIZATION, authorization);

        DeltaCalculatorParams deltaCalculatorParams = new DeltaCalculatorParams(params);
        final ResponseCalculatedDelta reponseCalculatedDelta = new ResponseCalculatedDelta();
        // The chain writes its results into this object in place, and it is returned unchanged
        // afterwards.
        chain.doCalculate(deltaCalculatorParams, reponseCalculatedDelta);


        if (LOGGER.isDebugEnabled()) {
            // The chain name here is a literal, so it must be kept in step with the constant
            // passed to getChain above.
            LOGGER.debug("Calculated delta {} to add authorization id : {} | chain-name : {} takes {} ms  ",
                    reponseCalculatedDelta, authorization.getId(), "ADD_AUTHORIZATION_PERF", System.currentTimeMillis() - startTime);
        }

        return reponseCalculatedDelta;
    }


}
