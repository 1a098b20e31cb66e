/*
 * Comparator whose order is chosen by the kind fixed at construction. Kind 5 orders LyricLine rows
 * by their start time, earliest first.
 */
package comparators;

import com.pelverex.ai.util.LyricLine;

import java.util.Comparator;

public final class SelectorComparator implements Comparator {
    public final int kind;

    public SelectorComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object first, Object second) {
        switch (this.kind) {
            default:
                return Integer.compare(((LyricLine) first).timeMs, ((LyricLine) second).timeMs);
        }
    }
}
