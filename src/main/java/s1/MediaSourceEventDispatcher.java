/*
 * Project media source event dispatcher (ExoPlayer's MediaSourceEventListener.EventDispatcher in
 * the project's form): the window index, the media period id (null for none), the listeners with
 * the handler each is called on, and the offset in ms added to the media times. Each event is
 * posted to every listener's handler.
 */
package s1;

import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MediaSourceEventDispatcher {

    /** A listener and the handler its events are posted to. */
    public static final class ListenerAndHandler {
        public final Handler handler;
        public final MediaSourceEventListener listener;

        public ListenerAndHandler(Handler handler, MediaSourceEventListener listener) {
            this.handler = handler;
            this.listener = listener;
        }
    }

    public final int windowIndex;
    public final MediaSource.MediaPeriodId mediaPeriodId;
    public final CopyOnWriteArrayList listenerAndHandlers;
    public final long mediaTimeOffsetMs;

    public MediaSourceEventDispatcher(CopyOnWriteArrayList listenerAndHandlers, int windowIndex,
                                      MediaSource.MediaPeriodId mediaPeriodId,
                                      long mediaTimeOffsetMs) {
        this.listenerAndHandlers = listenerAndHandlers;
        this.windowIndex = windowIndex;
        this.mediaPeriodId = mediaPeriodId;
        this.mediaTimeOffsetMs = mediaTimeOffsetMs;
    }

    public void loadStarted(LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        for (Object item : listenerAndHandlers) {
            MediaSourceEventListener listener = ((ListenerAndHandler) item).listener;
            ((ListenerAndHandler) item).handler.post(() -> listener.onLoadStarted(windowIndex, mediaPeriodId, loadEventInfo, mediaLoadData));
        }
    }

    public void loadCompleted(LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        for (Object item : listenerAndHandlers) {
            MediaSourceEventListener listener = ((ListenerAndHandler) item).listener;
            ((ListenerAndHandler) item).handler.post(() -> listener.onLoadCompleted(windowIndex, mediaPeriodId, loadEventInfo, mediaLoadData));
        }
    }

    public void loadCanceled(LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        for (Object item : listenerAndHandlers) {
            MediaSourceEventListener listener = ((ListenerAndHandler) item).listener;
            ((ListenerAndHandler) item).handler.post(() -> listener.onLoadCanceled(windowIndex, mediaPeriodId, loadEventInfo, mediaLoadData));
        }
    }

    public void loadError(LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
        for (Object item : listenerAndHandlers) {
            MediaSourceEventListener listener = ((ListenerAndHandler) item).listener;
            ((ListenerAndHandler) item).handler.post(() -> listener.onLoadError(windowIndex, mediaPeriodId, loadEventInfo, mediaLoadData, error, wasCanceled));
        }
    }

    public void upstreamDiscarded(MediaLoadData mediaLoadData) {
        for (Object item : listenerAndHandlers) {
            MediaSourceEventListener listener = ((ListenerAndHandler) item).listener;
            ((ListenerAndHandler) item).handler.post(() -> listener.onUpstreamDiscarded(windowIndex, mediaPeriodId, mediaLoadData));
        }
    }

    /** The media time in ms for a time in us, offset by mediaTimeOffsetMs; C.TIME_UNSET stays unset. */
    private long mediaTimeMs(long mediaTimeUs) {
        return mediaTimeUs == C.TIME_UNSET ? C.TIME_UNSET : mediaTimeOffsetMs + mediaTimeUs / 1000;
    }

    /** Load started, with the media it is about. */
    public void loadStarted(LoadEventInfo loadEventInfo, int dataType, int trackType, Format trackFormat, int selectionReason,
                  Object selectionData, long mediaStartTimeUs, long mediaEndTimeUs) {
        loadStarted(loadEventInfo, new MediaLoadData(dataType, trackType, trackFormat, selectionReason, selectionData,
                mediaTimeMs(mediaStartTimeUs), mediaTimeMs(mediaEndTimeUs)));
    }

    /** Load completed, for data not tied to a track (track type -1, no format, unset times). */
    public void loadCompleted(LoadEventInfo loadEventInfo, int dataType) {
        loadCompleted(loadEventInfo, new MediaLoadData(dataType, -1, null, 0, null, C.TIME_UNSET, C.TIME_UNSET));
    }

    /** Load canceled, with the media it is about. */
    public void loadCanceled(LoadEventInfo loadEventInfo, int dataType, int trackType, Format trackFormat, int selectionReason,
                  Object selectionData, long mediaStartTimeUs, long mediaEndTimeUs) {
        loadCanceled(loadEventInfo, new MediaLoadData(dataType, trackType, trackFormat, selectionReason, selectionData,
                mediaTimeMs(mediaStartTimeUs), mediaTimeMs(mediaEndTimeUs)));
    }

    /** Load failed, for data not tied to a track. */
    public void loadError(LoadEventInfo loadEventInfo, int dataType, IOException error, boolean wasCanceled) {
        loadError(loadEventInfo, new MediaLoadData(dataType, -1, null, 0, null, C.TIME_UNSET, C.TIME_UNSET),
                error, wasCanceled);
    }

    public void downstreamFormatChanged(MediaLoadData mediaLoadData) {
        for (Object item : listenerAndHandlers) {
            MediaSourceEventListener listener = ((ListenerAndHandler) item).listener;
            ((ListenerAndHandler) item).handler.post(() -> listener.onDownstreamFormatChanged(windowIndex, mediaPeriodId, mediaLoadData));
        }
    }
}
