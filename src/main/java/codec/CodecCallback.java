/*
 * MediaCodec callback of the asynchronous codec adapter: collects available input and output
 * buffer indices, output buffer infos, format changes and errors under lock, for the adapter's
 * dequeue calls to take. A flush raises pendingFlushCount; onFlushCompleted, run on the callback
 * thread after the messages queued before it, drops what was collected.
 */
package codec;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayDeque;

import queue.IntQueue;

public final class CodecCallback extends MediaCodec.Callback {
    public final Object lock = new Object();
    public final HandlerThread callbackThread;
    public Handler handler;
    public final IntQueue availableInputBuffers = new IntQueue();
    public final IntQueue availableOutputBuffers = new IntQueue();
    public final ArrayDeque<MediaCodec.BufferInfo> bufferInfos = new ArrayDeque<>();
    public final ArrayDeque<MediaFormat> formats = new ArrayDeque<>();
    public MediaFormat currentFormat;
    public MediaFormat pendingOutputFormat;
    public MediaCodec.CodecException codecException;
    public long pendingFlushCount;
    public boolean shutDown;
    public IllegalStateException pendingException;

    public CodecCallback(HandlerThread callbackThread) {
        this.callbackThread = callbackThread;
    }

    @Override
    public void onInputBufferAvailable(MediaCodec codec, int index) {
        synchronized (lock) {
            availableInputBuffers.add(index);
        }
    }

    @Override
    public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
        synchronized (lock) {
            // A format kept over a flush is queued again before the first buffer after it.
            if (pendingOutputFormat != null) {
                addOutputFormat(pendingOutputFormat);
                pendingOutputFormat = null;
            }
            availableOutputBuffers.add(index);
            bufferInfos.add(info);
        }
    }

    @Override
    public void onError(MediaCodec codec, MediaCodec.CodecException e) {
        synchronized (lock) {
            codecException = e;
        }
    }

    @Override
    public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
        synchronized (lock) {
            addOutputFormat(format);
            pendingOutputFormat = null;
        }
    }

    /** Index -2 (INFO_OUTPUT_FORMAT_CHANGED) in the output queue pairs with the next format. */
    private void addOutputFormat(MediaFormat format) {
        availableOutputBuffers.add(-2);
        formats.add(format);
    }

    public final void onFlushCompleted() {
        synchronized (lock) {
            if (shutDown) return;
            long count = pendingFlushCount - 1;
            pendingFlushCount = count;
            if (count > 0) return;
            if (count < 0) {
                pendingException = new IllegalStateException();
                return;
            }
            clear();
        }
    }

    /** Drops collected indices, infos and formats; the last format is kept to be queued again. */
    public final void clear() {
        if (!formats.isEmpty()) {
            pendingOutputFormat = formats.getLast();
        }
        availableInputBuffers.clear();
        availableOutputBuffers.clear();
        bufferInfos.clear();
        formats.clear();
    }
}
