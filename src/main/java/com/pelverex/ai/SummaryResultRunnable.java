/*
 * Applies a finished summary attempt to its CombinedResultActivity: mode 0 stores text as the
 * summary markdown, and any other mode stores it as the error. Both paths clear the summarizing
 * flags and drop the audio file's active key from the cache manager. Both then refresh the views
 * and reopen the summary view when viewMode is 2.
 */
package com.pelverex.ai;

import android.util.Log;

import com.pelverex.ai.service.ResultCacheManager;

import app.receiver.TaskRunnable;

/**
 * 五部分摘要结果回调：mode 0 为成功分支，其余为失败分支。
 */
public final class SummaryResultRunnable implements Runnable {
    public final int mode;
    public final CombinedResultCallback holder;
    public final String text;

    public SummaryResultRunnable(CombinedResultCallback holder, String text, int mode) {
        this.mode = mode;
        this.holder = holder;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {  // 成功分支
                CombinedResultCallback callback = holder;
                long l = System.currentTimeMillis();
                CombinedResultActivity activity = callback.activity;
                // Whole seconds by integer division; for example, a start of 1000 ms and a current
                // time of 12,500 ms logs 11s.
                long summaryTime = (l - activity.formatStartTime) / 1000;
                Log.i("CombinedResultActivity", "⏱ 摘要生成完成! 耗时 " + summaryTime + "s, 内容长度: " + text.length());
                activity.isFormattingSummary = false;
                activity.isTranscriptPending = false;
                activity.formattedSummaryMarkdown = text;
                activity.summaryError = null;

                if (activity.audioFile != null) {
                    String audioPath = activity.audioFile.getAbsolutePath();
                    ResultCacheManager cacheManager = activity.cacheManager;
                    cacheManager.removeActiveKey(audioPath);
                    // With an audio file set, the path and the summary text are handed to a
                    // background DrawCombinedRunnable after the active key is removed.
                    activity.runInBackground(new TaskRunnable(11, callback, audioPath, text));
                }

                activity.isSummarizing = false;
                activity.refreshViews();
                if (activity.viewMode == 2) {
                    activity.showSummaryView();
                }
                break;
            }
            default: {  // 失败分支
                CombinedResultActivity activity = holder.activity;
                activity.isFormattingSummary = false;
                activity.isTranscriptPending = false;
                // Only the error is set here; any earlier summaryMarkdown is left as it was.
                activity.summaryError = text;

                if (activity.audioFile != null) {
                    activity.cacheManager.removeActiveKey(activity.audioFile.getAbsolutePath());
                }
                Log.e("CombinedResultActivity", "五部分摘要整理失败: " + text);
                activity.isSummarizing = false;
                activity.refreshViews();
                if (activity.viewMode == 2) {
                    activity.showSummaryView();
                }
                break;
            }
        }
    }
}
