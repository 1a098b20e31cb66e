/*
 * Handles a playback error like a completion: it frees the player and reports the text as done.
 * Returning true marks the error as handled, so MediaPlayer does not also call the completion
 * listener.
 */
package com.pelverex.ai.service;

import android.media.MediaPlayer;
import android.util.Log;

public final class PlaybackErrorListener2 implements MediaPlayer.OnErrorListener {
    public final AiAdviceSpeechHelper speechHelper;
    public final String text;

    public PlaybackErrorListener2(AiAdviceSpeechHelper speechHelper, String text) {
        this.speechHelper = speechHelper;
        this.text = text;
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        Log.w("AiAdviceSpeechHelper", "Azure TTS 播放失败: what=" + what + ", extra=" + extra);
        speechHelper.releasePlayer();
        speechHelper.onUtteranceDone(text);
        return true;
    }
}
