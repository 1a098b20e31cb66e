/*
 * Splits queued SendBean messages into chunks and writes them one at a time through the transport,
 * always working on the queue's front entry. sendFrontFrame writes the next chunk and arms a
 * timeout. popQueue removes a finished entry, re-sorts the rest and starts the next one. The three
 * QueueTimeoutTask instances re-enter these methods from the handler. gattWriteFinished decides
 * whether an entry is removed now or only marked sent for later removal. Both queue methods lock
 * on the instance.
 */
package app.ble2;

import listener.ResponseListener;
import app.dispatch.TaskDispatcher;
import app.ecg.SendBean;

import android.os.Handler;

import com.pelverex.ai.service.ChatServiceHelper;

import android.support.v4.media.session.b_2;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * @ClassName GattWriteQueue
 * @Description 负责把应用层的一条条消息切片、排队，再按照蓝牙特征值的速率逐帧发送出去，并在收到回调后推动队列向前推进。
 */
public final class GattWriteQueue {
    /**
     * Timeouts in milliseconds: 3 s for group types 1, 8, 9 and 12, and 30 s for group type 3. The
     * 20 ms delay re-drives the queue after a write not yet marked finished.
     */
    private final static int GATT_WRITE_TIMEOUT = 3000; // 等待写入回调的超时时间
    private final static int GATT_WRITE_TIMEOUT_EX = 20;
    private final static int TIMEOUT = 30 * 1000;


    public final TaskDispatcher transport;
    public final UUID serviceUuid;
    public final UUID commandUuid; // CONTROL_CHANNEL
    public final UUID responseUuid; // DATA_CHANNEL
    public final ChatServiceHelper encoder;
    public boolean sendEnabled; // 控制是否可以发送数据
    /**
     * Set when a chunk is written, and cleared by popQueue and resetQueue.
     */
    public final AtomicBoolean sending = new AtomicBoolean(); // 发送状态
    public boolean gattWriteFinished; // 标记上一包是否已确认写入完成
    public final QueueTimeoutTask queueAdvanceTask; // 延迟触发 sendFrontFrame 的任务
    public final QueueTimeoutTask timeoutTask; // 超时重发任务
    public final Handler handler;
    /**
     * The front entry is the one being sent. After each removal the rest is re-sorted by
     * SendBean's natural order.
     */
    public CopyOnWriteArrayList queue; // 发送队列
    public int retryCount; // 当前重试计数

    public int ecgRetryCount; // 实时心电超时重试计数
    public final QueueTimeoutTask ecgTimeoutTask; // 实时心电结束超时
    public ResponseListener responseListener; // 业务层回调入口


    public GattWriteQueue(TaskDispatcher transport) {
        this.serviceUuid = UUID.fromString("be940000-7333-be46-b7ae-689e71722bd5");
        this.commandUuid = UUID.fromString("be940001-7333-be46-b7ae-689e71722bd5");
        this.responseUuid = UUID.fromString("be940002-7333-be46-b7ae-689e71722bd5");
        this.transport = transport;
        this.sendEnabled = false;
        this.gattWriteFinished = true;
        this.queueAdvanceTask = new QueueTimeoutTask(this, 0);
        this.timeoutTask = new QueueTimeoutTask(this, 1);
        this.ecgRetryCount = 0;
        this.ecgTimeoutTask = new QueueTimeoutTask(this, 2);
        this.queue = new CopyOnWriteArrayList();
        // Handler() binds to the looper of the constructing thread, so every timeout task runs on
        // that thread.
        this.handler = new Handler();
        this.encoder = new ChatServiceHelper();
    }


