/*
 * Reacts to audio focus changes for three speech screens, chosen by type: 0 for dialogue
 * translation, 1 for image recognition and any other value for simultaneous interpretation. The
 * values are AudioManager's focus constants: 1 gain, -1 loss, -2 transient loss and -3 transient
 * loss with ducking allowed. A transient loss pauses or stops current speech, a full loss stops it
 * through the activity, and regaining focus restarts the activity's queued speech.
 */
package com.pelverex.ai;

import android.media.AudioManager;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

public final class AudioFocusChangeListener implements AudioManager.OnAudioFocusChangeListener {
    /**
     * Picks which activity class this.activity is cast to, so it must match the activity that was
     * passed in.
     */
    public final int type;
    public final AppCompatActivity activity;

    public AudioFocusChangeListener(AppCompatActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        switch (this.type) {
            case 0:
                DialogueTranslationActivity dialogueActivity = (DialogueTranslationActivity) this.activity;
                // Clearing speaking after the pause is what lets a later gain pass its
                // not-speaking check and resume the queue.
                if (focusChange == -2) {
                    if (dialogueActivity.player != null && dialogueActivity.player.isPlaying()) {
                        dialogueActivity.player.pause();
                    }
                    dialogueActivity.speaking = false;
                    return;
                } else if (focusChange == -1) {
                    dialogueActivity.stopPlayback();
                    return;
                } else if (focusChange == 1 && !dialogueActivity.speaking && !dialogueActivity.pendingQueue.isEmpty()) {
                    dialogueActivity.drainSpeechQueue();
                    return;
                } else {
                    return;
                }
            case 1:
                // Ducking only logs here; nothing is paused or stopped.
                if (focusChange == -3) {
                    Log.d("ImageRecognitionActivity", "\u6682\u65f6\u5931\u53bb\u97f3\u9891\u7126\u70b9\uff0c\u964d\u4f4e\u97f3\u91cf");
                    return;
                } else if (focusChange != -2) {
                    ImageRecognitionActivity imageActivity = (ImageRecognitionActivity) this.activity;
                    if (focusChange == -1) {
                        Log.d("ImageRecognitionActivity", "\u6c38\u4e45\u5931\u53bb\u97f3\u9891\u7126\u70b9");
                        imageActivity.stopSpeech();
                        return;
                    } else if (focusChange == 1) {
                        Log.d("ImageRecognitionActivity", "\u91cd\u65b0\u83b7\u5f97\u97f3\u9891\u7126\u70b9");
                        // Unlike the other two screens there is no speaking check, so the queue is
                        // drained whenever it is non-empty.
                        if (!imageActivity.speechQueue.isEmpty()) {
                            imageActivity.drainSpeechQueue();
                            return;
                        }
                        return;
                    } else {
                        return;
                    }
                } else {
                    Log.d("ImageRecognitionActivity", "\u6682\u65f6\u5931\u53bb\u97f3\u9891\u7126\u70b9");
                    // The TTS engine is stopped rather than paused, and a null engine is skipped.
                    if (((ImageRecognitionActivity) this.activity).tts != null) {
                        ((ImageRecognitionActivity) this.activity).tts.stop();
                        return;
                    }
                    return;
                }
            default:
                if (focusChange == -3) {
                    Log.d("SimultaneousInterpretationActivity", "\u6682\u65f6\u5931\u53bb\u97f3\u9891\u7126\u70b9\uff0c\u964d\u4f4e\u97f3\u91cf");
                    return;
                } else if (focusChange != -2) {
                    SimultaneousInterpretationActivity interpretationActivity = (SimultaneousInterpretationActivity) this.activity;
                    if (focusChange == -1) {
                        Log.d("SimultaneousInterpretationActivity", "\u6c38\u4e45\u5931\u53bb\u97f3\u9891\u7126\u70b9");
                        interpretationActivity.stopSpeaking();
                        return;
                    } else if (focusChange == 1) {
                        Log.d("SimultaneousInterpretationActivity", "\u91cd\u65b0\u83b7\u5f97\u97f3\u9891\u7126\u70b9");
                        // Same rule as the dialogue screen: resume only when idle and items remain
                        // queued.
                        if (!interpretationActivity.speaking && !interpretationActivity.speechQueue.isEmpty()) {
                            interpretationActivity.playNextSpeech();
                            return;
                        }
                        return;
                    } else {
                        return;
                    }
                } else {
                    Log.d("SimultaneousInterpretationActivity", "\u6682\u65f6\u5931\u53bb\u97f3\u9891\u7126\u70b9");
                    // Only a player that is playing is paused, but speaking is cleared either way.
                    if (((SimultaneousInterpretationActivity) this.activity).mediaPlayer != null && ((SimultaneousInterpretationActivity) this.activity).mediaPlayer.isPlaying()) {
                        ((SimultaneousInterpretationActivity) this.activity).mediaPlayer.pause();
                    }
                    ((SimultaneousInterpretationActivity) this.activity).speaking = false;
                    return;
                }
        }
    }
}
