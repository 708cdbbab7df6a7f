/*
 * Computes the delta for granting more users an existing authorization. It copies the
 * authorization, then adds each new user id to the copy both as an AuthorizationUser and in the
 * copy's set of new users. It then runs the ADD_USER_PERF calculator chain on that copy. The chain
 * fills a ResponseCalculatedDelta, which is returned, and the duration is logged at debug level.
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
import com.assaabloy.shared.dsr.model.internal.AuthorizationUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AddUsersToAuthorizationDeltaCalculator implements DeltaCalculator {
    private final static Logger LOGGER = LogManager.getLogger(AddUsersToAuthorizationDeltaCalculator.class);
    private final List<String> userIds;
    private final Authorization authorization;
    private final CalculatorChainManager calculatorChainManager;


    public AddUsersToAuthorizationDeltaCalculator(
            CalculatorChainManager calculatorChainManager,
            List<String> userIds,
            Authorization authorization) {
        this.userIds = userIds;
        this.authorization = authorization;
        this.calculatorChainManager = calculatorChainManager;
    }

    @Override
    public CalculatedDelta calculateDelta() {
        long startTime = System.currentTimeMillis();
        // Only the copy receives the new users; the authorization passed in is not given them
        // here.
        Authorization authorizationParam = authorization.getCopy();

        List<AuthorizationUser> users = new ArrayList<>();
        for (String id : userIds) {
            // Each new user starts with the authorization's use count, read from the original
            // rather than the copy. An empty userIds list still runs the chain, with no users
            // added.
            users.add(new AuthorizationUser(id, authorization.getUseCount()));
        }

        // Users are added twice: as AuthorizationUser entries here and as a set of ids flagged as
        // new on the next line. A repeated id appears once in the set but once per occurrence in
        // the list given to addUsers.
        authorizationParam.addUsers(users);
        authorizationParam.addNewUsers(new HashSet<>(userIds));

        // gets the PERF delta calculator chain
        CalculatorChain chain = calculatorChainManager.getChain(CalculatorChainType.ADD_USER_PERF);

        Map<ParamKey, Object> params = new HashMap<>(1);
        params.put(ParamKey.AUTHORIZATION, authorizationParam);
        DeltaCalculatorParams deltaCalculatorParams = new DeltaCalculatorParams(params);
        final ResponseCalculatedDelta reponseCalculatedDelta = new ResponseCalculatedDelta();
        chain.doCalculate(deltaCalculatorParams, reponseCalculatedDelta);


        // userIds.size() counts the requested ids, repeats included, and the elapsed time covers
        // the copy, the user setup and the chain run.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(
                    "Calculated delta {} to add no of users : {} to authorization id : {} | chain-name : {} takes {} ms  ",
                        reponseCalculatedDelta, userIds.size(), authorization.getId(),
                    "ADD_USER_PERF", System.currentTimeMillis() - startTime);
        }

        return reponseCalculatedDelta;
    }
}
