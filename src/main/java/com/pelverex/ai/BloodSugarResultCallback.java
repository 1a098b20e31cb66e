/*
 * Handles two activity results for BloodSugarActivity's tongue-photo step, chosen by action, and
 * also acts as the person-picker listener. Action 0 receives the camera-permission answer: if
 * granted it records the time and launches the camera; if denied it clears the image path and goes
 * straight to analysis. Other actions receive the camera result, decide whether a photo was taken,
 * and save its path, including into the stored record. Every branch ends in startAnalysis, so
 * analysis runs with or without a photo.
 */
package com.pelverex.ai;

import android.content.Intent;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.pelverex.ai.model.HealthTestRecord;
import com.pelverex.ai.model.TestPerson;
import com.pelverex.ai.service.HexUtil;
import com.pelverex.ai.util.PersonSelectListener;

import java.io.File;

public final class BloodSugarResultCallback implements ActivityResultCallback, PersonSelectListener {
    public final int action;
    public final BloodSugarActivity activity;

    public BloodSugarResultCallback(BloodSugarActivity bloodSugarActivity, int i) {
        this.action = i;
        this.activity = bloodSugarActivity;
    }

    @Override
    public void onActivityResult(Object obj) {
        switch (this.action) {
            case 0: {
                Boolean bool = (Boolean) obj;
                BloodSugarActivity bloodSugarActivity = this.activity;
                String key = BloodSugarActivity.serverKey;
                if (bool.booleanValue()) {
                    // The launch time is recorded before the camera opens; the result branch uses
                    // it to tell a fresh photo from an old file.
                    bloodSugarActivity.lastCaptureTime = System.currentTimeMillis();
                    Intent intent = HexUtil.createCaptureIntent(bloodSugarActivity, bloodSugarActivity.personId);
                    bloodSugarActivity.cameraLauncher.launch(intent);
                    return;
                } else {
                    Toast.makeText(bloodSugarActivity, "需要相机权限才能拍摄舌象照片", Toast.LENGTH_LONG).show();
                    bloodSugarActivity.tongueImagePath = null;
                    bloodSugarActivity.startAnalysis();
                    return;
                }
            }
            default: {
                ActivityResult activityResult = (ActivityResult) obj;
                BloodSugarActivity bloodSugarActivity = this.activity;
                String key = BloodSugarActivity.serverKey;
                int resultCode = activityResult.getResultCode();
                // -1 is Activity.RESULT_OK.
                boolean captured = resultCode == -1;
                // A fresh, non-empty photo file also counts as a capture when the result is not OK
                if (!captured && bloodSugarActivity.personId != null) {
                    File file = HexUtil.getPhotoFile(bloodSugarActivity, bloodSugarActivity.personId);
                    // The file counts if it is non-empty, a capture was launched, and it was
                    // modified no more than 2000 ms before the launch. For example, with a launch
                    // at 10,000 ms, a file stamped 8,500 counts and one stamped 7,900 does not.
                    captured = file.exists() && file.length() > 0 && bloodSugarActivity.lastCaptureTime > 0 && file.lastModified() >= bloodSugarActivity.lastCaptureTime - 2000;
                }
                if (captured && bloodSugarActivity.personId != null) {
                    // The photo is processed before its absolute path is read and stored.
                    HexUtil.processCapturedPhoto(bloodSugarActivity, bloodSugarActivity.personId);
                    bloodSugarActivity.tongueImagePath = HexUtil.getPhotoFile(bloodSugarActivity, bloodSugarActivity.personId).getAbsolutePath();
                    // The record is updated only when recordId is set and the store finds it;
                    // otherwise the path lives only on the activity.
                    if (bloodSugarActivity.recordId != null) {
                        HealthTestRecord record = bloodSugarActivity.recordStore.findById(bloodSugarActivity.recordId);
                        if (record != null) {
                            record.setFacePhotoPath(bloodSugarActivity.tongueImagePath);
                            bloodSugarActivity.recordStore.update(record);
                        }
                    }
                    Toast.makeText(bloodSugarActivity, "舌象照片已保存", Toast.LENGTH_SHORT).show();
                } else {
                    bloodSugarActivity.tongueImagePath = null;
                    Toast.makeText(bloodSugarActivity, "拍照取消或失败", Toast.LENGTH_SHORT).show();
                }
                bloodSugarActivity.startAnalysis();
                return;
            }
        }
    }

    @Override
    public void onSelected(TestPerson testPerson) {
        // Binds the chosen person to the activity through its static bindPerson.
        BloodSugarActivity.bindPerson(this.activity, testPerson);
    }
}
