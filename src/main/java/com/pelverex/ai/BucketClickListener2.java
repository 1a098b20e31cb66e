/*
 * Handles the clicks of the bucket control screen, with one listener class serving every button
 * and the constructor's action code choosing the branch. Gear and timer buttons first check the
 * activity's powerOn flag. They then report the action through HexUtil.reportAction with the
 * user's itsid and send a numeric command through sendCommand. Last, they update the stored gear,
 * the UI and the status text, in that order. The remaining codes switch to device selection, the
 * instruction list or voice commands.
 */
package com.pelverex.ai;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.pelverex.ai.service.App;
import com.pelverex.ai.service.HexUtil;

public final class BucketClickListener2 implements View.OnClickListener {
    public final int action;
    public final BucketActivity activity;

    public BucketClickListener2(BucketActivity bucketActivity, int i) {
        this.action = i;
        this.activity = bucketActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        BucketActivity bucketActivity = this.activity;
        switch (this.action) {
            case 0:
                int i = BucketActivity.DEFAULT_VALUE;
                bucketActivity.getClass();
                // Going back to device selection also finishes this screen, so it does not stay on
                // the back stack.
                bucketActivity.startActivity(new Intent(bucketActivity, DeviceSelectActivity.class));
                bucketActivity.finish();
                return;
            case 1:
                // When the device is off, the maintenance button does nothing and shows no
                // message, unlike the gear buttons.
                if (bucketActivity.powerOn) {
                    HexUtil.reportAction(App.getInstance().getItsid(), "AI水桶", "维护");
                    // Maintenance sends command code 2 with a null argument.
                    bucketActivity.sendCommand(2, null);
                    return;
                }
                return;
            case 2:
                if (bucketActivity.powerOn) {
                    HexUtil.reportAction(App.getInstance().getItsid(), "AI水桶", "1档");
                    // Gear 1 maps to command 5, gear 2 to 6 and gear 3 to 7. The gear field is set
                    // and saved only after the command is sent. refreshUi and the status text come
                    // last, so they show the new gear.
                    bucketActivity.sendCommand(5, null);
                    bucketActivity.gear = 1;
                    bucketActivity.saveGear();
                    bucketActivity.refreshUi();
                    bucketActivity.setStatusText(bucketActivity.buildStatusText());
                    return;
                }
                // When powerOn is false the gear stays unchanged, and only a Toast explains why.
                Toast.makeText(bucketActivity, "设备未开机，无法调节档位", Toast.LENGTH_SHORT).show();
                return;
            case 3:
                if (bucketActivity.powerOn) {
                    HexUtil.reportAction(App.getInstance().getItsid(), "AI水桶", "2档");
                    bucketActivity.sendCommand(6, null);
                    bucketActivity.gear = 2;
                    bucketActivity.saveGear();
                    bucketActivity.refreshUi();
                    bucketActivity.setStatusText(bucketActivity.buildStatusText());
                    return;
                }
                Toast.makeText(bucketActivity, "设备未开机，无法调节档位", Toast.LENGTH_SHORT).show();
                return;
            case 4:
                if (bucketActivity.powerOn) {
                    HexUtil.reportAction(App.getInstance().getItsid(), "AI水桶", "3档");
                    bucketActivity.sendCommand(7, null);
                    bucketActivity.gear = 3;
                    bucketActivity.saveGear();
                    bucketActivity.refreshUi();
                    bucketActivity.setStatusText(bucketActivity.buildStatusText());
                    return;
                }
                Toast.makeText(bucketActivity, "设备未开机，无法调节档位", Toast.LENGTH_SHORT).show();
                return;
            case 5:
                // The timed-on button works only while the device is off and silently ignores
                // clicks when it is on. The timed-off button below is the mirror case and works
                // only while powerOn is true.
                if (bucketActivity.powerOn) {
                    return;
                }
                HexUtil.reportAction(App.getInstance().getItsid(), "AI水桶", "定时开");
                // refreshUi and the status text are rebuilt directly after showTimerDialog
                // returns.
                bucketActivity.showTimerDialog();
                bucketActivity.refreshUi();
                bucketActivity.setStatusText(bucketActivity.buildStatusText());
                return;
            case 6:
                if (bucketActivity.powerOn) {
                    HexUtil.reportAction(App.getInstance().getItsid(), "AI水桶", "定时关");
                    bucketActivity.showTimerDialog();
                    bucketActivity.refreshUi();
                    bucketActivity.setStatusText(bucketActivity.buildStatusText());
                    return;
                }
                return;
            case 7:
                int i2 = BucketActivity.DEFAULT_VALUE;
                bucketActivity.getClass();
                Intent intent = new Intent(bucketActivity, InstructionListActivity.class);
                // The instruction list receives its keyvalue extra as this literal string.
                intent.putExtra("extra_keyvalue", "%E6%B0%B4%E6%A1%B6");
                bucketActivity.startActivity(intent);
                return;
            default:
                int i3 = BucketActivity.DEFAULT_VALUE;
                bucketActivity.getClass();
                // Any action code above 7 opens voice commands with the product extra set to
                // bucket.
                bucketActivity.startActivity(new Intent(bucketActivity, VoiceCommandActivity.class).putExtra("extra_product", "bucket"));
                return;
        }
    }
}
