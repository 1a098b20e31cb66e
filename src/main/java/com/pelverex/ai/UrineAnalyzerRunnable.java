/*
 * Carries one deferred action for the urine analyzer screen: each instance pairs the activity with
 * an action code, and run() switches on that code to drive the screen's device flow. The branches
 * do several jobs. They start capture or detection, recheck the device, advance the activity's
 * pending-operation queue and open the tester dialog. They also report failure, disconnection or
 * timeout by resetting the start button, status text and progress bar. Because run() reads and
 * writes the activity's views and flags directly, it must run on the thread that owns those views.
 */
package com.pelverex.ai;

import android.app.Dialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.pelverex.ai.util.AppUtils;

public final class UrineAnalyzerRunnable implements Runnable {
    /**
     * Selects the branch in run(): codes 0 to 9 have their own cases, and any other value takes
     * the timeout branch.
     */
    public final int action;
    /**
     * Target whose fields and methods every branch reads or changes.
     */
    public final UrineAnalyzerActivity activity;

    public UrineAnalyzerRunnable(UrineAnalyzerActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        AlertDialog alertDialog = null;
        UrineAnalyzerActivity urineAnalyzerActivity = this.activity;
        switch (this.action) {
            case 0:
                // Action 0 starts capture through the activity's static helper.
                UrineAnalyzerActivity.startCapture(urineAnalyzerActivity);
                return;
            case 1:
                // Actions 1 and 6 both empty the pending-operation slot before asking the activity
                // to run its next operation, so that call sees no operation marked in progress.
                urineAnalyzerActivity.pendingOperation = null;
                urineAnalyzerActivity.processNextOperation();
                return;
            case 2:
                String str = UrineAnalyzerActivity.TAG;
                urineAnalyzerActivity.checkDeviceStatus();
                return;
            case 3:
                String str2 = UrineAnalyzerActivity.TAG;
                urineAnalyzerActivity.startUrineCheck();
                return;
            case 4:
                UrineAnalyzerCallback urineAnalyzerCallback = new UrineAnalyzerCallback(urineAnalyzerActivity, 0);
                // Opens the tester dialog with no existing person passed in; the callback built
                // with code 0 receives its result.
                AppUtils.showAddEditPersonDialog(urineAnalyzerActivity, urineAnalyzerActivity.sessionManager, null, false, "测试人", urineAnalyzerCallback);
                return;
            case 5:
                if (urineAnalyzerActivity.checkStatusText != null) {
                    // The status text is optional here; the toast is shown even when the view is
                    // null.
                    urineAnalyzerActivity.checkStatusText.setText("检测状态: 设备操作失败，请重试");
                }
                Toast.makeText(urineAnalyzerActivity, "设备操作失败，请检查设备连接后重试", Toast.LENGTH_SHORT).show();
                return;
            case 6:
                urineAnalyzerActivity.pendingOperation = null;
                urineAnalyzerActivity.processNextOperation();
                return;
            case 7:
                // Disconnection ends the check: clearing checking, re-enabling the start button
                // and hiding the progress bar (8 is View.GONE) return the screen to idle before
                // the disconnect dialog appears.
                urineAnalyzerActivity.checking = false;
                TextView textView = urineAnalyzerActivity.startButton;
                if (textView != null) {
                    textView.setText("开始检测");
                    urineAnalyzerActivity.startButton.setBackgroundResource(R.drawable.btn_glow_selector);
                    urineAnalyzerActivity.startButton.setEnabled(true);
                }
                TextView textView2 = urineAnalyzerActivity.checkStatusText;
                if (textView2 != null) {
                    textView2.setText("检测状态: 设备已断开，请重新连接");
                }
                View view = urineAnalyzerActivity.progressBar;
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                AppUtils.showDisconnectedDialog(urineAnalyzerActivity, "AI体检智诊仪");
                return;
            case 8:
                String str3 = UrineAnalyzerActivity.TAG;
                urineAnalyzerActivity.checkDeviceStatus();
                return;
            case 9:
                String str4 = UrineAnalyzerActivity.TAG;
                // The dialog is shown only while the activity is alive and no self-check dialog is
                // already showing, so repeated posts of action 9 keep at most one on screen.
                if (!urineAnalyzerActivity.isFinishing() && !urineAnalyzerActivity.isDestroyed()) {
                    Dialog dialog = urineAnalyzerActivity.selfCheckDialog;
                    if (dialog == null || !dialog.isShowing()) {
                        if (!urineAnalyzerActivity.isFinishing() && !urineAnalyzerActivity.isDestroyed()) {
                            View inflate = LayoutInflater.from(urineAnalyzerActivity).inflate(R.layout.view_device_self_check_dialog, null);
                            AlertDialog.Builder builder = new AlertDialog.Builder(urineAnalyzerActivity);
                            builder.setView(inflate);
                            alertDialog = builder.create();
                            // Back presses and outside taps cannot close it, so it stays up until
                            // code elsewhere dismisses it.
                            alertDialog.setCancelable(false);
                            AppUtils.styleDialogWindow(alertDialog, 0);
                            alertDialog.show();
                        }
                        // Keeps the reference that the isShowing check above relies on for later
                        // posts.
                        urineAnalyzerActivity.selfCheckDialog = alertDialog;
                        return;
                    }
                    return;
                }
                Log.w("UrineAnalyzerActivity", "Activity 已销毁，无法显示自检弹窗");
                return;
            default:
                // Any code outside 0 to 9 is treated as a measurement timeout; the reset mirrors
                // action 7 apart from the status message and dialog.
                urineAnalyzerActivity.checking = false;
                TextView textView3 = urineAnalyzerActivity.startButton;
                if (textView3 != null) {
                    textView3.setText("开始检测");
                    urineAnalyzerActivity.startButton.setBackgroundResource(R.drawable.btn_glow_selector);
                    urineAnalyzerActivity.startButton.setEnabled(true);
                }
                TextView textView4 = urineAnalyzerActivity.checkStatusText;
                if (textView4 != null) {
                    textView4.setText("检测状态: 测量超时，请重试");
                }
                View view2 = urineAnalyzerActivity.progressBar;
                if (view2 != null) {
                    view2.setVisibility(View.GONE);
                }
                // Retry posts action 3: for example, a timeout from new
                // UrineAnalyzerRunnable(activity, 10) lands here, and tapping retry runs a new
                // instance with code 3, which calls startDetection; cancel supplies no action.
                AppUtils.showConfirmDialog(urineAnalyzerActivity, "测量超时", "请确认试纸位置后重试。", "重试", new UrineAnalyzerRunnable(urineAnalyzerActivity, 3), "取消", null);
                return;
        }
    }
}
