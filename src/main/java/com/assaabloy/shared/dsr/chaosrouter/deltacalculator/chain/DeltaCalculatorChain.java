package com.assaabloy.shared.dsr.chaosrouter.deltacalculator.chain;

import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.Calculator;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.input.CalculatorParams;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.output.ResponseDelta;
import com.assaabloy.shared.dsr.model.util.EqualsSupport;

import org.springframework.util.Assert;

/**
 * Concrete type of calculator chain. Each object is aware of a calculator and another link in the chain (Basically like a chain)
 */
public class DeltaCalculatorChain extends EqualsSupport implements CalculatorChain {
	
	private Calculator calculator;
	
	private CalculatorChain nextChain;

	public DeltaCalculatorChain(Calculator calculator, CalculatorChain chain) {
		// Both must be non-null, or Assert throws IllegalArgumentException. The last link gets an
		// empty chain rather than null, so a calculator can always call the next link.
		Assert.notNull(calculator);
		Assert.notNull(chain);
		this.calculator = calculator;
		this.nextChain = chain;
	}


	@Override
	public void doCalculate(CalculatorParams params, ResponseDelta calculatedDelta) {
		// The calculator decides whether the chain goes on. Later links run only if it calls the
		// chain it is given.
		this.calculator.doCalculate(params, calculatedDelta, this.nextChain );
		
	}

}
