/*
 * A one-method test on a single object that returns whether it matches, so it can be written as a
 * lambda.
 */
package com.assaabloy.stg.commons.collections;

@FunctionalInterface
public interface Predicate<T> {

    boolean evaluate(T object);
}
