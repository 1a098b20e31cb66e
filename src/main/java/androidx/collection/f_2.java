/*
 * Project map type (not part of androidx.collection): an ArrayMap, the small-footprint Map kept
 * by the holder's kind-14 role.
 */
package androidx.collection;

public class f_2<K, V> extends ArrayMap<K, V> {

    public f_2() {
        super();
    }
}
