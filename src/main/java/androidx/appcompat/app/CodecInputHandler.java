/*
 * Handler of the codec input queue thread: message 0 queues a buffer, 1 queues an encrypted
 * buffer, 2 opens the queue's idle condition (flush waits on it). Any failure is kept in the
 * queue's pendingError; the parameters go back to the pool.
 */
package androidx.appcompat.app;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import codec.InputBufferQueue;
import codec.QueueParams;

public final class CodecInputHandler extends Handler {
    public final InputBufferQueue queue;

    public CodecInputHandler(InputBufferQueue queue, Looper looper) {
        super(looper);
        this.queue = queue;
    }

    @Override
    public void handleMessage(Message msg) {
        QueueParams params = null;
        try {
            switch (msg.what) {
                case 0:
                    params = (QueueParams) msg.obj;
                    queue.codec.queueInputBuffer(params.index, 0, params.offset, params.timeUs, params.flags);
                    break;
                case 1:
                    params = (QueueParams) msg.obj;
                    queue.codec.queueSecureInputBuffer(params.index, 0, params.cryptoInfo, params.timeUs, params.flags);
                    break;
                case 2:
                    queue.idle.open();
                    break;
                default:
                    queue.pendingError.compareAndSet(null, new IllegalStateException(String.valueOf(msg.what)));
                    break;
            }
        } catch (RuntimeException e) {
            queue.pendingError.compareAndSet(null, e);
        }
        if (params != null) {
            InputBufferQueue.recycleParams(params);
        }
    }
}
