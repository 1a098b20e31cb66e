/*
 * Stand-in for the RTSP module's RtspClient (ExoPlayer's RTSP module is not served here). The
 * session-info and playback listeners are MultiRoleCallbacks whose target is the RtspMediaPeriod;
 * the message sender is a B.d_2 of kind 20. rtspState is -1 uninitialized, 0 init, 1 ready or 2
 * playing; pendingSeekPositionUs is the position to play from once a pending PAUSE is answered.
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

    public final MultiRoleCallback sessionInfoListener;
    public final MultiRoleCallback playbackEventListener;
    public final String userAgent;
    public final B.d_2 messageSender;
    public Uri uri;
    public RtspMessageChannel messageChannel;
    public RtspMessageUtil.UserInfo rtspAuthUserInfo;
    public String sessionId;
    public KeepAliveMonitor keepAliveMonitor;
    public RtspMessageUtil.AuthInfo rtspAuthenticationInfo;
    public int rtspState = -1;
    public boolean hasUpdatedTimelineAndTracks;
    public boolean receivedAuthorizationRequest;
    public boolean hasPendingPauseRequest;
    public long pendingSeekPositionUs = C.TIME_UNSET;
    public final SparseArray<RtspRequest> pendingRequests = new SparseArray<>();
    public boolean debugLoggingEnabled;
    private final ArrayDeque<RtpLoadInfo> pendingSetupLoadInfos = new ArrayDeque<>();

    public RtspClient(MultiRoleCallback sessionInfoListener, MultiRoleCallback playbackEventListener, String userAgent, Uri uri) {
        this.sessionInfoListener = sessionInfoListener;
        this.playbackEventListener = playbackEventListener;
        this.userAgent = userAgent;
        this.uri = uri;
        this.messageSender = new B.d_2(this, 20);
        this.messageChannel = new RtspMessageChannel(new ActionHandler(this));
    }

    /** The request sender. */
    public static B.d_2 getMessageSender(RtspClient client) {
        return client.messageSender;
    }

    /** The session URI. */
    public static Uri getUri(RtspClient client) {
        return client.uri;
    }

    /**
     * A failed request: while a PAUSE is pending it is a playback error of the period, otherwise the
     * session could not be set up.
     */
    public static void dispatchRtspError(RtspClient client, RtspMediaSource.RtspPlaybackException error) {
        if (client.hasPendingPauseRequest) {
            ((RtspMediaPeriod) client.playbackEventListener.target).playbackException = error;
        } else {
            String message = error.getMessage();
            client.sessionInfoListener.setError(message == null ? "" : message, error);
        }
    }

    /** The sent requests waiting for a response, by CSeq. */
    public static SparseArray<RtspRequest> getPendingRequests(RtspClient client) {
        return client.pendingRequests;
    }

    /** Logs a sent or received message when debug logging is on. */
    public static void maybeLogMessage(RtspClient client, List<?> message) {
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
        continueSetupRtspTrack();
    }

    /** Sends SETUP for the next track; with none left, the period starts playback. */
    public void continueSetupRtspTrack() {
        RtpLoadInfo loadInfo = pendingSetupLoadInfos.pollFirst();
        if (loadInfo == null) {
            ((RtspMediaPeriod) playbackEventListener.target).onSetupCompleted();
            return;
        }
        messageSender.sendSetupRequest(loadInfo.getTrackUri(), loadInfo.transport, sessionId);
    }

    /** Sends PLAY from offsetMs. */
    public void startPlayback(long offsetMs) {
        messageSender.sendPlayRequest(uri, offsetMs, sessionId);
    }

    /** Pauses playback to seek to positionUs; PLAY follows once the PAUSE is answered. */
    public void seekToUs(long positionUs) {
        if (rtspState == 2 && !hasPendingPauseRequest) {
            messageSender.sendPauseRequest(uri, sessionId);
            hasPendingPauseRequest = true;
        }
        pendingSeekPositionUs = positionUs;
    }

    @Override
    public void close() throws IOException {
        if (keepAliveMonitor != null) {
            keepAliveMonitor.keepAliveHandler.removeCallbacks(keepAliveMonitor);
            keepAliveMonitor = null;
        }
        if (sessionId != null && !messageChannel.closed) {
            messageSender.sendTeardownRequest(uri, sessionId);
        }
        messageChannel.close();
    }
}
