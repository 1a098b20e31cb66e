/*
 * One MediaPlayer completion listener shared by four activity types. The action code tells which
 * type the stored activity is and which completion method to call. Code and activity must match,
 * because each branch casts the field without a check.
 */
package com.pelverex.ai;

import android.media.MediaPlayer;

import androidx.appcompat.app.l_2;

public final class MediaCompletionListener implements MediaPlayer.OnCompletionListener {
    public final int action;
    public final l_2 activity;

    public MediaCompletionListener(l_2 baseActivity, int i) {
        this.action = i;
        this.activity = baseActivity;
    }

    @Override // android.media.MediaPlayer.OnCompletionListener
    public final void onCompletion(MediaPlayer mediaPlayer) {
        l_2 baseActivity = this.activity;
        // the action id selects which activity type the listener belongs to
        switch (this.action) {
            case 0:
                int i = DialogueTranslationActivity.REQUEST_CODE;
                ((DialogueTranslationActivity) baseActivity).onPlaybackFinished();
                return;
            case 1:
                int i2 = SpeakingPracticeActivity.DEFAULT_MODE;
                SpeakingPracticeActivity speakingPracticeActivity = (SpeakingPracticeActivity) baseActivity;
                // A playingIndex of -1 means nothing is playing. The reset, and the
                // SpeakingPracticeTask with action 0 run on the UI thread, happen only if an item
                // was marked as playing.
                if (speakingPracticeActivity.playingIndex >= 0) {
                    speakingPracticeActivity.playingIndex = -1;
                    speakingPracticeActivity.runOnUiThread(new SpeakingPracticeTask(speakingPracticeActivity, 0));
                }
                // The player is released on every completion, before any continuation starts.
                speakingPracticeActivity.releasePlayer();
                // continueAfterPlayback is a one-shot flag. It is cleared before continuePractice
                // runs, so one completion continues the practice at most once.
                if (speakingPracticeActivity.continueAfterPlayback) {
                    speakingPracticeActivity.continueAfterPlayback = false;
                    speakingPracticeActivity.continuePractice();
                    return;
                }
                return;
            case 2:
                int i3 = VocabularyActivity.DEFAULT_STATE;
                ((VocabularyActivity) baseActivity).onPlaybackComplete();
                return;
            default:
                int i4 = VocabularyPracticeActivity.DEFAULT_INDEX;
                ((VocabularyPracticeActivity) baseActivity).onAudioComplete();
                return;
        }
    }
}
