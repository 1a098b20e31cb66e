/*
 * Receives device events for RecorderActivity and turns them into state changes and UI-thread
 * tasks; kind selects between two variants of the same handlers. Most handlers post ReconnectTask,
 * DispatchTask, RecordingTask, RecorderDeleteRunnable or DispatchRunnable2 through runOnUiThread,
 * so they can be invoked off the main thread. Delete results go to the batch handler while a batch
 * is active. Otherwise the callback reconciles pendingDeleteFileNames, records and persists the
 * name in deletedNames and removes local files before the list is updated.
 */
package com.pelverex.ai;

import android.util.Log;

import com.pelverex.ai.model.RecorderFileItem;

import app.media.DispatchTask;
import task.ReconnectTask;

import java.util.AbstractCollection;
import java.util.Iterator;

public final class RecorderCallback {
    /**
     * 0 selects one variant and any other value the other; with 0, onFileProgress and
     * onDownloadComplete do nothing.
     */
    public final int kind;
    public final RecorderActivity activity;

    public RecorderCallback(RecorderActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    /**
     * No work happens on the calling thread; the position goes to ReconnectTask with code 3 for
     * kind 0 and 4 otherwise.
     */
    public void onPositionUpdated(long positionMs) {
        switch (kind) {
            case 0:
                activity.runOnUiThread(new ReconnectTask(this, positionMs, 3));
                return;
            default:
                activity.runOnUiThread(new ReconnectTask(this, positionMs, 4));
                return;
        }
    }

    private final void onPlaybackStarted(String fileName) {
    }

    /**
     * Kind 0 ignores progress. Other kinds clear gattBusyCount and queue a DispatchTask carrying
     * the name and percentage.
     */
    public void onFileProgress(long progressPercent, String fileName) {
        switch (kind) {
            case 0:
                break;
            default:
                activity.gattBusyCount = 0;
                activity.runOnUiThread(new DispatchTask(this, fileName, progressPercent, 1));
                break;
        }
    }

    /**
     * Both kinds log, reset gattBusyCount and call the activity's onRecordingStateChanged
     * directly, without posting to the UI thread.
     */
    public void onRecordingStateChanged(String originalFileName, boolean isStopped) {
        switch (kind) {
            case 0:
                Log.d("RecorderActivity", "录音状态改变: " + isStopped + ", 文件: " + originalFileName);
                RecorderActivity act0 = activity;
                act0.gattBusyCount = 0;
                act0.onRecordingStateChanged(originalFileName, isStopped);
                return;
            default:
                Log.d("RecorderActivity", "录音状态改变: " + isStopped + ", 文件: " + originalFileName);
                RecorderActivity act1 = activity;
                act1.gattBusyCount = 0;
                act1.onRecordingStateChanged(originalFileName, isStopped);
                return;
        }
    }

    /**
     * Kind 0 ignores completion. Other kinds reset the counter, log and post RecordingTask code 0
     * with the file name.
     */
    public void onDownloadComplete(String originalFileName) {
        switch (kind) {
            case 0:
                break;
            default:
                activity.gattBusyCount = 0;
                Log.d("RecorderActivity", "文件下载完成，文件名: " + originalFileName);
                activity.runOnUiThread(new RecordingTask(this, originalFileName, 0));
                break;
        }
    }

    /**
     * Example with pending {A, B}: (null, true) takes A by iteration order, leaves {B}, adds A to
     * deletedNames, persists it and deletes A's local files. (B, true) targets B directly. (x,
     * false) drops A without recording it. With nothing pending and no key, the target is "" and
     * the UI side reloads instead of removing one entry.
     */
    public void onDeleteResult(String timestampKey, boolean success) {
        switch (kind) {
            case 0: {
                RecorderActivity act1 = activity;
                AbstractCollection toDelete = act1.pendingDeleteFileNames;
                Log.d("RecorderActivity", "onResume回调-文件删除回调，设备返回文件名: " + timestampKey + ", 成功: " + success + ", pendingDeleteFileNames: " + toDelete);
                // During a batch delete, each result belongs to the batch, so the single-delete
                // bookkeeping below is skipped.
                if (act1.deleteInProgress || !act1.deleteQueue.isEmpty()) {
                    RecorderActivity.onBatchDeleteResult(act1, timestampKey, success);
                    return;
                }
                String targetTimestamp;
                if (success) {
                    if (timestampKey != null && !timestampKey.isEmpty()) {
                        targetTimestamp = timestampKey;
                        // If the reported key was not pending, remove changes nothing and the key
                        // is still used as the target.
                        toDelete.remove(timestampKey);
                    } else if (!toDelete.isEmpty()) {
                        Iterator it = toDelete.iterator();
                        targetTimestamp = (String) it.next();
                        toDelete.remove(targetTimestamp);
                    } else {
                        targetTimestamp = "";
                    }
                    Log.d("RecorderActivity", "onResume回调-删除成功，目标时间戳: " + targetTimestamp);
                    // An empty target is never stored, persisted or used for local file deletion.
                    if (!targetTimestamp.isEmpty()) {
                        act1.deletedNames.add(targetTimestamp);
                        // The name is persisted before the local files are deleted and before the
                        // list update is posted.
                        act1.persistDeletedNames();
                        act1.deleteLocalFiles(targetTimestamp);
                    }
                    // RecorderDeleteRunnable kind 0 removes this entry, or reloads the list when
                    // the target is empty.
                    act1.runOnUiThread(new RecorderDeleteRunnable(this, targetTimestamp, 0));
                } else {
                    // On failure, the first pending name is dropped without being marked deleted,
                    // and kind 0 posts nothing to the UI.
                    if (!toDelete.isEmpty()) {
                        toDelete.remove(toDelete.iterator().next());
                    }
                }
                return;
            }
            default: {
                RecorderActivity act0 = activity;
                Log.d("RecorderActivity", "文件删除回调，设备返回文件名: " + timestampKey + ", 成功: " + success + ", pendingDeleteFileNames: " + act0.pendingDeleteFileNames);
                if (act0.deleteInProgress || !act0.deleteQueue.isEmpty()) {
                    RecorderActivity.onBatchDeleteResult(act0, timestampKey, success);
                    return;
                }
                AbstractCollection pendingFiles = act0.pendingDeleteFileNames;
                String targetForDelete;
                if (success) {
                    if (timestampKey != null && !timestampKey.isEmpty()) {
                        targetForDelete = timestampKey;
                        pendingFiles.remove(timestampKey);
                    } else if (!pendingFiles.isEmpty()) {
                        Iterator it = pendingFiles.iterator();
                        targetForDelete = (String) it.next();
                        pendingFiles.remove(targetForDelete);
                    } else {
                        targetForDelete = "";
                    }
                    Log.d("RecorderActivity", "删除成功，目标时间戳: " + targetForDelete);
                    if (!targetForDelete.isEmpty()) {
                        act0.deletedNames.add(targetForDelete);
                        act0.persistDeletedNames();
                        act0.deleteLocalFiles(targetForDelete);
                    }
                    // Other kinds post RecordingTask code 1 with the target, which may be empty.
                    act0.runOnUiThread(new RecordingTask(this, targetForDelete, 1));
                } else {
                    if (!pendingFiles.isEmpty()) {
                        Iterator it = pendingFiles.iterator();
                        pendingFiles.remove((String) it.next());
                    }
                    // The failure is reported on the UI thread through DispatchRunnable2 code 26.
                    act0.runOnUiThread(new DispatchRunnable2(this, 26));
                }
                return;
            }
        }
    }

    /**
     * The device's total memory in bytes: stored on the activity, then the storage text is
     * refreshed.
     */
    public void onTotalReady(long totalBytes) {
        activity.totalMemory = totalBytes;
        RecorderActivity.updateStorageInfo(activity);
    }

    /**
     * Same for every kind: log the error and post DispatchRunnable2 code 27.
     */
    public void onTranscribeError(String error) {
        Log.e("RecorderActivity", "转换失败: " + error);
        activity.runOnUiThread(new DispatchRunnable2(this, 27));
    }

    private final void onAudioChunk(String relativePath, byte[] data, long fileOffset) {
    }

    /**
     * selectedFilePath is always set first. A downloaded item whose duration is still "--" goes to
     * failedNames instead of opening, while an item that is not downloaded opens even with "--".
     * Writing "--".equals(duration) keeps a null duration from throwing.
     */
    public void onFileItemChosen(RecorderFileItem item) {
        activity.selectedFilePath = item.originalFileName;
        String duration = item.duration;
        if (item.isDownloaded && "--".equals(duration)) {
            activity.failedNames.add(item.originalFileName);
        } else {
            activity.openResult();
        }
    }

    /**
     * The message travels in the file-name slot: kind 0 reaches onWriteError via
     * RecorderDeleteRunnable kind 1, and other kinds post RecordingTask code 2.
     */
    public void onDeviceError(String errorMessage) {
        switch (kind) {
            case 0:
                Log.e("RecorderActivity", "设备错误: " + errorMessage);
                activity.runOnUiThread(new RecorderDeleteRunnable(this, errorMessage, 1));
                return;
            default:
                Log.e("RecorderActivity", "设备错误: " + errorMessage);
                activity.runOnUiThread(new RecordingTask(this, errorMessage, 2));
                return;
        }
    }

    private final void onTimestampRecorded(long position, String fileName) {
    }
}
