/*
 * Stand-in for the RTSP module's RtspHeaders (ExoPlayer's RTSP module is not served here): the
 * headers of one RTSP message, built from a header builder (CallbackDispatcher3 of kind 23).
 * values gives every value of a header, get(name) its first value; toStandardName(name) is the
 * standard spelling of a header name, so that look-ups ignore case.
 */
package y1;

import com.google.common.collect.ImmutableList;
import com.pelverex.ai.service.CallbackDispatcher3;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class RtspHeaders {

    private static final String[] HEADER_NAMES = {"Accept", "Allow", "Authorization", "Bandwidth", "Blocksize",
            "Cache-Control", "Connection", "Content-Base", "Content-Encoding", "Content-Language", "Content-Length",
            "Content-Location", "Content-Type", "CSeq", "Date", "Expires", "Location", "Proxy-Authenticate",
            "Proxy-Require", "Public", "Range", "RTP-Info", "RTCP-Interval", "Scale", "Session", "Speed",
            "Supported", "Timestamp", "Transport", "User-Agent", "Via", "WWW-Authenticate"};

    public final Values values;

    public RtspHeaders(CallbackDispatcher3 builder) {
        Map<String, ImmutableList<String>> headers = new LinkedHashMap<>();
        Map<?, ?> builderMap = (Map<?, ?>) ((A1.ListMultimapBuilder) builder.target).map;
        if (builderMap != null) {
            for (Map.Entry<?, ?> entry : builderMap.entrySet()) {
                @SuppressWarnings("unchecked")
                ImmutableList.Builder<String> values = (ImmutableList.Builder<String>) entry.getValue();
                headers.put((String) entry.getKey(), values.build());
            }
        }
        this.values = new Values(headers);
    }

    /** The first value of the header, or null when the message has none. */
    public String get(String headerName) {
        List<String> values = this.values.get(headerName);
        return values.isEmpty() ? null : values.get(0);
    }

    /** The standard spelling of a known header name ("cseq" gives "CSeq"); others stay as given. */
    public static String toStandardName(String headerName) {
        for (String name : HEADER_NAMES) {
            if (name.equalsIgnoreCase(headerName)) {
                return name;
            }
        }
        return headerName;
    }

    /** The values of each header, by standard name. */
    public static final class Values {

        private final Map<String, ImmutableList<String>> headers;

        Values(Map<String, ImmutableList<String>> headers) {
            this.headers = headers;
        }

        /** The names of the headers present, in the order received. */
        public java.util.Set<String> keySet() {
            return headers.keySet();
        }

        /** Every value of the header, in the order received; empty when there is none. */
        public ImmutableList<String> get(String headerName) {
            ImmutableList<String> values = headers.get(toStandardName(headerName));
            return values != null ? values : ImmutableList.<String>of();
        }
    }
}
