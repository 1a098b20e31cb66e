/*
 * Holds one deferred action for the blood pressure screen, dispatched by action code in run(). The
 * branches open the tester dialog, start a measurement or tongue capture, advance the activity's
 * pending-operation queue, and show progress, failure, disconnection or timeout. Disconnection and
 * timeout both restore the idle controls, showing the start button and hiding the stop button,
 * before their dialogs appear. All branches touch the activity's views, so the runnable must run
 * on their UI thread.
 */
package com.pelverex.ai;

import android.view.View;
import android.widget.Toast;

import com.pelverex.ai.util.AppUtils;

public final class BloodPressureRunnable2 implements Runnable {
    /**
     * Codes 0 to 7 have their own branches; any other value is handled as a timeout.
     */
    public final int action;
    public final BloodPressureMelnovelActivity activity;

    public BloodPressureRunnable2(BloodPressureMelnovelActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        BloodPressureMelnovelActivity bloodPressureMelnovelActivity = this.activity;
        switch (this.action) {
            case 0:
                BloodPressureResultCallback bloodPressureResultCallback = new BloodPressureResultCallback(bloodPressureMelnovelActivity, 1);
                // The tester dialog is backed by the activity's imageStorage and reports through
                // the callback built with code 1.
                AppUtils.showAddEditPersonDialog(bloodPressureMelnovelActivity, bloodPressureMelnovelActivity.imageStorage, null, false, "测试人", bloodPressureResultCallback);
                return;
            case 1:
                String str = BloodPressureMelnovelActivity.productKey;
                bloodPressureMelnovelActivity.startMeasurement();
                return;
            case 2:
                if (bloodPressureMelnovelActivity.statusText != null) {
                    bloodPressureMelnovelActivity.statusText.setText("检测状态: 设备操作失败，请重试");
                }
                Toast.makeText(bloodPressureMelnovelActivity, "设备操作失败，请检查设备连接后重试", Toast.LENGTH_SHORT).show();
                return;
            case 3:
                // Actions 3 and 6 clear the pending slot first, so processNextOperation runs with
                // no operation marked in progress.
                bloodPressureMelnovelActivity.pendingOperation = null;
                bloodPressureMelnovelActivity.processNextOperation();
                return;
            case 4:
                View view = bloodPressureMelnovelActivity.startButton;
                if (view != null) {
                    // 0 is View.VISIBLE: the start button is shown, enabled and relabelled so a
                    // new measurement can begin, while the stop button below is set to GONE.
                    view.setVisibility(View.VISIBLE);
                    bloodPressureMelnovelActivity.startButton.setEnabled(true);
                    bloodPressureMelnovelActivity.startButton.setText("开始测量");
                }
                View view2 = bloodPressureMelnovelActivity.stopButton;
                if (view2 != null) {
                    view2.setVisibility(View.GONE);
                }
                if (bloodPressureMelnovelActivity.statusText != null) {
                    bloodPressureMelnovelActivity.statusText.setText("检测状态: 设备已断开，请重新连接");
                }
                AppUtils.showDisconnectedDialog(bloodPressureMelnovelActivity, "AI体检智诊仪");
                return;
            case 5:
                BloodPressureMelnovelActivity.startTongueCapture(bloodPressureMelnovelActivity);
                return;
            case 6:
                bloodPressureMelnovelActivity.pendingOperation = null;
                bloodPressureMelnovelActivity.processNextOperation();
                return;
            case 7:
                String str2 = BloodPressureMelnovelActivity.productKey;
                // Skipped when the activity is finishing or destroyed, so a late post cannot write
                // to a dead screen.
                if (!bloodPressureMelnovelActivity.isFinishing() && !bloodPressureMelnovelActivity.isDestroyed() && bloodPressureMelnovelActivity.statusText != null) {
                    bloodPressureMelnovelActivity.statusText.setText("检测状态: 检测中，请勿乱动");
                    return;
                }
                return;
            default:
                View view3 = bloodPressureMelnovelActivity.startButton;
                if (view3 != null) {
                    view3.setVisibility(View.VISIBLE);
                    bloodPressureMelnovelActivity.startButton.setEnabled(true);
                    bloodPressureMelnovelActivity.startButton.setText("开始测量");
                }
                View view4 = bloodPressureMelnovelActivity.stopButton;
                if (view4 != null) {
                    view4.setVisibility(View.GONE);
                }
                if (bloodPressureMelnovelActivity.statusText != null) {
                    bloodPressureMelnovelActivity.statusText.setText("检测状态: 测量超时，请重试");
                }
                // Retry posts action 1, so tapping it calls startMeasurement again; for instance,
                // a timeout from code 8 ends up here and leads back to branch 1.
                AppUtils.showConfirmDialog(bloodPressureMelnovelActivity, "测量超时", "请确认袖带位置后重试。", "重试", new BloodPressureRunnable2(bloodPressureMelnovelActivity, 1), "取消", null);
                return;
        }
    }
}
