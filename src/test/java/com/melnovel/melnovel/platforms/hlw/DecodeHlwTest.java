package com.melnovel.melnovel.platforms.hlw;

import com.pelverex.ai.jobs.AppRunner;

import com.melnovel.melnovel.Melnovel;
import com.melnovel.melnovel.core.models.AdvertisementData;
import com.melnovel.melnovel.protocols.ble.BleDevice;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The ECG recorder's serial: the 15 bytes after the first 0xFF of its manufacturer data. */
@RunWith(AppRunner.class)
public class DecodeHlwTest {

    @Test(expected = IllegalArgumentException.class)
    public void aMarkerWithFewerThanFifteenBytesAfterItIsRejected() {
        Melnovel.getSingle().context = RuntimeEnvironment.getApplication();
        // 0xFF at index 1 of 16 bytes leaves only 14 bytes after it
        byte[] manufacturerData = new byte[16];
        manufacturerData[1] = (byte) 0xFF;
        DecodeHlw decoder = new DecodeHlw();
        decoder.device = new BleDevice((android.bluetooth.BluetoothDevice) null,
                new AdvertisementData(Map.of("kCBAdvDataManufacturerData", manufacturerData)));
        decoder.getCommandHandler();
    }
}
