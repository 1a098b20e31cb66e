/*
 * One MediaPlayer completion listener shared by four activity types. The action code tells which
 * type the stored activity is and which completion method to call. Code and activity must match,
 * because each branch casts the field without a check.
 */
package com.pelverex.ai;

import android.media.MediaPlayer;

import androidx.appcompat.app.BaseActivity;

public final class MediaCompletionListener implements MediaPlayer.OnCompletionListener {
    public final int action;
    public final BaseActivity activity;

    public MediaCompletionListener(BaseActivity baseActivity, int i) {
        this.action = i;
        this.activity = baseActivity;
    }

    @Override // android.media.MediaPlayer.OnCompletionListener
    public final void onCompletion(MediaPlayer mediaPlayer) {
        BaseActivity baseActivity = this.activity;
        // the action id selects which activity type the listener belongs to
        switch (this.action) {
            case 0:
                int i = DialogueTranslationActivity.INIT_VALUE;
                ((DialogueTranslationActivity) baseActivity).stopPlayback();
                return;
            case 1:
                int i2 = SpeakingPracticeActivity.DEFAULT_MODE;
                SpeakingPracticeActivity speakingPracticeActivity = (SpeakingPracticeActivity) baseActivity;
                // A selectedIndex of -1 means nothing is highlighted. The reset, and the
                // SpeakingPracticeTask with action 0 run on the UI thread, happen only if an item
                // was marked as playing.
                if (speakingPracticeActivity.selectedIndex >= 0) {
                    speakingPracticeActivity.selectedIndex = -1;
                    speakingPracticeActivity.runOnUiThread(new SpeakingPracticeTask(speakingPracticeActivity, 0));
                }
                // The player is released on every completion, before any continuation starts.
                speakingPracticeActivity.stopAndClearAudio();
                // recognizerPaused is a one-shot flag. It is cleared before startListening runs,
                // so one completion continues the practice at most once.
                if (speakingPracticeActivity.recognizerPaused) {
                    speakingPracticeActivity.recognizerPaused = false;
                    speakingPracticeActivity.startListening();
                    return;
                }
                return;
            case 2:
                int i3 = VocabularyActivity.DEFAULT_STATE;
                ((VocabularyActivity) baseActivity).releasePlayer();
                return;
            default:
                int i4 = VocabularyPracticeActivity.DEFAULT_INDEX;
                ((VocabularyPracticeActivity) baseActivity).releaseAudio();
                return;
        }
    }
}
