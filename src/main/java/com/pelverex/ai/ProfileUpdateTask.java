/*
 * Applies the result of a profile save to the UserProfileActivity held as the callback's secondary
 * object. Action 0 shows the text as the new nickname and adds a success toast; any other action
 * only toasts the text.
 */
package com.pelverex.ai;

import android.widget.Toast;

public final class ProfileUpdateTask implements Runnable {
    public final String text;
    public final int action;
    public final DispatchingCallback callback;

    public ProfileUpdateTask(DispatchingCallback callback, String text, int i) {
        this.action = i;
        this.callback = callback;
        this.text = text;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0:
                // secondary must be a UserProfileActivity, or the cast throws.
                UserProfileActivity userProfileActivity = (UserProfileActivity) this.callback.secondary;
                userProfileActivity.nameView.setText(this.text);
                Toast.makeText(userProfileActivity, "保存成功", Toast.LENGTH_SHORT).show();
                return;
            default:
                Toast.makeText((UserProfileActivity) this.callback.secondary, this.text, Toast.LENGTH_SHORT).show();
                return;
        }
    }
}
