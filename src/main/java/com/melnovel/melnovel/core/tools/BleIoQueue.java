/*
 * Runs BLE I/O tasks one at a time on a dedicated HandlerThread, used through the shared INSTANCE.
 * enqueue adds a task to a FIFO and calls drain. drain starts the head task only while no task is
 * current. Each task's onDone is a DispatchTask that calls onTaskFinished, which clears current
 * and drains again. clearQueue empties the FIFO and cancels the current task. The async variants
 * run clearQueue on the handler thread.
 */
package com.melnovel.melnovel.core.tools;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.Objects;
import java.util.Queue;

/**
 * BLE IO串行队列
 *
 * 结构：
 * 1. Looper线程：HandlerThread("ble-io-thread")
 * 2. 串行执行：通过当前任务引用保证同一时刻只执行一个任务
 * 3. 完成回调：当前任务完成回调发生后再触发下一条
 * 4. 异常保护：单条任务异常不阻断后续任务继续执行
 *
 * 使用约束：
 * - 本类以单例模式使用
 */
public final class BleIoQueue {

    public static final BleIoQueue INSTANCE = new BleIoQueue();

    public final Handler handler;
    public final Queue<PendingTask> queue;
    public PendingTask current;

    public BleIoQueue() {
        HandlerThread thread = new HandlerThread("ble-io-thread");
        queue = new ArrayDeque<>();
        current = null;
        thread.start();
        // The thread must be started first, because getLooper only returns a looper once the
        // thread is running.
        this.handler = new Handler(thread.getLooper());
    }

    /**
     * 入队任务
     */
    public final void enqueue(PendingTask task) {
        Objects.requireNonNull(task);
        if (Looper.myLooper() != handler.getLooper()) {
            handler.post(() -> enqueue(task));
            return;
        }
        queue.offer(task);
        drain();
    }


    public final void clearQueueAsync() {
        this.handler.post(new DispatchTask(this, 1));
    }
    /**
     * Clearing and enqueuing are posted as two separate handler messages, so the new task is
     * enqueued after any messages already waiting on the handler.
     */
    public final void clearQueueAsync(PendingTask task) {
        this.handler.post(() -> {
            clearQueue();
            handler.post(() -> enqueue(task));
        });
    }

    public final void clearQueue() {
        queue.clear();
        PendingTask current = this.current;
        if (current != null)  {
            // Dropping onDone detaches the cancelled task from the queue's completion callback.
            // current is reset directly, so the next enqueue can start a task.
            current.done = true;
            current.pending = null;
            this.current = null;
        }
    }

    /**
     * 消费队列
     *
     * 执行逻辑：
     * 1. 当前已有执行中的任务时，直接返回
     * 2. 从队列取出下一条任务并绑定完成回调
     * 3. 未取消的任务开始执行
     * 4. 完成回调中继续驱动下一条
     */
    public final void drain() {
        if (current != null) {
            return;
        }

        PendingTask task = queue.poll();
        if (task == null) {
            return;
        }

        current = task;
        try {
            // The completion callback is bound before start, so a task that completes during start
            // already has its callback.
            task.pending = new DispatchTask(this, 0);
            if (!task.done) {
                task.execute();
                task.schedule();
            }
        } catch (Throwable ignored) {
            current = null;
            drain();
        }
    }

    /**
     * 任务完成回调
     * 清空当前执行态并继续消费后续任务
     */
    public final void onTaskFinished() {
        current = null;
        drain();
    }
}
