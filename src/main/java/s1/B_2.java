/*
 * Project media source event dispatcher (ExoPlayer's MediaSourceEventListener.EventDispatcher in
 * the project's form): a the window index, b the media period id (null for none), c the listeners
 * with the handler each is called on, d the offset in ms added to the media times. Each event is
 * posted to every listener's handler: e load started, h completed, m canceled, k failed, n
 * upstream discarded, c downstream format changed.
 */
package s1;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;

import android.os.Handler;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

public final class B_2 {

    /** A listener and the handler its events are posted to. */
    public static final class ListenerAndHandler {
        public final Handler handler;
        public final C_2 listener;

        public ListenerAndHandler(Handler handler, C_2 listener) {
            this.handler = handler;
            this.listener = listener;
        }
    }

    public final int a;
    public final MediaSource.MediaPeriodId b;
    public final CopyOnWriteArrayList c;
    public final long d;

    public B_2(CopyOnWriteArrayList listenerAndHandlers, int windowIndex, MediaSource.MediaPeriodId mediaPeriodId,
               long mediaTimeOffsetMs) {
        this.c = listenerAndHandlers;
        this.a = windowIndex;
        this.b = mediaPeriodId;
        this.d = mediaTimeOffsetMs;
    }

    public void e(n loadEventInfo, MediaLoadData mediaLoadData) {
        for (Object item : c) {
            C_2 listener = ((ListenerAndHandler) item).listener;
            ((ListenerAndHandler) item).handler.post(() -> listener.z(a, b, loadEventInfo, mediaLoadData));
        }
    }

    public void h(n loadEventInfo, MediaLoadData mediaLoadData) {
        for (Object item : c) {
            C_2 listener = ((ListenerAndHandler) item).listener;
            ((ListenerAndHandler) item).handler.post(() -> listener.s(a, b, loadEventInfo, mediaLoadData));
        }
    }

    public void m(n loadEventInfo, MediaLoadData mediaLoadData) {
        for (Object item : c) {
            C_2 listener = ((ListenerAndHandler) item).listener;
            ((ListenerAndHandler) item).handler.post(() -> listener.w(a, b, loadEventInfo, mediaLoadData));
        }
    }

    public void k(n loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
        for (Object item : c) {
            C_2 listener = ((ListenerAndHandler) item).listener;
            ((ListenerAndHandler) item).handler.post(() -> listener.g(a, b, loadEventInfo, mediaLoadData, error, wasCanceled));
        }
    }

    public void n(MediaLoadData mediaLoadData) {
        for (Object item : c) {
            C_2 listener = ((ListenerAndHandler) item).listener;
            ((ListenerAndHandler) item).handler.post(() -> listener.k(a, b, mediaLoadData));
        }
    }

    /** The media time in ms for a time in us, offset by d; C.TIME_UNSET stays unset. */
    private long mediaTimeMs(long mediaTimeUs) {
        return mediaTimeUs == C.TIME_UNSET ? C.TIME_UNSET : d + mediaTimeUs / 1000;
    }

    /** Load started, with the media it is about. */
    public void l(n loadEventInfo, int dataType, int trackType, Format trackFormat, int selectionReason,
                  Object selectionData, long mediaStartTimeUs, long mediaEndTimeUs) {
        e(loadEventInfo, new MediaLoadData(dataType, trackType, trackFormat, selectionReason, selectionData,
                mediaTimeMs(mediaStartTimeUs), mediaTimeMs(mediaEndTimeUs)));
    }

    /** Load completed, for data not tied to a track (track type -1, no format, unset times). */
    public void f(n loadEventInfo, int dataType) {
        h(loadEventInfo, new MediaLoadData(dataType, -1, null, 0, null, C.TIME_UNSET, C.TIME_UNSET));
    }

    /** Load canceled, with the media it is about. */
    public void d(n loadEventInfo, int dataType, int trackType, Format trackFormat, int selectionReason,
                  Object selectionData, long mediaStartTimeUs, long mediaEndTimeUs) {
        m(loadEventInfo, new MediaLoadData(dataType, trackType, trackFormat, selectionReason, selectionData,
                mediaTimeMs(mediaStartTimeUs), mediaTimeMs(mediaEndTimeUs)));
    }

    /** Load failed, for data not tied to a track. */
    public void j(n loadEventInfo, int dataType, IOException error, boolean wasCanceled) {
        k(loadEventInfo, new MediaLoadData(dataType, -1, null, 0, null, C.TIME_UNSET, C.TIME_UNSET),
                error, wasCanceled);
    }

    public void c(MediaLoadData mediaLoadData) {
        for (Object item : c) {
            C_2 listener = ((ListenerAndHandler) item).listener;
            ((ListenerAndHandler) item).handler.post(() -> listener.p(a, b, mediaLoadData));
        }
    }
}
