/*
 * Sends the keyboard's editor action from a chat or customer-service input field to that screen's
 * send method. The mode decides which activity type the stored BaseActivity is cast to. In every mode
 * except 3, the event is consumed only for the send action. Otherwise the method returns false and
 * default handling continues.
 */
package com.pelverex.ai;

import android.view.KeyEvent;
import android.widget.TextView;

import androidx.appcompat.app.BaseActivity;

// 各聊天与客服页面输入框的输入法动作监听
public final class EditorActionHandler implements TextView.OnEditorActionListener {
    public final int mode;
    /**
     * Must be the activity type that matches mode, or the cast in onEditorAction throws
     * ClassCastException.
     */
    public final BaseActivity activity;

    public /* synthetic */ EditorActionHandler(BaseActivity activity, int i) {
        this.mode = i;
        this.activity = activity;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        boolean z = false;
        // actionId 为 4 即 EditorInfo.IME_ACTION_SEND
        switch (this.mode) {
            case 0:
                CustomerServiceActivity customerServiceActivity = (CustomerServiceActivity) this.activity;
                if (actionId == 4) {
                    customerServiceActivity.sendPendingMessage();
                    z = true;
                }
                return z;
            case 1:
                QuickCustomerServiceActivity quickCustomerServiceActivity = (QuickCustomerServiceActivity) this.activity;
                if (actionId == 4) {
                    quickCustomerServiceActivity.sendMessage();
                    z = true;
                }
                return z;
            case 2:
                RobotChatActivity robotChatActivity = (RobotChatActivity) this.activity;
                if (actionId == 4) {
                    robotChatActivity.sendMessage();
                    z = true;
                }
                return z;
            case 3:
                // Mode 3 ignores actionId and always returns true, so any editor action adds a
                // custom tag, not only send.
                RobotSettingsActivity robotSettingsActivity = (RobotSettingsActivity) this.activity;
                robotSettingsActivity.addCustomTag();
                return true;
            default:
                // Every mode above 3 treats the activity as YueyueChatActivity.
                YueyueChatActivity yueyueChatActivity = (YueyueChatActivity) this.activity;
                if (actionId == 4) {
                    yueyueChatActivity.sendMessage();
                    z = true;
                }
                return z;
        }
    }
}
