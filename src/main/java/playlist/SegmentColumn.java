/*
 * Outer column of a segment layout (first or second side): its segments, one slot per row of
 * info, are kept in payload like every layout column's.
 */
package playlist;

import com.pelverex.ai.ActionHandler;

import media.MediaSegment;

public final class SegmentColumn extends ActionHandler {
    public final PlaylistInfo info;
    public final boolean isFirst;

    public SegmentColumn(PlaylistInfo info, int rows, boolean isFirst) {
        super(null, 20, null);
        this.info = info;
        this.isFirst = isFirst;
        this.payload = new MediaSegment[rows];
    }

    /** Row index of an absolute row position. */
    public final int indexOf(int position) {
        return position - info.minPosition;
    }

    /**
     * Drops the segments whose indicator value does not agree with the reference's dimensions for
     * the row they claim: rows cycle through upper row count, level and lower row count, and
     * column count (the second side is shifted by two).
     */
    public final void adjust(MediaSegment[] segments, MediaSegment reference) {
        for (int i = 0; i < segments.length; i++) {
            MediaSegment segment = segments[i];
            if (segment == null) continue;
            int indicator = segment.value % 30;
            int row = segment.position;
            if (row > reference.position) {
                segments[i] = null;
                continue;
            }
            if (!isFirst) row += 2;
            switch (row % 3) {
                case 0:
                    if (indicator * 3 + 1 != reference.upperRows) segments[i] = null;
                    break;
                case 1:
                    if (indicator / 3 != reference.level || indicator % 3 != reference.lowerRows) segments[i] = null;
                    break;
                default:
                    if (indicator + 1 != reference.size) segments[i] = null;
                    break;
            }
        }
    }
}
