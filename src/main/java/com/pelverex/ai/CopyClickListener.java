/*
 * A click listener that copies a fixed string to the clipboard through
 * MyInfoActivity.copyToClipboard and picks the confirmation message by mode: 0 says a user
 * identifier was copied, 1 a user ID, 2 a username, and any other value a device token.
 */
package com.pelverex.ai;

import android.view.View;

public final class CopyClickListener implements View.OnClickListener {

    public final int mode;

    public final MyInfoActivity activity;

    public final String text;

    public CopyClickListener(MyInfoActivity activity, String text, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void onClick(View v) {
        String text = this.text;
        MyInfoActivity activity = this.activity;
        switch (mode) {
            case 0:
                int i = MyInfoActivity.DEFAULT_INDEX;
                activity.copyToClipboard(text, "用户标识已复制");
                return;
            case 1:
                int i2 = MyInfoActivity.DEFAULT_INDEX;
                activity.copyToClipboard(text, "用户ID已复制");
                return;
            case 2:
                int i3 = MyInfoActivity.DEFAULT_INDEX;
                activity.copyToClipboard(text, "用户名已复制");
                return;
            // Any mode other than 0, 1 or 2 lands here, so an unexpected value still copies the
            // text but labels it as the device token.
            default:
                int i4 = MyInfoActivity.DEFAULT_INDEX;
                activity.copyToClipboard(text, "设备令牌已复制");
                return;
        }
    }
}
