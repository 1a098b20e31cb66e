/*
 * Project holder of four values (B package), its role chosen by kind. Kind 2 is the DRM event
 * dispatcher of one window: a and d the listeners, b the window index, c the media period id (null for
 * none). Kind 19 is an RTSP response: b the status code, c the headers, d the message body.
 * Kind 20 is the request sender of the RTSP client (y1.RtspClient) d: b is the next CSeq; z sends DESCRIBE,
 * y sends the last request again, and each sent request waits in the client's pending requests
 * under its CSeq.
 */
package B;

import android.net.Uri;

import com.google.common.collect.ImmutableList;

import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public final class d_2 {

    public final int kind;
    public final Object a;
    public int b;
    public final Object c;
    public final Object d;
    private int lastMethod;
    private Uri lastUri;
    private String[] lastHeaders;

    public d_2(CopyOnWriteArrayList listeners, int windowIndex, Object mediaPeriodId, int kind) {
        this.kind = kind;
        this.a = listeners;
        this.b = windowIndex;
        this.c = mediaPeriodId;
        this.d = listeners;
    }

    public d_2(int status, Object headers, Object body, int kind) {
        this.kind = kind;
        this.a = null;
        this.b = status;
        this.c = headers;
        this.d = body;
    }

    public d_2(Object client, int kind) {
        this.kind = kind;
        this.a = null;
        this.c = null;
        this.d = client;
    }

    /** DESCRIBE: asks for the session description. */
    public void z(Uri uri, String sessionId) {
        sendRequest(2, uri, sessionId, "Accept: application/sdp");
    }

    /** Sends the last request again, under a new CSeq. */
    public void y() {
        if (lastUri == null) {
            throw new IllegalStateException("No request was sent");
        }
        sendRequest(lastMethod, lastUri, ((y1.RtspClient) d).sessionId, lastHeaders);
    }

    public void sendOptionsRequest(Uri uri, String sessionId) {
        sendRequest(4, uri, sessionId);
    }

    public void sendSetupRequest(Uri trackUri, String transport, String sessionId) {
        sendRequest(10, trackUri, sessionId, "Transport: " + transport);
    }

    public void sendPlayRequest(Uri uri, long offsetMs, String sessionId) {
        sendRequest(6, uri, sessionId, String.format(Locale.US, "Range: npt=%.3f-", offsetMs / 1000.0));
    }

    public void sendPauseRequest(Uri uri, String sessionId) {
        sendRequest(5, uri, sessionId);
    }

    public void sendTeardownRequest(Uri uri, String sessionId) {
        sendRequest(12, uri, sessionId);
    }

    private void sendRequest(int method, Uri uri, String sessionId, String... headers) {
        y1.RtspClient client = (y1.RtspClient) d;
        int cseq = b++;
        ImmutableList.Builder<String> lines = new ImmutableList.Builder<>();
        lines.add(y1.RtspClient.methodName(method) + " " + uri + " RTSP/1.0");
        lines.add("CSeq: " + cseq);
        lines.add("User-Agent: " + client.userAgent);
        if (sessionId != null) {
            lines.add("Session: " + sessionId);
        }
        for (String header : headers) {
            lines.add(header);
        }
        lines.add("");
        lines.add("");
        client.pendingRequests.put(cseq, new y1.RtspRequest(uri, method));
        lastMethod = method;
        lastUri = uri;
        lastHeaders = headers;
        ImmutableList<String> message = lines.build();
        y1.RtspClient.maybeLogMessage(client, message);
        client.messageChannel.send(message);
    }
}
