/*
 * Runs on the UI thread, posted by RecorderCallback, to finish a single delete or a device error
 * on RecorderActivity. For kind 0, a non-empty name removes exactly that entry from the list. An
 * empty name means the deleted target could not be determined, so the whole list is reloaded. Any
 * other kind passes the string to onDeviceError.
 */
package com.pelverex.ai;

import android.util.Log;

public final class RecorderDeleteRunnable implements Runnable {
    public final RecorderCallback owner;
    /**
     * The deleted timestamp key for kind 0, or the device error message when posted from
     * onDeviceError with kind 1.
     */
    public final String fileName;
    public final int kind;

    public RecorderDeleteRunnable(RecorderCallback owner, String fileName, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.fileName = fileName;
    }

    @Override
    public final void run() {
        String fileName = this.fileName;
        RecorderCallback owner = this.owner;
        switch (kind) {
            case 0:
                // 切回UI线程处理成功结果
                if (!fileName.isEmpty()) {
                    com.pelverex.ai.RecorderActivity.removeFromList(owner.activity, fileName);
                    Log.d("RecorderActivity", "onResume回调-删除成功，已从列表精确移除: " + fileName);
                } else {
                    Log.w("RecorderActivity", "onResume回调-删除成功但无法确定目标时间戳，刷新整个列表");
                    owner.activity.loadFileList();
                }
                return;
            default:
                // 切回UI线程处理设备错误
                com.pelverex.ai.RecorderActivity.onDeviceError(owner.activity, fileName);
                return;
        }
    }
}
