/*
 * Runs when audio playback finishes and, by mode, posts a CombinedResultTask2 step to the UI
 * thread: mode 0 posts step 3, and any other mode posts step 5.
 */
package com.pelverex.ai;

import android.media.MediaPlayer;

import java.util.regex.Pattern;

/**
 * CombinedResultActivity 的音频播放完成回调。
 */
public final class CombinedResultCompletionListener implements MediaPlayer.OnCompletionListener {
    public final CombinedResultActivity activity;
    public final int mode;

    public CombinedResultCompletionListener(CombinedResultActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onCompletion(MediaPlayer player) {
        CombinedResultActivity activity = this.activity;
        switch (this.mode) {
        case 0:
            Pattern pattern = CombinedResultActivity.speakerTagPattern;
            activity.runOnUiThread(new CombinedResultTask2(activity, 3));
            return;
        default:
            Pattern defaultPattern = CombinedResultActivity.speakerTagPattern;
            activity.runOnUiThread(new CombinedResultTask2(activity, 5));
        }

    }
}
