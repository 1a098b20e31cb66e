/*
 * Handles the buttons of the user profile screen, with one listener per button chosen by action,
 * all acting on UserProfileActivity. Logout and account deletion both go through
 * CommonUtils.showConfirmDialog with LogoutRunnable, using flags 1 and 0. Two actions start the
 * system image picker, one opens a nickname edit dialog, and 0 closes the screen.
 */
package com.pelverex.ai;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.pelverex.ai.util.CommonUtils;

/**
 * 个人资料页各按钮的点击处理，由 action 区分按钮。
 */
public final class UserProfileClickListener implements View.OnClickListener {

    /**
     * Button selector: values not listed in onClick lead to the account deletion confirmation.
     */
    public final int action;
    public final UserProfileActivity activity;

    public UserProfileClickListener(UserProfileActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        UserProfileActivity userProfileActivity = activity;
        switch (action) {
            case 4:
                int i = UserProfileActivity.DEFAULT_RESULT;
                UserProfileActivity logoutOwner = activity;
                Dialog logoutDialog = CommonUtils.showConfirmDialog(logoutOwner, "确认退出", "确定要退出登录吗？", "确定", new LogoutRunnable(logoutOwner, 1), "取消", null);
                // The returned dialog may be null, so cancelable is set only on a real one. Back
                // or an outside tap then dismisses it without logging out.
                if (logoutDialog != null) {
                    logoutDialog.setCancelable(true);
                }
                return;
            case 1:
                int i2 = UserProfileActivity.DEFAULT_RESULT;
                // Actions 1 and 2 start the same image pick. The result returns to the activity's
                // onActivityResult under request code 100, so that code must match there.
                Intent intent2 = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent2.setType("image/*");
                userProfileActivity.startActivityForResult(intent2, 100);
                return;
            case 2:
                int i3 = UserProfileActivity.DEFAULT_RESULT;
                Intent intent3 = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent3.setType("image/*");
                userProfileActivity.startActivityForResult(intent3, 100);
                return;
            case 3:
                String charSequence = userProfileActivity.nameView.getText().toString();
                // 未设置 is the placeholder shown when no nickname exists, so it is cleared rather
                // than offered as text to edit.
                if ("未设置".equals(charSequence)) {
                    charSequence = "";
                }
                View inflate = userProfileActivity.getLayoutInflater().inflate(R.layout.dialog_nickname_edit, null);
                EditText editText = (EditText) inflate.findViewById(R.id.et_nickname);
                editText.setText(charSequence);
                // Places the cursor after the existing text.
                editText.setSelection(editText.getText().length());
                AlertDialog dialog = new AlertDialog.Builder(userProfileActivity).setView(inflate).create();
                View cancelButton = inflate.findViewById(R.id.btn_nickname_cancel);
                View confirmButton = inflate.findViewById(R.id.btn_nickname_confirm);
                // Cancel closes the dialog through DialogDismissListener with flag 8. Confirm
                // passes the input field and the dialog to DialogInputListener with flag 10, which
                // reads the text when pressed.
                cancelButton.setOnClickListener(new DialogDismissListener2(dialog, 8));
                confirmButton.setOnClickListener(new SaveClickListener(10, userProfileActivity, editText, dialog));
                dialog.setCancelable(true);
                dialog.show();
                // Sizing comes after show(). The window is made transparent and 85% of screen
                // width, e.g. 918 px of 1080 px, with content height.
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                    DisplayMetrics displayMetrics = userProfileActivity.getResources().getDisplayMetrics();
                    dialog.getWindow().setLayout((int) (displayMetrics.widthPixels * 0.85f), -2);
                }
                return;
            case 0:
                int i4 = UserProfileActivity.DEFAULT_RESULT;
                userProfileActivity.finish();
                return;
            default:
                int i5 = UserProfileActivity.DEFAULT_RESULT;
                UserProfileActivity owner = activity;
                // Confirming runs LogoutRunnable with flag 0, where logout above uses flag 1.
                Dialog a0 = CommonUtils.showConfirmDialog(owner, "注销账号", "确定要注销账号吗？\n\n此操作不可撤销，所有数据将被永久删除。", "确认注销", new LogoutRunnable(owner, 0), "取消", null);
                if (a0 != null) {
                    a0.setCancelable(true);
                    return;
                }
                return;
        }
    }
}
