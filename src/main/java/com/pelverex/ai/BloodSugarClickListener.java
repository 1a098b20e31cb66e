/*
 * Click handler for BloodSugarActivity whose actionId picks what the button does. It can switch
 * between the fasting and non-fasting tabs, close the screen, or run the submit flow. The submit
 * flow needs a result, then a tester, then a tongue-photo choice before analysis.
 */
package com.pelverex.ai;

import android.view.View;
import android.widget.Toast;

import com.pelverex.ai.service.HexUtil;
import com.pelverex.ai.util.AppUtils;

/**
 * 血糖检测相关点击监听器。
 */
public final class BloodSugarClickListener implements View.OnClickListener {

    public final int actionId;

    public final BloodSugarActivity activity;

    public BloodSugarClickListener(BloodSugarActivity activity, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (actionId) {
            case 0:
                // Acts only when the state really changes, so clicking the tab that is already
                // selected does nothing. When it does switch, the tabs are redrawn and any earlier
                // result is shown again under the new fasting state.
                if (!activity.fastingState) {
                    activity.fastingState = true;
                    activity.updateTabs();
                    if (activity.lastResult != null) {
                        activity.showResults(activity.lastResult);
                    }
                }
                return;
            case 1:
                if (activity.fastingState) {
                    activity.fastingState = false;
                    activity.updateTabs();
                    if (activity.lastResult != null) {
                        activity.showResults(activity.lastResult);
                    }
                }
                return;
            case 2:
                activity.finish();
                return;
            case 3:
            // Id 3 and any unknown id share the submit path.
            default:
                // With no measured result there is nothing to analyse, so only a toast appears.
                if (activity.resultMap.isEmpty()) {
                    Toast.makeText(activity, "暂无检测结果", Toast.LENGTH_SHORT).show();
                } else if (activity.personId == null) {
                    // With no tester chosen yet, the picker opens. BloodSugarTask 0 opens the
                    // tester editor from there, and BloodSugarResultCallback 1 receives the
                    // choice.
                    AppUtils.showPersonPickerDialog(
                            activity,
                            activity.settingsStore.loadAll(),
                            false,
                            "测试人",
                            new BloodSugarTask(activity, 0),
                            null,
                            new BloodSugarResultCallback(activity, 1));
                } else {
                    // The prompt text depends on whether HexUtil already finds a tongue photo for
                    // this person. Task 4 opens the camera; task 5 clears the photo path and
                    // starts analysis without one.
                    AppUtils.showTonguePhotoDialog(
                            activity,
                            !HexUtil.hasTonguePhoto(activity, activity.personId)
                                    ? "请拍摄您的舌苔照片，以便AI问诊结合舌象（舌质、舌苔颜色与厚薄）进行更准确的健康分析。建议：自然光下、自然伸出舌头、舌面平展，避免刚进食有色食物或刚刷舌。"
                                    : "本次检测需重新拍摄舌苔照片，以确保AI问诊结合当前舌象进行准确分析。",
                            new BloodSugarTask(activity, 4),
                            new BloodSugarTask(activity, 5));
                }
        }
    }

}
