/*
 * Compares recording names by the timestamp string RecorderActivity returns for each one. The
 * second argument's timestamp is compared against the first's, so larger values sort earlier.
 */
package com.pelverex.ai;

import java.util.Comparator;

// Orders recording names newest first by their timestamps.
public final class RecorderSortComparator implements Comparator {
    /**
     * All three branches run the same comparison, so type does not change the order.
     */
    public final int type;
    public final RecorderActivity activity;

    public RecorderSortComparator(RecorderActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final int compare(Object first, Object second) {
        switch (this.type) {
            case 0:
                RecorderActivity recorderActivity = this.activity;
                String m1 = (String) first;
                String m2 = (String) second;
                String timestamp = recorderActivity.getTimestampForName(m1);
                // Arguments are reversed: if m1 maps to a smaller timestamp string than m2, the
                // result is positive and m2 sorts first. The comparison is lexical, so it follows
                // time order only when every timestamp string has the same fixed-width format.
                return recorderActivity.getTimestampForName(m2).compareTo(timestamp);
            case 1:
                RecorderActivity recorderActivity2 = this.activity;
                String n1 = (String) first;
                String n2 = (String) second;
                String timestamp2 = recorderActivity2.getTimestampForName(n1);
                return recorderActivity2.getTimestampForName(n2).compareTo(timestamp2);
            default:
                RecorderActivity recorderActivity3 = this.activity;
                String s1 = (String) first;
                String s2 = (String) second;
                String timestamp3 = recorderActivity3.getTimestampForName(s1);
                return recorderActivity3.getTimestampForName(s2).compareTo(timestamp3);
        }
    }
}
