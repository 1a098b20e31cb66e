/*
 * Stand-in for the RTSP module's MediaDescription (ExoPlayer's RTSP module is not served here): one
 * "m=" section of a session description. i holds its attributes ("control", "fmtp" ...), j its
 * rtpmap attribute.
 */
package y1;

import java.util.Map;

public final class MediaDescription {

    public final Map<String, String> i;
    public final RtpMap j;

    public MediaDescription(Map<String, String> attributes, RtpMap rtpMapAttribute) {
        this.i = attributes;
        this.j = rtpMapAttribute;
    }

    /** An "a=rtpmap" attribute: a the payload type, b the encoding name, c the clock rate, d the channels. */
    public static final class RtpMap {

        public final int a;
        public final String b;
        public final int c;
        public final int d;

        public RtpMap(int payloadType, String mediaEncoding, int clockRate, int encodingParameters) {
            this.a = payloadType;
            this.b = mediaEncoding;
            this.c = clockRate;
            this.d = encodingParameters;
        }
    }
}
