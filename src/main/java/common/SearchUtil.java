/*
 * Binary search over a sorted list of comparable values.
 */
package common;

import java.util.Collections;
import java.util.List;

public final class SearchUtil {

    private SearchUtil() {
    }

    /** Index of the first element not less than value (greater than it unless inclusive), or the length. */
    public static int binarySearchCeil(long[] array, long value, boolean inclusive) {
        return com.google.android.exoplayer2.util.Util.binarySearchCeil(array, value, inclusive, false);
    }

    /**
     * Index of the last element that is less than or equal to value. When there is none, -1, or 0
     * if stayInBounds is set. Among equal elements the last one is returned, e.g. 20 in
     * [10, 20, 20, 30] gives 2.
     */
    public static int search(List list, Comparable value, boolean stayInBounds) {
        int index = Collections.binarySearch(list, value);
        if (index < 0) {
            index = -(index + 2);
        } else {
            while (index + 1 < list.size() && ((Comparable) list.get(index + 1)).compareTo(value) == 0) {
                index++;
            }
        }
        return stayInBounds ? Math.max(0, index) : index;
    }
}
