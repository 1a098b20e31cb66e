/*
 * Input side of the asynchronous codec adapter: queue calls are handed, as pooled QueueParams, to
 * a handler on its own thread, which queues them into the codec. A failure there is kept in
 * pendingError for the adapter to rethrow on its own thread. flush drops what is still waiting and
 * blocks until the queue thread is idle.
 */
package codec;

import android.media.MediaCodec;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicReference;

public final class InputBufferQueue {
    private static final ArrayDeque<QueueParams> PARAMS_POOL = new ArrayDeque<>();

    public final MediaCodec codec;
    public final HandlerThread thread;
    public Handler handler;
    public final AtomicReference<RuntimeException> pendingError = new AtomicReference<>();
    public final ConditionVariable idle = new ConditionVariable();
    public boolean started;

    public InputBufferQueue(MediaCodec codec, HandlerThread thread) {
        this.codec = codec;
        this.thread = thread;
    }

    public static QueueParams obtainParams() {
        synchronized (PARAMS_POOL) {
            return PARAMS_POOL.isEmpty() ? new QueueParams() : PARAMS_POOL.removeFirst();
        }
    }

    public static void recycleParams(QueueParams params) {
        synchronized (PARAMS_POOL) {
            PARAMS_POOL.add(params);
        }
    }

    public final void flush() {
        if (!started) return;
        handler.removeCallbacksAndMessages(null);
        // Message 2 opens the condition once everything queued before it has run.
        idle.close();
        handler.obtainMessage(2).sendToTarget();
        idle.block();
    }
}
