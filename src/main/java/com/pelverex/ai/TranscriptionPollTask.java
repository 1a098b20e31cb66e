/*
 * Runnable bound to a CombinedResultActivity through its SummaryCallback holder, with mode
 * choosing the step; every mode first sets isTranscribing. Mode 0 polls taskId again as it stands.
 * Mode 1 first stores taskId and resets pollCount to 0 so polling starts a fresh count. Any
 * other mode only logs the seconds since lastProgressTime and shows the request-sent text, without
 * polling.
 */
package com.pelverex.ai;

import com.baidu.mapapi.map.f_2;

public final class TranscriptionPollTask implements Runnable {
    public final int mode;
    public final SummaryCallback holder;
    public final String taskId;

    public TranscriptionPollTask(SummaryCallback holder, String taskId, int mode) {
        this.mode = mode;
        this.holder = holder;
        this.taskId = taskId;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                CombinedResultActivity activity = holder.activity;
                activity.isTranscribing = true;
                CombinedResultActivity.pollTaskResult(activity, taskId);
                return;
            }
            case 1: {
                CombinedResultActivity activity = holder.activity;
                activity.isTranscribing = true;
                activity.taskId = taskId;
                activity.pollCount = 0;
                CombinedResultActivity.pollTaskResult(activity, taskId);
                return;
            }
            default: {
                CombinedResultActivity activity = holder.activity;
                activity.isTranscribing = true;
                // Integer division truncates, so 2999 ms is logged as 2 s.
                long elapsedSeconds = (System.currentTimeMillis() - activity.lastProgressTime) / 1000L;
                f_2.x(new StringBuilder("⏱ 转写轮询开始, taskId=").append(taskId)
                        .append(", 距上传完成已过 ").append(elapsedSeconds), "s", "CombinedResultActivity");
                activity.statusText.setText("转写和摘要结果请求已发送，taskId: " + taskId);
                activity.resultText.setText("正在获取转写和摘要结果...");
                return;
            }
        }
    }
}
