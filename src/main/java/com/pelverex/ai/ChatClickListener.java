/*
 * Routes a click to the chat activity: mode 0 closes the screen with finish(), and any other mode
 * calls sendMessage(), so one listener class serves several buttons.
 */
package com.pelverex.ai;

import android.view.View;

public final class ChatClickListener implements View.OnClickListener {
    public final int mode;
    public final YueyueChatActivity activity;

    public ChatClickListener(YueyueChatActivity yueyueChatActivity, int mode) {
        this.mode = mode;
        this.activity = yueyueChatActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        YueyueChatActivity yueyueChatActivity = this.activity;
        // Only 0 is matched; every other mode value, including negatives, falls to the send
        // branch.
        switch (this.mode) {
            case 0: {
                int zero = YueyueChatActivity.zeroValue;
                yueyueChatActivity.finish();
                return;
            }
            default: {
                int zero = YueyueChatActivity.zeroValue;
                yueyueChatActivity.sendMessage();
                return;
            }
        }
    }
}
