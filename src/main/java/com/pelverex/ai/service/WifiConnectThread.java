/*
 * Runs one step, chosen by step, of a video-preparation sequence for a VideoPreparationManager.
 * Step 0 initializes the player and reports any exception as a preparation failure. Step 1 asks
 * the main activity to start video preview and schedules a ServiceTask on the main thread 2000 ms
 * later. Step 2 marks preparation finished and, when a listener is set, posts step 3 to the main
 * thread. Any other step clears the activity's Wi-Fi AP callback, dismisses the preparation dialog
 * and opens the video screen. Steps 1 and 2 return without effect once the manager's cancelled
 * flag is set.
 */
package com.pelverex.ai.service;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.baidu.mapapi.map.f_2;
import com.pelverex.ai.MainActivity;

public final class WifiConnectThread implements Runnable {
    public final int step;
    public final VideoPreparationManager manager;

    public WifiConnectThread(VideoPreparationManager manager, int step) {
        this.step = step;
        this.manager = manager;
    }

    @Override
    public final void run() {
        switch (this.step) {
            case 0: {
                VideoPreparationManager manager = this.manager;

                try {
                    manager.initVlc();
                } catch (Exception e) {
                    manager.reportError(f_2.l(e, new StringBuilder("准备工作失败: "),
                            "VideoPreparationManager", "准备工作失败: ").append(e.getMessage()).toString());
                }

                return;
            }
            case 1: {
                VideoPreparationManager manager = this.manager;

                if (manager.cancelled.get()) {
                    Log.w("VideoPreparationManager", "步骤2: 准备工作已取消，跳过WiFi连接");
                    return;
                }

                // Without a main activity the step reports an error and schedules nothing further,
                // so the sequence ends here.
                MainActivity activity = App.getInstance().getMainActivity();
                if (activity == null) {
                    manager.reportError("无法获取MainActivity引用");
                    return;
                }

                manager.reportProgress("启动RTSP服务", "正在通知设备启动RTSP服务...");
                Log.d("VideoPreparationManager", "步骤2: 发送视频预览控制命令");
                activity.sendVideoPreviewControl(true);

                Handler handler = new Handler(Looper.getMainLooper());
                // The cancelled flag was checked only once, before the command was sent, not again
                // before this delayed task is posted.
                handler.postDelayed(new ServiceTask(manager, 1, activity), 2000L);
                return;
            }
            case 2: {
                VideoPreparationManager manager = this.manager;

                if (manager.cancelled.get()) {
                    Log.w("VideoPreparationManager", "步骤4: 准备工作已取消，跳过完成回调");
                    return;
                }

                Log.d("VideoPreparationManager", "步骤4: 准备工作完成");
                // Both flags are updated before step 3 is posted, so that step runs against a
                // manager already marked ready.
                manager.preparing.set(false);
                manager.ready.set(true);
                manager.reportProgress("准备完成", "正在进入预览页面...");

                if (manager.listener != null) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new WifiConnectThread(manager, 3));
                }
                return;
            }
            default: {
                // This step reads the activity through the listener without a null check; step 2
                // posts it only when a listener exists.
                MainActivity activity = this.manager.listener.activity;

                activity.setWifiApInfoCallback(null);
                MainActivity.invokeDismissPreparationDialog(activity);
                MainActivity.invokeNavigateToVideoActivity(activity);
            }
        }
    }
}
