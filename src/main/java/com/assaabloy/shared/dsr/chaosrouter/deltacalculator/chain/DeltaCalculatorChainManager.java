/*
 * Builds a calculator chain for a use case on request, using a map from calculator class to a
 * ready calculator instance. The static getCalculators creates that map, with one instance per
 * calculator class, all sharing the given repository. The constructor keeps the map along with
 * EmptyCalculatorChain's instance as the final link. getChain then reads the class list of a
 * CalculatorChainType and wraps the instances into DeltaCalculatorChain links, so calling
 * doCalculate on the result starts at the first listed calculator.
 */
package com.assaabloy.shared.dsr.chaosrouter.deltacalculator.chain;

import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.AddAuthorizationCalculator;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.AddAuthorizationCalculatorPerf;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.AddScheduleCalculator;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.AddScheduleCalculatorPerf;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.AddUserCalculator;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.AddUserCalculatorPerf;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.Calculator;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.ModifyAuthorizationCalculator;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.ModifyAuthorizationCalculatorPerf;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.ReloadAllCalculator;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.RemoveAccessPointCalculatorPerf;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.RemoveAuthorizationCalculator;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.RemoveAuthorizationCalculatorPerf;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.RemoveScheduleCalculator;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.RemoveScheduleCalculatorPerf;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.RemoveUserCalculator;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.RemoveUserCalculatorPerf;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.RemoveUserCascadingCalculator;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.RemoveUserFromAuthorizationCalculatorPerf;
import com.assaabloy.shared.dsr.chaosrouter.deltacalculator.repository.CalculatorRepository;

import java.util.HashMap;
import java.util.Map;

/**
 * Concrete type for the manager of calculator chains
 */
public class DeltaCalculatorChainManager implements CalculatorChainManager {

	/**
	 * The same calculator instances are reused by every chain this manager builds; getChain
	 * creates new links but never new calculators.
	 */
	private Map<Class<? extends Calculator>, Calculator> calculators;

	/**
	 * Every built chain ends in this link, which the last calculator of each chain receives as its
	 * next chain.
	 */
	private CalculatorChain endOfChain;

	public DeltaCalculatorChainManager(Map<Class<? extends Calculator>, Calculator> calculators) {
		this.calculators = calculators;
		this.endOfChain = EmptyCalculatorChain.getInstance();
	}

	@Override
	public CalculatorChain getChain(CalculatorChainType calculatorChainType) {

		Class<? extends Calculator>[] chainTypeCalculators = calculatorChainType.getCalculators();

		// Starting from the end link and walking the class list backwards means each new link
		// wraps the ones after it. For ADD_USER, the loop first wraps
		// ModifyAuthorizationCalculator around the end link, then AddUserCalculator around that,
		// so AddUserCalculator runs first.
		CalculatorChain currentChain = this.endOfChain;

		for (int i = chainTypeCalculators.length - 1; i >= 0; i--) {
			// A class with no entry in the map yields null here, and the DeltaCalculatorChain
			// constructor's Assert.notNull then throws an IllegalArgumentException while the chain
			// is being built.
			Calculator calculator = calculators.get(chainTypeCalculators[i]);
			currentChain = new DeltaCalculatorChain(calculator, currentChain);
		}

		// For a constant with an empty class list the loop does not run, and the end link itself
		// is returned.
		return currentChain;

	}

	/**
	 * Creates one instance of each of the 18 calculator classes, each given the same repository,
	 * which covers every class named by CalculatorChainType; a calculator class added to a chain
	 * type needs a matching put here, or building that chain fails.
	 */
	public static Map<Class<? extends Calculator>, Calculator> getCalculators(CalculatorRepository calculatorRepository) {
		Map<Class<? extends Calculator>, Calculator> calculators = new HashMap<Class<? extends Calculator>, Calculator>();
		
		calculators.put(AddScheduleCalculatorPerf.class, new AddScheduleCalculatorPerf(calculatorRepository));
		calculators.put(AddAuthorizationCalculatorPerf.class, new AddAuthorizationCalculatorPerf(calculatorRepository));
		calculators.put(ModifyAuthorizationCalculatorPerf.class, new ModifyAuthorizationCalculatorPerf(calculatorRepository));
		calculators.put(AddUserCalculatorPerf.class, new AddUserCalculatorPerf(calculatorRepository));
		calculators.put(RemoveScheduleCalculatorPerf.class, new RemoveScheduleCalculatorPerf(calculatorRepository));
		calculators.put(RemoveUserCalculatorPerf.class, new RemoveUserCalculatorPerf(calculatorRepository));
		calculators.put(RemoveAuthorizationCalculatorPerf.class, new RemoveAuthorizationCalculatorPerf(calculatorRepository));
		
		calculators.put(AddScheduleCalculator.class, new AddScheduleCalculator(calculatorRepository));
		calculators.put(AddAuthorizationCalculator.class, new AddAuthorizationCalculator(calculatorRepository));
		calculators.put(ModifyAuthorizationCalculator.class, new ModifyAuthorizationCalculator(calculatorRepository));
		calculators.put(AddUserCalculator.class, new AddUserCalculator(calculatorRepository));
		calculators.put(RemoveScheduleCalculator.class, new RemoveScheduleCalculator(calculatorRepository));
		calculators.put(RemoveUserCalculator.class, new RemoveUserCalculator(calculatorRepository));
		calculators.put(RemoveAuthorizationCalculator.class, new RemoveAuthorizationCalculator(calculatorRepository));
		
		calculators.put(RemoveUserCascadingCalculator.class, new RemoveUserCascadingCalculator(calculatorRepository));
		
		calculators.put(ReloadAllCalculator.class, new ReloadAllCalculator(calculatorRepository));
		
		calculators.put(RemoveUserFromAuthorizationCalculatorPerf.class, new RemoveUserFromAuthorizationCalculatorPerf(calculatorRepository));
		calculators.put(RemoveAccessPointCalculatorPerf.class, new RemoveAccessPointCalculatorPerf(calculatorRepository));

		return calculators;
	}

}
