/*
 * Runs one service action chosen by an integer code, and codes 1 and 3 queue follow-up actions of
 * this same class on the service handler. Code 1 restarts translation and then posts code 4, which
 * calls requestStart. Code 3 stops recognition and, 400 ms later, posts code 5, handled by the
 * default branch, which requests a start only while a session exists and the service is running.
 * Code 0 clears startScheduled when it is still set but no translation is active, and code 2 calls
 * onScoReady.
 */
package com.pelverex.ai.service;

import android.util.Log;

import app.speech.AzureSpeechController;

public final class DismissClickListener implements Runnable {
    public final int action;
    public final DialogueTranslationForegroundService service;

    public DismissClickListener(DialogueTranslationForegroundService baseActivity,int action)
    {
        this.action=action;
        this.service=baseActivity;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                if (service.startScheduled && !service.translating) {
                    Log.w("DialogueTranslationFGS", "启动超时未建立会话，重置启动标记");
                    service.startScheduled = false;
                }
                break;
            case 1:
                // Stop runs only when translating, but release and start always follow, in that
                // order.
                if (service.translating) {
                    service.stopTranslation();
                }
                service.releaseTranslation();
                service.startTranslation();
                service.handler.post(new DismissClickListener(service,4));
                break;
            case 2:
                boolean isScoReadyOnlineModeStatic;
                isScoReadyOnlineModeStatic = DialogueTranslationForegroundService.running;
                this.service.onScoReady();
                break;
            case 3:
                final DialogueTranslationForegroundService service = this.service;
                final AzureSpeechController session = service.translationSession;
                if (session != null) {
                    try {
                        session.stopRecognition();
                    } catch (Exception e) {
                        Log.e("DialogueTranslationFGS", "重启前停止识别失败: " + e.getMessage());
                    }
                }
                // The delay is posted even if stopping threw, since that failure is only logged.
                service.handler.postDelayed(new DismissClickListener(service,5), 400);
                break;
            case 4:
                boolean isScoReadyOnlineModeStatic4;
                isScoReadyOnlineModeStatic4 = DialogueTranslationForegroundService.running;
                this.service.requestStart();
                break;
            default:
                com.pelverex.ai.service.DialogueTranslationForegroundService service5 = this.service;
                if (service5.translationSession != null && com.pelverex.ai.service.DialogueTranslationForegroundService.running) {
                    service5.requestStart();
                }
                break;
        }
    }
}
