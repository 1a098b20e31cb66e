/*
 * Handles the two choices of the photo source dialog in WriteReviewActivity. Action 0 takes a new
 * photo with the camera, and any other action picks one from the gallery; both dismiss the dialog
 * first. The camera path creates a target file in the app's external pictures directory, stores
 * its absolute path in cameraPath and its content URI in cameraUri, and starts the capture with
 * request code 1001. The activity's result handling can then find the photo through those two
 * fields.
 */
package com.pelverex.ai;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import dialog.MusicDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class ReviewPhotoClickListener implements View.OnClickListener {

    public final int action;

    public final WriteReviewActivity activity;

    public final MusicDialog dialog;

    public ReviewPhotoClickListener(WriteReviewActivity writeReviewActivity, MusicDialog sourceDialog, int i) {
        this.action = i;
        this.activity = writeReviewActivity;
        this.dialog = sourceDialog;
    }

    @Override
    public final void onClick(View view) {
        WriteReviewActivity writeReviewActivity = this.activity;
        MusicDialog dialog = this.dialog;
        switch (this.action) {
            case 0:
                String[] labels = WriteReviewActivity.RATING_LABELS;
                dialog.dismiss();
                // From API 33 only CAMERA is requested; older versions also request
                // WRITE_EXTERNAL_STORAGE.
                String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? new String[]{"android.permission.CAMERA"} : new String[]{"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"};
                Uri uri = null;
                // When checkPermissions returns false nothing is launched and the click simply
                // ends.
                if (writeReviewActivity.checkPermissions(permissions)) {
                    Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                    // resolveActivity returns null when no app handles image capture, so the user
                    // gets a toast instead of a failed launch.
                    if (intent.resolveActivity(writeReviewActivity.getPackageManager()) == null) {
                        Toast.makeText(writeReviewActivity, "没有可用的相机应用", Toast.LENGTH_SHORT).show();
                        break;
                    } else {
                        try {
                            // A timestamped name, REVIEW_IMG_<yyyyMMdd_HHmmss>.jpg; two shots
                            // within the same second get the same file name.
                            String fileName = "REVIEW_IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + ".jpg";
                            File externalFilesDir = writeReviewActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                            if (externalFilesDir != null && !externalFilesDir.exists()) {
                                externalFilesDir.mkdirs();
                            }
                            File file = new File(externalFilesDir, fileName);
                            writeReviewActivity.cameraPath = file.getAbsolutePath();
                            // getUriForFile throws if the file is outside the provider's
                            // configured paths. The catch logs the error and uri stays null.
                            uri = FileProvider.getUriForFile(writeReviewActivity, writeReviewActivity.getPackageName() + ".fileprovider", file);
                        } catch (Exception e) {
                            com.baidu.mapapi.map.f_2.t(e, new StringBuilder("创建临时图片文件失败: "), "WriteReviewActivity");
                        }
                        // cameraUri is overwritten on every attempt and becomes null if the file
                        // could not be prepared. In that case the camera is not started.
                        writeReviewActivity.cameraUri = uri;
                        if (uri != null) {
                            // The output extra tells the camera app to write the full image to
                            // this URI.
                            intent.putExtra("output", uri);
                            writeReviewActivity.startActivityForResult(intent, 1001);
                            break;
                        }
                    }
                }
                break;
            default:
                String[] galleryLabels = WriteReviewActivity.RATING_LABELS;
                dialog.dismiss();
                // From API 33 the gallery opens without a runtime check. Older versions need
                // READ_EXTERNAL_STORAGE first and open nothing if checkPermissions returns false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    writeReviewActivity.openGallery();
                    break;
                } else if (writeReviewActivity.checkPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE"})) {
                    writeReviewActivity.openGallery();
                    break;
                }
                break;
        }
    }
}
