/*
 * Stand-in for the RTSP module's RtspClient.KeepAliveMonitor (ExoPlayer's RTSP module is not
 * served here): while playing, sends an OPTIONS request every 30 s on its handler so that the
 * server keeps the session.
 */
package y1;

import android.os.Handler;

import com.google.android.exoplayer2.util.Util;

public final class KeepAliveMonitor implements Runnable {

    public final Handler keepAliveHandler;
    public boolean isStarted;
    private final RtspClient client;

    public KeepAliveMonitor(RtspClient client) {
        this.client = client;
        this.keepAliveHandler = Util.createHandlerForCurrentOrMainLooper(null);
    }

    @Override
    public void run() {
        client.messageSender.sendOptionsRequest(client.uri, client.sessionId);
        keepAliveHandler.postDelayed(this, 30000L);
    }
}
