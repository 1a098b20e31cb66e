/*
 * Project progressive media period (ExoPlayer's ProgressiveMediaPeriod in the project's form), as
 * far as the seek-map task uses it: the ICY headers read from the stream (null when none), the
 * seek map, the duration in us, whether the stream is live (its length unknown), whether the length
 * is known from the data, the data type used for load events, the listener told of the new source
 * info, and whether the period was released. The extraction and preparation belong to the
 * subclass.
 */
package s1;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.metadata.icy.IcyHeaders;

public abstract class ProgressiveMediaPeriod {

    /** Told when the period knows its duration and seekability. */
    public interface Listener {

        void onSourceInfoRefreshed(long durationUs, boolean isSeekable, boolean isLive);
    }

    public Listener listener;
    public IcyHeaders icyHeaders;
    public boolean released;
    public SeekMap seekMap;
    public long durationUs = C.TIME_UNSET;
    public boolean isLive;
    public int dataType = 1;
    public boolean isLengthKnown;

    /** Finishes preparing once the seek map and the track formats are known. */
    public abstract void maybeFinishPrepare();
}
