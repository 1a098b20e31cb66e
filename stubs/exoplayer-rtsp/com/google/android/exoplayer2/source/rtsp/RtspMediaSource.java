/*
 * Stand-in for ExoPlayer's RtspMediaSource (not served by any registry here): the served ExoPlayer
 * 2.19.1 has no RTSP module. This is a served BaseMediaSource for the player's RTSP MediaItem, but
 * it has no RTSP client to load the stream with: preparing it never produces a timeline and the
 * player gets an RtspPlaybackException through its usual error path. Its Factory and
 * RtspPlaybackException have the RTSP module's public shape.
 */
package com.google.android.exoplayer2.source.rtsp;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;

public final class RtspMediaSource extends BaseMediaSource {
    private final MediaItem mediaItem;

    private RtspMediaSource(MediaItem mediaItem) {
        this.mediaItem = mediaItem;
    }

    @Override
    public MediaItem getMediaItem() {
        return mediaItem;
    }

    @Override
    protected void prepareSourceInternal(@Nullable TransferListener mediaTransferListener) {
    }

    @Override
    public void maybeThrowSourceInfoRefreshError() throws IOException {
        throw new RtspPlaybackException("RTSP playback is not available in this build");
    }

    @Override
    public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
        throw new IllegalStateException("RTSP playback is not available in this build");
    }

    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {
    }

    @Override
    protected void releaseSourceInternal() {
    }

    /** Makes RtspMediaSources; the settings are kept for an RTSP client this build does not have. */
    public static final class Factory {
        private long timeoutMs = 8000;
        private boolean forceUseRtpTcp;
        private boolean debugLoggingEnabled;

        public Factory setTimeoutMs(long timeoutMs) {
            this.timeoutMs = timeoutMs;
            return this;
        }

        public Factory setForceUseRtpTcp(boolean forceUseRtpTcp) {
            this.forceUseRtpTcp = forceUseRtpTcp;
            return this;
        }

        public Factory setDebugLoggingEnabled(boolean debugLoggingEnabled) {
            this.debugLoggingEnabled = debugLoggingEnabled;
            return this;
        }

        public RtspMediaSource createMediaSource(MediaItem mediaItem) {
            if (mediaItem == null || mediaItem.localConfiguration == null) {
                throw new NullPointerException("mediaItem.localConfiguration");
            }
            return new RtspMediaSource(mediaItem);
        }
    }

    /** An RTSP session or playback failure. */
    public static final class RtspPlaybackException extends IOException {
        public RtspPlaybackException(String message) {
            super(message);
        }

        public RtspPlaybackException(Throwable cause) {
            super(cause);
        }

        public RtspPlaybackException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
