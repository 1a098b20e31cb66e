/*
 * Stand-in for the RTSP module's SessionDescriptionParser (ExoPlayer's RTSP module is not served
 * here): parse(sdp) reads the session attributes and each "m=" section, with its attributes and
 * rtpmap, of a DESCRIBE response body.
 */
package y1;

import com.google.android.exoplayer2.ParserException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SessionDescriptionParser {

    private SessionDescriptionParser() {
    }

    /**
     * Works in one pass: 'a=' lines go into the session map until the first 'm=' line, then into
     * the current media section's map; a section is built when the next 'm=' line or the end of
     * input is reached.
     */
    public static SessionDescription parse(String sdp) throws ParserException {
        Map<String, String> sessionAttributes = new LinkedHashMap<>();
        List<MediaDescription> mediaDescriptions = new ArrayList<>();
        String mediaLine = null;
        Map<String, String> mediaAttributes = null;
        // Takes LF or CRLF line ends; blank lines, such as a trailing one, are skipped.
        for (String line : sdp.split("\\r?\\n")) {
            if (line.isEmpty()) {
                continue;
            }
            // Every other line must look like "<letter>=..."; "v=0" passes and "x" fails.
            if (line.length() < 2 || line.charAt(1) != '=') {
                throw ParserException.createForMalformedManifest("Malformed SDP line: " + line, null);
            }
            String value = line.substring(2);
            switch (line.charAt(0)) {
                case 'm':
                    if (mediaLine != null) {
                        mediaDescriptions.add(media(mediaLine, mediaAttributes));
                    }
                    mediaLine = value;
                    mediaAttributes = new LinkedHashMap<>();
                    break;
                case 'a': {
                    int colon = value.indexOf(':');
                    // "a=control:track1" stores control -> track1, while a flag such as
                    // "a=recvonly" is stored with an empty value; a repeated name keeps its last
                    // value.
                    String name = colon < 0 ? value : value.substring(0, colon);
                    String attributeValue = colon < 0 ? "" : value.substring(colon + 1);
                    (mediaAttributes != null ? mediaAttributes : sessionAttributes).put(name, attributeValue);
                    break;
                }
                default:
                    // v, o, s, i, u, e, p, c, b, t, r, z, k: nothing the player uses
                    break;
            }
        }
        // The last media section has no following 'm=' line to close it, so it is built here.
        if (mediaLine != null) {
            mediaDescriptions.add(media(mediaLine, mediaAttributes));
        }
        return new SessionDescription(sessionAttributes, mediaDescriptions);
    }

    /** One media section from its "m=<type> <port> <proto> <payload type>" line and attributes. */
    private static MediaDescription media(String mediaLine, Map<String, String> attributes) throws ParserException {
        // "video 0 RTP/AVP 96" gives payload type 96 from the fourth field; only that first
        // payload type is used.
        String[] parts = mediaLine.split(" ");
        if (parts.length < 4) {
            throw ParserException.createForMalformedManifest("Malformed media line: " + mediaLine, null);
        }
        int payloadType;
        try {
            payloadType = Integer.parseInt(parts[3]);
        } catch (NumberFormatException e) {
            throw ParserException.createForMalformedManifest(mediaLine, e);
        }
        // An explicit rtpmap attribute wins; the static table is used only when the section has
        // none.
        String rtpMap = attributes.get("rtpmap");
        if (rtpMap == null) {
            rtpMap = staticRtpMap(payloadType);
        }
        return new MediaDescription(attributes, parseRtpMap(rtpMap));
    }

    /** The rtpmap of the static payload types an SDP may leave out. */
    private static String staticRtpMap(int payloadType) throws ParserException {
        // Only these four static types are known, so a dynamic type such as 96 without an rtpmap
        // fails.
        switch (payloadType) {
            case 0:
                return "0 PCMU/8000";
            case 8:
                return "8 PCMA/8000";
            case 10:
                return "10 L16/44100/2";
            case 11:
                return "11 L16/44100/1";
            default:
                throw ParserException.createForMalformedManifest("No rtpmap for payload type " + payloadType, null);
        }
    }

    /** "96 H264/90000" or "97 MPEG4-GENERIC/44100/2". */
    private static MediaDescription.RtpMap parseRtpMap(String rtpMap) throws ParserException {
        try {
            // "97 MPEG4-GENERIC/44100/2" gives payload 97, encoding MPEG4-GENERIC, clock rate
            // 44100 and 2 channels; "96 H264/90000" gives channels -1.
            String[] parts = rtpMap.split(" ", 2);
            String[] encoding = parts[1].split("/");
            int channels = encoding.length > 2 ? Integer.parseInt(encoding[2]) : -1;
            return new MediaDescription.RtpMap(Integer.parseInt(parts[0]), encoding[0], Integer.parseInt(encoding[1]), channels);
        } catch (RuntimeException e) {
            throw ParserException.createForMalformedManifest(rtpMap, e);
        }
    }
}
