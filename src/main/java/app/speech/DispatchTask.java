/*
 * Runs one of several small UI or callback actions on whatever thread or handler it is posted to,
 * chosen by type and fed by the arg, data and result slots set in a constructor. Different callers
 * build it for different jobs: flagging listener holders, passing data to BLE listeners,
 * delivering a screenshot result, starting playback, showing status, queuing task queries,
 * updating upload progress and retrying a file-list request. Case 0 works with MessageCallback: it
 * marks holders pending, and the handler later flushes them.
 */
package app.speech;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

import com.pelverex.ai.CombinedResultActivity;
import com.pelverex.ai.RecorderActivity;
import com.pelverex.ai.SpeakDoubleActivity;
import com.pelverex.ai.WriteReviewActivity;
import com.pelverex.ai.service.FileUploader;

import ble.BleCommandHandler;
import measure.BleCommandListener;
import measure.BleResultHandler;
import app.dispatch2.TaggedHolder;
import capture.ScreenshotCallback;
import capture.ScreenshotRequest;
import app.audio.ui.BleAudioFragment;
import app.audio.ui.FileFragment;
import app.audio.ui.FileListTask;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public final class DispatchTask implements Runnable {
    public final int type;
    public final Object arg;
    public final int data;
    public final Object result;

    /**
     * The slot order differs from the other general constructor: the string goes to result and the
     * last int picks the type.
     */
    public DispatchTask(String str, int i, int i2, Object obj) {
        this.type = i2;
        this.arg = obj;
        this.result = str;
        this.data = i;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                // Appends the flag to each live holder's queue unless it is -1, marks the holder
                // pending and passes its key to the manager in result; cancelled holders are left
                // out.
                for (ListenerHolder holder : (CopyOnWriteArraySet<ListenerHolder>) this.arg) {
                    if (!holder.cancelled) {
                        int flag = this.data;
                        if (flag != -1) {
                            holder.queue.add(flag);
                        }
                        holder.pending = true;
                        ((ModeSwitchController) this.result).invoke(holder.key);
                    }
                }
                break;
            case 1:
                BleCommandHandler bleCommandHandler = (BleCommandHandler) this.arg;
                BleCommandListener listener = bleCommandHandler.listener;
                // The listener may be unset here and the data is then dropped; case 2 calls its
                // listener without this check.
                if (listener != null) {
                    listener.onEcgData(this.data, (float[]) this.result);
                }
                break;
            case 2:
                BleResultHandler resultHandler = (BleResultHandler) this.arg;
                resultHandler.listener.onEcgData(this.data, (float[]) this.result);
                break;
            case 3:
                ScreenshotCallback callback = ((ScreenshotRequest) this.arg).callback;
                Serializable serializable = (Serializable) this.result;
                callback.onResult(this.data, serializable);
                break;
            case 4:
                CombinedResultActivity combinedResultActivity = (CombinedResultActivity) this.arg;
                // Shows the duration, starts the player and leaves only pause and stop enabled,
                // then schedules the UI and worker updates.
                combinedResultActivity.durationView.setText(CombinedResultActivity.formatMillis(this.data));
                MediaPlayer mediaPlayer = (MediaPlayer) this.result;
                mediaPlayer.start();
                combinedResultActivity.playButton.setEnabled(false);
                combinedResultActivity.pauseButton.setEnabled(true);
                combinedResultActivity.stopButton.setEnabled(true);
                combinedResultActivity.postUiUpdate();
                combinedResultActivity.postWorkerUpdate();
                break;
            case 5:
                RecorderActivity recorderActivity = (RecorderActivity) this.arg;
                recorderActivity.statusText.setText((String) this.result);
                recorderActivity.statusText.setTextColor(this.data);
                break;
            case 6: {
                int unsetValue = SpeakDoubleActivity.UNSET_VALUE;
                SpeakDoubleActivity speakDoubleActivity = (SpeakDoubleActivity) this.arg;
                FileUploader uploader = speakDoubleActivity.fileUploader;
                if (uploader == null) {
                    speakDoubleActivity.onSummaryFailed("结果查询器未初始化");
                } else {
                    String taskId = (String) this.result;
                    int attempt = this.data;
                    // Queues a result query for the task id with data as the attempt count, or
                    // reports an error if the uploader was never set.
                    uploader.enqueueTask(taskId, new TaggedHolder(attempt, 8, speakDoubleActivity, taskId, false));
                }
                break;
            }
            case 7:
                WriteReviewActivity writeReviewActivity = (WriteReviewActivity) ((RequestCallback) this.arg).owner;
                Dialog dialog = writeReviewActivity.progressDialog;
                // The progress text shows data over the list size, for example "1/3" after the
                // first of three images; nothing happens once the dialog is gone or hidden.
                if (dialog != null && dialog.isShowing()) {
                    writeReviewActivity.progressDialog.setMessage("正在上传图片(" + this.data + "/" + ((ArrayList) this.result).size() + ")...");
                }
                break;
            case 8: {
                BleAudioFragment bleAudioFragment = (BleAudioFragment) this.arg;
                FileUploader uploader = bleAudioFragment.uploader;
                if (uploader == null) {
                    bleAudioFragment.showError("结果查询器未初始化");
                } else {
                    int attempt = this.data;
                    String taskId = (String) this.result;
                    uploader.enqueueTask(taskId, new TaggedHolder(bleAudioFragment, attempt, taskId, 13));
                }
                break;
            }
            // Any other type is the file-list failure path. It clears the loading flag, then gives
            // up if the device is disconnected or 8 attempts are used, and otherwise retries after
            // 1.5 seconds with attempt plus one; attempt 7 schedules retry 8, and a failure at 8
            // shows the error.
            default:
                FileFragment fileFragment = (FileFragment) this.arg;
                int attempt = this.data;
                String error = (String) this.result;
                fileFragment.isLoadingFiles = false;
                if (!fileFragment.isDeviceConnected || attempt >= 8) {
                    Log.w("FileFragment", "获取文件列表异常: " + error);
                    fileFragment.dismissLoading();
                    fileFragment.resetState();
                    fileFragment.showError("获取设备文件列表失败，请重试");
                } else {
                    int nextAttempt = attempt + 1;
                    Log.w("FileFragment", "文件列表请求失败，准备重试 " + nextAttempt + "/8, error=" + error);
                    fileFragment.markStage("file_list_retry_" + nextAttempt);
                    FileFragment.showStatus("已连接设备WiFi，正在获取文件列表（重试 " + nextAttempt + "/8）...");
                    Handler handler = fileFragment.mainHandler;
                    FileListTask task = new FileListTask(fileFragment, nextAttempt, 0);
                    handler.postDelayed(task, 1500L);
                }
                break;
        }
    }

    public DispatchTask(Object obj, int i, Object obj2, int i2) {
        this.type = i2;
        this.arg = obj;
        this.data = i;
        this.result = obj2;
    }

    /**
     * Always builds a type 3 task, which passes the code and result to the request's callback.
     */
    public DispatchTask(ScreenshotRequest screenshotRequest, int i, Serializable serializable) {
        this.type = 3;
        this.arg = screenshotRequest;
        this.data = i;
        this.result = serializable;
    }
}
