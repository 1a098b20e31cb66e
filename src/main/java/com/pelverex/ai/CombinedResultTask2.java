/*
 * Holds the UI-thread steps of the combined transcription screen, chosen by the action code. The
 * steps are: starting the audio upload, marking the mind map as rendered, refreshing or switching
 * views, resetting the player controls when playback ends, and starting transcription once a task
 * id exists. Every step reads and writes fields of the one CombinedResultActivity passed in, so
 * that activity's state is shared by every task it posts.
 */
package com.pelverex.ai;

import android.util.Log;
import android.view.View;

import java.util.regex.Pattern;

public final class CombinedResultTask2 implements Runnable {
    public final int action;
    public final CombinedResultActivity activity;

    public CombinedResultTask2(CombinedResultActivity combinedResultActivity, int i) {
        this.action = i;
        this.activity = combinedResultActivity;
    }

    @Override
    public final void run() {
        CombinedResultActivity combinedResultActivity = this.activity;
        switch (this.action) {
            case 0:
                combinedResultActivity.statusText.setText("开始执行1.1上传音频文件...");
                // Upload completion is reported through a CombinedResultCallback built with code
                // 5, so the next step continues in that callback.
                combinedResultActivity.transcriptionService.uploadAudio(combinedResultActivity.audioFile, new CombinedResultCallback(combinedResultActivity, 5));
                return;
            case 1:
                // Only records that the WebView finished drawing the mind map; no view changes
                // here.
                combinedResultActivity.isMindmapReady = true;
                Log.d("CombinedResultActivity", "WebView 导图渲染完成");
                return;
            case 2:
                Pattern pattern = CombinedResultActivity.speakerTagPattern;
                combinedResultActivity.refreshViews();
                return;
            case 3:
                // Codes 3 and 5 do the same end-of-playback reset. Only play stays enabled, the
                // playback state and the pending UI update are cleared, and the seek bar and
                // current-time label are set to the full length.
                combinedResultActivity.playButton.setEnabled(true);
                combinedResultActivity.pauseButton.setEnabled(false);
                combinedResultActivity.stopButton.setEnabled(false);
                combinedResultActivity.resetPlaybackState();
                combinedResultActivity.cancelUiUpdate();
                combinedResultActivity.progressSeekBar.setProgress(100);
                combinedResultActivity.currentTimeView.setText(combinedResultActivity.durationView.getText());
                return;
            case 4:
                Pattern pattern2 = CombinedResultActivity.speakerTagPattern;
                combinedResultActivity.showTranscriptView();
                return;
            case 5:
                combinedResultActivity.playButton.setEnabled(true);
                combinedResultActivity.pauseButton.setEnabled(false);
                combinedResultActivity.stopButton.setEnabled(false);
                combinedResultActivity.resetPlaybackState();
                combinedResultActivity.cancelUiUpdate();
                combinedResultActivity.progressSeekBar.setProgress(100);
                combinedResultActivity.currentTimeView.setText(combinedResultActivity.durationView.getText());
                return;
            default:
                String taskId = combinedResultActivity.taskId;
                // Both a null and an empty task id fall to the branch below, which re-enables the
                // start button instead of starting transcription.
                if (taskId != null && !taskId.isEmpty()) {
                    // The poll count is reset and isTranscribing is set before startTranscription,
                    // so a new run does not inherit an earlier attempt count. The start button is
                    // disabled while this run is in progress.
                    combinedResultActivity.pollCount = 0;
                    combinedResultActivity.isTranscribing = true;
                    combinedResultActivity.progressBar.setVisibility(View.VISIBLE);
                    combinedResultActivity.startButton.setEnabled(false);
                    combinedResultActivity.resultText.setText("小跃正在处理中，请稍候...");
                    combinedResultActivity.statusText.setText("1.1和2.2功能已完成，正在自动获取转写和摘要结果，TaskId: " + combinedResultActivity.taskId);
                    combinedResultActivity.fetchTaskResult(combinedResultActivity.taskId);
                    return;
                }
                combinedResultActivity.progressBar.setVisibility(View.GONE);
                combinedResultActivity.startButton.setEnabled(true);
                combinedResultActivity.resultText.setText("1.1和2.2功能已完成，请点击按钮获取转写和摘要结果");
                combinedResultActivity.statusText.setText("1.1和2.2功能已完成，但尚未获取到TaskId");
                return;
        }
    }
}
