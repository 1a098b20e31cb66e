/*
 * Orders keyed, ranked, timestamped entries: rank decides only between entries with the same key,
 * and time decides otherwise. payload plays no part in the ordering.
 */
package com.pelverex.ai;

public final class SequenceKey implements Comparable {

    public final String key;
    public final byte[] payload;
    public final int       rank;
    public final long      timestamp;

    public SequenceKey(String key, byte[] payload, int rank, long timestamp) {
        this.key = key;
        this.payload = payload;
        this.rank = rank;
        this.timestamp = timestamp;
    }

    @Override
    public final int compareTo(Object other) {
        SequenceKey o = (SequenceKey) other;
        // A null other makes this instance compare greater, by returning 1.
        if (o == null) return 1;
        String myKey = key;
        String otherKey = o.key;
        // Same key: order by rank when both ranks are set and differ.
        if (myKey != null && otherKey != null && myKey.equals(otherKey)) {
            // Example: two entries with key "a", ranks 2 and 1, and timestamps 100 and 50 compare
            // by rank and give 1. If either rank is negative or the ranks are equal, they compare
            // by timestamp instead, as do entries with different or null keys.
            int myRank = rank;
            if (myRank >= 0) {
                int otherRank = o.rank;
                if (otherRank >= 0 && myRank != otherRank) {
                    return Integer.compare(myRank, otherRank);
                }
            }
        }
        // Fallback: chronological order.
        return Long.compare(timestamp, o.timestamp);
    }
}
