/*
 * Main-thread steps of VideoPreparationManager's live preparation, chosen by kind. Kind 1 runs once
 * the VLC player is initialised and hands over to step 2, the WiFi connection (ServiceTask kind 1).
 * Kind 2 runs after the stream is set on the player: preparation is marked ready, the preparation
 * dialog closes and the video screen opens. A cancelled preparation stops at either step.
 */
package com.pelverex.ai.service;

import android.util.Log;

import com.pelverex.ai.MainActivity;

public final class VideoPreparationTask implements Runnable {
    public final VideoPreparationManager manager;
    public final int kind;

    public VideoPreparationTask(VideoPreparationManager manager, int kind) {
        this.manager = manager;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (manager.cancelled.get()) {
            Log.w("VideoPreparationManager", "准备工作已取消，跳过步骤 " + kind);
            return;
        }
        // Both steps need the activity of the preparation listener.
        if (manager.listener == null || manager.listener.activity == null) return;
        MainActivity activity = manager.listener.activity;
        switch (kind) {
            case 1:
                new ServiceTask(manager, 1, activity).run();
                break;
            case 2:
                manager.preparing.set(false);
                manager.ready.set(true);
                MainActivity.invokeDismissPreparationDialog2(activity);
                MainActivity.invokeNavigateToVideoActivity(activity);
                break;
            default:
                break;
        }
    }
}
