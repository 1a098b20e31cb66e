/*
 * Handles two buttons of the ketone and uric acid screen. Type 0 closes the screen, and any other
 * type starts the tongue-photo step that comes before analysis, once results and a tested person
 * exist.
 */
package com.pelverex.ai;

import android.view.View;
import android.widget.Toast;

import com.pelverex.ai.service.HexUtil;
import com.pelverex.ai.util.AppUtils;

public final class UricAcidClickListener implements View.OnClickListener {
    public final int type;

    public final KetoneUricAcidActivity activity;

    public UricAcidClickListener(KetoneUricAcidActivity ketoneUricAcidActivity, int i) {
        this.type = i;
        this.activity = ketoneUricAcidActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.type) {
            case 0:
                String str = KetoneUricAcidActivity.baseUrl;
                this.activity.finish();
                break;
            default:
                KetoneUricAcidActivity ketoneUricAcidActivity = this.activity;
                // Checks run in order. With no results it stops with a toast. With no chosen
                // person it opens the picker for the current account. Only with both does it ask
                // for a photo.
                if (ketoneUricAcidActivity.resultValues.isEmpty()) {
                    Toast.makeText(ketoneUricAcidActivity, "暂无检测结果", Toast.LENGTH_SHORT).show();
                } else if (ketoneUricAcidActivity.personId == null) {
                    AppUtils.showPersonPickerDialog(ketoneUricAcidActivity, ketoneUricAcidActivity.bleSessionManager.loadAll(), false, "测试人", new KetoneUricAcidTask(ketoneUricAcidActivity, 0), null, new KetoneUricAcidResultCallback(ketoneUricAcidActivity, 0));
                } else {
                    String str2 = "请拍摄您的舌苔照片，以便AI问诊结合舌象（舌质、舌苔颜色与厚薄）进行更准确的健康分析。建议：自然光下、自然伸出舌头、舌面平展，避免刚进食有色食物或刚刷舌。";
                    // When a tongue photo already exists for this person, the text asks for a new
                    // one instead of giving first-time guidance. Both texts lead to the same
                    // dialog, whose two actions are KetoneUricAcidTask codes 4 and 5.
                    if (HexUtil.hasTonguePhoto(ketoneUricAcidActivity, ketoneUricAcidActivity.personId)) {
                        str2 = "本次检测需重新拍摄舌苔照片，以确保AI问诊结合当前舌象进行准确分析。";
                    }
                    AppUtils.showTonguePhotoDialog(ketoneUricAcidActivity, str2, new KetoneUricAcidTask(ketoneUricAcidActivity, 4), new KetoneUricAcidTask(ketoneUricAcidActivity, 5));
                }
                break;
        }
    }
}
