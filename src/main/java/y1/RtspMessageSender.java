/*
 * Stand-in for the RTSP module's RtspMessageChannel.Sender (ExoPlayer's RTSP module is not served
 * here): writes messages to the output stream of its channel, each on its own sender thread
 * (the write is a ServiceTask of kind 25).
 */
package y1;

import android.os.Handler;
import android.os.HandlerThread;

import com.google.common.collect.ImmutableList;
import com.pelverex.ai.service.ServiceTask;

import java.io.Closeable;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class RtspMessageSender implements Closeable {

    public final OutputStream outputStream;
    public final RtspMessageChannel channel;
    private final HandlerThread senderThread;
    private final Handler senderThreadHandler;

    public RtspMessageSender(RtspMessageChannel channel, OutputStream outputStream) {
        this.channel = channel;
        this.outputStream = outputStream;
        this.senderThread = new HandlerThread("ExoPlayer:RtspMessageChannel:Sender");
        this.senderThread.start();
        this.senderThreadHandler = new Handler(senderThread.getLooper());
    }

    /** Queues the message lines, joined by CRLF, for writing. */
    public void send(ImmutableList<String> message) {
        byte[] data = String.join("\r\n", message).getBytes(StandardCharsets.UTF_8);
        senderThreadHandler.post(new ServiceTask(this, data, message));
    }

    @Override
    public void close() {
        senderThreadHandler.post(senderThread::quit);
        try {
            senderThread.join();
        } catch (InterruptedException e) {
            senderThread.interrupt();
        }
    }
}
