/*
 * Project duplicate-key record (Guava's ImmutableMap.Builder.DuplicateKey in the project's form):
 * a key given twice with two values; exception() is the exception buildOrThrow throws for it.
 */
package com.google.common.collect;

public final class DuplicateKey {

    public final Object key;
    public final Object value1;
    public final Object value2;

    public DuplicateKey(Object key, Object value1, Object value2) {
        this.key = key;
        this.value1 = value1;
        this.value2 = value2;
    }

    public IllegalArgumentException exception() {
        return new IllegalArgumentException("Multiple entries with same key: " + key + "=" + value1 + " and " + key + "=" + value2);
    }
}
