/*
 * Project collection checks (Guava's CollectPreconditions, which Guava keeps package-private, in
 * the project's form).
 */
package com.google.common.collect;

import java.util.Collections;
import java.util.LinkedHashMap;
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
    public static void checkEntryNotNull(Object key, Object value) {
        if (key == null) {
            throw new NullPointerException("null key in entry: null=" + value);
        }
        if (value == null) {
            throw new NullPointerException("null value in entry: " + key + "=null");
        }
    }

    /** Rejects a negative value; returns it. */
    public static int checkNonnegative(int value, String name) {
        if (value < 0) {
            throw new IllegalArgumentException(name + " cannot be negative but was: " + value);
        }
        return value;
    }
}
