/*
 * Runs one of three deferred actions against a RecorderDeviceManager, chosen by mode. Modes 0 and
 * 1 resume a pending retransmit from the stored offset. Mode 2 is a download watchdog that re-arms
 * itself. All state lives on the manager, and each task reads the flags when it runs, not when it
 * is posted, so a task whose flags have changed by then does nothing.
 */
package com.pelverex.ai.service;

import android.util.Log;

public final class RecorderRetryTask implements Runnable {
    public final int mode;
    public final RecorderDeviceManager recorder;

    public RecorderRetryTask(RecorderDeviceManager recorderDeviceManager, int i6) {
        this.mode = i6;
        this.recorder = recorderDeviceManager;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                RecorderDeviceManager recorderDeviceManager = this.recorder;
                if (recorderDeviceManager.retransmitPending) {
                    Log.d("RecorderDeviceManager", "开始断点重传，地址: " + recorderDeviceManager.retransmitOffset);
                    String str = recorderDeviceManager.fileName;
                    if (str != null) {
                        recorderDeviceManager.requestFileData(recorderDeviceManager.retransmitOffset, str);
                    }
                    // The pending flag is cleared even when no file name is set, so the same
                    // resume is never attempted twice.
                    recorderDeviceManager.retransmitPending = false;
                    return;
                }
                return;
            case 1:
                RecorderDeviceManager recorderDeviceManager2 = this.recorder;
                // Unlike mode 0, this also requires an active download, so a resume that runs
                // after downloading was cleared does nothing.
                if (recorderDeviceManager2.retransmitPending && recorderDeviceManager2.downloading) {
                    Log.d("RecorderDeviceManager", "开始断点重传，地址: " + recorderDeviceManager2.retransmitOffset);
                    String str2 = recorderDeviceManager2.fileName;
                    if (str2 != null) {
                        recorderDeviceManager2.requestFileData(recorderDeviceManager2.retransmitOffset, str2);
                    }
                    recorderDeviceManager2.retransmitPending = false;
                    return;
                }
                return;
            default:
                // Download watchdog: retry from the last offset, give up after three timeouts
                RecorderDeviceManager recorderDeviceManager3 = this.recorder;
                if (recorderDeviceManager3.downloading) {
                    // The count rises on each firing, and the firing that brings it to 3 reports
                    // failure instead of requesting another retransmit.
                    recorderDeviceManager3.retryCount++;
                    Log.w("RecorderDeviceManager", "下载看门狗超时(" + recorderDeviceManager3.retryCount + "/3)，当前偏移: " + recorderDeviceManager3.receivedOffset + " / " + recorderDeviceManager3.fileSize);
                    if (recorderDeviceManager3.retryCount >= 3) {
                        recorderDeviceManager3.onDownloadFailed("设备无响应（连续3次超时）");
                        return;
                    }
                    recorderDeviceManager3.requestRetransmit(recorderDeviceManager3.receivedOffset);
                    // Cancelling first leaves at most one watchdog queued when the next one is
                    // posted 10 s later, and it is only re-armed while the download is still
                    // marked active.
                    recorderDeviceManager3.cancelTimeout();
                    if (recorderDeviceManager3.downloading) {
                        recorderDeviceManager3.timeoutTask = new RecorderRetryTask(recorderDeviceManager3, 2);
                        recorderDeviceManager3.handler.postDelayed(recorderDeviceManager3.timeoutTask, 10000);
                    }
                    return;
                }
                return;
        }
    }
}
