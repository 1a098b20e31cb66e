/*
 * Main-thread step of VideoPreparationManager's live preparation. Kind 1 runs once the VLC player
 * is initialised and hands over to step 2, the WiFi connection (ServiceTask kind 1), unless the
 * preparation was cancelled meanwhile.
 */
package com.pelverex.ai.service;

import android.util.Log;

public final class PreparationStateTask implements Runnable {
    public final VideoPreparationManager manager;
    public final int kind;

    public PreparationStateTask(VideoPreparationManager manager, int kind) {
        this.manager = manager;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind != 1) return;
        if (manager.cancelled.get()) {
            Log.w("VideoPreparationManager", "步骤2: 准备工作已取消，跳过WiFi连接");
            return;
        }
        // Step 2 needs the activity that connects to the device's WiFi.
        if (manager.listener != null && manager.listener.activity != null) {
            new ServiceTask(manager, 1, manager.listener.activity).run();
        }
    }
}
