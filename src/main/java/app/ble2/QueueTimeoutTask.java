/*
 * Runs one of three timeout actions against a shared GattWriteQueue, chosen by kind: 0 resumes the
 * queue after a write, 1 handles a missing response with retries, and any other kind resends the
 * realtime ECG end frame. The queue owns one instance of each and posts them on its handler, so
 * every branch reads and changes the queue's flags, counters and front entry directly.
 */
package app.ble2;

import app.ecg.SendBean;

import android.support.v4.media.session.b_2;

import java.util.concurrent.CopyOnWriteArrayList;

public final class QueueTimeoutTask implements Runnable {
    public final GattWriteQueue owner;

    public QueueTimeoutTask(GattWriteQueue owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    public final int kind;

    @Override
    public final void run() {
        GattWriteQueue queue = this.owner;
        switch (kind) {
            case 0:
                // Marking the previous write done lets popQueue really remove the front entry. A
                // front already flagged sent is popped; otherwise its next chunk goes out.
                queue.gattWriteFinished = true;
                CopyOnWriteArrayList pending = queue.queue;
                if (pending != null && pending.size() > 0) {
                    if (((SendBean) queue.queue.get(0)).sent) {
                        queue.popQueue();
                    } else {
                        queue.sendFrontFrame();
                    }
                }

                return;
            case 1:
                // The counter is raised before the check. Counts 1 and 2 resend, and count 3
                // reports failure and drops the entry.
                int count = queue.retryCount + 1;
                queue.retryCount = count;
                if(!queue.queue.isEmpty()) {
                    b_2.logDebug("重发 " + queue.retryCount + " " + queue.queue.get(0));
                }

                // Group type 3 entries are never retried: the listener gets -1 once and the entry
                // is dropped.
                if(!queue.queue.isEmpty() && ((SendBean) queue.queue.get(0)).groupType == 3) {
                    if (queue.responseListener != null) {
                        try {
                            // 先向业务层通知失败
                            queue.responseListener.onDataResponse(-1, 0.0f, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (count < 3) {
                    // Resetting the front entry's offset to 0 makes the resend start again from
                    // its first chunk.
                    if (queue.queue != null && queue.queue.size() > 0) {
                        ((SendBean) queue.queue.get(0)).offset = 0;
                    }
                    queue.sendFrontFrame();
                    return;
                } else if (queue.responseListener != null) {
                    try {
                        // 重试次数达到 3 次仍然失败，通知最终发送失败
                        queue.responseListener.onDataResponse(-1, 0.0f, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                queue.popQueue();
                queue.retryCount = 0;
                return;
            default:
                ++queue.ecgRetryCount;
                b_2.logDebug("实时ECG结束超时,重发 " + queue.ecgRetryCount);
                int retries = queue.ecgRetryCount;
                QueueTimeoutTask ecgTask = queue.ecgTimeoutTask;
                // The ECG end frame gets three resends 2.5 s apart. The fourth timeout cancels the
                // task, reports code 1 and drops the entry.
                if (retries > 3) {
                    queue.handler.removeCallbacks(ecgTask);
                    if (queue.responseListener != null) {
                        queue.responseListener.onDataResponse(1, 0.0F, null);
                    }

                    queue.ecgRetryCount = 0;
                    queue.popQueue();
                } else if (!queue.queue.isEmpty()) {
                    ((SendBean)queue.queue.get(0)).setPayload(770,new byte[]{0});
                    queue.sendFrontFrame();
                    queue.handler.removeCallbacks(ecgTask);
                    queue.handler.postDelayed(ecgTask, 2500L);
                }

        }
    }


}
