package com.assaabloy.shared.dsr.chaosrouter.deltacalculator.chain;

/**
 * Basic type for the manager of calculator chain
 */
@FunctionalInterface
public interface CalculatorChainManager {
	
	/**
	 * In DeltaCalculatorChainManager, the returned chain runs the calculators in the order the
	 * type lists them.
	 */
	CalculatorChain getChain(CalculatorChainType calculatorType);
	
}
