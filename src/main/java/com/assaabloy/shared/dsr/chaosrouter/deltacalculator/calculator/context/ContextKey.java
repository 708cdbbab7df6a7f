package com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.context;

/**
 * Contains context keys for context used in calculation chain
 */
public enum ContextKey {
	
	/*unique key for access point repository*/
	ACCESS_POINT_REPOSITORY,

	/*unique key for access point detail*/
	DOOR_DETAIL

}
