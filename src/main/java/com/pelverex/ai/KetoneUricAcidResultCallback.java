/*
 * Receives results for a KetoneUricAcidActivity in three roles. As a PersonSelectListener it
 * applies the chosen test person. Through onActivityResult it handles either a camera-permission answer
 * (code 1) or a photo-capture result (any other code). After capture, a usable photo is processed
 * and its path saved on the activity and the current health record, and AI advice is requested
 * whether or not a photo was kept.
 */
package com.pelverex.ai;

import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.pelverex.ai.model.HealthTestRecord;
import com.pelverex.ai.model.TestPerson;
import com.pelverex.ai.service.HexUtil;
import com.pelverex.ai.util.PersonSelectListener;

import java.io.File;

public final class KetoneUricAcidResultCallback implements PersonSelectListener, ActivityResultCallback<Object> {
    public final int action;
    public final KetoneUricAcidActivity activity;

    @Override
    public void onActivityResult(Object obj) {
        int i = 0;
        switch (this.action) {
            case 1:
                KetoneUricAcidActivity ketoneUricAcidActivity2 = this.activity;
                String str3 = KetoneUricAcidActivity.baseUrl;
                if (((Boolean) obj).booleanValue()) {
                    // obj is a Boolean here. When permission is granted, the capture start time is
                    // recorded before the intent goes to cameraLauncher.a, so the result branch
                    // can judge how new the photo file is.
                    ketoneUricAcidActivity2.captureStartTime = System.currentTimeMillis();
                    ketoneUricAcidActivity2.cameraLauncher.launch(HexUtil.buildCaptureIntent(ketoneUricAcidActivity2, ketoneUricAcidActivity2.personId));
                } else {
                    // Without permission, the flow goes on without a photo: a long toast,
                    // imagePath cleared, and advice requested anyway.
                    Toast.makeText(ketoneUricAcidActivity2, "需要相机权限才能拍摄舌象照片", Toast.LENGTH_LONG).show();
                    ketoneUricAcidActivity2.imagePath = null;
                    ketoneUricAcidActivity2.requestAiAdvice();
                }
                return;
            default:
                KetoneUricAcidActivity ketoneUricAcidActivity = this.activity;
                // obj is an ActivityResult here, and i becomes 1 when its a field equals -1.
                if (((ActivityResult) obj).getResultCode() != -1) {
                    // A non-OK result still counts if a fresh photo file was written after capture started.
                    String str = ketoneUricAcidActivity.personId;
                    if (str != null) {
                        File photoFile = HexUtil.getPhotoFile(ketoneUricAcidActivity, str);
                        // The file must exist, be non-empty, and have been modified no more than
                        // 2000 ms before a captureStartTime that has been set. For example, with
                        // capture started at 10000, a file stamped 8500 counts and one stamped
                        // 7900 does not.
                        if (photoFile.exists() && photoFile.length() > 0 && ketoneUricAcidActivity.captureStartTime > 0 && photoFile.lastModified() >= ketoneUricAcidActivity.captureStartTime - 2000) {
                            i = 1;
                        }
                    }
                } else {
                    i = 1;
                }
                // Even an accepted capture is dropped when personId is null, because the photo
                // file is keyed by it.
                if (i == 0 || ketoneUricAcidActivity.personId == null) {
                    ketoneUricAcidActivity.imagePath = null;
                    Toast.makeText(ketoneUricAcidActivity, "拍照取消或失败", Toast.LENGTH_SHORT).show();
                } else {
                    // The photo is processed before its path is taken, and the record is updated
                    // only when recordId resolves to an existing record.
                    HexUtil.processCapturedPhoto(ketoneUricAcidActivity, ketoneUricAcidActivity.personId);
                    ketoneUricAcidActivity.imagePath = HexUtil.getPhotoFile(ketoneUricAcidActivity, ketoneUricAcidActivity.personId).getAbsolutePath();
                    String str2 = ketoneUricAcidActivity.recordId;
                    if (str2 != null) {
                        HealthTestRecord record = ketoneUricAcidActivity.recordStore.findRecord(str2);
                        if (record != null) {
                            record.setFacePhotoPath(ketoneUricAcidActivity.imagePath);
                            ketoneUricAcidActivity.recordStore.updateRecord(record);
                        }
                    }
                    Toast.makeText(ketoneUricAcidActivity, "舌象照片已保存", Toast.LENGTH_SHORT).show();
                }
                // Advice is requested on both paths; after a failed capture, imagePath is null.
                ketoneUricAcidActivity.requestAiAdvice();
                return;
        }
    }

    @Override
    public void onSelected(TestPerson testPerson) {
        // Selecting a person goes to the activity's static applyTestPerson whatever the code is.
        KetoneUricAcidActivity.applyTestPerson(this.activity, testPerson);
    }

    public KetoneUricAcidResultCallback(KetoneUricAcidActivity ketoneUricAcidActivity, int i) {
        this.action = i;
        this.activity = ketoneUricAcidActivity;
    }
}
