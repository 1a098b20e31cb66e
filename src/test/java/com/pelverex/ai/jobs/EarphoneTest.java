/*
 * Checks the earphone path: from the launcher's "AI耳机" tile, through scanning for and connecting
 * the case, to the earphone screen with both its statuses connected and the earphones' HFP audio
 * up. It also checks that a device kind the app does not recognise leaves the connect screen where
 * it is. openEarphoneScreen is static and takes the running JobTest, so other test classes can
 * reuse it to reach the earphone screen.
 */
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
import com.pelverex.ai.InstructionListActivity;
import com.pelverex.ai.R;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.BluetoothScoManager;

import org.junit.Test;

import standin.devices.AiEarphoneCase;
import org.robolectric.shadows.ShadowToast;

/** The "AI耳机" tile and the earphone screen after a connect. */
public class EarphoneTest extends JobTest {

    @Test
    public void earphoneTileFindsTheCaseAndConnectsItsEarphonesAudio() {
        AIEarphoneActivity earphone = openEarphoneScreen(this);
        assertEquals("ZH-AI Case", ((TextView) earphone.findViewById(R.id.name_text)).getText().toString());
        assertEquals("已连接", ((TextView) earphone.findViewById(R.id.status_text)).getText().toString());
        assertEquals("已连接", ((TextView) earphone.findViewById(R.id.secondary_status_text)).getText().toString());
        BluetoothScoManager audio = App.getInstance().getSystemBluetoothManager();
        // HFP must be connected to the earphones' own address, not to the case that was picked.
        assertTrue(audio.isHfpConnected(AiEarphoneCase.EARPHONE_MAC));

        tapOn(earphone, "说明书");
        follow(earphone, InstructionListActivity.class);
    }

    @Test
    public void aConnectedDeviceOfNoKnownKindKeepsTheConnectScreen() {
        DeviceSelectActivity launcher = launcher();
        click(launcher, R.id.btn_ai_earphone);
        ConnectDeviceActivity connect = follow(launcher, ConnectDeviceActivity.class);
        // With the kind set to -1, navigateByEquipmentKind only shows a toast; it starts no
        // activity and the screen stays open.
        App.getInstance().setEquipmentKind(-1);
        connect.navigateByEquipmentKind();
        idle();
        assertEquals("设备已连接", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(connect).getNextStartedActivity());
        assertFalse(connect.isFinishing());
    }

    /**
     * Launcher -> "AI耳机" -> the connect screen, which scans -> the earphone case (stubs/devices)
     * picked, its earphones' audio allowed -> the earphone screen.
     */
    static AIEarphoneActivity openEarphoneScreen(JobTest test) {
        devices();
        DeviceSelectActivity launcher = test.launcher();
        test.click(launcher, R.id.btn_ai_earphone);
        ConnectDeviceActivity connect = test.follow(launcher, ConnectDeviceActivity.class);
        // The tile must ask the connect screen to scan by passing "open_scan" as true.
        assertTrue(connect.getIntent().getBooleanExtra("open_scan", false));
        // Picks the scanned entry labelled "AI耳机"; once connected, the connect screen opens the
        // earphone screen and finishes itself.
        test.connectFromScan(connect, "AI耳机");
        AIEarphoneActivity earphone = test.follow(connect, AIEarphoneActivity.class);
        assertTrue(connect.isFinishing());
        return earphone;
    }
}
