/*
 * Handles the two buttons of WriteReviewActivity: kind 0 closes the screen, and any other kind
 * validates and submits the review. Submission checks the rating, the text length and a login id
 * from App, in that order, and stops with a toast at the first failure. It then collects the image
 * URIs and locks the submit button behind a non-cancelable progress dialog. Finally it either
 * submits at once or starts uploading images from index 0.
 */
package com.pelverex.ai;

import android.app.ProgressDialog;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.baidu.mapapi.map.f_2;
import com.pelverex.ai.service.App;

import java.util.ArrayList;

/**
 * WriteReviewActivity 中返回按钮（kind 为 0）与提交按钮的点击监听器。
 */
public final class ReviewClickListener implements View.OnClickListener {
    public final WriteReviewActivity activity;
    public final int kind;

    public ReviewClickListener(WriteReviewActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        WriteReviewActivity activity = this.activity;
        switch (kind) {
            case 0:
            {
                activity.finish();
            }
            break;
            default:{
                String content = f_2.i(activity.reviewInput);
                if (activity.rating <= 0) {
                    Toast.makeText(activity, "请给商品评分", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Length is counted in chars of the string returned by f_2.i, so four characters
                // are rejected and five pass.
                if (content.length() < 5) {
                    Toast.makeText(activity, "评价内容不能少于5个字", Toast.LENGTH_SHORT).show();
                    return;
                }
                String itsid = App.getInstance().getItsid();
                if (itsid == null || itsid.isEmpty()) {
                    Toast.makeText(activity, "请先登录", Toast.LENGTH_SHORT).show();
                    return;
                }
                // 待上传图片：单独保存的图片在前，其余图片在后
                ArrayList<Uri> uris = new ArrayList<>();
                Uri firstUri = (Uri) activity.imageAdapter.headerUri;
                if (firstUri != null) {
                    uris.add(firstUri);
                }
                uris.addAll(activity.imageAdapter.items);
                // The button is disabled only after every check passes, so a rejected submit
                // leaves it usable.
                activity.submitButton.setEnabled(false);
                activity.submitButton.setText("提交中...");
                activity.progressDialog = new ProgressDialog(activity);
                activity.progressDialog.setCancelable(false);
                activity.progressDialog.show();
                if (uris.isEmpty()) {
                    activity.progressDialog.setMessage("正在提交评价...");
                    // When there are no images, the third argument is an empty string.
                    activity.submitReview(itsid, content, "");
                    return;
                }
                activity.submitButton.setEnabled(false);
                activity.submitButton.setText("上传图片中...");
                // The first dialog is replaced by one whose message counts uploads, starting at
                // zero of the total, for example (0/3) for three images.
                activity.progressDialog.dismiss();
                activity.progressDialog = new ProgressDialog(activity);
                activity.progressDialog.setMessage("正在上传图片(0/" + uris.size() + ")...");
                activity.progressDialog.setCancelable(false);
                activity.progressDialog.show();
                // uploadedUrls is emptied so that results from an earlier attempt do not mix into
                // this one before uploadImageAt starts at the first URI.
                activity.uploadedUrls.setLength(0);
                activity.uploadImageAt(0, itsid, content, uris);
                return;
            }
        }
    }
}
