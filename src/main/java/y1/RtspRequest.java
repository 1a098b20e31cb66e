/*
 * Stand-in for the RTSP module's RtspRequest (ExoPlayer's RTSP module is not served here): a sent
 * request waiting for its response: the URI, the method (2 DESCRIBE, 4 OPTIONS, 5 PAUSE,
 * 6 PLAY, 10 SETUP, 12 TEARDOWN ...); headers and body are the request's headers (null when not
 * kept) and message body.
 */
package y1;

import android.net.Uri;

public final class RtspRequest {

    public final Uri uri;
    public final int method;
    public final RtspHeaders headers;
    public final String body;

    public RtspRequest(Uri uri, int method) {
        this(uri, method, null, "");
    }

    public RtspRequest(Uri uri, int method, RtspHeaders headers, String body) {
        this.uri = uri;
        this.method = method;
        this.headers = headers;
        this.body = body;
    }
}
