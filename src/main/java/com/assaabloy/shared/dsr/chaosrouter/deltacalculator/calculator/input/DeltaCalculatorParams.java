package com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.input;

import java.util.Map;

/**
 * Base Type for parameter input for delta calculator
 * 
 */
public class DeltaCalculatorParams extends CalculatorParams {

	/**
	 * Concrete params for a chain. CalculatorParams wraps the given map read-only.
	 */
	public DeltaCalculatorParams(Map<ParamKey, Object> params) {
		super(params);
	}
	
}
