/*
 * Routes popup menu clicks to the screen that owns the menu. With kind 0 the host is cast to
 * FriendListActivity, and the add-friend item opens a dialog for entering a phone number. Any
 * other kind passes the item to MainActivity.handleMenuItemClick, with the host cast to
 * MainActivity. The host must match the kind, or the cast throws ClassCastException.
 */
package com.pelverex.ai;

import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

/**
 * 弹出菜单项点击监听器（OnMenuItemClickListener）。
 * kind 为 0 时处理好友列表菜单，其他值交给主页菜单处理。
 */
public final class FriendMenuItemListener implements PopupMenu.OnMenuItemClickListener {
    public final AppCompatActivity host;
    /**
     * Selects the branch in onMenuItemClick: 0 means the friend list, and every other value means
     * the main page.
     */
    public final int kind;

    public FriendMenuItemListener(AppCompatActivity host, int kind) {
        this.host = host;
        this.kind = kind;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        AppCompatActivity host = this.host;
        switch (kind) {
            case 0:{
                FriendListActivity activity = (FriendListActivity) host;
                // Only the add-friend item is handled here. Any other item returns false, so the
                // click is reported as not consumed.
                if (item.getItemId() == R.id.menuAddFriend) {
                    View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_add_friend, null);
                    TextView tvTitle = dialogView.findViewById(R.id.tvDialogTitle);
                    TextView tvContent = dialogView.findViewById(R.id.tvDialogContent);
                    EditText edtPhone = dialogView.findViewById(R.id.edtPhone);
                    TextView btnCancel = dialogView.findViewById(R.id.btnCancel);
                    TextView btnConfirm = dialogView.findViewById(R.id.btnConfirm);
                    tvTitle.setText("添加好友");
                    // 8 is View.GONE, so the content line takes no space in the dialog layout.
                    tvContent.setVisibility(View.GONE);
                    edtPhone.setHint("输入11位手机号码");
                    btnConfirm.setText("发送");
                    AlertDialog dialog = new AlertDialog.Builder(activity).setView(dialogView).create();
                    btnCancel.setOnClickListener(v -> dialog.dismiss());
                    // The send button is handled by EditTextDialogClickListener with mode 5, which
                    // receives the activity, the phone field and the dialog.
                    btnConfirm.setOnClickListener(new SaveClickListener(5, activity, edtPhone, dialog));
                    dialog.setCancelable(true);
                    dialog.show();
                    // The window is adjusted after show(). Its transparent background lets the
                    // inflated layout draw its own shape. The width is 85 percent of the screen,
                    // so a 1080 px wide display gives 918 px, while the height wraps the content.
                    if (dialog.getWindow() != null) {
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
                        dialog.getWindow().setLayout(
                                (int) (dm.widthPixels * 0.85f),
                                android.view.ViewGroup.LayoutParams.WRAP_CONTENT
                        );
                        return true;
                    }
                    return true;
                }
                return false;
            }
            default:{
                return MainActivity.handleMenuItemClick((MainActivity) host, item);
            }
        }
    }
}
