/*
 * Size-bounded cache that drops the least recently used entry first: a reads a key, b stores a
 * value under a key.
 */
package androidx.collection;

import android.util.LruCache;

public class j_2 extends LruCache<Object, Object> {
    public j_2(int maxSize) {
        super(maxSize);
    }

    public final Object a(Object key) {
        return get(key);
    }

    public final Object b(Object key, Object value) {
        return put(key, value);
    }
}
