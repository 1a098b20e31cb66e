/*
 * Project array-backed immutable list (Guava's RegularImmutableList in the project's form). e is the
 * empty list.
 */
package com.google.common.collect;

public final class V_2<E> extends F<E> {

    /** The empty list. */
    public static final V_2 e = new V_2<>(new Object[0]);

    private final Object[] items;

    V_2(Object[] items) {
        this.items = items;
    }

    @Override
    @SuppressWarnings("unchecked")
    public E get(int index) {
        return (E) items[index];
    }

    @Override
    public int size() {
        return items.length;
    }
}
