/*
 * Waits for the spoken recognition result to end, then cancels the view's scheduled task and
 * flushes pending text. It does this whether the speech finished or failed. The handled flag makes
 * this happen at most once per listener.
 */
package com.pelverex.ai.view;

import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

public final class RecognitionTtsListener extends UtteranceProgressListener {
    /**
     * The flag is volatile so a value set on one TTS callback thread is seen by later callbacks.
     * It is set only for a matching utterance id.
     */
    public volatile boolean handled = false;
    public final VoiceCommandView owner;
    public final String utteranceId;

    public RecognitionTtsListener(VoiceCommandView owner, String utteranceId) {
        this.owner = owner;
        this.utteranceId = utteranceId;
    }

    @Override
    public final void onDone(String id) {
        if (this.handled) {
            return;
        }
        if (this.utteranceId.equals(id)) {
            this.handled = true;
            Log.d("DraggableComponent", "识别结果TTS播放完成，触发returnToIdle(" + this.owner.currentState + ")");
            this.owner.cancelScheduledTask();
            this.owner.flushPendingText();
        }
    }

    @Override
    public final void onError(String id) {
        if (this.handled) {
            return;
        }
        if (this.utteranceId.equals(id)) {
            this.handled = true;
            Log.e("DraggableComponent", "识别结果TTS播放失败，仍触发returnToIdle(" + this.owner.currentState + ")");
            this.owner.cancelScheduledTask();
            this.owner.flushPendingText();
        }
    }

    @Override
    public final void onStart(String id) {
        if (this.utteranceId.equals(id)) {
            // onStart only logs. The return to idle is deferred simply because flushPendingText
            // waits for onDone or onError.
            Log.d("DraggableComponent", "识别结果TTS开始播放，returnToIdle已延迟");
        }
    }

    @Override
    public final void onStop(String id, boolean interrupted) {
    }
}
