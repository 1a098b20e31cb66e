/*
 * Outcome of one timestamp search step: the target found (0), the position overestimated (-1) or
 * underestimated (-2), or no timestamp seen at all (-3), with the timestamp to narrow the search
 * by and the byte position to continue from.
 */
package app.media;

import com.google.android.exoplayer2.C;

public final class SeekResult {
    public static final SeekResult NOT_FOUND = new SeekResult(-3, C.TIME_UNSET, -1L);

    public final int type;
    public final long timestampToUpdate;
    public final long bytePositionToUpdate;

    public SeekResult(int type, long timestampToUpdate, long bytePositionToUpdate) {
        this.type = type;
        this.timestampToUpdate = timestampToUpdate;
        this.bytePositionToUpdate = bytePositionToUpdate;
    }
}
