/*
 * Project RTSP session header (the RTSP module's RtspSessionHeader in the project's form): b is
 * the session id, a the session timeout in ms (60 s when the header names none).
 */
package O3;

public final class i_2 {

    public final long a;
    public final String b;

    public i_2(String sessionId, long timeoutMs) {
        this.b = sessionId;
        this.a = timeoutMs;
    }
}
