/*
 * Handles taps on the blood-lipid result screen. Mode 0 closes the activity, and any other mode
 * starts the AI consult only when results exist and a tester is selected. The consult runs at once
 * if consent is already stored; otherwise it is handed to the agree button of a confirmation
 * dialog.
 */
package com.pelverex.ai;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

import com.pelverex.ai.service.App;
import com.pelverex.ai.util.AppUtils;

public final class BloodLipidClickListener implements View.OnClickListener {

    public final int mode;
    public final BloodLipidActivity activity;

    public BloodLipidClickListener(BloodLipidActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                this.activity.finish();
                break;
            default: {
                BloodLipidActivity activity = this.activity;
                // Both checks are needed: hasResult true with an empty list still shows the
                // no-result toast.
                if (activity.resultShown && !activity.resultValues.isEmpty()) {
                    if (activity.personId == null) {
                        Toast.makeText(activity, "请先在首页选择测试人", Toast.LENGTH_SHORT).show();
                    } else {
                        BloodLipidRunnable consultTask = new BloodLipidRunnable(activity, 2);
                        SharedPreferences sharedPreferences =
                                App.getInstance().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
                        // 已同意上传则直接问诊，否则先弹出同意对话框
                        if (sharedPreferences.getBoolean("health_ai_consult_consent_agreed", false)) {
                            consultTask.run();
                        } else {
                            // The preferences and the consult task go to the agree listener.
                            // Cancel has no listener, so declining runs nothing here.
                            AppUtils.showConfirmDialog(activity, "AI问诊数据上传同意",
                                    "本次AI问诊会将您的检测结果、测试人基础信息和舌象描述上传至服务器，用于生成健康分析建议。是否继续？",
                                    "同意", new TaskRunnable2(sharedPreferences, 10, consultTask), "取消", null);
                        }
                    }
                } else {
                    Toast.makeText(activity, "暂无检测结果", Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }
}
