/*
 * Receives text results for the simultaneous summary screen through two callback interfaces and
 * hands each outcome to a UI-thread task. onResult2 and onError3 carry the summary text, with mode
 * choosing which UI task follows, while onResult and onError carry the mind-map success and
 * error. Each success path stores the text on the activity and in
 * cacheStore under cacheKey before posting, so the posted task reads the new value.
 */
package com.pelverex.ai;

import android.util.Log;

public final class SimulSummaryCallback implements com.pelverex.ai.service.StringCallback, com.pelverex.ai.service.TextResultCallback {
    public final int mode;
    public final SimultaneousSummaryActivity activity;

    public SimulSummaryCallback(SimultaneousSummaryActivity simultaneousSummaryActivity, int mode) {
        this.mode = mode;
        this.activity = simultaneousSummaryActivity;
    }

    @Override
    public void onError3(String message) {
        switch (mode) {
            case 0:
                Log.e("SimulSummaryActivity", "摘要格式化失败: " + message);
                SummaryUpdateTask task2 = new SummaryUpdateTask(this, 0);
                activity.runOnUiThread(task2);
                break;
            default:
                // Any mode but 0 passes the error text on to DispatchRunnable3 mode 1 instead of
                // logging it here.
                DispatchRunnable3 task1 = new DispatchRunnable3(this, 1, message);
                activity.runOnUiThread(task1);
                break;
        }
    }

    @Override
    public void onError(String error) {
        Log.e("SimulSummaryActivity", "思维导图生成失败: " + error);
        SummaryRefreshRunnable task = new SummaryRefreshRunnable(this, 0);
        activity.runOnUiThread(task);
    }

    @Override
    public void onResult2(String json) {
        switch (mode) {
            case 0:
                Log.d("SimulSummaryActivity", "摘要格式化成功, 长度=" + json.length());
                activity.summaryText = json;
                activity.cacheStore.updateSummary(activity.cacheKey, json);
                activity.runOnUiThread(new SummaryUpdateTask(this, 1));
                break;
            default:
                activity.summaryText = json;
                activity.cacheStore.updateSummary(activity.cacheKey, json);
                activity.runOnUiThread(new UiTaskRunnable2(this, 5));
                break;
        }
    }

    @Override
    public void onResult(String response) {
        Log.d("SimulSummaryActivity", "思维导图生成成功, 长度=" + response.length());
        activity.mindMapJson = response;
        // The mind map is stored through saveEntry with 1 and the same cacheKey, not through
        // saveSummary.
        activity.cacheStore.updateMindMapJson(1, activity.cacheKey, response);
        activity.runOnUiThread(new SummaryRefreshRunnable(this, 1));
    }
}
