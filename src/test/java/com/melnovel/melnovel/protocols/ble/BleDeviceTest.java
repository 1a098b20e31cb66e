package com.melnovel.melnovel.protocols.ble;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.pelverex.ai.jobs.AppRunner;

import com.melnovel.melnovel.Melnovel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** A device read back from its JSON, where it is looked up again by its MAC. */
@RunWith(AppRunner.class)
public class BleDeviceTest {

    @Test(expected = JsonSyntaxException.class)
    public void aDeviceWhoseMacNamesNoDeviceIsNotRead() {
        Melnovel.getSingle().context = RuntimeEnvironment.getApplication();
        new Gson().fromJson("{\"model\":\"Y911\",\"mac\":\"A4:C1:38\",\"advertisementData\":{\"kCBAdvDataLocalName\":\"Y911\"}}",
                BleDevice.class);
    }
}
