/*
 * Updates the combined-result screen for the upload stage and starts the transcription stage once
 * the upload succeeds. Mode 0 shows the failure and restores the controls, and mode 1 shows
 * progress text. Any other mode treats text as the upload response JSON. It records taskId and,
 * when a fileUrl is present, submits the transcription through the activity's client with a
 * TaskHolder of kind 24 carrying the activity, the URL and the audio file name. Missing data, an
 * empty fileUrl or unparsable JSON all end by posting CombinedResultTask2 kind 6 to the UI thread.
 */
package com.pelverex.ai;

import android.view.View;
import android.util.Log;

import app.core.TaskHolder;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

public final class CombinedResultRunnable implements Runnable {
    public final int mode;
    public final String text;
    public final CombinedResultCallback callback;

    public CombinedResultRunnable(CombinedResultCallback combinedResultCallback, String str, int i) {
        this.mode = i;
        this.callback = combinedResultCallback;
        this.text = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                CombinedResultActivity combinedResultActivity = this.callback.activity;
                // The progress bar is hidden (8 is View.GONE) and start is re-enabled, so another
                // attempt can be made after a failed upload.
                combinedResultActivity.progressBar.setVisibility(View.GONE);
                combinedResultActivity.startButton.setEnabled(true);
                combinedResultActivity.hideLoadingPanel();
                combinedResultActivity.resultText.setText("1.1上传失败: " + this.text);
                combinedResultActivity.statusText.setText("1.1上传失败: " + this.text);
                return;
            case 1:
                this.callback.activity.statusText.setText("1.1上传中: " + this.text);
                return;
            default:
                String str = this.text;
                CombinedResultCallback combinedResultCallback = this.callback;
                combinedResultCallback.getClass();
                // lastProgressTime is stamped at upload completion, so later timing of
                // transcription and summary counts from here.
                combinedResultCallback.activity.lastProgressTime = System.currentTimeMillis();
                Log.i("CombinedResultActivity", "⏱ 上传完成，开始计时转写+摘要耗时...");
                combinedResultCallback.activity.statusText.setText("1.1上传成功，开始执行2.2提交转写任务...");
                try {
                    JsonObject jsonObject = new Gson().fromJson(str, JsonObject.class);
                    // Expects an object whose data member holds taskId and fileUrl:
                    // {"data":{"taskId":"t1","fileUrl":"u"}} sets taskId to t1 and submits u.
                    if (jsonObject != null && jsonObject.has("data")) {
                        JsonObject asJsonObject = jsonObject.getAsJsonObject("data");
                        String str2 = "";
                        String name = combinedResultCallback.activity.audioFile.getName();
                        if (asJsonObject.has("taskId")) {
                            combinedResultCallback.activity.taskId = asJsonObject.get("taskId").getAsString();
                            combinedResultCallback.activity.statusText.setText("1.1获取到TaskId: " + combinedResultCallback.activity.taskId);
                        }
                        if (asJsonObject.has("fileUrl")) {
                            str2 = asJsonObject.get("fileUrl").getAsString();
                            combinedResultCallback.activity.statusText.setText("1.1获取到文件URL，开始2.2提交...");
                        }
                        // A taskId alone is not enough; without a fileUrl, submission is skipped
                        // and the kind 6 task runs.
                        if (str2.isEmpty()) {
                            combinedResultCallback.activity.runOnUiThread(new CombinedResultTask2(combinedResultCallback.activity, 6));
                            return;
                        }
                        combinedResultCallback.activity.statusText.setText("2.2提交转写任务中...");
                        combinedResultCallback.activity.textHelper.submit(new TaskHolder(24, combinedResultCallback.activity, str2, name), str2);
                        return;
                    }
                } catch (Exception e) {
                    // A parse failure shows its message, then falls through to the same kind 6
                    // task as a response with no data member.
                    combinedResultCallback.activity.statusText.setText("解析1.1响应失败: " + e.getMessage());
                }
                combinedResultCallback.activity.runOnUiThread(new CombinedResultTask2(combinedResultCallback.activity, 6));
                return;
        }
    }
}
