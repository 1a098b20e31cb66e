/*
 * Routes Azure Speech SDK events to an AzureSpeechRecognizer, and kind fixes which branch an
 * instance runs: 0 forwards any non-empty result text, 1 handles only RecognizedSpeech results
 * with timing, 2 handles cancellation, 3 session start, and any other value session stop. Listener
 * calls are never made directly here. They are posted as ServiceCallbackRunnable or SpeechTask
 * objects to the owner's mainHandler. The branches read and update the owner's shared aborted,
 * listener, resultCount, startTimeMs and lastResultTimeMs fields.
 */
package com.pelverex.ai.service;

import android.os.SystemClock;
import android.util.Log;

import androidx.recyclerview.widget.TextHelpers;

import com.baidu.mapapi.map.f_2;
import com.microsoft.cognitiveservices.speech.CancellationReason;
import com.microsoft.cognitiveservices.speech.ResultReason;
import com.microsoft.cognitiveservices.speech.SessionEventArgs;
import com.microsoft.cognitiveservices.speech.SpeechRecognitionCanceledEventArgs;
import com.microsoft.cognitiveservices.speech.SpeechRecognitionEventArgs;
import com.microsoft.cognitiveservices.speech.util.EventHandler;

public final class SpeechEventHandler implements EventHandler {
    /**
     * Set once in the constructor, so each instance only ever runs one branch of onEvent.
     */
    public final int kind;
    public final AzureSpeechRecognizer owner;

    public SpeechEventHandler(AzureSpeechRecognizer instance, int argKind) {
        this.kind = argKind;
        this.owner = instance;
    }

    @Override
    public final void onEvent(Object sender, Object eventArgs) {
        switch (this.kind) {
            case 0:
                AzureSpeechRecognizer instance0 = this.owner;
                SpeechRecognitionEventArgs args0 = (SpeechRecognitionEventArgs)eventArgs;
                String pureData = args0.getResult().getText();
                // Text is posted only when it is non-empty, the owner is not aborted and a
                // listener is set; otherwise it is dropped without logging.
                if (pureData != null && (!pureData.isEmpty()) && (!instance0.aborted) && instance0.listener != null && (!pureData.isEmpty())) {
                    instance0.mainHandler.post(
                        new ServiceCallbackRunnable(instance0, pureData, 0)
                    );
                }

                break;
            case 1:
                AzureSpeechRecognizer instance1 = this.owner;
                SpeechRecognitionEventArgs args1 = (SpeechRecognitionEventArgs)eventArgs;
                // Results with any other reason are ignored before the counters are touched, so
                // they never affect resultCount or the timing.
                if (args1.getResult().getReason() == ResultReason.RecognizedSpeech) {
                    String pureData1 = args1.getResult().getText();
                    if (pureData1 != null && (!pureData1.isEmpty())) {
                        long nowTime = SystemClock.elapsedRealtime();
                        // The count and lastResultTimeMs update before the aborted check, so late
                        // results that are then discarded still count. Example: start at 1000 ms,
                        // previous final result at 4000 ms, now 6500 ms gives durationNow 2500 and
                        // durationTotal 5500.
                        int newCount = instance1.resultCount + 1;
                        instance1.resultCount = newCount;
                        long durationNow = nowTime - instance1.lastResultTimeMs;
                        long durationTotal = nowTime - instance1.startTimeMs;
                        instance1.lastResultTimeMs = nowTime;
                        StringBuilder logSb = new StringBuilder("[Azure转换计时] 第");
                        logSb.append(newCount);
                        logSb.append("个最终结果 | 本次转换耗时: ");
                        logSb.append(durationNow);
                        TextHelpers.j(durationTotal, "ms | 距开始总耗时: ", "ms | 结果: ", logSb);
                        f_2.x(logSb, pureData1, "AzureSpeechRecognition");
                        // Results that arrive after the owner set aborted are logged and discarded
                        // instead of reaching the listener.
                        if (instance1.aborted) {
                            Log.d("AzureSpeechRecognition", "停止中，丢弃迟到的识别结果: ".concat(pureData1));
                        } else if (instance1.listener != null && !pureData1.isEmpty()) {
                            instance1.mainHandler.post(
                                new ServiceCallbackRunnable(instance1, pureData1, 1)
                            );
                        }
                    }
                }

                break;
            case 2:
                SpeechRecognitionCanceledEventArgs args2 = (SpeechRecognitionCanceledEventArgs)eventArgs;
                AzureSpeechRecognizer instance2 = this.owner;
                // Only CancellationReason.Error reaches the owner's notifyError; every other
                // reason is only logged at debug level.
                if (args2.getReason() == CancellationReason.Error) {
                    Log.e("AzureSpeechRecognition", "识别被取消: ".concat(String.valueOf(args2.getReason())));
                    Log.e("AzureSpeechRecognition", "错误详情: ".concat(String.valueOf(args2.getErrorDetails())));
                    instance2.notifyError("识别被取消: ".concat(String.valueOf(args2.getErrorDetails())));
                } else {
                    Log.d("AzureSpeechRecognition", "识别被取消: ".concat(String.valueOf(args2.getReason())));
                }

                // The owner is stopped for every cancellation, whatever its reason.
                instance2.stop();
                break;
            case 3:
                SessionEventArgs args3 = (SessionEventArgs)eventArgs;
                AzureSpeechRecognizer instance3 = this.owner;
                Log.d("AzureSpeechRecognition", "Azure会话已开始");
                // SpeechTask kind 1 calls listener.onStart2 on the handler's thread; listener is
                // only null-checked here at post time.
                if (instance3.listener != null) {
                    instance3.mainHandler.post(
                        new SpeechTask(instance3, 1)
                    );
                }

                break;
            default:
                SessionEventArgs args4 = (SessionEventArgs)eventArgs;
                AzureSpeechRecognizer instance4 = this.owner;
                // Uses the same elapsedRealtime clock as the per-result timing, so the duration is
                // not affected by wall-clock changes.
                long sessionDuration = SystemClock.elapsedRealtime() - instance4.startTimeMs;
                StringBuilder logSb4 = new StringBuilder("[Azure转换计时] 会话已停止 | 最终结果数: ");
                logSb4.append(instance4.resultCount).append(" | 总会话耗时: ").append(sessionDuration);
                f_2.x(logSb4, "ms", "AzureSpeechRecognition");
                if (instance4.listener != null) {
                    instance4.mainHandler.post(
                        new SpeechTask(instance4, 0)
                    );
                }

        }
    }
}