    /**
     * 取队列头的消息，发送下一帧
     */
    public final void sendFrontFrame() {
        synchronized (this) {
            b_2.logDebug("frontQueue ");
            if (this.queue.size() > 0) {
                SendBean front = (SendBean) this.queue.get(0);
                try {
                    // The front entry's callback becomes the listener that the timeout tasks use
                    // for failure reports.
                    this.responseListener = front.callback;
                    // 没有正在进行的写入操作（上一次写入已被确认完成）
                    if (this.gattWriteFinished) {
                        byte[] tWillSendFrame = front.nextChunk();
                        // A chunk is written only while sending is enabled. A chunk present while
                        // disabled drops the whole entry, and no chunk at all leaves the entry in
                        // place.
                        if (tWillSendFrame != null && this.sendEnabled) {
                            sending.set(true); // 标记正在发送
                            this.gattWriteFinished = false;
                            // 根据不同的数据类型，发起超时定时器
                            int groupType = front.groupType;
                            // Only these types and type 3 arm the response timeout; any other
                            // group type is never retried.
                            if (groupType == 1
                                    || groupType == 8
                                    || groupType == 9
                                    || groupType == 12) {
                                this.handler.removeCallbacks(this.timeoutTask);
                                this.handler.postDelayed(this.timeoutTask, GATT_WRITE_TIMEOUT); // 3秒超时
                            }

                            if (front.groupType == 3) {
                                this.handler.removeCallbacks(this.timeoutTask);
                                this.handler.postDelayed(this.timeoutTask, (long) TIMEOUT); // 30秒超时
                            }

                            int command = front.command;
                            // 把当前分片交给GattWriteQueue的writeData
                            this.writeData(ChatServiceHelper.buildFrame(command, tWillSendFrame), false);
                            return;
                        }

                        if (tWillSendFrame != null) {
                            b_2.logDebug("tWillSendFrame != null");
                            this.popQueue();
                            return;
                        }

                        // 如果数据帧null，到这里统一打印 tWillSendFrame == null
                        b_2.logDebug("tWillSendFrame == null");
                        return;
                    }
                    b_2.logDebug("frontQueue isGattWriteCallBackFinish == " + this.gattWriteFinished);

                } catch (Exception e) {
                    e.printStackTrace();
                    b_2.logDebug(e.getMessage());
                }
            }
        }
    }

    /**
     * 当前写入已被确认（或决定丢弃）后，把队首任务移除
     */
    public final void popQueue() {
        synchronized (this) {
            if (this.queue.size() > 0) {
                b_2.logDebug("popQueue Gatt写回调 " + this.gattWriteFinished);
                // If the last write is not finished, the entry stays and is flagged sent.
                // queueAdvanceTask pops it once the delayed task runs.
                if (this.gattWriteFinished) {

                    // Cancelling the timer and zeroing the retry count before removal keeps a
                    // stale timeout from counting against the next entry.
                    this.handler.removeCallbacks(this.timeoutTask);
                    this.retryCount = 0;
                    this.queue.remove(0);
                    this.sending.set(false);

                    Collections.sort(this.queue); // 重新排序
                    b_2.logDebug("排序后 " + this.queue);
                    b_2.logDebug("popQueue 队列剩余大小 " + this.queue.size() + " " + this.queue + " " + "实时测试 " + false + " mQueueSendState " + this.sending);

                    // 继续尝试发送下一个命令的首个数据包
                    this.sendFrontFrame();
                } else {
                    ((SendBean) this.queue.get(0)).sent = true;
                }
            }
        }
    }

    /**
     * 最内层的真正写GATT
     */
    public final void writeData(byte[] data, boolean isOld) {
        // isOld true selects the data characteristic, and false selects the control
        // characteristic.
        UUID channelId = isOld ? this.responseUuid : this.commandUuid;
        this.transport.sendData(this.serviceUuid, channelId, data);

        // An unfinished write advances the queue itself: after 20 ms, queueAdvanceTask marks the
        // write finished and then pops or resends the front.
        if (!this.gattWriteFinished) { // 不等回调了
            this.handler.postDelayed(this.queueAdvanceTask, GATT_WRITE_TIMEOUT_EX);
        }
    }

    /**
     * 清除所有数据
     */
    public final void resetQueue() {
        // Leaves the flags as for an idle queue, not sending and ready for a write, so the next
        // entry added can go out at once.
        b_2.logDebug("Support ===> resetQueue");
        this.sending.set(false);
        this.gattWriteFinished = true;
        this.handler.removeCallbacks(this.timeoutTask);
        this.retryCount = 0;
        if (this.queue == null) {
            this.queue = new CopyOnWriteArrayList();
        }
        this.queue.clear();
    }


}
