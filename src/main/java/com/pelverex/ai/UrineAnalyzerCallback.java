/*
 * Serves UrineAnalyzerActivity both as a person-selection listener and as an activity-result
 * callback, with id choosing which result it expects. With id 1 it receives a Boolean permission
 * result. When granted, it records the capture start time and launches the camera intent for the
 * selected person; when refused, it clears imagePath. Any other id receives the camera's
 * ActivityResult and decides whether a tongue photo was saved, falling back to checking the photo
 * file itself. Every path ends in requestAiAdvice, so advice is requested with or without a photo.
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

public final class UrineAnalyzerCallback implements PersonSelectListener, ActivityResultCallback {
    public final int id;
    public final UrineAnalyzerActivity activity;

    public UrineAnalyzerCallback(UrineAnalyzerActivity urineanalyzeractivity, int i) {
        this.id = i;
        this.activity = urineanalyzeractivity;
    }

    @Override
    public void onSelected(TestPerson testperson) {
        UrineAnalyzerActivity.onPersonSelected(this.activity, testperson);
    }

    @Override
    public void onActivityResult(Object obj) {
        boolean hasSavedImage;
        switch (this.id) {
            case 1:
                // 相机权限请求结果
                hasSavedImage = ((Boolean) obj);
                if (hasSavedImage) {
                    // Stored just before launch so the other branch can tell a freshly written
                    // file from an old one.
                    this.activity.captureStartTime = System.currentTimeMillis();
                    Intent captureIntent = HexUtil.createCaptureIntent(this.activity, this.activity.selectedPersonId);
                    this.activity.captureLauncher.launch(captureIntent);
                    break;
                } else {
                    Toast.makeText(this.activity, "需要相机权限才能拍摄舌象照片", Toast.LENGTH_LONG).show();
                    this.activity.imagePath = null;
                    this.activity.requestAiAdvice();
                    break;
                }
            default:
                ActivityResult result = (ActivityResult) obj;
                hasSavedImage = false;
                // -1 is Activity.RESULT_OK.
                if (result.getResultCode() == -1) {
                    hasSavedImage = true;
                }
                // 结果非成功时，检查照片文件是否在拍摄开始后写入
                if (!hasSavedImage && this.activity.selectedPersonId != null) {
                    File checkFile = HexUtil.getPhotoFile(this.activity, this.activity.selectedPersonId);
                    if (checkFile.exists() && checkFile.length() > 0) {
                        long captureTime = this.activity.captureStartTime;
                        if (captureTime > 0 && checkFile.lastModified() >= captureTime - 2000) {
                            hasSavedImage = true;
                        }
                    }
                }

                // Even an OK result counts as failed when no person is selected.
                if (hasSavedImage && this.activity.selectedPersonId != null) {
                    HexUtil.processPhoto(this.activity, this.activity.selectedPersonId);
                    // imagePath takes the absolute path of the person's photo file after
                    // processPhoto has run.
                    this.activity.imagePath = HexUtil.getPhotoFile(this.activity, this.activity.selectedPersonId).getAbsolutePath();
                    // 同时更新记录（如果已有）
                    if (this.activity.recordId != null) {
                        HealthTestRecord rec = this.activity.healthRecordStore.getRecord(this.activity.recordId);
                        if (rec != null) {
                            rec.setFacePhotoPath(this.activity.imagePath);
                            this.activity.healthRecordStore.updateRecord(rec);
                        }
                    }
                    Toast.makeText(this.activity, "舌象照片已保存", Toast.LENGTH_SHORT).show();
                } else {
                    // Clears any earlier path, so the advice request that follows runs without a
                    // photo.
                    this.activity.imagePath = null;
                    Toast.makeText(this.activity, "拍照取消或失败", Toast.LENGTH_SHORT).show();
                }
                // 无论结果如何都继续后续流程
                this.activity.requestAiAdvice();
                break;
        }
    }
}
