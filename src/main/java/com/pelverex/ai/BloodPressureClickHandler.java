/*
 * Click listener shared by buttons of BloodPressureMelnovelActivity, with the constructor's type
 * choosing the action. Type 0 closes the screen. Type 1 starts a measurement unless a result is
 * already shown. Any other type goes on with the collected results, which needs a non-empty
 * resultMap and a personId. With no person it first opens a person picker. Otherwise it asks for a
 * tongue photo, wording the prompt by whether one is already stored for that person.
 */
package com.pelverex.ai;

import android.view.View;
import android.widget.Toast;

import com.pelverex.ai.service.HexUtil;
import com.pelverex.ai.util.AppUtils;

public final class BloodPressureClickHandler implements View.OnClickListener {
    public final int type;
    public final BloodPressureMelnovelActivity activity;

    public BloodPressureClickHandler(BloodPressureMelnovelActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (this.type) {
            case 0:
                String tag = BloodPressureMelnovelActivity.TAG;
                this.activity.finish();
                return;
            case 1:
                if (this.activity.resultShown) {
                    Toast.makeText(this.activity, "已有检测结果，如需重新测量请返回后重新进入", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    this.activity.startMeasurement();
                    return;
                }
            default:
                BloodPressureMelnovelActivity baseline = this.activity;
                if (baseline.resultMap.isEmpty()) {
                    Toast.makeText(baseline, "暂无检测结果", Toast.LENGTH_SHORT).show();
                    return;
                } else if (baseline.personId == null) {
                    // personId stays null here. BloodPressureRunnable2 type 0 and
                    // BloodPressureResultCallback type 1 are handed to the picker as its
                    // callbacks.
                    AppUtils.showPersonPickerDialog(baseline, baseline.imageStorage.loadAll(), false, "测试人", new BloodPressureRunnable2(baseline, 0), null, new BloodPressureResultCallback(baseline, 1));
                    return;
                } else {
                    // hasTongue only picks the wording. Both cases open the same confirm dialog,
                    // with BloodPressureRunnable2 types 5 and 6 as its two actions.
                    boolean hasTongue = HexUtil.hasTongueImage(baseline, baseline.personId);
                    String tongueMessage = hasTongue ? "本次检测需重新拍摄舌苔照片，以确保AI问诊结合当前舌象进行准确分析。" : "请拍摄您的舌苔照片，以便AI问诊结合舌象（舌质、舌苔颜色与厚薄）进行更准确的健康分析。建议：自然光下、自然伸出舌头、舌面平展，避免刚进食有色食物或刚刷舌。";
                    AppUtils.showTonguePhotoDialog(baseline, tongueMessage, new BloodPressureRunnable2(baseline, 5), new BloodPressureRunnable2(baseline, 6));
                    return;
                }
        }
    }
}
