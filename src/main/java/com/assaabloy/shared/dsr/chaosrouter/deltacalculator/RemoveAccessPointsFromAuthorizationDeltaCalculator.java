/*
 * Computes the delta for taking a set of doors out of an authorization by running the
 * REMOVE_ACCESSPOINT_FROM_AUTHORIZATION_PERF chain. The doors are removed from the object returned
 * by getCopy, not from the authorization held in the field. The chain gets both that trimmed
 * authorization and the removed door ids, and it fills a fresh ResponseCalculatedDelta. That
 * response is returned, and the elapsed time is logged at debug level.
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

public class RemoveAccessPointsFromAuthorizationDeltaCalculator implements DeltaCalculator {
    private static final Logger LOGGER = LogManager.getLogger(RemoveAccessPointsFromAuthorizationDeltaCalculator.class);

    private final Authorization authorization;
    private final Set<String> accessPointToBeRemoved;
    private final CalculatorChainManager calculatorChainManager;

    public RemoveAccessPointsFromAuthorizationDeltaCalculator(CalculatorChainManager calculatorChainManager,
                                                              Authorization authorization,
                                                              Set<String> accessPointToBeRemoved) {
        this.authorization = authorization;
        this.accessPointToBeRemoved = accessPointToBeRemoved;
        this.calculatorChainManager = calculatorChainManager;
    }

    @Override
    public CalculatedDelta calculateDelta() {
        long startTime = System.currentTimeMillis();
        // removeDoors runs on the getCopy result rather than on the field, so the field stays as
        // it was given; the debug log later reads its id from the field.
        Authorization authorizationParam = authorization.getCopy();
        authorizationParam.removeDoors(accessPointToBeRemoved);

        // The chain is looked up on every call, not held in a field.
        CalculatorChain chain =
                calculatorChainManager.getChain(CalculatorChainType.REMOVE_ACCESSPOINT_FROM_AUTHORIZATION_PERF);

        // The guard avoids building the concatenated message, and with it the chain's string form,
        // when debug is off.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Chain which will be executed is : " + chain);
        }

        // The initial capacity is 2 because exactly two keys are put below.
        Map<ParamKey, Object> params = new HashMap<>(2);
        // Under AUTHORIZATION the chain sees the authorization as it is after the removal, and
        // under REMOVED_ACCESS_POINTS it sees the ids that were taken out, so calculators can use
        // both the remaining doors and the removed ones.
        params.put(ParamKey.AUTHORIZATION, authorizationParam);
        params.put(ParamKey.REMOVED_ACCESS_POINTS, accessPointToBeRemoved);

        DeltaCalculatorParams deltaCalculatorParams = new DeltaCalculatorParams(params);

        ResponseCalculatedDelta reponseCalculatedDelta = new ResponseCalculatedDelta();

        chain.doCalculate(deltaCalculatorParams, reponseCalculatedDelta);

        if (LOGGER.isDebugEnabled()) {
            // The count logged is the size of the removed-id set, for example 3 when three door
            // ids were passed in.
            LOGGER.debug("Calculated delta {} to remove no of accesspoints : {} from authorization id : {} | "
                         + "chain-name : {} takes {} ms  ",
                         reponseCalculatedDelta,
                         accessPointToBeRemoved.size(),
                         authorization.getId(),
                         "REMOVE_ACCESSPOINT_FROM_AUTHORIZATION_PERF",
                         (System.currentTimeMillis() - startTime));
        }

        return reponseCalculatedDelta;
    }
}
