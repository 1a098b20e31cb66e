/*
 * Project helper (Guava's ImmutableCollection.Builder.expandedCapacity, which Guava keeps
 * package-private): the capacity a builder's growing array moves to.
 */
package com.google.common.collect;

public final class BuilderCapacity {

    private BuilderCapacity() {
    }

    /** The capacity to grow to: about 1.5 times the old one, at least minCapacity. */
    public static int expandedCapacity(int oldCapacity, int minCapacity) {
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
}
