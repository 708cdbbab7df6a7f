/*
 * Walks a collection in its iteration order and applies a Predicate, Closure or Transformer to
 * each element; only exists and find stop early. A null collection counts as empty, but a null
 * predicate, closure or transformer is not checked and fails as soon as an element is reached.
 */
package com.assaabloy.stg.commons.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Typed collection helpers. A null collection is treated as empty.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static <T> boolean exists(Collection<? extends T> collection, Predicate<? super T> predicate) {
        if (collection != null) {
            for (T element : collection) {
                if (predicate.evaluate(element)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the first element the predicate accepts, or null when none does.
     */
    public static <T> T find(Collection<? extends T> collection, Predicate<? super T> predicate) {
        if (collection != null) {
            for (T element : collection) {
                // find returns null both when nothing matches and when the matching element is
                // itself null; exists tells these two cases apart.
                if (predicate.evaluate(element)) {
                    return element;
                }
            }
        }
        return null;
    }

    public static <T> void forAllDo(Collection<? extends T> collection, Closure<? super T> closure) {
        if (collection != null) {
            for (T element : collection) {
                closure.execute(element);
            }
        }
    }

    /**
     * Returns a new list with the transformer's output for each element, in iteration order. The
     * given collection is not changed.
     */
    public static <I, O> List<O> transform(Collection<? extends I> collection, Transformer<? super I, ? extends O> transformer) {
        // The list is sized to the input up front. A null input gives a new, empty, modifiable
        // list rather than null.
        List<O> result = new ArrayList<>(collection == null ? 0 : collection.size());
        if (collection != null) {
            for (I element : collection) {
                // Null outputs from the transformer are kept, so the result always has exactly one
                // entry per input element.
                result.add(transformer.transform(element));
            }
        }
        return result;
    }
}
