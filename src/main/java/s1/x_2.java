/*
 * Project media period id (ExoPlayer's MediaSource.MediaPeriodId in the project's form): the
 * library's id, equal to another when the period uid, ad indices and window sequence number are.
 */
package s1;

import com.google.android.exoplayer2.source.MediaPeriodId;

public final class x_2 extends MediaPeriodId {

    public x_2(Object periodUid, long windowSequenceNumber) {
        super(periodUid, windowSequenceNumber);
    }
}
