/*
 * Handles adding a friend in two modes. The default mode sends the request and posts a
 * RequestResultTask with the outcome to the UI thread. Mode 0 shows a result on screen. Each task
 * carries the target phone number, whether to add directly, and an optional message.
 */
package com.pelverex.ai;

import android.util.Log;
import android.widget.Toast;

import com.pelverex.ai.service.App;
import com.pelverex.ai.service.HexUtil;

/* 好友申请任务：在后台提交申请，或在界面上显示结果 */
public final class FriendRequestTask3 implements Runnable {
    public final int mode;
    public final AddFriendActivity activity;
    public final boolean isDirectAdd;
    public final String phoneNumber;
    public final String errorMessage;

    public FriendRequestTask3(AddFriendActivity addFriendActivity, boolean z, String str, String str2, int i) {
        this.mode = i;
        this.activity = addFriendActivity;
        this.isDirectAdd = z;
        this.phoneNumber = str;
        this.errorMessage = str2;
    }

    private final void submitRequest() {
        AddFriendActivity addFriendActivity = this.activity;
        boolean z = this.isDirectAdd;
        String str = this.phoneNumber;
        int i = AddFriendActivity.defaultValue;
        String failureReason = null;
        boolean z2 = false;
        try {
            App app = App.getInstance();
            String itsid = app == null ? null : app.getItsid();
            // Without a user id no request is sent; the reason is passed on and z2 stays false.
            if (itsid == null || itsid.isEmpty()) {
                failureReason = "用户标识获取失败，请重新登录";
            } else {
                // isDirectAdd picks an immediate add over sending an application. An exception
                // from either call leaves z2 false and failureReason null, and the result task is
                // still posted.
                z2 = z ? HexUtil.addFriendDirect(itsid, str) : HexUtil.sendFriendApplication(itsid, str);
            }
        } catch (Exception e) {
            Log.e("AddFriendActivity", "处理好友申请失败", e);
        }
        addFriendActivity.runOnUiThread(new RequestResultTask(addFriendActivity, z2, this.errorMessage, str, z, failureReason));
    }

    private final void showResult() {
        AddFriendActivity addFriendActivity = this.activity;
        int i = AddFriendActivity.defaultValue;
        // A finishing or destroyed activity gets no toast and no field changes.
        if (addFriendActivity.isFinishing() || addFriendActivity.isDestroyed()) {
            return;
        }
        addFriendActivity.initialized = false;
        addFriendActivity.setSendingState(true);
        if (this.isDirectAdd) {
            Toast.makeText(addFriendActivity, "已发送好友申请：" + this.phoneNumber, Toast.LENGTH_SHORT).show();
            addFriendActivity.phoneInput.setText("");
        } else {
            // A null errorMessage falls back to the generic failure text.
            Toast.makeText(addFriendActivity, this.errorMessage == null ? "发送失败，请确认号码是否正确，或稍后重试" : this.errorMessage, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                showResult();
                return;
            default:
                submitRequest();
                return;
        }
    }
}
