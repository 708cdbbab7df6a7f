/*
 * Builds the delta for reloading one access point by handing a door made from the DTO's id to the
 * RELOAD_ACCESSPOINT calculator chain. The chain writes into a ResponseCalculatedDelta created
 * here, and that same object is returned. The time the whole call takes is logged only when debug
 * logging is on.
 */
package com.assaabloy.shared.dsr.chaosrouter.deltacalculator;

import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.input.DeltaCalculatorParams;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.input.ParamKey;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.output.ResponseCalculatedDelta;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.chain.CalculatorChain;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.chain.CalculatorChainManager;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.chain.CalculatorChainType;
import com.assaabloy.shared.dsr.model.dto.AccessPointDto;
import com.assaabloy.shared.dsr.model.internal.Door;

import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReloadAllDeltaCalculator implements DeltaCalculator {
    private static final Logger LOGGER = LogManager.getLogger(ReloadAllDeltaCalculator.class);
    /**
     * Only the id of this DTO is used; no other field of it reaches the chain.
     */
    private final AccessPointDto accessPointDto;
    private CalculatorChainManager deltaCalculatorChainManager;

    public ReloadAllDeltaCalculator(CalculatorChainManager deltaCalculatorChainManager, AccessPointDto accessPointDto) {
        this.accessPointDto = accessPointDto;
        this.deltaCalculatorChainManager = deltaCalculatorChainManager;
    }

    @Override
    public ResponseCalculatedDelta calculateDelta() {
        // The start time is taken before the chain lookup, so the logged duration covers the
        // lookup, the parameter setup and the chain run.
        long startTime = System.currentTimeMillis();
        CalculatorChain chain =
                deltaCalculatorChainManager.getChain(CalculatorChainType.RELOAD_ACCESSPOINT);
        HashMap<ParamKey, Object> params = new HashMap<>();
        // The ACCESS_POINT key is the only parameter, and it holds a Door built from the id alone.
        params.put(ParamKey.ACCESS_POINT, Door.createDoor(accessPointDto.getId()));
        DeltaCalculatorParams deltaCalculatorParams = new DeltaCalculatorParams(params);
        ResponseCalculatedDelta reponseCalculatedDelta = new ResponseCalculatedDelta();
        // The chain reports its result by filling the response passed in, not by returning a
        // value.
        chain.doCalculate(deltaCalculatorParams, reponseCalculatedDelta);
        // The guard skips the elapsed-time arithmetic and the argument array when debug is off.
        if (LOGGER.isDebugEnabled()) {
            LOGGER
                    .debug("Calculated delta {} to reloadall | chain-name : {} takes {} ms  ",
                            reponseCalculatedDelta,
                            "RELOAD_ACCESSPOINT",
                            (System.currentTimeMillis() - startTime));
        }
        return reponseCalculatedDelta;
    }
}
