/*
 * Periodic UI updates for audio playback on the combined result screen, chosen by type. Type 0
 * moves the time label and seek bar and reschedules itself every 100 ms only while playing, so it
 * stops by itself when playback ends and must be posted again to restart. Any other type finds the
 * subtitle segment containing the playback position every 500 ms and keeps rescheduling regardless
 * of playback state.
 */
package com.pelverex.ai;

import android.media.MediaPlayer;

import com.pelverex.ai.service.TransferState;

import java.util.ArrayList;

import transcript.TranscriptResult;

public final class PlaybackProgressRunnable implements Runnable {
    public final int type;
    public final CombinedResultActivity activity;

    public PlaybackProgressRunnable(CombinedResultActivity combinedResultActivity, int type) {
        this.type = type;
        this.activity = combinedResultActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.type) {
            case 0:
                CombinedResultActivity combinedResultActivity = this.activity;
                MediaPlayer mediaPlayer = combinedResultActivity.mediaPlayer;
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    int currentPosition = combinedResultActivity.mediaPlayer.getCurrentPosition();
                    int duration = combinedResultActivity.mediaPlayer.getDuration();
                    combinedResultActivity.currentTimeView.setText(CombinedResultActivity.formatMillis(currentPosition));
                    if (duration > 0) {
                        // Progress is a percentage computed in long so the multiplication cannot
                        // overflow an int. Example: 90,000 ms of 180,000 ms gives 50. A duration
                        // of 0 or less leaves the bar unchanged.
                        combinedResultActivity.progressSeekBar.setProgress((int) ((((long) currentPosition) * 100) / ((long) duration)));
                    }
                    combinedResultActivity.handler.postDelayed(this, 100L);
                }
                break;
            default:
                CombinedResultActivity resultActivity = this.activity;
                MediaPlayer player = resultActivity.mediaPlayer;
                // Every step of the segment list in taskResult.secondary is checked before use. If
                // any step is missing or playback is paused, only the reschedule below runs.
                if (player != null && player.isPlaying() && resultActivity.taskResult != null && ((TranscriptResult) resultActivity.taskResult.secondary) != null && ((TranscriptResult) resultActivity.taskResult.secondary).sentences != null && !((TranscriptResult) resultActivity.taskResult.secondary).sentences.isEmpty()) {
                    ArrayList segments = ((TranscriptResult) resultActivity.taskResult.secondary).sentences;
                    int playbackPosition = resultActivity.mediaPlayer.getCurrentPosition();
                    // Highlight the segment that contains the current playback position
                    for (int index = 0; index < segments.size(); index++) {
                        TransferState segment = (TransferState) segments.get(index);
                        long positionMs = (long) playbackPosition;
                        long segmentStart = segment.startTime;
                        // A segment covers startTime inclusive up to elapsed exclusive, so at a
                        // boundary the later segment wins. Example: with segments [0,2000) and
                        // [2000,5000), position 2000 selects index 1.
                        if (positionMs >= segmentStart && positionMs < segment.elapsed) {
                            // renderAttempt remembers the last highlighted index, so the UI task
                            // is posted only when the segment changes, not on every tick.
                            if (resultActivity.currentSentenceIndex != index) {
                                resultActivity.currentSentenceIndex = index;
                                resultActivity.runOnUiThread(new CombinedResultTask2(resultActivity, 4));
                            }
                            break;
                        }
                    }
                }
                // This reschedule is unconditional, so the loop keeps running until the runnable
                // is removed from mainHandler.
                resultActivity.mainHandler.postDelayed(this, 500L);
                break;
        }
    }
}
