/*
 * Handles three jobs for the dialogue translation service, chosen by mode. Modes 0 and 1 clear the
 * restart or cooldown pending flag and restart translation if it is still wanted. Any other mode
 * is a watchdog that reposts itself on the service handler every 30 seconds. It reads the
 * translating flag, the translation session and lastActivityTime. When translation is not wanted
 * it only reschedules, so the loop never ends on its own.
 */
package com.pelverex.ai.service;

import android.os.SystemClock;
import android.util.Log;

import app.speech.AzureSpeechController;

public final class DialogueHealthCheckTask implements Runnable {
    public final int mode;
    public final DialogueTranslationForegroundService service;

    public DialogueHealthCheckTask(DialogueTranslationForegroundService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public final void run() {
        long timeSinceLastActivity;
        switch (mode) {
            case 0:
                // The pending flag is cleared whether or not a restart follows, so a service that
                // stopped translating is not left marked as having one scheduled.
                this.service.restartScheduled = false;
                if (this.service.translating) {
                    this.service.requestStart();
                    return;
                }
                return;
            case 1:
                this.service.cooldownScheduled = false;
                if (this.service.translating) {
                    this.service.requestStart();
                    return;
                }
                return;
            default:
                if (!this.service.translating) {
                    this.service.handler.postDelayed(this, 30000L);
                    return;
                }
                long now = SystemClock.elapsedRealtime();
                AzureSpeechController session = this.service.translationSession;
                // A started session counts as activity, so idle time is measured from the last
                // check that saw it running.
                if (session != null && session.started) {
                    this.service.lastActivityTime = now;
                } else {
                    // For example, 150 s idle forces a rebuild, 45 s idle asks for a plain
                    // restart, and 20 s idle does nothing but reschedule.
                    timeSinceLastActivity = now - this.service.lastActivityTime;
                    if (timeSinceLastActivity > 120000L) {
                        Log.w("DialogueTranslationFGS", "健康检查：识别已停止超过" + (timeSinceLastActivity / 1000) + "秒，强制重建并重启");
                        this.service.releaseTranslation();
                        this.service.startTranslation();
                        // The error count, last error time and restart delay are reset after the
                        // rebuild, so the fresh session starts with a 1.5 s delay and no error
                        // history.
                        this.service.consecutiveErrors = 0;
                        this.service.lastErrorTime = 0L;
                        this.service.restartDelay = 1500L;
                        this.service.requestStart();
                    } else if (timeSinceLastActivity > 30000L) {
                        Log.i("DialogueTranslationFGS", "健康检查：识别未运行" + (timeSinceLastActivity / 1000) + "秒，尝试重启");
                        this.service.requestStart();
                    }
                }
                this.service.handler.postDelayed(this, 30000L);
                return;
        }
    }
}
