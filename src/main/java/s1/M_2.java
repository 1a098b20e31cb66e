/*
 * Project progressive media period (ExoPlayer's ProgressiveMediaPeriod in the project's form), as
 * far as the seek-map task uses it: q the ICY headers read from the stream (null when none), x the
 * seek map, y the duration in us, z whether the length is unknown, E whether the length is known
 * from the data, A the data type used for load events, g the listener told of the new source
 * info, u whether the period was released. The extraction and preparation belong to the subclass.
 */
package s1;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.metadata.icy.IcyHeaders;

public abstract class M_2 {

    /** Told when the period knows its duration and seekability. */
    public interface Listener {

        void v(long durationUs, boolean isSeekable, boolean isLive);
    }

    public Listener g;
    public IcyHeaders q;
    public boolean u;
    public SeekMap x;
    public long y = C.TIME_UNSET;
    public boolean z;
    public int A = 1;
    public boolean E;

    /** Finishes preparing once the seek map and the track formats are known. */
    public abstract void k();
}
