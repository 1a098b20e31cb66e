/*
 * Project immutable map (Guava's RegularImmutableMap in the project's form): keys and values kept
 * alternately in one array. EMPTY is the empty map; create builds one from a builder's array.
 */
package com.google.common.collect;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Read-only map whose get scans the pair array linearly with equals, one comparison per entry;
 * iteration returns entries in array order.
 */
public final class ArrayImmutableMap<K, V> extends AbstractMap<K, V> {

    /** The empty map. */
    public static final ArrayImmutableMap EMPTY = new ArrayImmutableMap<>(new Object[0], 0);

    /** key0, value0, key1, value1, ... */
    private final Object[] alternatingKeysAndValues;
    /**
     * Number of key-value pairs; the array holds 2 * size slots and only those are read.
     */
    private final int size;

    /**
     * Keeps the given array itself, so callers hand over an array they no longer change.
     */
    private ArrayImmutableMap(Object[] alternatingKeysAndValues, int size) {
        this.alternatingKeysAndValues = alternatingKeysAndValues;
        this.size = size;
    }

    /**
     * The map of the first size entries of the alternating array; a key given twice keeps its
     * last value. The builder is not read.
     */
    public static <K, V> ArrayImmutableMap<K, V> create(int size, Object[] alternatingKeysAndValues, Object builder) {
        if (size == 0) {
            // Every empty result is the shared EMPTY instance, whatever the array holds.
            return (ArrayImmutableMap<K, V>) EMPTY;
        }
        // A LinkedHashMap merges duplicates while keeping first-seen order: pairs
        // (a,1),(b,2),(a,3) give a=3 then b=2, size 2.
        java.util.LinkedHashMap<Object, Object> unique = new java.util.LinkedHashMap<>();
        for (int i = 0; i < size; i++) {
            Object key = alternatingKeysAndValues[2 * i];
            Object value = alternatingKeysAndValues[2 * i + 1];
            // A null key or value throws NullPointerException before any map is built.
            q_2.checkEntryNotNull(key, value);
            unique.put(key, value);
        }
        // Sized to the merged pairs, so duplicates and any slots past size in the builder's array
        // are dropped.
        Object[] array = new Object[unique.size() * 2];
        int index = 0;
        for (Map.Entry<Object, Object> entry : unique.entrySet()) {
            array[index++] = entry.getKey();
            array[index++] = entry.getValue();
        }
        return new ArrayImmutableMap<>(array, unique.size());
    }

    @Override
    public V get(Object key) {
        // A null key returns null instead of throwing; null keys cannot be stored anyway.
        if (key == null) {
            return null;
        }
        for (int i = 0; i < size; i++) {
            if (key.equals(alternatingKeysAndValues[2 * i])) {
                return (V) alternatingKeysAndValues[2 * i + 1];
            }
        }
        return null;
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return new AbstractSet<Entry<K, V>>() {
            @Override
            public Iterator<Entry<K, V>> iterator() {
                return new Iterator<Entry<K, V>>() {
                    private int index;

                    @Override
                    public boolean hasNext() {
                        return index < size;
                    }

                    @Override
                    public Entry<K, V> next() {
                        // Past the last pair next throws, as the Iterator contract requires.
                        if (!hasNext()) {
                            throw new NoSuchElementException();
                        }
                        K key = (K) alternatingKeysAndValues[2 * index];
                        V value = (V) alternatingKeysAndValues[2 * index + 1];
                        index++;
                        // Entries are SimpleImmutableEntry, so setValue on them throws
                        // UnsupportedOperationException.
                        return new SimpleImmutableEntry<>(key, value);
                    }
                };
            }

            @Override
            public int size() {
                return size;
            }
        };
    }

    /**
     * Writes throw. AbstractMap's remove of a present key and clear of a non-empty map also throw,
     * through the iterator's default remove.
     */
    @Override
    public V put(K key, V value) {
        throw new UnsupportedOperationException();
    }
}
