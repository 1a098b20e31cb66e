/*
 * Orders strings for SummaryCallback's name masking. Mode 17 (and any other mode) puts longer
 * strings first, so a name is replaced before a shorter name contained in it.
 */
package sorting;

import java.util.Comparator;

public final class SortComparator implements Comparator<String> {
    public final int mode;

    public SortComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public final int compare(String a, String b) {
        return Integer.compare(b.length(), a.length());
    }
}
