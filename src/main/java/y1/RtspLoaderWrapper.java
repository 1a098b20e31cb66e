/*
 * Stand-in for the RTSP module's RtspLoaderWrapper (ExoPlayer's RTSP module is not served here):
 * one track of the period, its load info and the sample queue its samples go to, and whether the
 * load was canceled. There is no RTP receiver in this build: startLoading() starts nothing and the
 * sample queue stays empty.
 */
package y1;

import extractor.DecoderSurface;

import rtsp.ChannelFactory;

public final class RtspLoaderWrapper {

    public final RtpLoadInfo loadInfo;
    public final DecoderSurface sampleQueue;
    public boolean canceled;
    public boolean loading;

    public RtspLoaderWrapper(RtspMediaPeriod period, RtspMediaTrack track, int trackId, ChannelFactory channelFactory) {
        this.loadInfo = new RtpLoadInfo(period, track, trackId, channelFactory);
        this.sampleQueue = new DecoderSurface();
    }

    /** Starts loading the track. */
    public void startLoading() {
        loading = true;
    }

    /** Cancels the load once; a canceled wrapper stays canceled. */
    public void cancelLoad() {
        if (!canceled) {
            loadInfo.loadable.cancelLoad();
            canceled = true;
            loading = false;
        }
    }

    /** The largest timestamp queued; no sample is ever queued here. */
    public long bufferedPositionUs() {
        return Long.MIN_VALUE;
    }
}
