/*
 * Stand-in for the RTSP module's RtspMediaTrack (ExoPlayer's RTSP module is not served here): one
 * track of an RTSP session; uri is the track's control URI, taken from the media description's
 * "control" attribute and resolved against the session URI.
 */
package y1;

import android.net.Uri;

public final class RtspMediaTrack {

    public final Uri uri;

    public RtspMediaTrack(MediaDescription mediaDescription, Uri sessionUri) {
        this.uri = trackUri(sessionUri, mediaDescription.attributes.get("control"));
    }

    private static Uri trackUri(Uri sessionUri, String control) {
        if (control == null || control.equals("*")) {
            return sessionUri;
        }
        Uri controlUri = Uri.parse(control);
        if (controlUri.isAbsolute()) {
            return controlUri;
        }
        return sessionUri.buildUpon().appendEncodedPath(control).build();
    }
}
