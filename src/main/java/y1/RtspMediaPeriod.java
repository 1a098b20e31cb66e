/*
 * Stand-in for the RTSP module's RtspMediaPeriod (ExoPlayer's RTSP module is not served here; the
 * stand-in RtspMediaSource makes no period). The internal listener is a MultiRoleCallback whose
 * target is this period. d is the RTSP client, e the loader wrappers (one per track), h the data
 * channel factory, v whether RTP goes over the TCP control connection, q whether a position
 * discontinuity is to be reported and g(period) the listener whose target is the source's
 * timeline state (y1.RtspTimelineState). The static methods read and clear the seek positions: a the
 * pending seek, j the requested seek, c the seek kept for a TCP retry (C.TIME_UNSET when none).
 * Without an RTSP client the tracks never get a format, so the period never finishes preparing.
 */
package y1;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.rtsp.RtspMediaSource;
import com.pelverex.ai.service.ChannelManager;
import com.pelverex.ai.service.MultiRoleCallback;

import java.io.IOException;
import java.util.ArrayList;

import rtsp.ChannelFactory;

public final class RtspMediaPeriod {

    public final Handler handler;
    public final RtspClient d;
    public final ArrayList<RtspLoaderWrapper> e;
    public final ArrayList<RtpLoadInfo> selectedLoadInfos;
    public final ChannelFactory h;
    public final ChannelManager listener;
    public boolean prepared;
    public int portBindingRetryCount;
    public RtspMediaSource.RtspPlaybackException playbackException;
    public IOException preparationError;
    public boolean q;
    public boolean v;
    private long lastSeekPositionUs;
    private long pendingSeekPositionUs = C.TIME_UNSET;
    private long requestedSeekPositionUs = C.TIME_UNSET;
    private long pendingSeekPositionUsForTcpRetry = C.TIME_UNSET;
    private boolean hasSetupTracks;

    public RtspMediaPeriod(MultiRoleCallback internalListener, ChannelManager listener, String userAgent, Uri uri,
               ChannelFactory channelFactory) {
        internalListener.target = this;
        Looper looper = Looper.myLooper();
        this.handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        this.d = new RtspClient(internalListener, internalListener, userAgent, uri);
        this.e = new ArrayList<>();
        this.selectedLoadInfos = new ArrayList<>();
        this.h = channelFactory;
        this.listener = listener;
    }

    /** Sets up the selected tracks once each has its transport. */
    public void n() {
        boolean transportReady = true;
        for (int i = 0; i < selectedLoadInfos.size(); i++) {
            transportReady &= selectedLoadInfos.get(i).transport != null;
        }
        if (transportReady && !hasSetupTracks) {
            hasSetupTracks = true;
            d.setupSelectedTracks(selectedLoadInfos);
        }
    }

    /** Every track is set up: playback starts from the pending seek position, if any. */
    public void onSetupCompleted() {
        long offsetMs = 0;
        if (pendingSeekPositionUs != C.TIME_UNSET) {
            offsetMs = pendingSeekPositionUs / 1000;
        } else if (pendingSeekPositionUsForTcpRetry != C.TIME_UNSET) {
            offsetMs = pendingSeekPositionUsForTcpRetry / 1000;
        }
        d.o(offsetMs);
    }

    /**
     * Seeks to positionUs. Before anything was buffered over UDP the position is kept for the TCP
     * retry; during a pending seek only the newest position is sent.
     */
    public long X(long positionUs) {
        if (bufferedPositionUs() == 0 && !v) {
            pendingSeekPositionUsForTcpRetry = positionUs;
            return positionUs;
        }
        lastSeekPositionUs = positionUs;
        if (i(this)) {
            if (d.o == 2) {
                pendingSeekPositionUs = positionUs;
                d.seekToUs(positionUs);
            }
            return positionUs;
        }
        pendingSeekPositionUs = positionUs;
        requestedSeekPositionUs = positionUs;
        d.seekToUs(positionUs);
        return positionUs;
    }

    /** Marks the period prepared once every track's sample queue has its format; none gets one here. */
    public void maybeFinishPrepare() {
        if (prepared) {
            return;
        }
        for (int i = 0; i < e.size(); i++) {
            if (!e.get(i).canceled) {
                return;
            }
        }
        prepared = true;
    }

    /**
     * The smallest buffered position of the tracks still loading; C.TIME_END_OF_SOURCE without
     * tracks, the last seek position when none has buffered anything.
     */
    public long bufferedPositionUs() {
        if (e.isEmpty()) {
            return C.TIME_END_OF_SOURCE;
        }
        if (requestedSeekPositionUs != C.TIME_UNSET) {
            return requestedSeekPositionUs;
        }
        boolean allCanceled = true;
        long bufferedPositionUs = Long.MAX_VALUE;
        for (int i = 0; i < e.size(); i++) {
            RtspLoaderWrapper wrapper = e.get(i);
            if (!wrapper.canceled) {
                bufferedPositionUs = Math.min(bufferedPositionUs, wrapper.bufferedPositionUs());
                allCanceled = false;
            }
        }
        return allCanceled || bufferedPositionUs == Long.MIN_VALUE ? lastSeekPositionUs : bufferedPositionUs;
    }

    /** The pending seek position. */
    public static long a(RtspMediaPeriod period) {
        return period.pendingSeekPositionUs;
    }

    /** Clears the pending seek position. */
    public static void b(RtspMediaPeriod period) {
        period.pendingSeekPositionUs = C.TIME_UNSET;
    }

    /** The seek position kept for the TCP retry. */
    public static long c(RtspMediaPeriod period) {
        return period.pendingSeekPositionUsForTcpRetry;
    }

    /** Clears the seek position kept for the TCP retry. */
    public static void d(RtspMediaPeriod period) {
        period.pendingSeekPositionUsForTcpRetry = C.TIME_UNSET;
    }

    /** The listener told of the session timing. */
    public static ChannelManager g(RtspMediaPeriod period) {
        return period.listener;
    }

    /** The load infos of the selected tracks. */
    public static ArrayList<RtpLoadInfo> f(RtspMediaPeriod period) {
        return period.selectedLoadInfos;
    }

    /** Whether a seek was requested and not yet done. */
    public static boolean i(RtspMediaPeriod period) {
        return period.requestedSeekPositionUs != C.TIME_UNSET;
    }

    /** The requested seek position. */
    public static long j(RtspMediaPeriod period) {
        return period.requestedSeekPositionUs;
    }

    /** Clears the requested seek position. */
    public static void k(RtspMediaPeriod period) {
        period.requestedSeekPositionUs = C.TIME_UNSET;
    }
}
