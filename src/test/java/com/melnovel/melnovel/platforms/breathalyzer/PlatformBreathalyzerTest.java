package com.melnovel.melnovel.platforms.breathalyzer;

import com.pelverex.ai.jobs.AppRunner;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import app.dispatch.TaskDispatcher;

import com.melnovel.melnovel.Melnovel;
import com.melnovel.melnovel.Notify;
import com.melnovel.melnovel.core.enums.CmdType;
import com.melnovel.melnovel.core.models.KV;
import com.melnovel.melnovel.core.models.NotifyResp;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * The breathalyzer's frame: FA 1A, the whole frame's length, the payload, two CRC bytes. A result
 * payload is 07, the reading as two bytes (high first) and the unit code.
 */
@RunWith(AppRunner.class)
@Config(application = Application.class,
        shadows = {PlatformBreathalyzerTest.NoXmPlatform.class, PlatformBreathalyzerTest.NoNativeLibrary.class},
        instrumentedPackages = {"com.melnovel.melnovel.platforms.xm.PlatformXm", "com.melnovel.melnovel.Melnovel"})
public class PlatformBreathalyzerTest {

    /**
     * Loading a platform builds the registry of all platforms, and the Xm blood-pressure meter's
     * platform (service and command UUIDs given as "") fails to load; it stays unregistered here.
     */
    @Implements(className = "com.melnovel.melnovel.platforms.xm.PlatformXm")
    public static class NoXmPlatform {
        @Implementation
        protected static void __staticInitializer__() {
        }
    }

    /**
     * These shadows give the test a sandbox of its own, while the native stand-in can be loaded by
     * one sandbox only: the SDK object is made here without loading it (nothing here decodes
     * natively).
     */
    @Implements(className = "com.melnovel.melnovel.Melnovel")
    public static class NoNativeLibrary {
        @Implementation
        protected static void __staticInitializer__() {
            ReflectionHelpers.setStaticField(Melnovel.class, "INSTANCE", ReflectionHelpers.callConstructor(Melnovel.class));
        }
    }

    @Before
    public void setUp() {
        // PlatformYc's first construction hands the context to kotlin.reflect.d_2, a class
        // Robolectric leaves outside its sandbox (a loader clash), so its dispatcher is made here.
        Melnovel.getSingle().context = RuntimeEnvironment.getApplication();
        if (TaskDispatcher.instance == null) {
            TaskDispatcher.instance = new TaskDispatcher(6);
        }
    }

    @Test
    public void aResultFrameReportsTheWholeReadingAndItsUnit() {
        // reading 0x012C = 300, unit code 0x02 (percent BAC)
        byte[] frame = {(byte) 0xFA, 0x1A, 9, 7, 0x01, 0x2C, 0x02, 0x52, (byte) 0x81};
        PlatformBreathalyzer.INSTANCE.getDecodeCmd(null, null, frame);

        Notify notify = Notify.getSingle();
        NotifyResp.BleNotifyData data = (NotifyResp.BleNotifyData) notify.queue[(notify.tail - 1) & 1023].data;
        assertEquals(CmdType.result, data.step);
        Map<?, ?> map = (Map<?, ?>) data.data;
        assertEquals("300", map.get("value"));
        assertEquals("%BAC", ((KV) map.get("unit")).value);
    }
}
