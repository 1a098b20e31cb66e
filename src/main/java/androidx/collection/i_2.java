/*
 * Project map type (not part of androidx.collection): a LongSparseArray, values keyed by long ids.
 */
package androidx.collection;

public class i_2<E> extends LongSparseArray<E> {

    public i_2() {
        super();
    }
}
