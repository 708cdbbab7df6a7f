package com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.input;

/**
 * Contains input parameter types for calculators
 * 
 *  Note do not confuse this with CalculatorChainType
 */
public enum ParamKey {
	
	/*authorization entity*/
	AUTHORIZATION,

	/*user entity*/
	USER,
	
	/*access point entity*/
	ACCESS_POINT,
	
	/*List of removed users*/
	REMOVED_USERS,

	/*List of removed access point*/
	REMOVED_ACCESS_POINTS

}
