/*
 * Receives a rendered mind-map bitmap for CombinedResultActivity and does one of two things,
 * chosen by the mode fixed at construction: it inserts the image into the shared picture
 * collection, or it writes the image to a cache file and opens a share chooser. Both paths finish
 * the same way. They hide the activity's hint overlay, clear isLoadingTask and re-enable the three
 * export buttons, so whatever disabled them before the render depends on this callback to restore
 * the screen. A null bitmap counts as a failed render: it only shows a toast and then runs that
 * same cleanup.
 */
package com.pelverex.ai;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.regex.Pattern;

public final class ImageResultCallback {

    /**
     * Chosen once per instance: 0 selects saving to the gallery, and every other value selects
     * sharing.
     */
    public final int mode;

    public final CombinedResultActivity activity;

    public ImageResultCallback(CombinedResultActivity activity, int i) {
        this.mode = i;
        this.activity = activity;
    }

    /** Mode 0 saves the rendered mind map to the gallery, any other mode shares it. */
    public final void onBitmapReady(Bitmap bitmap) {
        CombinedResultActivity combinedResultActivity = this.activity;
        switch (this.mode) {
            case 0:
                if (bitmap != null) {
                    // isCancelled acts here as a busy flag for saving. It is set before the write
                    // and cleared in finally, so a save that arrives while another is running is
                    // logged and skipped, and an exception can never leave the flag set.
                    if (combinedResultActivity.isCancelled) {
                        Log.w("CombinedResultActivity", "saveImageToGallery: 已有保存任务进行中，跳过重复调用");
                    } else {
                        combinedResultActivity.isCancelled = true;
                        try {
                            // The name joins a fixed prefix with the activity's timestamp helper,
                            // giving prefix_<timestamp>.jpg, so repeated saves normally produce
                            // distinct entries.
                            String fileName = "思维导图_" + CombinedResultActivity.timestampForFileName() + ".jpg";
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("_display_name", fileName);
                            contentValues.put("mime_type", "image/jpeg");
                            // These MediaStore columns set the display name, the MIME type and a
                            // relative path under the public Pictures directory, so the image
                            // lands in its own subfolder without a raw file path.
                            contentValues.put("relative_path", Environment.DIRECTORY_PICTURES + "/示例助手");
                            // insert returns null if the provider refuses the row. This null check
                            // and the one on the output stream both lead to a failure toast
                            // instead of throwing.
                            Uri imageUri = combinedResultActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                            if (imageUri != null) {
                                OutputStream outputStream = combinedResultActivity.getContentResolver().openOutputStream(imageUri);
                                if (outputStream != null) {
                                    // Quality 95 of 100 makes the gallery copy slightly smaller
                                    // than the shared copy, which is written at 100.
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 95, outputStream);
                                    outputStream.close();
                                    Toast.makeText(combinedResultActivity, "已保存到相册", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(combinedResultActivity, "保存失败", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(combinedResultActivity, "保存失败", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Log.e("CombinedResultActivity", "保存图片失败: " + e.getMessage());
                            Toast.makeText(combinedResultActivity, "保存失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        } finally {
                            combinedResultActivity.isCancelled = false;
                        }
                    }
                } else {
                    Pattern pattern = CombinedResultActivity.speakerTagPattern;
                    Toast.makeText(combinedResultActivity, "图片生成失败", Toast.LENGTH_SHORT).show();
                }
                // This cleanup sits outside the try block, so it runs whether the save succeeded,
                // failed or was skipped. The value 8 is View.GONE.
                View overlay = combinedResultActivity.hintOverlay;
                if (overlay != null) {
                    overlay.setVisibility(View.GONE);
                }
                combinedResultActivity.isLoadingTask = false;
                TextView textButton = combinedResultActivity.exportTextButton;
                if (textButton != null) {
                    textButton.setEnabled(true);
                }
                TextView markdownButton = combinedResultActivity.exportMarkdownButton;
                if (markdownButton != null) {
                    markdownButton.setEnabled(true);
                }
                TextView copyButton = combinedResultActivity.copyAllButton;
                if (copyButton != null) {
                    copyButton.setEnabled(true);
                    break;
                }
                break;
            default:
                Pattern sharePattern = CombinedResultActivity.speakerTagPattern;
                // In share mode the overlay is hidden before the file is written, while save mode
                // hides it only afterwards.
                View shareOverlay = combinedResultActivity.hintOverlay;
                if (shareOverlay != null) {
                    shareOverlay.setVisibility(View.GONE);
                }
                if (bitmap != null) {
                    try {
                        // Shared files go to a share subfolder of the app cache, which mkdirs
                        // creates on first use. If this location is not exposed by the
                        // FileProvider, getUriForFile throws and the catch shows a failure toast.
                        File file = new File(combinedResultActivity.getCacheDir(), "share");
                        if (!file.exists()) {
                            file.mkdirs();
                        }
                        File imageFile = new File(file, "思维导图_" + CombinedResultActivity.timestampForFileName() + ".jpg");
                        FileOutputStream fileOutputStream = new FileOutputStream(imageFile);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                        fileOutputStream.close();
                        // The authority is the package name plus .fileprovider and has to match
                        // the provider this app declares.
                        Uri shareUri = FileProvider.getUriForFile(combinedResultActivity, combinedResultActivity.getPackageName() + ".fileprovider", imageFile);
                        Intent intent = new Intent("android.intent.action.SEND");
                        intent.setType("image/jpeg");
                        intent.putExtra("android.intent.extra.STREAM", shareUri);
                        combinedResultActivity.attachFileName(intent, imageFile);
                        intent.putExtra("android.intent.extra.TEXT", "思维导图，请查收");
                        // Flag 1 is FLAG_GRANT_READ_URI_PERMISSION, which lets the chosen
                        // receiving app read the content URI without holding any storage
                        // permission.
                        intent.addFlags(1);
                        combinedResultActivity.startActivity(Intent.createChooser(intent, "分享思维导图"));
                    } catch (Exception e) {
                        com.baidu.mapapi.map.f_2.t(e, new StringBuilder("分享图片失败: "), "CombinedResultActivity");
                        Toast.makeText(combinedResultActivity, "分享失败", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(combinedResultActivity, "图片生成失败", Toast.LENGTH_SHORT).show();
                }
                // Same cleanup as save mode; it also runs after the catch when sharing threw.
                combinedResultActivity.isLoadingTask = false;
                TextView shareTextButton = combinedResultActivity.exportTextButton;
                if (shareTextButton != null) {
                    shareTextButton.setEnabled(true);
                }
                TextView shareMarkdownButton = combinedResultActivity.exportMarkdownButton;
                if (shareMarkdownButton != null) {
                    shareMarkdownButton.setEnabled(true);
                }
                TextView shareCopyButton = combinedResultActivity.copyAllButton;
                if (shareCopyButton != null) {
                    shareCopyButton.setEnabled(true);
                }
                break;
        }
    }
}
