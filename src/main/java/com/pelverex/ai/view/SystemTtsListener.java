/*
 * Listener for the system TTS wake reply started by TtsWakeTask's default mode. It shares the
 * started and fallbackActive arrays with the 800 ms timeout task. onStart records the start and
 * cancels the timeout. If a fallback is already active, onStart stops the Azure stream so two
 * voices do not play. onError switches to Azure, while onDone only clears the TTS flags.
 */
package com.pelverex.ai.view;

import android.media.AudioManager;
import android.os.Handler;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import com.pelverex.ai.CallbackRunnable;

public final class SystemTtsListener extends UtteranceProgressListener {
    public final boolean[] fallbackActive;
    public final boolean[] started;
    public final Handler handler;
    public final VoiceCommandView owner;
    public final String replyText;
    public final CallbackRunnable timeoutTask;
    public final String utteranceId;

    public SystemTtsListener(VoiceCommandView owner, String utteranceId, boolean[] started, Handler handler, CallbackRunnable timeoutTask, boolean[] fallbackActive, String replyText) {
        this.utteranceId = utteranceId;
        this.started = started;
        this.handler = handler;
        this.timeoutTask = timeoutTask;
        this.fallbackActive = fallbackActive;
        this.replyText = replyText;
        this.owner = owner;
    }

    @Override
    public final void onDone(String id) {
        if (this.utteranceId.equals(id)) {
            VoiceCommandView.resetTtsFlags();
        }
    }

    @Override
    public final void onError(String id) {
        if (this.utteranceId.equals(id)) {
            boolean[] startedFlag = this.started;
            // The timeout is cancelled before falling back, so this error path is the one that
            // starts Azure for this utterance.
            startedFlag[0] = true;
            this.handler.removeCallbacks(this.timeoutTask);
            VoiceCommandView voiceCommandView = this.owner;
            VoiceCommandView.resetTtsFlags();
            Log.e("DraggableComponent", "系统TTS播放失败，切换Azure TTS");
            // A boosted volume is restored before Azure speaks, matching the catch path in
            // TtsWakeTask.
            if (voiceCommandView.ttsVolumeBoosted >= 0) {
                voiceCommandView.restoreTtsVolume();
            }
            // Setting fallbackActive lets a late onStart for this same utterance stop the Azure
            // stream.
            this.fallbackActive[0] = true;
            voiceCommandView.speakAzureTts(this.replyText);
        }
    }

    @Override
    public final void onStart(String id) {
        if (this.utteranceId.equals(id)) {
            boolean[] startedFlag = this.started;
            startedFlag[0] = true;
            this.handler.removeCallbacks(this.timeoutTask);
            if (this.fallbackActive[0]) {
                Log.w("DraggableComponent", "系统TTS迟到onStart，停掉Azure兜底流避免双播");
                this.owner.stopPlayback();
            }
            Log.d("DraggableComponent", "系统TTS已开始播放唤醒反馈");
        }
    }
}
