/*
 * Runs one of three reactions to device connection events on the health detector screen, picked by
 * kind, and reaches that screen through holder.owner cast to HealthDetectorActivity. A connection
 * failure shows a dialog whose reconnect button runs a new task of kind
 * FAILURE_CONNECT_FROM_DIALOG, so the two kinds form a chain: failure dialog first, then
 * reconnect. Any other kind, disconnection included, clears the test strip flag, cancels the
 * pending timeout and marks the device as not connected. It then sends a disconnect notice to
 * whichever measurement screen is currently in front.
 */
package com.pelverex.ai;

import android.app.Activity;

import com.pelverex.ai.service.App;
import com.pelverex.ai.util.AppUtils;

/**
 * 健康检测设备页面的任务集合。
 *
 * <ul>
 *   <li>{@link #TASK_CONNECT_FAILED} — 设备连接失败，弹出重新连接对话框</li>
 *   <li>{@link #FAILURE_CONNECT_FROM_DIALOG} — 从失败对话框重连</li>
 *   <li>{@link #TASK_DISCONNECTED} — 设备断开，通知当前测量页面</li>
 * </ul>
 */
public final class HealthDetectorTask implements Runnable {

    /** 连接失败：弹出重新连接对话框 */
    static final int TASK_CONNECT_FAILED = 0;
    /** 从失败对话框点击"重新连接" */
    static final int FAILURE_CONNECT_FROM_DIALOG = 1;
    /** 设备断开 */
    static final int TASK_DISCONNECTED = 2;
    /**
     * Selects the branch in run; any value other than 0 or 1 falls through to the disconnect
     * branch.
     */
    public final int kind;
    public final DeviceEventDispatcher holder;

    public HealthDetectorTask(DeviceEventDispatcher holder, int kind) {
        this.holder = holder;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case TASK_CONNECT_FAILED: {
                Activity act = (HealthDetectorActivity) holder.owner;
                // Showing a dialog on a finishing or destroyed activity would fail, so the dialog
                // is skipped in that case.
                if (!act.isFinishing() && !act.isDestroyed()) {
                    // This task runs only when the user presses "重新连接"; the cancel button has no
                    // action attached.
                    HealthDetectorTask retry = new HealthDetectorTask(holder, FAILURE_CONNECT_FROM_DIALOG);
                    AppUtils.showConfirmDialog((HealthDetectorActivity) holder.owner, "设备连接失败",
                            "请确认AI体检智诊仪已开机并靠近手机，然后重新连接。",
                            "重新连接", retry, "取消", null);
                }
                break;
            }

            case FAILURE_CONNECT_FROM_DIALOG:
                AppUtils.reconnectDevice((HealthDetectorActivity) holder.owner);
                break;

            default: {
                HealthDetectorActivity act = (HealthDetectorActivity) holder.owner;
                // The disconnect work touches views and fields of the screen, so it stops as soon
                // as the screen is going away.
                if (act.isFinishing() || act.isDestroyed()) return;
                act.hasTestStrip = false;
                // Removing timeoutRunnable keeps a pending timeout from firing after the device is
                // already gone; the null check covers a handler that was never created.
                if (act.timeoutHandler != null) act.timeoutHandler.removeCallbacks(act.timeoutRunnable);
                // 更新设备状态栏为未连接
                act.updateDeviceStatus("", false);
                // 通知当前测量项目页面
                Activity currentActivity = App.getInstance().getCurrentActivity();
                // Only these five measurement screens are notified, and any other front activity
                // gets nothing. Each notice uses that screen's own task class with a fixed kind
                // number and runs on that screen's UI thread.
                if (currentActivity instanceof BloodSugarActivity) {
                    BloodSugarActivity activity = (BloodSugarActivity) currentActivity;
                    activity.runOnUiThread(new BloodSugarTask(activity, 3));
                } else if (currentActivity instanceof UrineAnalyzerActivity) {
                    UrineAnalyzerActivity activity = (UrineAnalyzerActivity) currentActivity;
                    activity.runOnUiThread(new UrineAnalyzerRunnable(activity, 7));
                } else if (currentActivity instanceof KetoneUricAcidActivity) {
                    KetoneUricAcidActivity activity = (KetoneUricAcidActivity) currentActivity;
                    activity.runOnUiThread(new KetoneUricAcidTask(activity, 3));
                } else if (currentActivity instanceof BloodPressureMelnovelActivity) {
                    BloodPressureMelnovelActivity activity = (BloodPressureMelnovelActivity) currentActivity;
                    activity.runOnUiThread(new BloodPressureRunnable2(activity, 4));
                } else if (currentActivity instanceof BloodLipidActivity) {
                    BloodLipidActivity activity = (BloodLipidActivity) currentActivity;
                    activity.runOnUiThread(new BloodLipidRunnable(activity, 1));
                }
                break;
            }
        }
    }
}
