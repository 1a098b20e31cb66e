package com.pelverex.ai.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;


import com.pelverex.ai.BucketActivity;
import com.pelverex.ai.DeviceActivity;
import com.pelverex.ai.DeviceSelectActivity;
import com.pelverex.ai.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.devices.Devices;

/** Device tab: tab2 of the launcher opens DeviceActivity, which lists the app's saved device history. */
public class DeviceTabTest extends JobTest {

    private DeviceActivity openDeviceTab(String historyJson) {
        app().getSharedPreferences("device_history_pref", Context.MODE_PRIVATE).edit()
                .putString("device_history_v1", historyJson).commit();
        DeviceSelectActivity launcher = launcher();
        click(launcher, R.id.tab2);
        DeviceActivity devices = follow(launcher, DeviceActivity.class);
        assertTrue(launcher.isFinishing());
        return devices;
    }

    private List<String> rows(DeviceActivity devices) {
        return shownTexts(devices.findViewById(R.id.record_list));
    }

    @Test
    public void deviceTabListsTheSavedDevicesByName() {
        DeviceActivity devices = openDeviceTab("["
                + "{\"deviceName\":\"ZH-R7\",\"deviceAddress\":\"AA:BB:CC:DD:EE:01\",\"lastRssi\":-50,\"lastConnectedAt\":2000},"
                + "{\"deviceName\":\"My Kettle\",\"deviceAddress\":\"AA:BB:CC:DD:EE:02\",\"lastRssi\":-60,\"lastConnectedAt\":1000}]");
        List<String> rows = rows(devices);
        assertEquals(List.of("AI眼镜", "未连接", "My Kettle", "未连接"), rows);
        assertEquals(View.GONE, devices.findViewById(R.id.empty_view).getVisibility());
    }

    /** Rows without an address and second entries of one address (in any notation) are dropped. */
    @Test
    public void deviceTabDropsAddresslessAndRepeatedDevices() {
        DeviceActivity devices = openDeviceTab("["
                + "{\"deviceName\":\"Kettle new\",\"deviceAddress\":\"AA:BB:CC:DD:EE:01\",\"lastConnectedAt\":3000},"
                + "{\"deviceName\":\"No address\",\"deviceAddress\":\" \",\"lastConnectedAt\":5000},"
                + "{\"deviceName\":\"Lamp\",\"deviceAddress\":\"AA:BB:CC:DD:EE:02\",\"lastConnectedAt\":2000},"
                + "{\"deviceName\":\"Kettle old\",\"deviceAddress\":\"aa-bb-cc-dd-ee-01\",\"lastConnectedAt\":1000}]");
        assertEquals(List.of("Kettle new", "未连接", "Lamp", "未连接"), rows(devices));
    }

    @Test
    public void deviceTabWithoutHistoryShowsItsEmptyView() {
        DeviceActivity devices = openDeviceTab("[]");
        assertEquals(View.VISIBLE, devices.findViewById(R.id.empty_view).getVisibility());
        assertEquals(List.of(), rows(devices));
    }

    private static View row(RecyclerView list, String name) {
        shownTexts(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shownTexts(list.getChildAt(i)).contains(name)) return list.getChildAt(i);
        }
        throw new AssertionError(name + " not listed: " + shownTexts(list));
    }

    @Test
    public void aRememberedBucketReconnectsFromTheDeviceTabAndADeletedDeviceLeavesIt() {
        devices();
        DeviceActivity devices = openDeviceTab("["
                + "{\"deviceName\":\"HM-Bucket\",\"deviceAddress\":\"" + Devices.bucket.mac + "\",\"lastRssi\":-50,\"lastConnectedAt\":2000},"
                + "{\"deviceName\":\"AI Recorder\",\"deviceAddress\":\"" + Devices.recorder.mac + "\",\"lastRssi\":-60,\"lastConnectedAt\":1000}]");
        RecyclerView list = devices.findViewById(R.id.record_list);

        row(list, "AI Recorder").performLongClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_confirm).performClick();
        idle();
        assertEquals(List.of("HM-Bucket", "未连接"), rows(devices));

        row(list, "HM-Bucket").performClick();
        idleFor(1000);
        Dialog connected = ShadowDialog.getLatestDialog();
        assertTrue(connected.isShowing());
        connected.findViewById(R.id.dialog_button).performClick();
        idle();
        BucketActivity bucket = follow(devices, BucketActivity.class);
        assertEquals("电源: 关\n档位: 1\nUV灯: 关\n湿度: 55%",
                ((TextView) bucket.findViewById(R.id.statusView)).getText().toString());
    }
}
