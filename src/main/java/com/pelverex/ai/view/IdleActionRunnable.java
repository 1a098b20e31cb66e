/*
 * Runnable whose action code picks one deferred step of VoiceCommandView's flow. Code 0 forces the
 * pending-text flush. Code 1 ends an Azure recognition period. Code 2 ends a wake wait. Codes 3 to
 * 7 return to idle with a label for the finished command. Any other code re-evaluates
 * VoiceWakeGuard and refreshes the status and button text.
 */
package com.pelverex.ai.view;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelverex.ai.service.HybridSpeechRecognitionManager;
import com.pelverex.ai.service.VoiceWakeForegroundService;
import com.pelverex.ai.service.VoiceWakeGuard;

public final class IdleActionRunnable implements Runnable {
    public final int action;
    public final VoiceCommandView owner;

    public IdleActionRunnable(VoiceCommandView owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void run() {
        VoiceCommandView voiceCommandView = this.owner;
        switch (this.action) {
            case 0:
                Log.w("DraggableComponent", "pendingReturnToIdle超时(15000ms兜底)，强制触发returnToIdle(" + voiceCommandView.currentState + ")");
                // Runs the same flush that RecognitionTtsListener performs when the speech ends.
                // Here it is forced by the timer; the log calls it a 15000 ms backstop.
                voiceCommandView.flushPendingText();
                return;
            case 1:
                Log.i("DraggableComponent", "Azure自动回退计时器触发，切回Vosk");
                // With audioFlag set, the view returns to idle itself. Otherwise an intent with
                // action RESET_TO_VOSK is sent to the foreground service to switch recognition
                // back, and echoGuard is cleared.
                if (voiceCommandView.audioFlag) {
                    voiceCommandView.returnToIdle("直连模式Azure回退");
                } else {
                    Context context = voiceCommandView.getContext();
                    HybridSpeechRecognitionManager hybridSpeechRecognitionManager = VoiceWakeForegroundService.sSharedRecognizer;
                    Intent intent = new Intent(context, VoiceWakeForegroundService.class);
                    intent.setAction("com.pelverex.ai.action.voice.RESET_TO_VOSK");
                    VoiceWakeForegroundService.startForegroundServiceSafely(context, intent);
                    voiceCommandView.echoGuard = false;
                }
                return;
            case 2:
                // The step acts only while captureMode is still 2. If the state moved on after
                // posting, this timer does nothing.
                if (voiceCommandView.captureMode == 2) {
                    Log.d("DraggableComponent", "唤醒超时，返回空闲状态");
                    voiceCommandView.returnToIdle("唤醒超时");
                    return;
                }
                return;
            case 3:
                // The reason string passed to returnToIdle names the command that just finished.
                voiceCommandView.returnToIdle("拍照完成");
                return;
            case 4:
                voiceCommandView.returnToIdle("录像完成");
                return;
            case 5:
                voiceCommandView.returnToIdle("护眼仪完成");
                return;
            case 6:
                voiceCommandView.returnToIdle("水桶指令完成");
                return;
            case 7:
                voiceCommandView.returnToIdle("录音完成");
                return;
            default:
                VoiceWakeGuard voiceWakeGuard = VoiceWakeGuard.getInstance();
                voiceWakeGuard.evaluateAndApply();
                // The status text depends on whether evaluateAndApply left recognition started.
                if (voiceWakeGuard.recognitionStarted) {
                    voiceCommandView.statusText.setText("实时语音识别中...");
                } else {
                    voiceCommandView.statusText.setText("等待蓝牙连接...");
                }
                voiceCommandView.actionButton.setText("识别中");
                return;
        }
    }
}
