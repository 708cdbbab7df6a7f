/*
 * Names each use case of delta calculation and lists, in run order, the calculator classes that
 * make up its chain. The classes here are only keys: a chain manager looks each one up to find a
 * calculator instance and links them so that the first listed calculator runs first. Most use
 * cases come in a plain form and a _PERF form that lists the Perf calculator classes instead.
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

/**
 * Types for different use cases of calculator. A use case is a chain of calculators 
 * 
 * Note do not confuse this with ParamKey
 */
public enum CalculatorChainType {

	/**
	 * The order here is the run order, so swapping entries changes which calculator adds to the
	 * shared delta first.
	 */
	ADD_AUTHORIZATION(AddScheduleCalculator.class, AddUserCalculator.class, AddAuthorizationCalculator.class, ModifyAuthorizationCalculator.class),
	ADD_AUTHORIZATION_PERF(AddScheduleCalculatorPerf.class, AddUserCalculatorPerf.class,
			AddAuthorizationCalculatorPerf.class),

	ADD_ACCESSPOINT_TO_AUTHORIZATION(AddScheduleCalculator.class, AddUserCalculator.class, AddAuthorizationCalculator.class),
	ADD_ACCESSPOINT_TO_AUTHORIZATION_PERF(AddScheduleCalculatorPerf.class, AddUserCalculatorPerf.class, AddAuthorizationCalculatorPerf.class),

	/**
	 * The chain manager wraps these as AddUserCalculator -> ModifyAuthorizationCalculator -> end
	 * of chain, so the user step runs before the modify step.
	 */
	ADD_USER(AddUserCalculator.class, ModifyAuthorizationCalculator.class),
	ADD_USER_PERF(AddUserCalculatorPerf.class, ModifyAuthorizationCalculatorPerf.class),

	REMOVE_ACCESSPOINT_FROM_AUTHORIZATION(ModifyAuthorizationCalculator.class, RemoveUserCalculator.class, RemoveScheduleCalculator.class,
			RemoveAuthorizationCalculator.class),
	/**
	 * Uses RemoveAccessPointCalculatorPerf in the place where the plain form uses
	 * RemoveUserCalculator.
	 */
	REMOVE_ACCESSPOINT_FROM_AUTHORIZATION_PERF(ModifyAuthorizationCalculatorPerf.class, RemoveAccessPointCalculatorPerf.class,
			RemoveScheduleCalculatorPerf.class, RemoveAuthorizationCalculatorPerf.class),

	REMOVE_USER_FROM_AUTHORIZATION(ModifyAuthorizationCalculator.class, RemoveUserCalculator.class),
	/**
	 * Removal here is done by RemoveUserFromAuthorizationCalculatorPerf, which reads AUTHORIZATION
	 * and REMOVED_USERS and batches its lookup through getRemoveDelta.
	 */
	REMOVE_USER_FROM_AUTHORIZATION_PERF(ModifyAuthorizationCalculatorPerf.class, RemoveUserFromAuthorizationCalculatorPerf.class),

	/**
	 * Has no _PERF partner; its single calculator reads only the USER parameter.
	 */
	REMOVE_USER_CASCADING(RemoveUserCascadingCalculator.class),

	MODIFY_AUTHORIZATION(AddScheduleCalculator.class, RemoveScheduleCalculator.class, AddUserCalculator.class, RemoveUserCalculator.class,
			AddAuthorizationCalculator.class, ModifyAuthorizationCalculator.class, RemoveAuthorizationCalculator.class),
	MODIFY_AUTHORIZATION_PERF(AddScheduleCalculatorPerf.class, RemoveScheduleCalculatorPerf.class, AddUserCalculatorPerf.class,
			RemoveUserCalculatorPerf.class, AddAuthorizationCalculatorPerf.class, ModifyAuthorizationCalculatorPerf.class,
			RemoveAuthorizationCalculatorPerf.class),

	RELOAD_ACCESSPOINT(ReloadAllCalculator.class);

	/**
	 * Shared by every caller of getCalculators, since the array is returned as is; changing its
	 * contents would change every later chain built for that constant.
	 */
	private Class<? extends Calculator>[] calculators;

	/**
	 * Varargs keep the listed order, and that order becomes the order of the built chain.
	 */
	private CalculatorChainType(Class<? extends Calculator>... calculators) {
		this.calculators = calculators;
	}

	public Class<? extends Calculator>[] getCalculators() {
		return this.calculators;
	}

}
