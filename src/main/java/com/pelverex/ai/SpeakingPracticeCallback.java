/*
 * Forwards speech recognition and thumbnail callbacks to SpeakingPracticeActivity by posting one
 * small task per event with runOnUiThread. Partial and final results are dropped while the
 * activity awaits a reply or has paused the recognizer. The action code only matters for onError:
 * 0 forwards the message to a SpeakingResultTask, any other code logs a TTS failure and posts
 * CallbackTask 7.
 */
package com.pelverex.ai;

import android.util.Log;

import com.pelverex.ai.service.RecognitionCallback;
import com.pelverex.ai.service.ShareThumbnailCallback;

public final class SpeakingPracticeCallback implements RecognitionCallback, ShareThumbnailCallback {
    public final int action;
    public final SpeakingPracticeActivity activity;

    public SpeakingPracticeCallback(SpeakingPracticeActivity speakingPracticeActivity, int i) {
        this.action = i;
        this.activity = speakingPracticeActivity;
    }

    @Override
    public void onStart2() {
        // Start and stop post the same task type, with codes 1 and 0.
        SpeakingPracticeTask2 task = new SpeakingPracticeTask2(this, 1);
        this.activity.runOnUiThread(task);
    }

    @Override
    public void onPartialResult(final String str) {
        SpeakingPracticeActivity speakingPracticeActivity = this.activity;
        // The flags are checked before posting, so results arriving during a reply are discarded
        // instead of queued.
        if (speakingPracticeActivity.awaitingReply || speakingPracticeActivity.recognizerPaused) {
            return;
        }
        speakingPracticeActivity.runOnUiThread(new SpeechResultTask(this, str, 0));
    }

    @Override
    public void onStop2() {
        SpeakingPracticeTask2 task = new SpeakingPracticeTask2(this, 0);
        this.activity.runOnUiThread(task);
    }

    @Override
    public void onFinalResult(final String str) {
        SpeakingPracticeActivity speakingPracticeActivity = this.activity;
        if (speakingPracticeActivity.awaitingReply || speakingPracticeActivity.recognizerPaused) {
            return;
        }
        // Code 2 marks a final result for SpeakingResultTask, where partial results use 0.
        speakingPracticeActivity.runOnUiThread(new SpeechResultTask(this, str, 2));
    }

    @Override
    public void onError(String str) {
        int i = this.action;
        SpeakingPracticeActivity speakingPracticeActivity = this.activity;
        switch (i) {
            case 0:
                speakingPracticeActivity.runOnUiThread(new SpeechResultTask(this, str, 1));
                return;
            default:
                Log.w("SpeakingPractice", "TTS 失败: " + str);
                speakingPracticeActivity.runOnUiThread(new UiTaskRunnable2(this, 7));
                return;
        }
    }

    @Override
    public void onThumbnailReady(final byte[] bArr) {
        DispatchRunnable3 task = new DispatchRunnable3(this, 10, bArr);
        this.activity.runOnUiThread(task);
    }
}
