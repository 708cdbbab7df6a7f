/*
 * Computes the delta for removing a list of users from an authorization by handing the work to a
 * calculator chain. calculateDelta removes the users from the object returned by
 * authorization.getCopy(), then passes that authorization and the original list of removed users
 * to the REMOVE_USER_FROM_AUTHORIZATION_PERF chain. The chain fills a fresh
 * ResponseCalculatedDelta, which is then returned. Elapsed time is logged at debug level only.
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
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RemoveUsersFromAuthorizationDeltaCalculator implements DeltaCalculator {
    private static final Logger LOGGER = LogManager.getLogger(RemoveUsersFromAuthorizationDeltaCalculator.class);

    private final CalculatorChainManager calculatorChainManager;
    private final Authorization authorization;
    private final List<String> usersToBeRemoved;

    public RemoveUsersFromAuthorizationDeltaCalculator(
            CalculatorChainManager calculatorChainManager, Authorization authorization, List<String> usersToBeRemoved) {
        this.authorization = authorization;
        this.usersToBeRemoved = usersToBeRemoved;
        this.calculatorChainManager = calculatorChainManager;
    }

    @Override
    public CalculatedDelta calculateDelta() {
        long startTime = System.currentTimeMillis();
        // Users are removed from the result of getCopy() rather than by calling removeUsers on the
        // authorization field itself.
        Authorization authorizationParam = authorization.getCopy();
        authorizationParam.removeUsers(usersToBeRemoved);
        CalculatorChain chain = calculatorChainManager.getChain(CalculatorChainType.REMOVE_USER_FROM_AUTHORIZATION_PERF);
        // Two entries are stored, hence the initial capacity of 2: AUTHORIZATION is the
        // authorization with the users already removed, and REMOVED_USERS is the list that was
        // removed.
        Map<ParamKey, Object> params = new HashMap<>(2);
        params.put(ParamKey.AUTHORIZATION, authorizationParam);
        params.put(ParamKey.REMOVED_USERS, usersToBeRemoved);
        DeltaCalculatorParams deltaCalculatorParams = new DeltaCalculatorParams(params);
        ResponseCalculatedDelta reponseCalculatedDelta = new ResponseCalculatedDelta();

        // The chain returns nothing and writes into reponseCalculatedDelta, so the object passed
        // here is the result.
        chain.doCalculate(deltaCalculatorParams, reponseCalculatedDelta);

        // The guard skips building the log arguments, including the size call, when debug is off.
        // The chain name is a literal string and must be kept in step with the CalculatorChainType
        // requested above.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(
                    "Calculated delta {} to remove no of users : {} from authorization id : {} | chain-name : {} takes {} ms  ",
                    reponseCalculatedDelta, usersToBeRemoved.size(), authorization.getId(), "REMOVE_USER_FROM_AUTHORIZATION_PERF",  System.currentTimeMillis() - startTime);
        }
        return reponseCalculatedDelta;
    }
}
