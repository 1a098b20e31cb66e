/*
 * Handles a recorder save whose new file could not be found. Mode 0 shows a confirm dialog whose
 * manual-refresh button runs a new RecorderTask2 in mode 1 on the same holder; mode 1 reloads the
 * recorder file list when a RecorderDeviceManager exists, or else shows a not-connected toast.
 */
package com.pelverex.ai;

import android.widget.Toast;

import com.pelverex.ai.service.App;
import com.pelverex.ai.service.RecorderDeviceManager;

public final class RecorderTask2 implements Runnable {
    public final int mode;
    public final FragmentTasks.ChatMessageAppend holder;

    @Override
    public final void run() {
        FragmentTasks.ChatMessageAppend holder = this.holder;

        switch (this.mode) {
            case 0:
                RecorderTask2 refreshTask = new RecorderTask2(holder, 1);
                RecorderActivity activity = (RecorderActivity) holder.target;
                com.pelverex.ai.util.AppUtils.showConfirmDialog(activity,
                        "保存失败",
                        "新录制的文件未找到。\n请确认录音笔已开机、没有插着充电线（充电时不返回文件列表），然后重试。",
                        "手动刷新", refreshTask,
                        "取消", null);
                return;
            default:
                // The manager is only checked for presence here; loadFileList does the actual
                // listing.
                RecorderDeviceManager manager = App.getInstance().getRecorderDeviceManager();
                RecorderActivity activity2 = (RecorderActivity) holder.target;
                if (manager != null) {
                    activity2.loadFileList();
                    return;
                } else {
                    Toast.makeText(activity2, "录音笔设备未连接", Toast.LENGTH_SHORT).show();
                    return;
                }
        }
    }

    public RecorderTask2(FragmentTasks.ChatMessageAppend param, int tag) {
        super();
        this.mode = tag;
        this.holder = param;
    }
}
