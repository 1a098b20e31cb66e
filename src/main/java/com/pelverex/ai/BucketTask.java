/*
 * Runs one of four UI or device steps on BucketActivity, chosen by action and meant to be posted
 * as a Runnable. Action 0 redraws the control buttons from powerOn and uvOn. Action 1 offers a
 * retry dialog, whose retry button reuses this class with action 3. Action 2 asks the humidifier
 * GATT handler for the status after power-on (as the voice path's BackgroundTask kind 2 does), and
 * action 3 resends the command the activity left pending.
 */
package com.pelverex.ai;

import android.view.View;
import android.widget.ImageButton;

import com.pelverex.ai.service.App;
import com.pelverex.ai.service.HumidifierGattHandler;
import com.pelverex.ai.util.AppUtils;

public final class BucketTask implements Runnable {
    public final BucketActivity activity;

    public BucketTask(BucketActivity bucketActivity, int i) {
        this.action = i;
        this.activity = bucketActivity;
    }

    public final int action;

    @Override // java.lang.Runnable
    public final void run() {
        BucketActivity bucketActivity = this.activity;
        switch (this.action) {
            case 0:
                // Views are looked up on every run, so the activity's layout must already be set
                // and must contain all eight ids.
                ImageButton imageButton = (ImageButton) bucketActivity.findViewById(R.id.powerBtn);
                ImageButton imageButton2 = (ImageButton) bucketActivity.findViewById(R.id.uvBtn);
                ImageButton imageButton3 = (ImageButton) bucketActivity.findViewById(R.id.bubbleBtn);
                ImageButton imageButton4 = (ImageButton) bucketActivity.findViewById(R.id.level1Btn);
                ImageButton imageButton5 = (ImageButton) bucketActivity.findViewById(R.id.level2Btn);
                ImageButton imageButton6 = (ImageButton) bucketActivity.findViewById(R.id.level3Btn);
                View findViewById = (ImageButton) bucketActivity.findViewById(R.id.autoSleepBtn);
                View findViewById2 = (ImageButton) bucketActivity.findViewById(R.id.standbyBtn);
                if (bucketActivity.powerOn) {
                    imageButton.setBackgroundResource(R.drawable.bg_bucket_power_on);
                } else {
                    imageButton.setBackgroundResource(R.drawable.bg_bucket_power_off);
                }
                if (bucketActivity.uvOn) {
                    imageButton2.setImageResource(R.drawable.ic_bucket_uv_on);
                } else {
                    imageButton2.setImageResource(R.drawable.ic_bucket_uv_off);
                }
                // The five function buttons are enabled only while power is on. Of the last two
                // views, one is enabled only when power is off and the other only when it is on,
                // so exactly one of them is usable at a time.
                boolean z = bucketActivity.powerOn;
                imageButton2.setEnabled(z);
                imageButton3.setEnabled(z);
                imageButton4.setEnabled(z);
                imageButton5.setEnabled(z);
                imageButton6.setEnabled(z);
                findViewById.setEnabled(!bucketActivity.powerOn);
                findViewById2.setEnabled(bucketActivity.powerOn);
                return;
            case 1:
                // Skipped once the activity is finishing or destroyed; the cancel button gets no
                // listener.
                if (!bucketActivity.isFinishing() && !bucketActivity.isDestroyed()) {
                    AppUtils.showConfirmDialog(bucketActivity, "设备没有响应", "请确认茶水桶已开机并靠近手机；仍无响应请重启设备后重试。", "重试", new BucketTask(bucketActivity, 3), "取消", null);
                    return;
                }
                return;
            case 2:
                HumidifierGattHandler humidifierDeviceManager = ((App) bucketActivity.getApplication()).getHumidifierDeviceManager();
                // The manager obtained from App may be null, in which case nothing happens.
                if (humidifierDeviceManager != null) {
                    humidifierDeviceManager.requestStatus();
                    return;
                }
                return;
            default:
                // A pendingCommand of 0 is skipped; any other value is sent again with its stored
                // pendingParam.
                int i = bucketActivity.pendingCommand;
                if (i != 0) {
                    bucketActivity.sendCommand(i, bucketActivity.pendingParam);
                    return;
                }
                return;
        }
    }
}
