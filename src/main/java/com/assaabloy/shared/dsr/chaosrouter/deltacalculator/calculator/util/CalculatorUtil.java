package com.assaabloy.shared.dsr.chaosrouter.deltacalculator.calculator.util;

import com.assaabloy.shared.dsr.model.internal.PersistenceBase;
import com.assaabloy.stg.commons.collections.Predicate;

public class CalculatorUtil {

	private CalculatorUtil() {};

	//Lambda like construct. Marks elements in a collection as equal to the id of the referenceElement
	public static <T extends PersistenceBase> Predicate<T> withSameIdAs(final T referenceElement) {
		// A null id on referenceElement throws a NullPointerException when the predicate is
		// tested. A null id on the other element counts as not equal.
		return (other)-> referenceElement.getId().equals(other.getId());
	}
	
	//Lambda like construct. Marks elements in a collection with different id of the referenceElement
	public static <T extends PersistenceBase> Predicate<T> withDifferentIdAs(final T referenceElement) {
		return (other)-> !referenceElement.getId().equals(other.getId());
	}

}
