/*
 * A Runnable that BloodSugarActivity's dialogs and listeners pass around. It performs one UI
 * action on the activity it holds, chosen by taskId. BloodSugarClickListener passes id 0 to the
 * tester picker and ids 4 and 5 to the tongue-photo prompt. The other ids report a device failure,
 * a disconnection or a timeout.
 */
package com.pelverex.ai;

import android.widget.TextView;
import android.widget.Toast;

import com.pelverex.ai.util.AppUtils;

/**
 * 血糖检测相关任务（Runnable）。
 */
public final class BloodSugarTask implements Runnable {

    public final int taskId;

    public final BloodSugarActivity activity;

    public BloodSugarTask(BloodSugarActivity activity, int taskId) {
        this.taskId = taskId;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Any id other than 0 to 5 falls to the timeout message in default.
        switch (taskId) {
            case 0:
                // Opens the tester editor; the saved tester comes back through
                // BloodSugarResultCallback with id 1.
                AppUtils.showAddEditPersonDialog(activity, activity.settingsStore, null, false, "测试人", new BloodSugarResultCallback(activity, 1));
                return;
            case 1:
                {
                    TextView statusView = activity.detectStatusView;
                    // The status view may be null, so its text is set only when it exists. The
                    // toast or dialog shows either way.
                    if (statusView != null) {
                        statusView.setText("检测状态: 设备操作失败，请重试");
                    }
                    Toast.makeText(activity, "设备操作失败，请检查设备连接后重试", Toast.LENGTH_SHORT).show();
                    return;
                }
            case 2:
                // Cases 2 and 5 both clear tongueImagePath first, so startAnalysis runs without a
                // tongue photo.
                activity.tongueImagePath = null;
                activity.startAnalysis();
                return;
            case 3:
                {
                    TextView statusView = activity.detectStatusView;
                    if (statusView != null) {
                        statusView.setText("检测状态: 设备已断开，请重新连接");
                    }
                    AppUtils.showDisconnectedDialog(activity, "AI体检智诊仪");
                    return;
                }
            case 4:
                // Opens the camera through the activity's static helper, so the photo can be taken
                // before analysis.
                BloodSugarActivity.launchCamera(activity);
                return;
            case 5:
                activity.tongueImagePath = null;
                activity.startAnalysis();
                return;
            default:
                {
                    TextView statusView = activity.detectStatusView;
                    if (statusView != null) {
                        statusView.setText("检测状态: 测量超时，请重试");
                    }
                    AppUtils.showConfirmDialog(activity, "测量超时", "请确认试纸位置后重试。", "知道了", null, "取消", null);
                    return;
                }
        }
    }

}
