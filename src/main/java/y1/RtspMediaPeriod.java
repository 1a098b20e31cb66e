/*
 * Stand-in for the RTSP module's RtspMediaPeriod (ExoPlayer's RTSP module is not served here; the
 * stand-in RtspMediaSource makes no period). The internal listener is a MultiRoleCallback whose
 * target is this period; getListener(period) gives the listener whose target is the source's
 * timeline state (RtspTimelineState). The static methods read and clear the seek positions: the
 * pending seek, the requested seek and the seek kept for a TCP retry (C.TIME_UNSET when none).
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
    public final RtspClient rtspClient;
    public final ArrayList<RtspLoaderWrapper> rtspLoaderWrappers;
    public final ArrayList<RtpLoadInfo> selectedLoadInfos;
    public final ChannelFactory rtpDataChannelFactory;
    public final ChannelManager listener;
    public boolean prepared;
    public int portBindingRetryCount;
    public RtspMediaSource.RtspPlaybackException playbackException;
    public IOException preparationError;
    public boolean notifyDiscontinuity;
    public boolean isUsingRtpTcp;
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
        this.rtspClient = new RtspClient(internalListener, internalListener, userAgent, uri);
        this.rtspLoaderWrappers = new ArrayList<>();
        this.selectedLoadInfos = new ArrayList<>();
        this.rtpDataChannelFactory = channelFactory;
        this.listener = listener;
    }

    /** Sets up the selected tracks once each has its transport. */
    public void maybeSetupTracks() {
        boolean transportReady = true;
        for (int i = 0; i < selectedLoadInfos.size(); i++) {
            transportReady &= selectedLoadInfos.get(i).transport != null;
        }
        if (transportReady && !hasSetupTracks) {
            hasSetupTracks = true;
            rtspClient.setupSelectedTracks(selectedLoadInfos);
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
        rtspClient.startPlayback(offsetMs);
    }

    /**
     * Seeks to positionUs. Before anything was buffered over UDP the position is kept for the TCP
     * retry; during a pending seek only the newest position is sent.
     */
    public long seekToUs(long positionUs) {
        if (bufferedPositionUs() == 0 && !isUsingRtpTcp) {
            pendingSeekPositionUsForTcpRetry = positionUs;
            return positionUs;
        }
        lastSeekPositionUs = positionUs;
        if (isSeekPending(this)) {
            if (rtspClient.rtspState == 2) {
                pendingSeekPositionUs = positionUs;
                rtspClient.seekToUs(positionUs);
            }
            return positionUs;
        }
        pendingSeekPositionUs = positionUs;
        requestedSeekPositionUs = positionUs;
        rtspClient.seekToUs(positionUs);
        return positionUs;
    }

    /** Marks the period prepared once every track's sample queue has its format; none gets one here. */
    public void maybeFinishPrepare() {
        if (prepared) {
            return;
        }
        for (int i = 0; i < rtspLoaderWrappers.size(); i++) {
            if (!rtspLoaderWrappers.get(i).canceled) {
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
        if (rtspLoaderWrappers.isEmpty()) {
            return C.TIME_END_OF_SOURCE;
        }
        if (requestedSeekPositionUs != C.TIME_UNSET) {
            return requestedSeekPositionUs;
        }
        boolean allCanceled = true;
        long bufferedPositionUs = Long.MAX_VALUE;
        for (int i = 0; i < rtspLoaderWrappers.size(); i++) {
            RtspLoaderWrapper wrapper = rtspLoaderWrappers.get(i);
            if (!wrapper.canceled) {
                bufferedPositionUs = Math.min(bufferedPositionUs, wrapper.bufferedPositionUs());
                allCanceled = false;
            }
        }
        return allCanceled || bufferedPositionUs == Long.MIN_VALUE ? lastSeekPositionUs : bufferedPositionUs;
    }

    /** The pending seek position. */
    public static long getPendingSeekPositionUs(RtspMediaPeriod period) {
        return period.pendingSeekPositionUs;
    }

    /** Clears the pending seek position. */
    public static void clearPendingSeekPositionUs(RtspMediaPeriod period) {
        period.pendingSeekPositionUs = C.TIME_UNSET;
    }

    /** The seek position kept for the TCP retry. */
    public static long getPendingSeekPositionUsForTcpRetry(RtspMediaPeriod period) {
        return period.pendingSeekPositionUsForTcpRetry;
    }

    /** Clears the seek position kept for the TCP retry. */
    public static void clearPendingSeekPositionUsForTcpRetry(RtspMediaPeriod period) {
        period.pendingSeekPositionUsForTcpRetry = C.TIME_UNSET;
    }

    /** The listener told of the session timing. */
    public static ChannelManager getListener(RtspMediaPeriod period) {
        return period.listener;
    }

    /** The load infos of the selected tracks. */
    public static ArrayList<RtpLoadInfo> getSelectedLoadInfos(RtspMediaPeriod period) {
        return period.selectedLoadInfos;
    }

    /** Whether a seek was requested and not yet done. */
    public static boolean isSeekPending(RtspMediaPeriod period) {
        return period.requestedSeekPositionUs != C.TIME_UNSET;
    }

    /** The requested seek position. */
    public static long getRequestedSeekPositionUs(RtspMediaPeriod period) {
        return period.requestedSeekPositionUs;
    }

    /** Clears the requested seek position. */
    public static void clearRequestedSeekPositionUs(RtspMediaPeriod period) {
        period.requestedSeekPositionUs = C.TIME_UNSET;
    }
}
