/*
 * Handles two activity results for the tongue photo step of BloodLipidActivity: action 0 gets the
 * camera permission answer, and any other action gets the camera result. With permission granted
 * it records the launch time in lastResetTime and launches the camera intent that HexUtil builds
 * for the current personId. Without permission it clears sessionId and goes straight to
 * startAiAdvice. After the camera returns, a confirmed photo is processed and its path is stored
 * in sessionId and on the latest health record, and startAiAdvice runs in every case.
 */
package com.pelverex.ai;

import android.content.Intent;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.pelverex.ai.model.HealthTestRecord;
import com.pelverex.ai.service.HexUtil;

import java.io.File;

public final class BloodLipidResultCallback implements ActivityResultCallback {

    public final int action;

    public final BloodLipidActivity activity;

    public BloodLipidResultCallback(BloodLipidActivity bloodLipidActivity, int i) {
        this.action = i;
        this.activity = bloodLipidActivity;
    }

    @Override
    public final void onActivityResult(Object obj) {
        BloodLipidActivity bloodLipidActivity = this.activity;
        switch (this.action) {
            case 0:
                Boolean granted = (Boolean) obj;
                String version = BloodLipidActivity.appVersion;
                if (granted.booleanValue()) {
                    // The time is recorded before the launch so the result branch can tell a fresh
                    // photo from an older file.
                    bloodLipidActivity.lastResetTime = System.currentTimeMillis();
                    Intent intent = HexUtil.createCameraIntent(bloodLipidActivity, bloodLipidActivity.personId);
                    bloodLipidActivity.cameraLauncher.launch(intent);
                } else {
                    Toast.makeText(bloodLipidActivity, "需要相机权限才能拍摄舌象照片", Toast.LENGTH_LONG).show();
                    bloodLipidActivity.sessionId = null;
                    bloodLipidActivity.startAiAdvice();
                }
                break;
            default:
                ActivityResult result = (ActivityResult) obj;
                String resultVersion = BloodLipidActivity.appVersion;
                // -1 is Activity.RESULT_OK.
                boolean success = result.getResultCode() == -1;
                // Some camera apps report a cancel even though they wrote a fresh photo.
                if (!success && bloodLipidActivity.personId != null) {
                    File photoFile = HexUtil.getPhotoFile(bloodLipidActivity, bloodLipidActivity.personId);
                    // A reported failure is overridden only for a non-empty file modified no more
                    // than 2 seconds before the recorded launch. For a launch at 10000 ms, a file
                    // modified at 8000 ms or later counts. A lastResetTime of 0 means no launch
                    // was recorded, so the override never applies.
                    if (photoFile.exists() && photoFile.length() > 0 && bloodLipidActivity.lastResetTime > 0 && photoFile.lastModified() >= bloodLipidActivity.lastResetTime - 2000) {
                        success = true;
                    }
                }
                if (success && bloodLipidActivity.personId != null) {
                    HexUtil.processPhoto(bloodLipidActivity, bloodLipidActivity.personId);
                    // sessionId holds the absolute photo path here and is null on every path
                    // without a photo.
                    bloodLipidActivity.sessionId = HexUtil.getPhotoFile(bloodLipidActivity, bloodLipidActivity.personId).getAbsolutePath();
                    HealthTestRecord record = bloodLipidActivity.findCurrentRecord();
                    // If no record is found, the path is kept only in sessionId.
                    if (record != null) {
                        record.setFacePhotoPath(bloodLipidActivity.sessionId);
                        bloodLipidActivity.recordRepo.updateRecord(record);
                    }
                    Toast.makeText(bloodLipidActivity, "舌象照片已保存", Toast.LENGTH_SHORT).show();
                } else {
                    bloodLipidActivity.sessionId = null;
                    Toast.makeText(bloodLipidActivity, "拍照取消或失败", Toast.LENGTH_SHORT).show();
                }
                // Advice starts whether or not a photo was taken.
                bloodLipidActivity.startAiAdvice();
                break;
        }
    }
}
