/*
 * Builder of the project's immutable map (Guava's ImmutableMap.Builder in the project's form):
 * entries are kept in order as alternating keys and values; build gives an ArrayImmutableMap.
 */
package collection;

import com.google.common.collect.ArrayImmutableMap;

import java.util.Arrays;

public final class MapBuilder {
    private Object[] alternatingKeysAndValues;
    private int size;

    public MapBuilder(int expectedSize) {
        this.alternatingKeysAndValues = new Object[expectedSize * 2];
    }

    public MapBuilder putEntry(Object key, Object value) {
        if (key == null || value == null) {
            throw new NullPointerException("null key or value: " + key + "=" + value);
        }
        if (2 * (size + 1) > alternatingKeysAndValues.length) {
            alternatingKeysAndValues = Arrays.copyOf(alternatingKeysAndValues, Math.max(4, alternatingKeysAndValues.length * 2));
        }
        alternatingKeysAndValues[2 * size] = key;
        alternatingKeysAndValues[2 * size + 1] = value;
        size++;
        return this;
    }

    public ArrayImmutableMap build() {
        return ArrayImmutableMap.create(size, alternatingKeysAndValues, this);
    }
}
