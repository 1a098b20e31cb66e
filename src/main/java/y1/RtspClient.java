/*
 * Stand-in for the RTSP module's RtspClient (ExoPlayer's RTSP module is not served here). a is the
 * session-info listener and b the playback listener (both MultiRoleCallbacks whose target is the
 * y1.RtspMediaPeriod period), c the user agent, h the request sender (a B.d_2 of kind 20), i the session URI,
 * j the message channel, k the user info of the URI, l the session id, m the keep-alive monitor,
 * n the authentication info of a 401 response, o the state (-1 uninitialized, 0 init, 1 ready,
 * 2 playing), p whether the session timeline was received, q whether the server asked for
 * authorization, r whether a PAUSE is pending and s the seek position to play from after it.
 * There is no RTSP network client in this build: openSocket fails, so a session that cannot be set
 * up reports the failure through the callers' error paths.
 */
package y1;

import android.net.Uri;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.rtsp.RtspMediaSource;
import com.pelverex.ai.ActionHandler;
import com.pelverex.ai.service.MultiRoleCallback;

import java.io.Closeable;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.List;

public final class RtspClient implements Closeable {

    private static final String TAG = "RtspClient";
    private static final String[] METHOD_NAMES = {"", "ANNOUNCE", "DESCRIBE", "GET_PARAMETER", "OPTIONS", "PAUSE",
            "PLAY", "PLAY_NOTIFY", "RECORD", "REDIRECT", "SETUP", "SET_PARAMETER", "TEARDOWN"};

    public final MultiRoleCallback a;
    public final MultiRoleCallback b;
    public final String c;
    public final B.d_2 h;
    public Uri i;
    public RtspMessageChannel j;
    public RtspMessageUtil.UserInfo k;
    public String l;
    public KeepAliveMonitor m;
    public RtspMessageUtil.AuthInfo n;
    public int o = -1;
    public boolean p;
    public boolean q;
    public boolean r;
    public long s = C.TIME_UNSET;
    public final SparseArray<RtspRequest> pendingRequests = new SparseArray<>();
    public boolean debugLoggingEnabled;
    private final ArrayDeque<RtpLoadInfo> pendingSetupLoadInfos = new ArrayDeque<>();

    public RtspClient(MultiRoleCallback sessionInfoListener, MultiRoleCallback playbackEventListener, String userAgent, Uri uri) {
        this.a = sessionInfoListener;
        this.b = playbackEventListener;
        this.c = userAgent;
        this.i = uri;
        this.h = new B.d_2(this, 20);
        this.j = new RtspMessageChannel(new ActionHandler(this));
    }

    /** The request sender. */
    public static B.d_2 a(RtspClient client) {
        return client.h;
    }

    /** The session URI. */
    public static Uri b(RtspClient client) {
        return client.i;
    }

    /**
     * A failed request: while a PAUSE is pending it is a playback error of the period, otherwise the
     * session could not be set up.
     */
    public static void c(RtspClient client, RtspMediaSource.RtspPlaybackException error) {
        if (client.r) {
            ((RtspMediaPeriod) client.b.target).playbackException = error;
        } else {
            String message = error.getMessage();
            client.a.setError(message == null ? "" : message, error);
        }
    }

    /** The sent requests waiting for a response, by CSeq. */
    public static SparseArray<RtspRequest> e(RtspClient client) {
        return client.pendingRequests;
    }

    /** Logs a sent or received message when debug logging is on. */
    public static void f(RtspClient client, List<?> message) {
        if (client.debugLoggingEnabled) {
            StringBuilder text = new StringBuilder();
            for (Object line : message) {
                text.append(line).append('\n');
            }
            Log.d(TAG, text.toString());
        }
    }

    /** The name of an RTSP method code. */
    public static String methodName(int method) {
        return METHOD_NAMES[method];
    }

    /** The control connection to the server of uri; this build has none to open. */
    public Socket openSocket(Uri uri) throws IOException {
        throw new IOException("RTSP is not available in this build: cannot connect to " + uri);
    }

    /** Sets up the selected tracks one after another, then starts playback. */
    public void setupSelectedTracks(List<RtpLoadInfo> loadInfos) {
        pendingSetupLoadInfos.clear();
        pendingSetupLoadInfos.addAll(loadInfos);
        g();
    }

    /** Sends SETUP for the next track; with none left, the period starts playback. */
    public void g() {
        RtpLoadInfo loadInfo = pendingSetupLoadInfos.pollFirst();
        if (loadInfo == null) {
            ((RtspMediaPeriod) b.target).onSetupCompleted();
            return;
        }
        h.sendSetupRequest(loadInfo.getTrackUri(), loadInfo.transport, l);
    }

    /** Sends PLAY from offsetMs. */
    public void o(long offsetMs) {
        h.sendPlayRequest(i, offsetMs, l);
    }

    /** Pauses playback to seek to positionUs; PLAY follows once the PAUSE is answered. */
    public void seekToUs(long positionUs) {
        if (o == 2 && !r) {
            h.sendPauseRequest(i, l);
            r = true;
        }
        s = positionUs;
    }

    @Override
    public void close() throws IOException {
        if (m != null) {
            m.keepAliveHandler.removeCallbacks(m);
            m = null;
        }
        if (l != null && !j.closed) {
            h.sendTeardownRequest(i, l);
        }
        j.close();
    }
}
