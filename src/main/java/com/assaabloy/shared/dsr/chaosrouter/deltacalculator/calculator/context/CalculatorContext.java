package com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.context;

/**
 * Context used across calculators in the calculation chain.
 */
public class CalculatorContext extends Context {

}
