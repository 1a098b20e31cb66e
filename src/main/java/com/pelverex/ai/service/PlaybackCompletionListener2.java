/*
 * When MediaPlayer playback finishes, it frees the helper's player before reporting that this
 * utterance is done.
 */
package com.pelverex.ai.service;

import android.media.MediaPlayer;

public final class PlaybackCompletionListener2 implements MediaPlayer.OnCompletionListener {
    public final AiAdviceSpeechHelper speechHelper;
    public final String text;

    public PlaybackCompletionListener2(AiAdviceSpeechHelper speechHelper, String text) {
        this.speechHelper = speechHelper;
        this.text = text;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        speechHelper.releasePlayer();
        speechHelper.onUtteranceDone(text);
    }
}
