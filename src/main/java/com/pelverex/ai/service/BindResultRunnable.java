/*
 * Carries out the result of a phone-binding request on a WeChatBindPhoneCallback. Action 0 ends
 * the loading state, shows a toast and replaces the whole task with the device selection screen.
 * Action 1 and every other value report a fixed failure text through onBindFailed.
 */
package com.pelverex.ai.service;

import android.content.Intent;
import android.widget.Toast;

import com.pelverex.ai.DeviceSelectActivity;
import com.pelverex.ai.WeChatBindPhoneActivity;
import com.pelverex.ai.WeChatBindPhoneCallback;

/**
 * 绑定结果处理：0 成功并跳转设备选择页，1 未获取到用户标识，其他为数据解析失败
 */
public final class BindResultRunnable implements Runnable {

    public final int action;
    public final WeChatBindPhoneCallback owner;

    public BindResultRunnable(WeChatBindPhoneCallback callback, int action) {
        this.action = action;
        this.owner = callback;
    }

    @Override
    public final void run() {
        WeChatBindPhoneCallback callback = owner;
        switch (action) {
            case 0:
                callback.getClass();
                int defaultIndex = WeChatBindPhoneActivity.DEFAULT_VALUE;
                WeChatBindPhoneActivity activity = callback.activity;
                activity.setLoading(false);
                Toast.makeText(activity, "绑定成功", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(activity, DeviceSelectActivity.class);
                // CLEAR_TASK together with NEW_TASK removes every activity of the current task, so
                // back navigation cannot return to the bind screen; finish() then closes this
                // activity too.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                activity.finish();
                break;
            case 1:
                callback.onBindFailed("绑定失败：未获取到用户标识");
                break;
            default:
                callback.onBindFailed("数据解析失败");
                break;
        }
    }
}
