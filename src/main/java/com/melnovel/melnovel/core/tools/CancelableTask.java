/*
 * Keeps one Runnable so a pending post on the Handler can be withdrawn.
 */
package com.melnovel.melnovel.core.tools;

import android.os.Handler;

/**
 * 延迟任务持有者：可移除已投递的任务
 */
public final class CancelableTask {
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object.
     */
    public final Handler handler = new Handler();
    public Runnable task;

    // 停止任务
    public final void stop() {
        if (task == null) return;
        handler.removeCallbacks(task);
    }
}
