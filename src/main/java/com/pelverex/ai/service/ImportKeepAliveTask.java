/*
 * Repeats a high-priority request on BleConnectionManager every intervalMs while import mode is
 * on, posting itself on mainHandler.
 */
package com.pelverex.ai.service;

/** 导入模式保活任务 */
public final class ImportKeepAliveTask implements Runnable {
    public final BleConnectionManager manager;
    public final long intervalMs;

    public ImportKeepAliveTask(BleConnectionManager manager, long intervalMs) {
        this.manager = manager;
        this.intervalMs = intervalMs;
    }

    @Override
    public final void run() {
        // Once importMode is cleared the task returns without re-posting, which ends the loop.
        if (!manager.importMode) {
            return;
        }
        if (manager.connected && manager.gatt != null) {
            manager.requestHighPriority("import_keepalive");
        }
        // The task re-posts even while disconnected, so requests resume once the connection
        // returns.
        manager.mainHandler.postDelayed(this, intervalMs);
    }
}
