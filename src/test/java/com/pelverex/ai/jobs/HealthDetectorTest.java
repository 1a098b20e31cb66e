package com.pelverex.ai.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.pelverex.ai.DeviceSelectActivity;
import com.pelverex.ai.HealthDetectorActivity;
import com.pelverex.ai.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The health detector (blood sugar, ketone, urine, lipid meters): launcher tile "健康检测仪".
 * The meter screens open only once the analyser is connected (HealthMetersTest); before that a
 * meter card asks to connect first.
 */
public class HealthDetectorTest extends JobTest {

    @Test
    public void detectorShowsNotConnectedAndAMeterCardAsksToConnectFirst() {
        DeviceSelectActivity launcher = launcher();
        click(launcher, R.id.btn_health_detector);
        HealthDetectorActivity detector = follow(launcher, HealthDetectorActivity.class);
        assertEquals("设备状态: 未连接",
                ((TextView) detector.findViewById(R.id.deviceStatusText)).getText().toString());

        click(detector, R.id.bloodSugarCard);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        assertEquals("设备未连接", ((TextView) dialog.findViewById(R.id.tv_dialog_title)).getText().toString());

        dialog.findViewById(R.id.btn_dialog_confirm).performClick();
        idle();
        follow(detector, DeviceSelectActivity.class);
        assertTrue(detector.isFinishing());
    }
}
