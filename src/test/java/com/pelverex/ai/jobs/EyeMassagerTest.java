/*
 * Robolectric tests of the eye massager screen reached through the launcher's eye massager tile.
 * Each test either grants both Bluetooth permissions and switches the default adapter on before
 * clicking the tile, or drives the tile's permission rationale itself. It then advances the main
 * looper by set intervals and checks the screen's texts, dialogs and toasts and the fields of
 * Devices.eyeMassager. grantBluetooth must run before the tile is clicked, because without the
 * grant the tile only shows a toast and starts nothing.
 */
package com.pelverex.ai.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.pelverex.ai.ConnectDeviceActivity;
import com.pelverex.ai.DeviceSelectActivity;
import com.pelverex.ai.EyeMassagerActivity;
import com.pelverex.ai.R;

import java.time.Duration;

import org.junit.Test;

import standin.devices.Devices;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class EyeMassagerTest extends JobTest {

    /**
     * The order matters, because the rationale test compares the requested permissions to this
     * array element by element.
     */
    private static final String[] BLUETOOTH = {
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};

    private EyeMassagerActivity openWithBluetooth(DeviceSelectActivity launcher) {
        // The tile's label is checked before the click, so that a layout that puts this id on
        // another button fails here rather than later.
        assertEquals("护眼仪", ((TextView) launcher.findViewById(R.id.btn_eye_massager)).getText().toString());
        click(launcher, R.id.btn_eye_massager);
        return follow(launcher, EyeMassagerActivity.class);
    }

    private void grantBluetooth() {
        // The grant goes to the application's shadow, and the shadow default adapter is switched
        // on, so the tile sees both a granted permission and an enabled adapter.
        shadowOf((Application) app()).grantPermissions(BLUETOOTH);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @Test
    public void eyeMassagerTileOpensTheScreenWhichHasNoDeviceAndSaysItIsNotConnected() {
        grantBluetooth();
        EyeMassagerActivity eye = openWithBluetooth(launcher());
        assertEquals("未连接设备", ((TextView) eye.findViewById(R.id.deviceName)).getText().toString());

        // With no device connected, the power control opens the not-connected dialog instead of
        // sending a command.
        tapOn(eye, "电源");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        assertEquals("护眼仪未连接", ((TextView) dialog.findViewById(R.id.tv_dialog_title)).getText().toString());
    }

    @Test
    public void withoutBluetoothPermissionsTheTileAsksForThemFirst() {
        DeviceSelectActivity launcher = launcher();
        click(launcher, R.id.btn_eye_massager);
        assertEquals("请先授予蓝牙权限", ShadowToast.getTextOfLatestToast());
        // No activity is started while the permissions are missing.
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void authorizingInTheRationaleRequestsBluetoothAndTheGrantOpensTheScreen() {
        DeviceSelectActivity launcher = launcher();
        click(launcher, R.id.btn_eye_massager);
        Dialog rationale = ShadowDialog.getLatestDialog();
        rationale.findViewById(R.id.btnAuthorize).performClick();
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(launcher).getLastRequestedPermission();
        assertTrue("no permission request", request != null);
        assertArrayEquals(BLUETOOTH, request.requestedPermissions);

        // The permissions are granted in the shadow application as well as reported to the
        // callback, so later permission checks agree with the result that is delivered.
        grantBluetooth();
        launcher.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle();
        follow(launcher, EyeMassagerActivity.class);
    }

    @Test
    public void controlScanGivesUpWithAToastWhenNoMassagerAnswers() {
        grantBluetooth();
        openWithBluetooth(launcher());
        // Scan starts after 600 ms, times out after 15 s, retries 2 s later and times out again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600 + 15000 + 2000 + 15000 + 200));
        // The looper advances 32 800 ms in all, which is 200 ms past the second timeout, so the
        // give-up toast has been shown.
        assertEquals("未搜索到护眼仪控制通道，请先点亮设备后重试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theScreenConnectsToTheMassagerFoundByTheControlScanAndSendsItsControls() {
        devices();
        EyeMassagerActivity eye = openWithBluetooth(launcher());
        // 1 700 ms of looper time in all, after which the status is expected to read connected and
        // powered on.
        idleFor(600 + 300 + 800);
        TextView status = eye.findViewById(R.id.deviceStatus);
        assertTrue(status.getText().toString(), status.getText().toString().startsWith("已连接\n电源：已开机"));

        // One step up is expected to set Devices.eyeMassager.temperature to 2, and the status is
        // expected to show the hot compress mode.
        click(eye, R.id.btnModeUp);
        idleFor(500);
        assertEquals(2, Devices.eyeMassager.temperature);
        assertTrue(status.getText().toString().contains("冷热：热敷模式"));
        tapOn(eye, "电源");
        idleFor(500);
        assertFalse(Devices.eyeMassager.powerOn);
        assertTrue(status.getText().toString().contains("电源：已关机"));
    }

    @Test
    public void addingTheMassagersMusicSideFindsItsCh2418ChannelAndOpensItsScreen() throws Exception {
        devices();
        ConnectDeviceActivity connect = addDevice("AI护眼仪");
        EyeMassagerActivity eye = follow(connect, EyeMassagerActivity.class);
        idleFor(800);
        assertTrue(((TextView) eye.findViewById(R.id.deviceStatus)).getText().toString().startsWith("已连接"));
        click(eye, R.id.btnMusic); // steps the massage mode
        idleFor(500);
        // One press from the start is expected to leave Devices.eyeMassager.mode at 1.
        assertEquals(1, Devices.eyeMassager.mode);
    }
}
