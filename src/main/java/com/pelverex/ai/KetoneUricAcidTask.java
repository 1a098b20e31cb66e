/*
 * Runs one of several UI actions on a KetoneUricAcidActivity, chosen by an integer code fixed at
 * construction, so a single Runnable class can be posted for the person picker, device errors,
 * disconnects, photo capture and timeouts. Codes 0 to 5 each have a case, and any other value
 * falls through to the measurement-timeout branch. The task reads and writes the activity's fields
 * directly, such as statusLabel and imagePath, so it must run on the thread that owns those views.
 */
package com.pelverex.ai;

import android.widget.TextView;
import android.widget.Toast;

import com.pelverex.ai.util.AppUtils;

public final class KetoneUricAcidTask implements Runnable {
    public final int action;
    public final KetoneUricAcidActivity activity;

    public KetoneUricAcidTask(KetoneUricAcidActivity activity2, int i) {
        this.action = i;
        this.activity = activity2;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                KetoneUricAcidActivity pickerActivity = this.activity;
                // Opens the person picker over the activity's testPersonStore. The choice comes
                // back through a KetoneUricAcidResultCallback, whose onSelected applies the chosen
                // person.
                AppUtils.showAddEditPersonDialog(pickerActivity, pickerActivity.bleSessionManager, null, false, "测试人", new KetoneUricAcidResultCallback(pickerActivity, 0));
                return;
            case 1:
                KetoneUricAcidActivity ketoneUricAcidActivity = this.activity;
                TextView textView = ketoneUricAcidActivity.statusLabel;
                // statusLabel may be null; in that case the status text is skipped but the toast
                // still shows.
                if (textView != null) {
                    textView.setText("检测状态: 设备操作失败，请重试");
                }
                // Duration 0 is Toast.LENGTH_SHORT.
                Toast.makeText(ketoneUricAcidActivity, "设备操作失败，请检查设备连接后重试", Toast.LENGTH_SHORT).show();
                return;
            case 2:
                KetoneUricAcidActivity ketoneUricAcidActivity2 = this.activity;
                // imagePath is cleared before requestAiAdvice so that the advice request sees no
                // photo path; case 5 does exactly the same.
                ketoneUricAcidActivity2.imagePath = null;
                ketoneUricAcidActivity2.requestAiAdvice();
                return;
            case 3:
                KetoneUricAcidActivity ketoneUricAcidActivity3 = this.activity;
                TextView textView2 = ketoneUricAcidActivity3.statusLabel;
                if (textView2 != null) {
                    textView2.setText("检测状态: 设备已断开，请重新连接");
                }
                AppUtils.showDisconnectedDialog(ketoneUricAcidActivity3, "AI体检智诊仪");
                return;
            case 4:
                // Code 4 hands off to the activity's static startCapture.
                KetoneUricAcidActivity.startCapture(this.activity);
                return;
            case 5:
                KetoneUricAcidActivity ketoneUricAcidActivity4 = this.activity;
                ketoneUricAcidActivity4.imagePath = null;
                ketoneUricAcidActivity4.requestAiAdvice();
                return;
            // Any code outside 0 to 5, negative ones included, lands here and reports a
            // measurement timeout. Neither dialog button has a listener.
            default:
                KetoneUricAcidActivity ketoneUricAcidActivity5 = this.activity;
                TextView textView3 = ketoneUricAcidActivity5.statusLabel;
                if (textView3 != null) {
                    textView3.setText("检测状态: 测量超时，请重试");
                }
                AppUtils.showConfirmDialog(ketoneUricAcidActivity5, "测量超时", "请确认试纸位置后重试。", "知道了", null, "取消", null);
                return;
        }
    }
}
