/*
 * Links a seek bar, whose progress is treated as a percentage of the track, to
 * CombinedResultActivity's media player. Dragging updates the current-time label, touching pauses
 * playback, and releasing seeks to the new point and resumes.
 */
package com.pelverex.ai;

import android.media.MediaPlayer;
import android.widget.SeekBar;

public final class CombinedResultSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final CombinedResultActivity activity;

    public CombinedResultSeekListener(CombinedResultActivity activity) {
        this.activity = activity;
    }

    // 拖动进度更新当前时间显示
    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user update the label; progress set from code is ignored.
        if (fromUser) {
            CombinedResultActivity activity = this.activity;
            if (activity.mediaPlayer != null) {
                // The product is computed in long so progress times duration cannot overflow int.
                // For example, progress 25 on a 200000 ms track gives 50000 ms.
                int durationMs = (int) (((long) progress * this.activity.mediaPlayer.getDuration()) / 100);
                activity.currentTimeView.setText(CombinedResultActivity.formatMillis(durationMs));
            }
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        CombinedResultActivity activity = this.activity;
        // Pauses only while playing; a player that is already stopped is left as is.
        if (activity.mediaPlayer != null && activity.mediaPlayer.isPlaying()) {
            activity.mediaPlayer.pause();
        }
    }

    // 拖动到指定位置后继续播放
    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        CombinedResultActivity activity = this.activity;
        if (activity.mediaPlayer != null) {
            // Same percentage-to-milliseconds conversion as in onProgressChanged.
            int durationMs = (int) (((long) activity.mediaPlayer.getDuration() * ((long) seekBar.getProgress())) / 100);
            this.activity.mediaPlayer.seekTo(durationMs);
            // A paused player is started again and both periodic updates are posted again; a
            // player that is still playing only seeks.
            if (!this.activity.mediaPlayer.isPlaying()) {
                this.activity.mediaPlayer.start();
                this.activity.postWorkerUpdate();
                this.activity.postUiUpdate();
            }
        }
    }
}
