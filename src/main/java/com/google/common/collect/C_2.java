/*
 * Project immutable-list builder (Guava's ImmutableList.Builder in the project's form); d builds.
 */
package com.google.common.collect;

import java.util.Arrays;

public final class C_2<E> {

    private Object[] contents;
    private int size;

    public C_2() {
        this(4);
    }

    public C_2(int initialCapacity) {
        contents = new Object[initialCapacity];
    }

    /** The capacity to grow to: about 1.5 times the old one, at least minCapacity. */
    public static int f(int oldCapacity, int minCapacity) {
        if (minCapacity < 0) {
            throw new AssertionError("cannot store more than MAX_VALUE elements");
        }
        int newCapacity = oldCapacity + (oldCapacity >> 1) + 1;
        if (newCapacity < minCapacity) {
            newCapacity = Integer.highestOneBit(minCapacity - 1) << 1;
        }
        if (newCapacity < 0) {
            newCapacity = Integer.MAX_VALUE;
        }
        return newCapacity;
    }

    /** Adds an element (not null). */
    public C_2<E> a(E element) {
        if (element == null) {
            throw new NullPointerException("at index " + size);
        }
        if (contents.length < size + 1) {
            contents = Arrays.copyOf(contents, f(contents.length, size + 1));
        }
        contents[size++] = element;
        return this;
    }

    /** Adds an element, as a does. */
    public C_2<E> b(E element) {
        return a(element);
    }

    /** The list built so far. */
    public V_2<E> d() {
        return size == 0 ? (V_2<E>) V_2.e : new V_2<>(Arrays.copyOf(contents, size));
    }
}
