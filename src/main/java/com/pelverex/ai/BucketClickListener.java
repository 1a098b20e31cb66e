/*
 * Handles the two buttons on the water-bucket screen: index 0 toggles the UV lamp and every other
 * index toggles power. Each tap reports usage, sends a numbered command through the activity,
 * flips the matching flag, swaps the button image, then saves state and redraws.
 */
package com.pelverex.ai;

import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;

import com.pelverex.ai.service.App;
import com.pelverex.ai.service.HexUtil;

public final class BucketClickListener implements View.OnClickListener {
    public final int index;
    public final BucketActivity activity;
    public final ImageButton button;

    public BucketClickListener(BucketActivity bucketActivity, ImageButton imageButton, int i) {
        this.index = i;
        this.activity = bucketActivity;
        this.button = imageButton;
    }

    @Override
    public final void onClick(View v) {
        // Flags are flipped right after the command is sent, not when the device answers, so the
        // UI follows the user's intent.
        BucketActivity activity = this.activity;
        switch (this.index) {
            case 0:
                // The UV lamp can only be toggled while the bucket is powered
                if (activity.powerOn) {
                    if (activity.uvOn) {
                        HexUtil.reportFeatureUsage(App.getInstance().getItsid(), "AI水桶", "UV灯关");
                        // On and off both send command 1, so the lamp's new state comes only from
                        // the local uvOn flag and the two can drift apart if a command is lost.
                        activity.sendCommand(1, null);
                        activity.uvOn = false;
                        this.button.setImageResource(R.drawable.ic_bucket_uv_off);
                    } else {
                        HexUtil.reportFeatureUsage(App.getInstance().getItsid(), "AI水桶", "UV灯开");
                        activity.sendCommand(1, null);
                        activity.uvOn = true;
                        this.button.setImageResource(R.drawable.ic_bucket_uv_on);
                    }
                    // Saving before the redraw means the status text built below reads the flags
                    // just written.
                    activity.saveUvState();
                    activity.refreshUi();
                    activity.setStatusText(activity.buildStatusText());
                    return;
                }
                return;
            default:
                if (activity.powerOn) {
                    HexUtil.reportFeatureUsage(App.getInstance().getItsid(), "AI水桶", "电源关");
                    // Power uses two separate commands, 4 for off and 3 for on, unlike the single
                    // UV command.
                    activity.sendCommand(4, null);
                    activity.powerOn = false;
                    this.button.setBackgroundResource(R.drawable.bg_bucket_power_off);
                } else {
                    HexUtil.reportFeatureUsage(App.getInstance().getItsid(), "AI水桶", "电源开");
                    activity.sendCommand(3, null);
                    activity.powerOn = true;
                    this.button.setBackgroundResource(R.drawable.bg_bucket_power_on);
                    // After power-on, BucketTask with index 2 runs 500 ms later on the handler of
                    // the thread that handled the click.
                    new Handler().postDelayed(new BucketTask(activity, 2), 500);
                }
                activity.savePowerState();
                activity.refreshUi();
                activity.setStatusText(activity.buildStatusText());
                return;
        }
    }
}
