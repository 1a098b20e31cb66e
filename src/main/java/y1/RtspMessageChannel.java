/*
 * Stand-in for the RTSP module's RtspMessageChannel (ExoPlayer's RTSP module is not served here):
 * the RTSP control connection of a client: the listener told of received messages, the data
 * listeners by interleaved channel number and whether the channel was closed. open keeps the
 * socket and makes the sender that send(message) writes with; this build has no RTSP
 * receiver, so nothing is read from the socket.
 */
package y1;

import com.google.common.collect.ImmutableList;
import com.pelverex.ai.ActionHandler;

import java.io.Closeable;
import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public final class RtspMessageChannel implements Closeable {

    public final ActionHandler messageListener;
    public final Map<Integer, Object> interleavedBinaryDataListeners;
    public boolean closed;
    private Socket socket;
    private RtspMessageSender sender;

    public RtspMessageChannel(ActionHandler messageListener) {
        this.messageListener = messageListener;
        this.interleavedBinaryDataListeners = new HashMap<>();
    }

    /** Opens the channel on a connected socket. */
    public void open(Socket socket) throws IOException {
        this.socket = socket;
        this.sender = new RtspMessageSender(this, socket.getOutputStream());
    }

    /** Sends a message; the channel must be open. */
    public void send(ImmutableList<String> message) {
        if (sender == null) {
            throw new IllegalStateException("The RTSP message channel is not open");
        }
        sender.send(message);
    }

    /** Closes the channel and its socket; a second call does nothing. */
    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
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
