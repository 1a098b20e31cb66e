package com.pelverex.ai.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.pelverex.ai.AIEarphoneActivity;
import com.pelverex.ai.ConnectDeviceActivity;
import com.pelverex.ai.DeviceSelectActivity;
import com.pelverex.ai.R;
import com.pelverex.ai.service.App;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The "AI耳机" tile and the earphone screen after a connect. */
public class EarphoneTest extends JobTest {

    @Test
    public void earphoneTileOpensTheScanningConnectScreenAndAnEarphoneConnectOpensTheEarphoneScreen() {
        AIEarphoneActivity earphone = openEarphoneScreen(this);
        assertEquals("AI耳机", ((TextView) earphone.findViewById(R.id.name_text)).getText().toString());
    }

    @Test
    public void aConnectedDeviceOfNoKnownKindKeepsTheConnectScreen() {
        DeviceSelectActivity launcher = launcher();
        click(launcher, R.id.btn_ai_earphone);
        ConnectDeviceActivity connect = follow(launcher, ConnectDeviceActivity.class);
        App.getInstance().setEquipmentKind(-1);
        connect.navigateByEquipmentKind();
        idle();
        assertEquals("设备已连接", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(connect).getNextStartedActivity());
        assertFalse(connect.isFinishing());
    }

    /**
     * Launcher -> "AI耳机" -> the connect screen (asked to scan) -> what the connect callback does
     * once it finds the earphone's services: kind 8, then the app's own navigation.
     */
    static AIEarphoneActivity openEarphoneScreen(JobTest test) {
        DeviceSelectActivity launcher = test.launcher();
        test.click(launcher, R.id.btn_ai_earphone);
        ConnectDeviceActivity connect = test.follow(launcher, ConnectDeviceActivity.class);
        assertTrue(connect.getIntent().getBooleanExtra("open_scan", false));

        App.getInstance().setEquipmentKind(8);
        connect.navigateByEquipmentKind();
        AIEarphoneActivity earphone = test.follow(connect, AIEarphoneActivity.class);
        assertTrue(connect.isFinishing());
        return earphone;
    }
}
