/*
 * Computes the delta for a modified authorization by running the MODIFY_AUTHORIZATION_PERF
 * calculator chain instead of working out the change itself. calculateDelta puts the result of
 * authorization.getCopy() under ParamKey.AUTHORIZATION and lets the chain fill an empty
 * ResponseCalculatedDelta. It then returns that same object.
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Delta calculator for modify authorization
 */
public class ModifyAuthorizationDeltaCalculator implements DeltaCalculator {

    private static final Logger LOGGER = LogManager.getLogger(ModifyAuthorizationDeltaCalculator.class);
    /**
     * Must be non-null when calculateDelta runs, because getCopy is called on it.
     */
    private final Authorization authorization;

    private final CalculatorChainManager deltaCalculatorChainManager;

    /**
     * Constructor
     * @param deltaCalculatorChainManager deltaCalculatorChainManager
     * @param authorization authorization to be modified
     */
    public ModifyAuthorizationDeltaCalculator(CalculatorChainManager deltaCalculatorChainManager, Authorization authorization) {
        this.authorization = authorization;
        this.deltaCalculatorChainManager = deltaCalculatorChainManager;
    }

    @Override
    public CalculatedDelta calculateDelta() {
        long startTime = System.currentTimeMillis();
        // The chain receives the result of getCopy, not the held authorization, while the logged
        // id is read from the held one.
        Authorization authorizationParam = authorization.getCopy();
        CalculatorChain chain = deltaCalculatorChainManager.getChain(CalculatorChainType.MODIFY_AUTHORIZATION_PERF);
        // Only one parameter is passed, so the map is sized for a single entry.
        Map<ParamKey, Object> params = new HashMap<>(1);
        params.put(ParamKey.AUTHORIZATION, authorizationParam);
        DeltaCalculatorParams deltaCalculatorParams = new DeltaCalculatorParams(params);

        ResponseCalculatedDelta reponseCalculatedDelta = new ResponseCalculatedDelta();
        // The delta returned below is the object the chain fills in during this call.
        chain.doCalculate(deltaCalculatorParams, reponseCalculatedDelta);
        if (LOGGER.isDebugEnabled()) {
            // The chain name is logged as a literal, so it must be changed together with the
            // CalculatorChainType passed to getChain. The elapsed time covers the copy, the chain
            // lookup and the calculation.
            LOGGER.debug("Calculated delta {} to modify authorization id : {} | chain-name : {} takes {} ms  ",
                         reponseCalculatedDelta, authorization.getId(), "MODIFY_AUTHORIZATION_PERF",
                         (System.currentTimeMillis() - startTime));
        }
        return reponseCalculatedDelta;
    }
}
