/*
 * RTSP session header: sessionId is the session id, timeoutMs the session timeout in ms (60 s
 * when the header names none).
 */
package O3;

public final class RtspSessionHeader {

    public final long timeoutMs;
    public final String sessionId;

    public RtspSessionHeader(String sessionId, long timeoutMs) {
        this.sessionId = sessionId;
        this.timeoutMs = timeoutMs;
    }
}
