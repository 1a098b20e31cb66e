/*
 * Bounds of a segment layout: the start and end corner of its first (left) and second (right)
 * side. minPosition is the smallest row any corner has, where row index 0 starts.
 */
package playlist;

import bounds.RangeBounds;

public final class PlaylistInfo {
    public final RangeBounds firstStart;
    public final RangeBounds firstEnd;
    public final RangeBounds secondStart;
    public final RangeBounds secondEnd;
    public final int minPosition;

    public PlaylistInfo(RangeBounds firstStart, RangeBounds firstEnd, RangeBounds secondStart, RangeBounds secondEnd) {
        this.firstStart = firstStart;
        this.firstEnd = firstEnd;
        this.secondStart = secondStart;
        this.secondEnd = secondEnd;
        this.minPosition = (int) Math.min(firstStart.position, secondStart.position);
    }
}
