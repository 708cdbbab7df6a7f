/*
 * Holds per-chain values in a HashMap keyed by ContextKey; get returns null for an absent key, and
 * put returns the value it replaced, or null.
 */
package com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.context;

import java.util.HashMap;
import java.util.Map;

/**
 * Context used across calculators in the calculation chain.
 */
public abstract class Context {

	private Map<ContextKey, Object> context = new HashMap<ContextKey, Object>(); 

	protected Context() {}
	
	public Object get(ContextKey key) {
		return this.context.get(key);
	}

	public Object put(ContextKey key, Object value) {
		return this.context.put(key, value);
	}


}
