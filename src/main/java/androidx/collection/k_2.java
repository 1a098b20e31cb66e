/*
 * Project map type (not part of androidx.collection): a SimpleArrayMap, the small-footprint map
 * the font loader, permission table and component registry keep.
 */
package androidx.collection;

public class k_2<K, V> extends SimpleArrayMap<K, V> {

    public k_2() {
        super();
    }

    public k_2(int capacity) {
        super(capacity);
    }
}
