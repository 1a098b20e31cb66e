/*
 * Handles two activity results for the blood pressure screen, plus person selection. Type 0
 * receives the camera permission answer and any other type receives the camera result. Both paths
 * end in requestAiAdvice, with photoPath either set to the saved tongue photo or cleared, so
 * advice is requested whether or not a photo exists. cameraStartTime links the two branches: it is
 * written when the camera launches and read back when the result arrives.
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

public final class BloodPressureResultCallback implements ActivityResultCallback, PersonSelectListener {
    public final int type;
    public final BloodPressureMelnovelActivity activity;

    public BloodPressureResultCallback(BloodPressureMelnovelActivity bloodPressureMelnovelActivity, int type) {
        this.type = type;
        this.activity = bloodPressureMelnovelActivity;
    }

    @Override
    public void onActivityResult(Object obj) {
        BloodPressureMelnovelActivity bloodPressureMelnovelActivity = this.activity;
        switch (this.type) {
            case 0:
                // The permission launcher delivers a Boolean. On a grant, the start time is
                // recorded before the camera launches so the photo file's modification time can
                // later be compared against it.
                if (((Boolean) obj).booleanValue()) {
                    bloodPressureMelnovelActivity.cameraStartTime = System.currentTimeMillis();
                    Intent cameraIntent = HexUtil.createCameraIntent(bloodPressureMelnovelActivity, bloodPressureMelnovelActivity.personId);
                    bloodPressureMelnovelActivity.cameraLauncher.launch(cameraIntent);
                } else {
                    Toast.makeText(bloodPressureMelnovelActivity, "\u9700\u8981\u76f8\u673a\u6743\u9650\u624d\u80fd\u62cd\u6444\u820c\u8c61\u7167\u7247", Toast.LENGTH_LONG).show();
                    bloodPressureMelnovelActivity.photoPath = null;
                    bloodPressureMelnovelActivity.requestAiAdvice();
                }
                break;
            default:
                ActivityResult activityResult = (ActivityResult) obj;
                // -1 is Activity.RESULT_OK.
                boolean captured = activityResult.getResultCode() == -1;
                String personId = bloodPressureMelnovelActivity.personId;
                if (!captured && personId != null) {
                    // A photo written after the camera was opened (with 2 s of slack) still counts as captured
                    File photoFile = HexUtil.getTonguePhotoFile(bloodPressureMelnovelActivity, personId);
                    // Example: with the camera opened at t=10000 ms, a non-empty file modified at
                    // 8500 passes and one modified at 7999 does not. A cameraStartTime of 0 means
                    // the camera was never launched from here, so the file check fails.
                    captured = photoFile.exists() && photoFile.length() > 0
                            && bloodPressureMelnovelActivity.cameraStartTime > 0
                            && photoFile.lastModified() >= bloodPressureMelnovelActivity.cameraStartTime - 2000;
                }
                String savedPersonId = bloodPressureMelnovelActivity.personId;
                // personId is read again because processTonguePhoto needs a non-null id. A result
                // that arrives after the id was cleared falls to the failure branch.
                if (captured && savedPersonId != null) {
                    HexUtil.processTonguePhoto(bloodPressureMelnovelActivity, savedPersonId);
                    bloodPressureMelnovelActivity.photoPath = HexUtil.getTonguePhotoFile(bloodPressureMelnovelActivity, bloodPressureMelnovelActivity.personId).getAbsolutePath();
                    String recordId = bloodPressureMelnovelActivity.recordId;
                    // The stored record is updated only when a record id exists and the store
                    // still finds that record. Otherwise the path is kept only on the activity.
                    if (recordId != null) {
                        HealthTestRecord record = bloodPressureMelnovelActivity.recordStore.findById(recordId);
                        if (record != null) {
                            record.setFacePhotoPath(bloodPressureMelnovelActivity.photoPath);
                            bloodPressureMelnovelActivity.recordStore.update(record);
                        }
                    }
                    Toast.makeText(bloodPressureMelnovelActivity, "舌象照片已保存", Toast.LENGTH_SHORT).show();
                } else {
                    bloodPressureMelnovelActivity.photoPath = null;
                    Toast.makeText(bloodPressureMelnovelActivity, "拍照取消或失败", Toast.LENGTH_SHORT).show();
                }
                bloodPressureMelnovelActivity.requestAiAdvice();
                break;
        }
    }

    @Override // com.pelverex.ai.util.PersonSelectListener
    public void onSelected(TestPerson person) {
        // Delegates to the activity's static selectPerson, so the same class can be passed
        // wherever a PersonSelectListener is expected.
        BloodPressureMelnovelActivity.selectPerson(this.activity, person);
    }
}
