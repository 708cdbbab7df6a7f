package com.assaabloy.shared.dsr.chaosrouter.deltacalculator.chain;

import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.input.CalculatorParams;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.output.ResponseDelta;

/**
 * Basic type for a chain of Calculators
 * 
 * The implementation need to "chain" the calculators between them so that they can manipulate the calculated delta.
 */
@FunctionalInterface
public interface CalculatorChain {
	
	/**
	 * Every link works on the same params and the same delta object. The result is built up in
	 * place rather than returned.
	 */
	void doCalculate(CalculatorParams params, ResponseDelta calculatedDelta);

}
