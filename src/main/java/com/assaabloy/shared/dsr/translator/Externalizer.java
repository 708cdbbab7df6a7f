/*
 * A single-method contract that converts one internal value to its external form; the interface
 * sets no rule for null input.
 */
package com.assaabloy.shared.dsr.translator;

/**
 * Turns an internal object into the form the router shows to the outside.
 *
 * @param <I> the internal type
 * @param <E> the external type
 */
public interface Externalizer<I, E> {

    E externalize(I internal);
}
