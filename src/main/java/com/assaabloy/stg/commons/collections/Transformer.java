/*
 * A one-method mapping from one input to one output, so it can be written as a lambda.
 */
package com.assaabloy.stg.commons.collections;

@FunctionalInterface
public interface Transformer<I, O> {

    O transform(I input);
}
