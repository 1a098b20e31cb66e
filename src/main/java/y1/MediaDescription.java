/*
 * Stand-in for the RTSP module's MediaDescription (ExoPlayer's RTSP module is not served here): one
 * "m=" section of a session description: its attributes ("control", "fmtp" ...) and its rtpmap
 * attribute.
 */
package y1;

import java.util.Map;

public final class MediaDescription {

    public final Map<String, String> attributes;
    public final RtpMap rtpMapAttribute;

    public MediaDescription(Map<String, String> attributes, RtpMap rtpMapAttribute) {
        this.attributes = attributes;
        this.rtpMapAttribute = rtpMapAttribute;
    }

    /** An "a=rtpmap" attribute: the payload type, the encoding name, the clock rate and the channels. */
    public static final class RtpMap {

        public final int payloadType;
        public final String mediaEncoding;
        public final int clockRate;
        public final int encodingParameters;

        public RtpMap(int payloadType, String mediaEncoding, int clockRate, int encodingParameters) {
            this.payloadType = payloadType;
            this.mediaEncoding = mediaEncoding;
            this.clockRate = clockRate;
            this.encodingParameters = encodingParameters;
        }
    }
}
