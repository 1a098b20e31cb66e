/*
 * Callback of one CombinedResultActivity request, picked by mode: 5 = audio upload (progress,
 * success with the upload response JSON, failure), 0 = transcript regeneration chat, 1 = summary,
 * 4 = mind-map regeneration. The upload results go to the UI thread as CombinedResultRunnable
 * (0 failure, 1 progress, 2 success); the AI modes go to ResultTask, SummaryResultRunnable,
 * TaskRunnable2 and DispatchRunnable2.
 */
package com.pelverex.ai;

import com.pelverex.ai.service.StringCallback;
import com.pelverex.ai.service.TextResultCallback;

import app.receiver.TaskRunnable;

public class CombinedResultCallback implements StringCallback, TextResultCallback {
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
        switch (mode) {
            case 0:
                activity.runOnUiThread(new ResultTask(this, response, 0));
                return;
            case 1:
                activity.runOnUiThread(new SummaryResultRunnable(this, response, 0));
                return;
            case 2:
                activity.runOnUiThread(new TaskRunnable2(this, 20, response));
                return;
            case 3:
            case 4: {
                // The reply is the mind-map JSON array; a Markdown code fence around it is dropped
                // before it is stored, cached under the audio path and redrawn (7 first build, 8
                // regeneration).
                String json = response == null ? "" : response.trim()
                        .replaceFirst("^```(json)?\\s*", "").replaceFirst("\\s*```$", "").trim();
                activity.mindmapJson = json;
                if (activity.audioFile != null) {
                    activity.runInBackground(new TaskRunnable(mode == 3 ? 14 : 15, this, activity.audioFile.getAbsolutePath(), json));
                }
                activity.runOnUiThread(new DispatchRunnable2(this, mode == 3 ? 7 : 8));
                return;
            }
            default:
                activity.runOnUiThread(new CombinedResultRunnable(this, response, 2));
        }
    }

    public void onError(String error) {
        switch (mode) {
            case 3:
                activity.runOnUiThread(new TaskRunnable2(this, 21, error));
                return;
            case 4:
                activity.runOnUiThread(new TaskRunnable2(this, 22, error));
                return;
            case 0:
                activity.runOnUiThread(new ResultTask(this, error, 1));
                return;
            case 1:
                activity.runOnUiThread(new SummaryResultRunnable(this, error, 1));
                return;
            case 2:
                activity.runOnUiThread(new DispatchRunnable2(this, 6));
                return;
            default:
                activity.runOnUiThread(new CombinedResultRunnable(this, error, 0));
        }
    }

    @Override
    public void onResult(String result) {
        onSuccess(result);
    }

    @Override
    public void onResult2(String result) {
        onSuccess(result);
    }

    @Override
    public void onError3(String error) {
        onError(error);
    }
}
