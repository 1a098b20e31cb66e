/*
 * Stand-in for the RTSP module's RtspLoaderWrapper (ExoPlayer's RTSP module is not served here):
 * one track of the period, its load info a and the sample queue its samples go to. d tells that
 * the load was canceled. There is no RTP receiver in this build: b() starts nothing and the sample
 * queue stays empty.
 */
package y1;

import extractor.DecoderSurface;

import rtsp.ChannelFactory;

public final class RtspLoaderWrapper {

    public final RtpLoadInfo a;
    public final DecoderSurface sampleQueue;
    public boolean d;
    public boolean loading;

    public RtspLoaderWrapper(RtspMediaPeriod period, RtspMediaTrack track, int trackId, ChannelFactory channelFactory) {
        this.a = new RtpLoadInfo(period, track, trackId, channelFactory);
        this.sampleQueue = new DecoderSurface();
    }

    /** Starts loading the track. */
    public void b() {
        loading = true;
    }

    /** Cancels the load once; a canceled wrapper stays canceled. */
    public void cancelLoad() {
        if (!d) {
            a.loadable.cancelLoad();
            d = true;
            loading = false;
        }
    }

    /** The largest timestamp queued; no sample is ever queued here. */
    public long bufferedPositionUs() {
        return Long.MIN_VALUE;
    }
}
