/*
 * Holds a regeneration outcome (target, text and action) so it can be applied later through one
 * run call on the activity reached via target.activity. Both branches end the same way: the
 * formatting flag is cleared, the button is reset, a toast is shown, and the summary view is
 * redrawn only in viewMode 2.
 */
package com.pelverex.ai;

import app.receiver.TaskRunnable;
import com.pelverex.ai.service.ResultCacheManager;

/** 重新生成摘要后的结果处理。
 *   action=0 -> 成功：摘要赋值、保存、恢复按钮、切摘要
 *   其他 -> 失败：清标记、显示错误、切摘要  */
public final class ResultTask implements Runnable {
    public final int action;
    public final CombinedResultCallback target;
    public final String text;

    /**
     * The argument order (target, text, action) differs from the field order.
     */
    public ResultTask(CombinedResultCallback target, String text, int action) {
        this.action = action;
        this.target = target;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                CombinedResultActivity t = target.activity;
                t.isFormattingSummary = false; // 确保标记被清除
                t.formattedSummaryMarkdown = text;
                t.summaryError = null;
                
                // 自动保存摘要
                if (t.audioFile != null) {
                    String audioPath = t.audioFile.getAbsolutePath();
                    ResultCacheManager.removeActiveKey(audioPath);
                    t.runInBackground(new TaskRunnable(10, target, audioPath, text));
                }
                
                // 重新生成成功，恢复按钮状态
                t.resetRegenerateButton();
                
                // 显示重新生成成功的提示
                android.widget.Toast.makeText(t, "摘要已重新生成", android.widget.Toast.LENGTH_SHORT).show();
                
                if (t.viewMode == 2) {
                    t.showSummaryView();
                }
                break;
            }
            default: {
                CombinedResultActivity t = target.activity;
                t.isFormattingSummary = false;
                // Only summaryError changes, so summaryMarkdown keeps the previous summary after a
                // failed regeneration.
                t.summaryError = text;
                t.resetRegenerateButton();
                android.widget.Toast.makeText(t, "重新生成失败: " + text, android.widget.Toast.LENGTH_LONG).show();
                if (t.viewMode == 2) t.showSummaryView();
                break;
            }
        }
    }

}
