package com.pelverex.ai.service;

import static org.junit.Assert.assertEquals;

import com.pelverex.ai.jobs.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The screen earphone's info frame: cmd 00 00 payload, a printable client id or else a MAC. */
@RunWith(AppRunner.class)
public class ScreenEarphoneManagerTest {

    @Test
    public void infoFrameWithABinaryPayloadGivesTheMacAfterTheHeader() {
        ScreenEarphoneManager manager = new ScreenEarphoneManager(null);
        manager.onDeviceData(new byte[]{0x10, 0, 0, (byte) 0xA4, (byte) 0xC1, 0x38, 0x00, 0x00, 0x19, 0, 0});
        assertEquals("A4:C1:38:00:00:19", manager.mac);
    }
}
