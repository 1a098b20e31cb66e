/*
 * Stand-in for the RTSP module's SessionDescription (ExoPlayer's RTSP module is not served here):
 * a the session-level attributes ("range", "control" ...), b the media descriptions (y1.MediaDescription).
 */
package y1;

import java.util.List;
import java.util.Map;

public final class SessionDescription {

    public final Map<String, String> a;
    public final List<MediaDescription> b;

    public SessionDescription(Map<String, String> attributes, List<MediaDescription> mediaDescriptions) {
        this.a = attributes;
        this.b = mediaDescriptions;
    }
}
