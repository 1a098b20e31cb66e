/*
 * MediaPlayer error listener tied to a CombinedResultActivity. In both modes it posts a
 * PlaybackErrorRunnable with the what code to the UI thread, passing 0 for mode 0 and 1 for any
 * other mode.
 */
package com.pelverex.ai;

import android.media.MediaPlayer;

import java.util.regex.Pattern;

public final class MediaErrorListener implements MediaPlayer.OnErrorListener {
    public final int mode;
    public final CombinedResultActivity activity;

    public MediaErrorListener(CombinedResultActivity playableCombinedResultItem, int i) {
        this.mode = i;
        this.activity = playableCombinedResultItem;
    }


    @Override // android.media.MediaPlayer.OnErrorListener
    public final boolean onError(MediaPlayer mediaPlayer, int i, int i2) {
        CombinedResultActivity itemR;
        switch (this.mode) {
            case 0:
                itemR = this.activity;
                Pattern pattern = CombinedResultActivity.speakerTagPattern;
                itemR.runOnUiThread(new PlaybackErrorRunnable(itemR, i, 0));
                return true;
            default:
                itemR = this.activity;
                Pattern pattern2 = CombinedResultActivity.speakerTagPattern;
                itemR.getClass();
                itemR.runOnUiThread(new PlaybackErrorRunnable(itemR, i, 1));
                return true;
        }
    }
}
