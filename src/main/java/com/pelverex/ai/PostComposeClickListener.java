/*
 * A single click listener class serves four buttons on the post compose screen, picked by kind.
 * Submitting reads the body and topic text, rejects a post with neither text nor images, and locks
 * the screen with isPosting. It then either calls submitPost at once with an empty image list, or
 * shows a progress dialog and starts uploadImageAt at index 0 with the body, topic and a list for
 * the results. Picking images asks only for as many as still fit under the limit of nine.
 */
package com.pelverex.ai;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * PostComposeActivity 的点击事件处理：关闭、创建机器人、发布、选图。
 * 发布时按需先顺序上传所选图片（最多 9 张），再提交帖子。
 */
public final class PostComposeClickListener implements View.OnClickListener {
    /** 点击模式：
     * ACTION_CLOSE：关闭返回键 → finish()
     * ACTION_APPEND_USER_ROBOT：自定义机器人按钮 → 跳转 RobotCreateActivity
     * ACTION_SUBMIT：发布按钮 → 内容校验与提交
     * ACTION_PICK_IMAGE：选图按钮 → 触发图片选择器
     */
    static final int ACTION_CLOSE = 0, ACTION_APPEND_USER_ROBOT = 1, ACTION_SUBMIT = 2, ACTION_PICK_IMAGE = 3;

    public final int kind;
    public final PostComposeActivity activity;

    public PostComposeClickListener(PostComposeActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        final PostComposeActivity a = activity;
        switch (kind) {
            case ACTION_CLOSE:
                // 关闭本页
                a.finish();
                break;
            case ACTION_APPEND_USER_ROBOT:
                // 自定义机器人按钮 → 跳转 RobotCreateActivity 创建机器人
                a.startActivityForResult(new Intent(a, RobotCreateActivity.class),
                     2002);
                break;
            case ACTION_SUBMIT:
                // 发布按钮 → 校验内容 → 提交（正文非空 或 至少有图）
                if (a.isPosting) return;
                // A null field or null text gives an empty string, so a screen without a topic
                // field can still post.
                String body = a.contentInput != null && a.contentInput.getText() != null
                        ? com.baidu.mapapi.map.f_2.i(a.contentInput) : "";
                String topic = a.topicInput != null && a.topicInput.getText() != null
                        ? com.baidu.mapapi.map.f_2.i(a.topicInput) : "";
                boolean bodyEmpty = TextUtils.isEmpty(body);
                boolean noImages = a.selectedImages.isEmpty();
                if (bodyEmpty && noImages) {
                    Toast.makeText(a, "写点什么，或者配张图", Toast.LENGTH_SHORT).show();
                    return;
                }
                // When hasContent is set and isSubmitting is not, the click only updates view
                // visibility and posts nothing.
                if (a.hasContent && !a.isSubmitting) {
                    a.updateViewVisibility();
                    return;
                }
                a.isPosting = true;
                // The button is disabled and relabelled before any upload starts, so the user sees
                // that posting is under way.
                a.submitButton.setEnabled(false);
                a.submitButton.setText("发布中");
                if (noImages) {
                    a.submitPost(body, topic, new ArrayList<>());
                } else {
                    // Example: 3 selected images give "正在上传图片(0/3)…", where 0 is the count before
                    // the first upload.
                    String tip = "正在上传图片(0/" + a.selectedImages.size() + ")…";
                    // Any earlier dialog is dismissed before the field is replaced, so no dialog
                    // is left showing without a reference.
                    a.dismissProgressDialog();
                    a.progressDialog = new ProgressDialog(a);
                    a.progressDialog.setMessage(tip);
                    // The dialog cannot be cancelled, so the user cannot leave it while uploads
                    // are still running.
                    a.progressDialog.setCancelable(false);
                    a.progressDialog.show();
                    a.uploadImageAt(0, body, topic, new ArrayList<>());
                }
                break;
            default:
            {
                // 图片选择器：已选9张 → 提示Toast；未满 → 打开系统相册选择器
                int cap = 9 - a.selectedImages.size();
                // Example: with 7 images already chosen cap is 2; with 9 it is 0 and no picker
                // opens.
                if (cap <= 0) {
                    Toast.makeText(a, "最多 9 张", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Android 13+ 优先使用系统图片选择器，否则回退到 ACTION_GET_CONTENT 多选
                Intent pick = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    pick = new Intent(MediaStore.ACTION_PICK_IMAGES);
                    pick.setType("image/*");
                    pick.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, cap);
                }
                // On Android 13 and later the photo picker is used only if some activity resolves
                // it; below 13 pick stays null and the legacy intent is always used. The legacy
                // intent allows multiple selection but cannot cap the count.
                boolean useLegacy = pick == null || pick.resolveActivity(a.getPackageManager()) == null;
                if (useLegacy) {
                    pick = new Intent(Intent.ACTION_GET_CONTENT);
                    pick.setType("image/*");
                    pick.addCategory(Intent.CATEGORY_OPENABLE);
                    pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                }
                try {
                    // Request code 2001 tells the image pick result apart from the robot creation
                    // result 2002.
                    a.startActivityForResult(pick, 2001);
                } catch (Exception e) {
                    Toast.makeText(a, "没有可用的图片选择器", Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }
}
