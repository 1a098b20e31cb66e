package com.melnovel.melnovel.platforms.hlw;

import static org.junit.Assert.assertEquals;

import com.pelverex.ai.jobs.AppRunner;

import com.melnovel.melnovel.Melnovel;
import com.melnovel.melnovel.core.models.AdvertisementData;
import com.melnovel.melnovel.core.models.ParmsModel;
import com.melnovel.melnovel.protocols.ble.BleDevice;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The ECG recorder's serial: the 15 bytes after the first 0xFF of its manufacturer data; and the
 * recording mode that a start gives the handler of its live frames.
 */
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

    @Test
    public void aDayLongStartAfterNotificationsGivesTheLiveObserverItsMode() {
        Melnovel.getSingle().context = RuntimeEnvironment.getApplication();
        byte[] manufacturerData = new byte[16];
        manufacturerData[0] = (byte) 0xFF;
        BleDevice device = new BleDevice((android.bluetooth.BluetoothDevice) null,
                new AdvertisementData(Map.of("kCBAdvDataManufacturerData", manufacturerData)));
        PlatformHlw platform = PlatformHlw.instance;
        platform.getDecodeCmd(device, null, new byte[]{0x5B});
        ParmsModel day = new ParmsModel();
        day.time = 86400;
        platform.commands.get(0).customAction.send(device, day);
        assertEquals(5, platform.decoder.commandHandler.observer.mode);
    }
}
