/*
 * Stand-in for the RTSP module's RtspMessageChannel.Receiver (ExoPlayer's RTSP module is not served
 * here): the loadable that reads RTSP messages from the control connection. This build has no RTSP
 * receiver; it is only the type the channel's load callbacks are told of.
 */
package y1;

import java.io.InputStream;

public final class RtspMessageReceiver implements O1.LoadTask {

    public final InputStream inputStream;
    public volatile boolean loadCanceled;

    public RtspMessageReceiver(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public void cancelLoad() {
        loadCanceled = true;
    }
}
