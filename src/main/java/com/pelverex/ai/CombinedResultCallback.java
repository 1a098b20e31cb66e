/*
 * Callback of one CombinedResultActivity request, picked by mode: 5 = audio upload (progress,
 * success with the upload response JSON, failure), 0 = transcript regeneration chat, 1 = summary,
 * 4 = mind-map regeneration. The upload results go to the UI thread as CombinedResultRunnable
 * (0 failure, 1 progress, 2 success).
 */
package com.pelverex.ai;

public class CombinedResultCallback {
    public final int mode;
    public final CombinedResultActivity activity;

    public CombinedResultCallback(CombinedResultActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    public void onProgress(String text) {
        activity.runOnUiThread(new CombinedResultRunnable(this, text, 1));
    }

    public void onSuccess(String response) {
        activity.runOnUiThread(new CombinedResultRunnable(this, response, 2));
    }

    public void onError(String error) {
        activity.runOnUiThread(new CombinedResultRunnable(this, error, 0));
    }
}
