/*
 * Orders frame sizes by area, so the largest size compares greatest.
 */
package camera.selector;

import camera.params.Size2;

import java.util.Comparator;

public final class ComparatorHolder {
    public static final Comparator<Size2> INSTANCE = new Comparator<Size2>() {
        @Override
        public int compare(Size2 first, Size2 second) {
            return Long.compare((long) first.width * first.height, (long) second.width * second.height);
        }
    };

    private ComparatorHolder() {
    }
}
