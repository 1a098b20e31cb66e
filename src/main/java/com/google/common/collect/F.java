/*
 * Project immutable list (Guava's ImmutableList in the project's form): a read-only random-access
 * list. j copies a collection, l an array, n is the empty list; b is the empty iterator.
 */
package com.google.common.collect;

import java.util.AbstractList;
import java.util.Collection;
import java.util.Collections;
import java.util.RandomAccess;

public abstract class F<E> extends AbstractList<E> implements RandomAccess {

    /** The empty iterator. */
    public static final D_2 b = new D_2(Collections.emptyList(), 0);

    F() {
    }

    /** An immutable copy of the collection. */
    public static <E> F<E> j(Collection<? extends E> items) {
        if (items instanceof F) {
            return (F<E>) items;
        }
        return new V_2<>(ImmutableList.copyOf(items).toArray());
    }

    /** An immutable copy of the array. */
    public static <E> V_2<E> l(Object[] items) {
        return items.length == 0 ? (V_2<E>) V_2.e : new V_2<>(ImmutableList.copyOf(items).toArray());
    }

    /** The empty list. */
    public static <E> F<E> n() {
        return (F<E>) V_2.e;
    }
}
