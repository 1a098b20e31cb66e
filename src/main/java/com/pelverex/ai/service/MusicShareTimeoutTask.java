/*
 * Delayed check that silently clears a pending music share on a MusicShareManager if it is still
 * outstanding when the task runs.
 */
package com.pelverex.ai.service;

import android.util.Log;

/**
 * 音乐分享超时任务
 */
public final class MusicShareTimeoutTask implements Runnable {
    public final MusicShareManager manager;
    public final int mode; // 0=等待超时, 其它=无微信回调响应

    public MusicShareTimeoutTask(MusicShareManager manager, int mode) {
        this.manager = manager;
        this.mode = mode;
    }

    @Override
    public void run() {
        // Mode 0 clears any share still pending, meaning pendingStartTime is above zero. Other
        // modes also require shareGeneration to equal pendingRequestId, so a check scheduled for
        // an earlier share leaves a newer one alone. reset runs without reporting a result.
        switch (mode) {
            case 0: // 等待超时
                if (manager.pendingStartTime > 0) {
                    Log.w("MusicShareManager", "微信分享挂起超过 90 秒，静默清理（不回调结果）");
                    manager.reset();
                }
                break;
            default: // 无微信回调响应
                if (manager.pendingStartTime > 0
                        && manager.shareGeneration == manager.pendingRequestId) {
                    Log.w("MusicShareManager", "回到前台 5 秒没有收到微信回调，静默清理（不回调结果）");
                    manager.reset();
                }
                break;
        }
    }
}
