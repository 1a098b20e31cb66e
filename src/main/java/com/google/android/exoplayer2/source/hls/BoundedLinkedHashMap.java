/*
 * Project class (not part of ExoPlayer): a small insertion-ordered map that keeps at most
 * initialCapacity - 1 entries, dropping the eldest when one more is put (TaskDispatcher kind 21
 * makes one for 4 entries).
 */
package com.google.android.exoplayer2.source.hls;

import java.util.LinkedHashMap;
import java.util.Map;

public final class BoundedLinkedHashMap extends LinkedHashMap<Object, Object> {

    private final int maxSize;

    public BoundedLinkedHashMap(int initialCapacity, float loadFactor, boolean accessOrder) {
        super(initialCapacity, loadFactor, accessOrder);
        this.maxSize = initialCapacity - 1;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
        return size() > maxSize;
    }
}
