/*
 * Single-method contract shared by the delta calculators: each one adds its changes to the
 * response delta and is given the chain so it can pass control onward.
 */
package com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator;

import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.input.CalculatorParams;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.output.ResponseDelta;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.chain.CalculatorChain;

@FunctionalInterface
public interface Calculator {
    void doCalculate(CalculatorParams params, ResponseDelta calculatedDelta, CalculatorChain chain);
}
