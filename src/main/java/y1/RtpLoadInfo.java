/*
 * Stand-in for the RTSP module's RtpLoadInfo (ExoPlayer's RTSP module is not served here): a
 * track's loading state in its period: the track's loadable, the transport the server agreed to
 * (null until SETUP) and the track URI.
 */
package y1;

import android.net.Uri;

import com.pelverex.ai.service.ValueHolder;

import rtsp.ChannelFactory;

public final class RtpLoadInfo {

    public final RtspMediaPeriod period;
    public final RtspMediaTrack track;
    public final RtpDataLoadable loadable;
    public String transport;

    public RtpLoadInfo(RtspMediaPeriod period, RtspMediaTrack track, int trackId, ChannelFactory channelFactory) {
        this.period = period;
        this.track = track;
        ValueHolder eventListener = new ValueHolder();
        eventListener.value = this;
        this.loadable = new RtpDataLoadable(trackId, track, eventListener);
    }

    /** The URI of the track. */
    public Uri getTrackUri() {
        return track.uri;
    }
}
