package com.pelverex.ai.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;


import com.pelverex.ai.DeviceActivity;
import com.pelverex.ai.DeviceSelectActivity;
import com.pelverex.ai.R;

import java.util.List;

import org.junit.Test;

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
}
