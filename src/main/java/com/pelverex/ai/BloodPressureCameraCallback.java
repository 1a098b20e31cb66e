/*
 * Handles the two results of the photo flow on BloodPressureActivity: mode 0 receives the camera
 * permission answer, and any other mode receives the camera activity's result. Both work on state
 * kept in the activity: pendingTag names the person and the capture file, lastUpdateTime marks
 * when the camera was launched, sessionId ends as the saved photo path, and adviceRequested says
 * whether AI advice should follow. The permission callback must run first, since it sets
 * lastUpdateTime and launches the capture whose result the other mode reads. Every ending clears
 * pendingTag and adviceRequested, then calls requestAiAdvice once if advice was asked for and the
 * activity is still alive.
 */
package com.pelverex.ai;

import android.content.Intent;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.pelverex.ai.model.HealthTestRecord;
import com.pelverex.ai.model.TestPerson;
import com.pelverex.ai.service.HealthRecordStore;
import com.pelverex.ai.service.HexUtil;

import java.io.File;
import java.util.UUID;

public final class BloodPressureCameraCallback implements ActivityResultCallback {
    public final int mode;
    public final BloodPressureActivity activity;

    public BloodPressureCameraCallback(BloodPressureActivity bloodPressureActivity, int mode) {
        this.mode = mode;
        this.activity = bloodPressureActivity;
    }

    @Override // androidx.activity.result.ActivityResultCallback
    public final void onActivityResult(Object obj) {
        BloodPressureActivity bloodPressureActivity = this.activity;
        switch (this.mode) {
            case 0: {
                Boolean granted = (Boolean) obj;
                UUID uuid = BloodPressureActivity.SERVICE_UUID;
                if (granted.booleanValue()) {
                    // Recorded just before launching so the result branch can tell a photo written
                    // by this capture from an older file.
                    bloodPressureActivity.lastUpdateTime = System.currentTimeMillis();
                    Intent createCaptureIntent = HexUtil.createCaptureIntent(bloodPressureActivity, bloodPressureActivity.pendingTag);
                    bloodPressureActivity.pickerLauncher.launch(createCaptureIntent);
                    return;
                }
                // Denied: no photo is taken and the tag is dropped, but a pending advice request
                // still goes ahead without the photo.
                Toast.makeText(bloodPressureActivity, "需要相机权限才能拍摄舌象照片", Toast.LENGTH_LONG).show();
                bloodPressureActivity.tonguePhotoPath = null;
                // The flag is read before it is cleared, so the request is neither lost nor
                // repeated by a later callback.
                boolean adviceRequested = bloodPressureActivity.adviceRequested;
                bloodPressureActivity.pendingTag = null;
                bloodPressureActivity.adviceRequested = false;
                if (adviceRequested && !bloodPressureActivity.isFinishing() && !bloodPressureActivity.isDestroyed()) {
                    bloodPressureActivity.startAiAdvice();
                    return;
                }
                return;
            }
            default: {
                ActivityResult activityResult = (ActivityResult) obj;
                UUID uuid = BloodPressureActivity.SERVICE_UUID;
                // -1 is Activity.RESULT_OK.
                boolean captured = activityResult.getResultCode() == -1;
                if (!captured) {
                    String tag = bloodPressureActivity.pendingTag;
                    if (tag != null) {
                        // A fresh, non-empty photo file also counts as a successful capture
                        File captureFile = HexUtil.getCaptureFile(bloodPressureActivity, tag);
                        // Counts only when the file was modified no more than 2000 ms before the
                        // launch time; for example, with a launch at 10,000 ms a file modified at
                        // 8,500 passes and one at 7,000 fails. A zero lastUpdateTime, meaning no
                        // launch was recorded, always fails.
                        captured = captureFile.exists() && captureFile.length() > 0
                                && bloodPressureActivity.lastUpdateTime > 0
                                && captureFile.lastModified() >= bloodPressureActivity.lastUpdateTime - 2000;
                    }
                }
                if (captured) {
                    // A success with no pending tag falls through to the failure path below, since
                    // there is no file to attach.
                    String tag = bloodPressureActivity.pendingTag;
                    if (tag != null) {
                        HexUtil.refreshMediaStore(bloodPressureActivity, tag);
                        // The absolute path is stored on the person if one is found, and on the
                        // current report if reportId is set and the record exists, each saved back
                        // through its own store.
                        bloodPressureActivity.tonguePhotoPath = HexUtil.getCaptureFile(bloodPressureActivity, bloodPressureActivity.pendingTag).getAbsolutePath();
                        TestPerson findPerson = bloodPressureActivity.personStore.findById(bloodPressureActivity.pendingTag);
                        if (findPerson != null) {
                            findPerson.setFacePhotoPath(bloodPressureActivity.tonguePhotoPath);
                            bloodPressureActivity.personStore.update(findPerson);
                        }
                        if (bloodPressureActivity.reportId != null) {
                            HealthRecordStore healthRecordStore = new HealthRecordStore(bloodPressureActivity);
                            HealthTestRecord findById = healthRecordStore.findById(bloodPressureActivity.reportId);
                            if (findById != null) {
                                findById.setFacePhotoPath(bloodPressureActivity.tonguePhotoPath);
                                healthRecordStore.replaceRecord(findById);
                            }
                        }
                        Toast.makeText(bloodPressureActivity, "舌象照片已保存", Toast.LENGTH_SHORT).show();
                        boolean adviceRequested = bloodPressureActivity.adviceRequested;
                        bloodPressureActivity.pendingTag = null;
                        bloodPressureActivity.adviceRequested = false;
                        if (adviceRequested && !bloodPressureActivity.isFinishing() && !bloodPressureActivity.isDestroyed()) {
                            bloodPressureActivity.startAiAdvice();
                            return;
                        }
                        return;
                    }
                }
                // Failure or cancel clears sessionId so no earlier photo path remains set.
                bloodPressureActivity.tonguePhotoPath = null;
                Toast.makeText(bloodPressureActivity, "拍照取消或失败", Toast.LENGTH_SHORT).show();
                boolean adviceRequested = bloodPressureActivity.adviceRequested;
                bloodPressureActivity.pendingTag = null;
                bloodPressureActivity.adviceRequested = false;
                if (adviceRequested && !bloodPressureActivity.isFinishing() && !bloodPressureActivity.isDestroyed()) {
                    bloodPressureActivity.startAiAdvice();
                    return;
                }
                return;
            }
        }
    }
}
