/*
 * A single-method callback that CollectionUtils.forAllDo runs once per element. It returns
 * nothing, so it can act only through side effects.
 */
package com.assaabloy.stg.commons.collections;

@FunctionalInterface
public interface Closure<T> {

    void execute(T input);
}
