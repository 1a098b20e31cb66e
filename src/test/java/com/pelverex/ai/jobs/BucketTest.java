package com.pelverex.ai.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.pelverex.ai.BucketActivity;
import com.pelverex.ai.DeviceSelectActivity;
import com.pelverex.ai.R;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.HumidifierGattHandler;

import org.junit.Test;

import standin.devices.Devices;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class BucketTest extends JobTest {

    private BucketActivity openBucket() {
        DeviceSelectActivity launcher = launcher();
        assertEquals("AI水桶", ((TextView) launcher.findViewById(R.id.btn_preview_humidifier)).getText().toString());
        click(launcher, R.id.btn_preview_humidifier);
        BucketActivity bucket = follow(launcher, BucketActivity.class);
        assertTrue(launcher.isFinishing());
        return bucket;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void bucketTileOpensTheBucketWhichRefusesLevelsWhileOffAndSaysItIsNotConnected() {
        BucketActivity bucket = openBucket();
        assertEquals("等待状态...", ((TextView) bucket.findViewById(R.id.statusView)).getText().toString());

        click(bucket, R.id.level1Btn);
        assertEquals("设备未开机，无法调节档位", ShadowToast.getTextOfLatestToast());

        click(bucket, R.id.powerBtn);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        assertEquals("茶水桶未连接", text(dialog, R.id.tv_dialog_title));
    }

    @Test
    public void notConnectedDialogLeadsBackToTheLauncher() {
        BucketActivity bucket = openBucket();
        click(bucket, R.id.powerBtn);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("去连接", text(dialog, R.id.btn_dialog_confirm));
        dialog.findViewById(R.id.btn_dialog_confirm).performClick();
        idle();
        assertTrue(!dialog.isShowing() && bucket.isFinishing());
        follow(bucket, DeviceSelectActivity.class);
    }

    @Test
    public void statusReportedByTheBucketIsShownOnTheScreen() {
        // What the app stores once a bucket's GATT services are found (DeviceConnectCallback).
        App.getInstance().setHumidifierDeviceManager(
                new HumidifierGattHandler(App.getInstance().getBleConnectionManager()));
        BucketActivity bucket = openBucket();
        // Status reply: power and UV flags (0xA0), humidity 60, level 2, timer 3 h.
        byte[] frame = {(byte) 0xA5, 8, 0, 3, 2, 0, 0, (byte) 0xA0, 60, 2, 3, 0};
        App.getInstance().getHumidifierDeviceManager().handleResponse(frame);
        idle();
        assertEquals("电源: 开\n档位: 2\nUV灯: 开\n湿度: 60%\n定时: 3h",
                ((TextView) bucket.findViewById(R.id.statusView)).getText().toString());
    }

    @Test
    public void addedBucketShowsItsStatusAndAnswersPowerGearAndUv() {
        devices();
        BucketActivity bucket = follow(addDevice("HM-Bucket"), BucketActivity.class);
        TextView status = bucket.findViewById(R.id.statusView);
        assertEquals("电源: 关\n档位: 1\nUV灯: 关\n湿度: 55%", status.getText().toString());

        click(bucket, R.id.powerBtn);
        click(bucket, R.id.level3Btn);
        click(bucket, R.id.uvBtn);
        assertEquals("电源: 开\n档位: 3\nUV灯: 开\n湿度: 55%", status.getText().toString());
        assertTrue(Devices.bucket.powerOn && Devices.bucket.uvOn && Devices.bucket.gear == 3);
    }
}
