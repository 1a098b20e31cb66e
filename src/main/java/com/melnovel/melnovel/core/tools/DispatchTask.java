/*
 * Runnable used by BleIoQueue for two jobs: index 0 signals that a task has finished, and any
 * other index clears the queue.
 */
package com.melnovel.melnovel.core.tools;

public final class DispatchTask implements Runnable {

    /**
     * 任务标识：
     * 0 表示任务完成回调
     * 其他值表示清空队列
     */
    public final int index;

    public final BleIoQueue owner;

    public DispatchTask(BleIoQueue owner, int index) {
        this.index = index;
        this.owner = owner;
    }

    @Override
    public final void run() {
        // The owner's methods run on whatever thread calls run, which is the handler thread when
        // the task is posted.
        switch (index) {
            case 0:
                owner.onTaskFinished();
                break;
            default:
                owner.clearQueue();
        }
    }

}
