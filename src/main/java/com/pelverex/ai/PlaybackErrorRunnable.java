/*
 * Reports a playback error on the combined result screen. It shows the error code in a toast,
 * leaves only the play button enabled and then calls resetPlayback. Both type values run identical
 * steps.
 */
package com.pelverex.ai;

import android.widget.Toast;

import java.util.regex.Pattern;

public final class PlaybackErrorRunnable implements Runnable {

    public final CombinedResultActivity activity;

    public final int type;
    public final int errorCode;

    public PlaybackErrorRunnable(CombinedResultActivity combinedResultActivity, int i, int i2) {
        // The first int argument is the error code and the second is the type, the reverse of
        // field declaration order.
        this.type = i2;
        this.activity = combinedResultActivity;
        this.errorCode = i;
    }

    @Override
    public final void run() {
        int i = this.errorCode;
        CombinedResultActivity combinedResultActivity = this.activity;
        switch (this.type) {
            case 0:
                Pattern pattern = CombinedResultActivity.speakerTagPattern;
                Toast.makeText(combinedResultActivity, "播放错误: " + i, Toast.LENGTH_SHORT).show();
                // After an error only play stays enabled; pause and stop are disabled before
                // resetPlayback runs.
                combinedResultActivity.playButton.setEnabled(true);
                combinedResultActivity.pauseButton.setEnabled(false);
                combinedResultActivity.stopButton.setEnabled(false);
                combinedResultActivity.resetPlayback();
                return;
            default:
                Pattern pattern2 = CombinedResultActivity.speakerTagPattern;
                Toast.makeText(combinedResultActivity, "播放错误: " + i, Toast.LENGTH_SHORT).show();
                combinedResultActivity.playButton.setEnabled(true);
                combinedResultActivity.pauseButton.setEnabled(false);
                combinedResultActivity.stopButton.setEnabled(false);
                combinedResultActivity.resetPlayback();
                return;
        }
    }
}
