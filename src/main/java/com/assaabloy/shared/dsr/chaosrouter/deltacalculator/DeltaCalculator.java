/*
 * One-method contract for every calculator here: produce a CalculatedDelta from the state each one
 * receives at construction.
 */
package com.assaabloy.shared.dsr.chaosrouter.deltacalculator;

import com.assaabloy.shared.dsr.model.delta.CalculatedDelta;

@FunctionalInterface
public interface DeltaCalculator {
    CalculatedDelta calculateDelta();
}
