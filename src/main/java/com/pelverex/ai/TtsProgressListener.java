/*
 * Routes text-to-speech progress callbacks to one of two owners chosen by mode. Mode 0 treats the
 * owner as a TtsInitListener and drives the speech queue of its ImageRecognitionActivity; any
 * other mode treats it as an AiAdviceSpeechHelper. The queue's head item stays until it finishes
 * or fails more than three times. After it is removed, either drainSpeechQueue is called or, if a
 * return is pending and the queue is empty, the return step runs.
 */
package com.pelverex.ai;

import android.os.Handler;
import android.os.Looper;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

public final class TtsProgressListener extends UtteranceProgressListener {
    public final int mode;
    /**
     * Its type depends on mode; the casts below throw if it does not match.
     */
    public final Object owner;

    public TtsProgressListener(Object owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onDone(String utteranceId) {
        switch (this.mode) {
            case 0:
                logging.AppLogger.logInfo("语音播放完成: ", utteranceId, "ImageRecognitionActivity");
                ImageRecognitionActivity imageRecognitionActivity = ((TtsInitListener) this.owner).activity;
                // A finished item resets the retry counter before it is removed from the queue.
                imageRecognitionActivity.speakAttempts = 0;
                // 出队当前项，检查是否全部播完
                imageRecognitionActivity.speechQueue.poll();
                boolean allDone = imageRecognitionActivity.speechQueue.isEmpty();
                // When the return flag is set and the queue is empty, the flag is cleared so the
                // return runs once; runOnUiThread moves it to the main thread because these
                // callbacks can arrive on another thread.
                if (imageRecognitionActivity.returnAfterSpeech && allDone) {
                    // 全部播完后自动返回AI眼镜页面
                    imageRecognitionActivity.returnAfterSpeech = false;
                    android.util.Log.d("ImageRecognitionActivity", "TTS播放全部结束，自动返回AI眼镜页面");
                    imageRecognitionActivity.runOnUiThread(new ImageRecognitionRunnable2(this, 1));
                } else {
                    imageRecognitionActivity.drainSpeechQueue();
                }
                break;
            default:
                com.pelverex.ai.service.AiAdviceSpeechHelper aa = (com.pelverex.ai.service.AiAdviceSpeechHelper) this.owner;
                aa.cancelTimeout();
                aa.onUtteranceDone(utteranceId);
                break;
        }
    }

    @Override
    public final void onError(String utteranceId) {
        switch (this.mode) {
            case 0:
                com.baidu.mapapi.map.f_2.v("语音播放错误: ", utteranceId, "ImageRecognitionActivity");
                ImageRecognitionActivity imageRecognitionActivity = ((TtsInitListener) this.owner).activity;
                // Counts failures of the head item: errors 1 to 3 leave it queued, and the fourth
                // makes the counter 4, which exceeds 3, so the counter resets and the item is
                // dropped.
                if (++imageRecognitionActivity.speakAttempts > 3) {
                    Log.e("ImageRecognitionActivity", "语音重试次数超限(3)，丢弃该条目");
                    imageRecognitionActivity.speakAttempts = 0;
                    // 出队失败的当前项，避免队列阻塞
                    imageRecognitionActivity.speechQueue.poll();
                    imageRecognitionActivity.speechQueue.isEmpty();
                }
                // Whether or not the item was dropped, another attempt is scheduled 300 ms later.
                new Handler(Looper.getMainLooper()).postDelayed(new ImageRecognitionRunnable2(this, 0), 300L);
                break;
            default:
                // For the helper an error is handled like completion: its timeout is cancelled and
                // it moves on.
                com.pelverex.ai.service.AiAdviceSpeechHelper aa2 = (com.pelverex.ai.service.AiAdviceSpeechHelper) this.owner;
                aa2.cancelTimeout();
                aa2.onUtteranceDone(utteranceId);
                break;
        }
    }

    @Override
    public final void onStart(String utteranceId) {
        switch (this.mode) {
            case 0:
                logging.AppLogger.logInfo("语音播放开始: ", utteranceId, "ImageRecognitionActivity");
                // Only the start of the utterance the activity is waiting on counts; starts of
                // other utterance ids are only logged.
                if (utteranceId.equals(((TtsInitListener) this.owner).activity.currentUtteranceId)) {
                    // 引擎开始播放当前条目
                    ((TtsInitListener) this.owner).activity.speechPending = true;
                    // 取消等待中的任务
                    ImageRecognitionActivity imageRecognitionActivity = ((TtsInitListener) this.owner).activity;
                    if (imageRecognitionActivity.pendingSpeechTask != null) {
                        imageRecognitionActivity.mainHandler.removeCallbacks(imageRecognitionActivity.pendingSpeechTask);
                        ((TtsInitListener) this.owner).activity.pendingSpeechTask = null;
                    }
                }
                break;
            default:
                com.pelverex.ai.service.AiAdviceSpeechHelper aa = (com.pelverex.ai.service.AiAdviceSpeechHelper) this.owner;
                // The same rule applies to the helper: only its current utterance marks it for
                // resume and cancels its timeout. When azureFallback is set, it also posts
                // TaskRunner mode 28 to the helper's handler.
                if (aa.isCurrentUtterance(utteranceId)) {
                    aa.needsResume = true;
                    aa.cancelTimeout();
                    if (aa.azureFallback)
                        aa.handler.post(new app.dispatch.TaskRunner(aa, 28));
                }
                break;
        }
    }
}
