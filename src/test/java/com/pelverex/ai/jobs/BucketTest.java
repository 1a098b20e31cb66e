/*
 * Checks the tea bucket's screen opened from the launcher. With no bucket linked it covers the
 * level refusal and the not-connected dialog. It also hands a status frame straight to the GATT
 * handler, and sends power, gear, UV, maintenance and timer taps that must reach the device object
 * and come back as status text. The tap helper finds each image button through the word shown
 * beside it, and each added-device case needs devices() before the bucket is added.
 */
package com.pelverex.ai.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.pelverex.ai.BucketActivity;
import com.pelverex.ai.DeviceSelectActivity;
import com.pelverex.ai.InstructionListActivity;
import com.pelverex.ai.R;
import com.pelverex.ai.VoiceCommandActivity;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.HumidifierGattHandler;

import java.util.ArrayList;

import org.junit.Test;

import standin.devices.Devices;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class BucketTest extends JobTest {

    /**
     * The tile reads AI水桶, and opening the bucket finishes the launcher.
     */
    private BucketActivity openBucket() {
        DeviceSelectActivity launcher = launcher();
        assertEquals("AI水桶", ((TextView) launcher.findViewById(R.id.btn_preview_humidifier)).getText().toString());
        click(launcher, R.id.btn_preview_humidifier);
        BucketActivity bucket = follow(launcher, BucketActivity.class);
        assertTrue(launcher.isFinishing());
        return bucket;
    }

    /**
     * Taps the control that shows this word (the word lies over its control); a disabled control
     * takes no tap.
     */
    private static void tap(BucketActivity bucket, String word) {
        // A missing or disabled control fails the test and names the word, instead of the tap
        // passing silently.
        View button = under(bucket.findViewById(android.R.id.content), word);
        assertTrue("no control says " + word, button != null);
        assertTrue(word + " is disabled", button.isEnabled());
        button.performClick();
        idle();
    }

    /**
     * This is a depth-first search from the content root. A view is returned when it is an
     * ImageButton and its parent's texts include the word; otherwise its children are searched in
     * order, so the first match in layout order wins. A view that is not a group ends its branch
     * with null.
     */
    private static View under(View view, String word) {
        if (view instanceof ImageButton && texts((View) view.getParent(), new ArrayList<>()).contains(word)) return view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = under(((ViewGroup) view).getChildAt(i), word);
            if (found != null) return found;
        }
        return null;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void bucketTileOpensTheBucketWhichRefusesLevelsWhileOffAndSaysItIsNotConnected() {
        BucketActivity bucket = openBucket();
        assertEquals("等待状态...", ((TextView) bucket.findViewById(R.id.statusView)).getText().toString());

        // Level 1 is tapped before power-on, so only the refusal toast is shown.
        click(bucket, R.id.level1Btn);
        assertEquals("设备未开机，无法调节档位", ShadowToast.getTextOfLatestToast());

        // With no bucket connected, power opens the not-connected dialog.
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
        // Confirming closes the dialog and finishes the bucket screen, and follow checks that the
        // launcher was started.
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
        // The frame is handed straight to the stored handler, with no Bluetooth link involved.
        App.getInstance().getHumidifierDeviceManager().handleResponse(frame);
        idle();
        // The timer line shows because the frame carries 3 h. The added bucket's first status,
        // below, has no such line.
        assertEquals("电源: 开\n档位: 2\nUV灯: 开\n湿度: 60%\n定时: 3h",
                ((TextView) bucket.findViewById(R.id.statusView)).getText().toString());
    }

    @Test
    public void addedBucketShowsItsStatusAndAnswersPowerGearUvAndMaintenance() throws Exception {
        devices();
        // The bucket screen is followed from the screen that addDevice returns for HM-Bucket.
        BucketActivity bucket = follow(addDevice("HM-Bucket"), BucketActivity.class);
        TextView status = bucket.findViewById(R.id.statusView);
        assertEquals("电源: 关\n档位: 1\nUV灯: 关\n湿度: 55%", status.getText().toString());

        tap(bucket, "电源");
        idleFor(1000); // the step that follows power-on (0.5 s) has run, as it has before a user's next tap
        tap(bucket, "3档");
        tap(bucket, "UV灯");
        tap(bucket, "维护");
        assertEquals("电源: 开\n档位: 3\nUV灯: 开\n湿度: 55%", status.getText().toString());
        // The device's own flags are checked as well, so each tap must have reached it and not
        // only changed the label.
        assertTrue(Devices.bucket.powerOn && Devices.bucket.uvOn && Devices.bucket.gear == 3 && Devices.bucket.cleaning);
    }

    @Test
    public void aShutdownTimerSetThroughItsDialogReachesTheBucket() throws Exception {
        devices();
        BucketActivity bucket = follow(addDevice("HM-Bucket"), BucketActivity.class);
        tap(bucket, "电源");
        // As in the case above, one second lets the step after power-on run before the timer is
        // tapped.
        idleFor(1000);
        tap(bucket, "定时关机");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("选择定时关机时间", text(dialog, R.id.tvTitle));
        assertEquals("取消", text(dialog, R.id.btnCancel));
        ((NumberPicker) dialog.findViewById(R.id.numberPicker)).setValue(2);
        assertEquals("确定", text(dialog, R.id.btnConfirm));
        dialog.findViewById(R.id.btnConfirm).performClick();
        idle();
        assertEquals(2, Devices.bucket.timerHours);
        assertTrue(((TextView) bucket.findViewById(R.id.statusView)).getText().toString().endsWith("定时: 2h"));
    }

    @Test
    public void theManualAndTheVoiceCommandsOpenFromTheirWords() {
        BucketActivity bucket = openBucket();
        tap(bucket, "说明书");
        // The manual screen receives its key as a percent-encoded value in extra_keyvalue.
        assertEquals("%E6%B0%B4%E6%A1%B6", follow(bucket, InstructionListActivity.class).getIntent().getStringExtra("extra_keyvalue"));
        // The view with id humidityBtn is the one labelled 语音指令, and it opens the voice commands
        // with extra_product set to bucket.
        TextView voiceCommands = bucket.findViewById(R.id.humidityBtn);
        assertEquals("语音指令", voiceCommands.getText().toString());
        voiceCommands.performClick();
        assertEquals("bucket", follow(bucket, VoiceCommandActivity.class).getIntent().getStringExtra("extra_product"));
    }
}
