/*
 * Stand-in for the RTSP module's RtspClient.KeepAliveMonitor (ExoPlayer's RTSP module is not
 * served here): while playing, sends an OPTIONS request every 30 s on handler a so that the server
 * keeps the session; b tells that it was started.
 */
package y1;

import android.os.Handler;

public final class KeepAliveMonitor implements Runnable {

    public final Handler a;
    public boolean b;
    private final RtspClient client;

    public KeepAliveMonitor(RtspClient client) {
        this.client = client;
        this.a = P1.E_2.l(null);
    }

    @Override
    public void run() {
        client.h.sendOptionsRequest(client.i, client.l);
        a.postDelayed(this, 30000L);
    }
}
