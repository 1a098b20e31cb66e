/*
 * Performs one of three small AIEarphoneActivity actions, picked by the constructor's action code.
 * Action 0 shows a privacy-policy notice, 1 opens the system Bluetooth settings, and any other
 * value starts the intercom on the activity.
 */
package com.pelverex.ai;

import android.content.Intent;
import android.widget.Toast;

import com.baidu.mapapi.map.f_2;

public final class EarphoneActionRunnable implements Runnable {
    public final int action;
    public final AIEarphoneActivity activity;

    public EarphoneActionRunnable(AIEarphoneActivity aIEarphoneActivity, int i) {
        this.action = i;
        this.activity = aIEarphoneActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        AIEarphoneActivity aIEarphoneActivity = this.activity;
        switch (this.action) {
            case 0:
                int i = AIEarphoneActivity.REQUEST_CODE_INTERCOM_PERMISSION;
                aIEarphoneActivity.getClass();
                Toast.makeText(aIEarphoneActivity, "需要同意隐私政策才能使用此功能", Toast.LENGTH_SHORT).show();
                return;
            case 1:
                int i2 = AIEarphoneActivity.REQUEST_CODE_INTERCOM_PERMISSION;
                aIEarphoneActivity.getClass();
                try {
                    // startActivity throws if nothing handles the Bluetooth settings action. The
                    // exception is caught and passed with a message prefix and the activity tag to
                    // f_2.t, so the screen stays open.
                    aIEarphoneActivity.startActivity(new Intent("android.settings.BLUETOOTH_SETTINGS"));
                    return;
                } catch (Exception e) {
                    f_2.t(e, new StringBuilder("打开蓝牙设置失败: "), "AIEarphoneActivity");
                    return;
                }
            default:
                int i3 = AIEarphoneActivity.REQUEST_CODE_INTERCOM_PERMISSION;
                // Every action value other than 0 and 1 lands here.
                aIEarphoneActivity.startIntercom();
                return;
        }
    }
}
