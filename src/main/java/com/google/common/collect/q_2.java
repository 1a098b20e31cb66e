/*
 * Project collection checks and look-ups (Guava's CollectPreconditions and Iterables in the
 * project's form).
 */
package com.google.common.collect;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class q_2 {

    private q_2() {
    }

    /** Entries collected by a builder instance. */
    public final LinkedHashMap<Object, Object> entries = new LinkedHashMap<>();

    /** The collected entries as an unmodifiable map. */
    public Map<Object, Object> e() {
        return Collections.unmodifiableMap(entries);
    }

    /** Rejects a null key or value of a map entry. */
    public static void c(Object key, Object value) {
        if (key == null) {
            throw new NullPointerException("null key in entry: null=" + value);
        }
        if (value == null) {
            throw new NullPointerException("null value in entry: " + key + "=null");
        }
    }

    /** Rejects a negative value; returns it. */
    public static int d(int value, String name) {
        if (value < 0) {
            throw new IllegalArgumentException(name + " cannot be negative but was: " + value);
        }
        return value;
    }

    /** The first element, or defaultValue when there is none. */
    public static Object j(Iterable<?> iterable, Object defaultValue) {
        Iterator<?> iterator = iterable.iterator();
        return iterator.hasNext() ? iterator.next() : defaultValue;
    }

    /** The last element; throws NoSuchElementException when there is none. */
    public static Object k(Iterable<?> iterable) {
        if (iterable instanceof List) {
            List<?> list = (List<?>) iterable;
            if (list.isEmpty()) {
                throw new java.util.NoSuchElementException();
            }
            return list.get(list.size() - 1);
        }
        Iterator<?> iterator = iterable.iterator();
        Object last = iterator.next();
        while (iterator.hasNext()) {
            last = iterator.next();
        }
        return last;
    }
}
