/*
 * Handles MediaPlayer errors for four activities, casting activity by kind and telling each one to
 * drop its playback. Returning true marks the error as handled, so the player does not go on to
 * call its OnCompletionListener.
 */
package com.pelverex.ai;

import android.media.MediaPlayer;

import androidx.appcompat.app.AppCompatActivity;

public final class MediaErrorListener3 implements  MediaPlayer.OnErrorListener {
    /**
     * kind 0–2 select DialogueTranslationActivity, SpeakingPracticeActivity and
     * VocabularyActivity; any other value casts to VocabularyPracticeActivity. An activity of the
     * wrong class throws ClassCastException.
     */
    public final int kind;
    public final AppCompatActivity activity;

    public MediaErrorListener3(AppCompatActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        AppCompatActivity activity = this.activity;
        switch (kind) {
            case 0:
                DialogueTranslationActivity dialogueTranslationActivity = (DialogueTranslationActivity) activity;
                dialogueTranslationActivity.stopPlayback();
                return true;
            case 1:
                SpeakingPracticeActivity speakingPracticeActivity = (SpeakingPracticeActivity) activity;
                // The selection is cleared only when one is set, and the UI refresh is posted with
                // runOnUiThread. Audio is stopped in every case.
                if (speakingPracticeActivity.selectedIndex >= 0) {
                    speakingPracticeActivity.selectedIndex = -1;
                    speakingPracticeActivity.runOnUiThread(new SpeakingPracticeTask(speakingPracticeActivity,0));
                }
                speakingPracticeActivity.stopAndClearAudio();
                // greetingSent is reset before onMicButtonClick, so a repeated error does not
                // trigger the microphone again.
                if (speakingPracticeActivity.greetingSent) {
                    speakingPracticeActivity.greetingSent = false;
                    speakingPracticeActivity.onMicButtonClick();
                }
                return true;
            case 2:
                VocabularyActivity vocabularyActivity = (VocabularyActivity) activity;
                vocabularyActivity.releasePlayer();
                return true;
            default:
                VocabularyPracticeActivity vocabularyPracticeActivity = (VocabularyPracticeActivity) activity;
                vocabularyPracticeActivity.releaseAudio();
                return true;
        }
    }
}
