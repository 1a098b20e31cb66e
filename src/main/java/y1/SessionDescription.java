/*
 * Stand-in for the RTSP module's SessionDescription (ExoPlayer's RTSP module is not served here):
 * the session-level attributes ("range", "control" ...) and the media descriptions.
 */
package y1;

import java.util.List;
import java.util.Map;

public final class SessionDescription {

    public final Map<String, String> attributes;
    public final List<MediaDescription> mediaDescriptions;

    public SessionDescription(Map<String, String> attributes, List<MediaDescription> mediaDescriptions) {
        this.attributes = attributes;
        this.mediaDescriptions = mediaDescriptions;
    }
}
