/*
 * Makes a transcript sentence clickable: a tap highlights that sentence and plays the recording in
 * CombinedResultActivity from the sentence's offset. The span shares the activity's selected
 * index, media player and buttons. onClick writes the index and seeks or creates the player, and
 * updateDrawState reads the index to choose the highlight.
 */
package com.pelverex.ai;

import android.media.MediaPlayer;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

// ===== 可点击句子 Span =====
public final class SentenceClickSpan extends ClickableSpan {
    public final CombinedResultActivity activity;
    public final int index;
    /**
     * Playback offset handed to MediaPlayer.seekTo, so it is in milliseconds; it is narrowed to
     * int there.
     */
    public final long position;
    
    public SentenceClickSpan(CombinedResultActivity activity, int i, long pos) { this.activity = activity;
        index = i;
        position = pos; }
    
    @Override
    public final void onClick(View view) {
        // Stored before any playback check, so the sentence is highlighted even when there is no
        // audio file.
        activity.currentSentenceIndex = index;
        // 跳转播放
        if (activity.audioFile != null && activity.audioFile.exists()) {
            if (activity.mediaPlayer != null) {
                try {
                    activity.mediaPlayer.seekTo((int) position);
                    // Playback starts only if the player was idle; a playing player just jumps to
                    // the new offset.
                    if (!activity.mediaPlayer.isPlaying()) {
                        activity.mediaPlayer.start();
                        activity.playButton.setEnabled(false);
                        activity.pauseButton.setEnabled(true);
                        activity.stopButton.setEnabled(true);
                        activity.postWorkerUpdate();
                        activity.postUiUpdate();
                    }
                } catch (IllegalStateException e) {
                    Log.w("CombinedResult", "seekToSentence失败: " + e.getMessage());
                }
            } else {
                try {
                    // With no player yet, one is built and prepared asynchronously; the offset is
                    // passed to MediaPreparedListener because a player cannot seek before it is
                    // prepared.
                    activity.mediaPlayer = new MediaPlayer();
                    activity.mediaPlayer.setDataSource(activity.audioFile.getAbsolutePath());
                    activity.mediaPlayer.setOnPreparedListener(new MediaPreparedListener(activity, position));
                    activity.mediaPlayer.setOnCompletionListener(new CombinedResultCompletionListener(activity, 1));
                    activity.mediaPlayer.setOnErrorListener(new MediaErrorListener(activity, 1));
                    activity.mediaPlayer.prepareAsync();
                } catch (Exception e) {
                    if (activity.mediaPlayer != null) {
                        activity.mediaPlayer.release();
                        activity.mediaPlayer = null;
                    }
                    Toast.makeText(activity, "播放失败: " + e.getMessage(),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
        // 切回转写视图
        activity.showTranscriptView();
    }
    
    @Override
    public final void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(false);
        // Only the span whose index equals the activity's selected index gets the primary color
        // and a tinted background; the others get a transparent background.
        if (index == activity.currentSentenceIndex) {
            ds.setColor(activity.getColor(R.color.color_primary));
            ds.bgColor = 0x1A0F766E;
        } else {
            ds.setColor(activity.getColor(R.color.primary));
            ds.bgColor = 0x00000000;
        }
    }
}
