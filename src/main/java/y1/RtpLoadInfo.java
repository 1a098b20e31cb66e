/*
 * Stand-in for the RTSP module's RtpLoadInfo (ExoPlayer's RTSP module is not served here): a
 * track's loading state in the period d. b is the track's loadable, c the transport the server
 * agreed to (null until SETUP) and a() the track URI.
 */
package y1;

import android.net.Uri;

import com.pelverex.ai.service.ValueHolder;

import rtsp.ChannelFactory;

public final class RtpLoadInfo {

    public final RtspMediaPeriod d;
    public final RtspMediaTrack track;
    public final RtpDataLoadable b;
    public String c;

    public RtpLoadInfo(RtspMediaPeriod period, RtspMediaTrack track, int trackId, ChannelFactory channelFactory) {
        this.d = period;
        this.track = track;
        ValueHolder eventListener = new ValueHolder();
        eventListener.value = this;
        this.b = new RtpDataLoadable(trackId, track, eventListener);
    }

    /** The URI of the track. */
    public Uri a() {
        return track.uri;
    }
}
