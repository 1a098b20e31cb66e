/*
 * Project composite media source (ExoPlayer's CompositeMediaSource in the project's form), as far
 * as its child event forwarders (ComponentHolder kind 18) use it: the source's event dispatcher
 * and its DRM event dispatcher (B.d_2 kind 2). A child's period ids, media times and window indices
 * pass unchanged unless a subclass maps them.
 */
package s1;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class CompositeMediaSource {

    public final MediaSourceEventDispatcher eventDispatcher = new MediaSourceEventDispatcher(new CopyOnWriteArrayList(), 0, null, 0L);
    public final B.d_2 drmEventDispatcher = new B.d_2(new CopyOnWriteArrayList(), 0, null, 2);

    /** A dispatcher for window 0 and the given period, sharing this source's listeners. */
    public final MediaSourceEventDispatcher createEventDispatcher(MediaSource.MediaPeriodId mediaPeriodId) {
        return new MediaSourceEventDispatcher(eventDispatcher.listenerAndHandlers, 0, mediaPeriodId, 0L);
    }

    /** The period id of this source for a child's period id; null drops the child's event. */
    public MediaSource.MediaPeriodId getMediaPeriodIdForChildMediaPeriodId(Object id, MediaSource.MediaPeriodId mediaPeriodId) {
        return mediaPeriodId;
    }

    /** The media time in ms of this source for a child's media time. */
    public long getMediaTimeForChildMediaTime(Object id, long mediaTimeMs) {
        return mediaTimeMs;
    }

    /** The window index of this source for a child's window index. */
    public int getWindowIndexForChildWindowIndex(int windowIndex, Object id) {
        return windowIndex;
    }
}
