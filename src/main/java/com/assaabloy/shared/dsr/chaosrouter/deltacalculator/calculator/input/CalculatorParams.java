package com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.input;

import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.context.CalculatorContext;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.context.Context;

import java.util.Collections;
import java.util.Map;

/**
 * Base Type for parameter input for calculator
 * 
 * It is not recommended to use this directly
 */
public abstract class CalculatorParams {

	private final Map<ParamKey, Object> params;
	
	/*calculator context used across a calculation chain*/
	private final Context context = new CalculatorContext();
	
	protected CalculatorParams(Map<ParamKey, Object> params) {
		// This is a read-only view, so calculators cannot change the params. Later changes the
		// caller makes to the map still show through.
		this.params = Collections.unmodifiableMap(params);
	}
	
	/**
	 * Any key that is not a ParamKey, or was never given, returns null.
	 */
	public Object get(Object key) {
		return this.params.get(key);
	}
	
	public Context getContext() {
		return this.context;
	}


}
