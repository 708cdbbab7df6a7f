/*
 * One shared do-nothing CalculatorChain: built once at class load, always returned by getInstance,
 * and its doCalculate leaves params and delta unchanged.
 */
package com.assaabloy.shared.dsr.chaosrouter.deltacalculator.chain;

import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.input.CalculatorParams;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.output.ResponseDelta;

public class EmptyCalculatorChain implements CalculatorChain {

    private static CalculatorChain emptyChain;

    static {
        emptyChain = new EmptyCalculatorChain();
    }

    /**
     * Private, so the static instance is the only one.
     */
    private EmptyCalculatorChain() { }

    public static CalculatorChain getInstance() {
        return emptyChain;
    }

    @Override
    public void doCalculate(CalculatorParams params, ResponseDelta calculatedDelta) {
        return;
    }
}
