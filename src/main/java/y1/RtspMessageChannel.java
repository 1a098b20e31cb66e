/*
 * Stand-in for the RTSP module's RtspMessageChannel (ExoPlayer's RTSP module is not served here):
 * the RTSP control connection of a client. a is the listener told of received messages, c maps
 * interleaved channel numbers to their data listeners and f tells that the channel was closed.
 * open keeps the socket and makes the sender that b(message) writes with; this build has no RTSP
 * receiver, so nothing is read from the socket.
 */
package y1;

import com.google.common.collect.V_2;
import com.pelverex.ai.ActionHandler;

import java.io.Closeable;
import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public final class RtspMessageChannel implements Closeable {

    public final ActionHandler a;
    public final Map<Integer, Object> c;
    public boolean f;
    private Socket socket;
    private RtspMessageSender sender;

    public RtspMessageChannel(ActionHandler messageListener) {
        this.a = messageListener;
        this.c = new HashMap<>();
    }

    /** Opens the channel on a connected socket. */
    public void open(Socket socket) throws IOException {
        this.socket = socket;
        this.sender = new RtspMessageSender(this, socket.getOutputStream());
    }

    /** Sends a message; the channel must be open. */
    public void b(V_2<String> message) {
        if (sender == null) {
            throw new IllegalStateException("The RTSP message channel is not open");
        }
        sender.send(message);
    }

    /** Closes the channel and its socket; a second call does nothing. */
    @Override
    public void close() throws IOException {
        if (f) {
            return;
        }
        f = true;
        try {
            if (sender != null) {
                sender.close();
            }
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }
}
