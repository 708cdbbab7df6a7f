/*
 * Builds the delta for removing a user with its cascading effects. It loads the User by id from
 * the repository and runs the REMOVE_USER_CASCADING chain with that user as the only parameter.
 * The chain fills a fresh ResponseCalculatedDelta, which is returned, and the total time,
 * including the repository lookup, is logged at debug level.
 */
package com.assaabloy.shared.dsr.chaosrouter.deltacalculator;

import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.input.DeltaCalculatorParams;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.input.ParamKey;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.output.ResponseCalculatedDelta;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.chain.CalculatorChain;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.chain.CalculatorChainManager;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.chain.CalculatorChainType;
import com.assaabloy.shared.dsr.dao.AccessControllerRepository;
import com.assaabloy.shared.dsr.model.delta.CalculatedDelta;
import com.assaabloy.shared.dsr.model.internal.User;

import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RemoveUserCascadingDeltaCalculator implements DeltaCalculator {
    private static final Logger LOGGER = LogManager.getLogger(RemoveUserCascadingDeltaCalculator.class);
    private CalculatorChainManager calculatorChainManager;
    /**
     * The repository is used here only to load the user; the chain does the rest of the work.
     */
    private AccessControllerRepository repository;
    private String userId;


    public RemoveUserCascadingDeltaCalculator(AccessControllerRepository repository, String userId,
                                              CalculatorChainManager calculatorChainManager) {
        this.repository = repository;
        this.userId = userId;
        this.calculatorChainManager = calculatorChainManager;
    }

    @Override
    public CalculatedDelta calculateDelta() {
        // Timing starts before getUserById, so the logged duration includes fetching the user as
        // well as running the chain.
        long startTime = System.currentTimeMillis();
        // Whatever getUserById returns is put into the parameters as is, with no check before the
        // chain runs.
        User user = repository.getUserById(userId);
        CalculatorChain chain =
                calculatorChainManager.getChain(CalculatorChainType.REMOVE_USER_CASCADING);

        HashMap<ParamKey, Object> params = new HashMap<>();
        // USER is the only key supplied to this chain.
        params.put(ParamKey.USER, user);

        DeltaCalculatorParams deltaCalculatorParams = new DeltaCalculatorParams(params);

        ResponseCalculatedDelta reponseCalculatedDelta = new ResponseCalculatedDelta();

        // The chain writes its result into the response object passed in, and that object is what
        // is returned.
        chain.doCalculate(deltaCalculatorParams, reponseCalculatedDelta);

        if (LOGGER.isDebugEnabled()) {
            // The log shows the id given to the constructor, not a value read from the loaded
            // user.
            LOGGER.debug("Calculated delta {} to remove usercascading with user id : {} | chain-name : {} takes {} ms  ",
                         reponseCalculatedDelta,
                         userId,
                         "REMOVE_USER_CASCADING",
                         (System.currentTimeMillis() - startTime));
        }
        return reponseCalculatedDelta;
    }
}
