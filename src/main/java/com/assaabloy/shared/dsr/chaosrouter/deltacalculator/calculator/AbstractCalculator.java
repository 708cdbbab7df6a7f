/*
 * Base for calculators that need a CalculatorRepository; it only stores the repository for
 * subclasses to query.
 */
package com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator;

import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.repository.CalculatorRepository;

public abstract class AbstractCalculator implements Calculator {

    protected final CalculatorRepository calculatorRepository;

    public AbstractCalculator(CalculatorRepository calculatorRepository) {
        this.calculatorRepository = calculatorRepository;
    }
}
