/*
 * Maps a device model to the Platforms singleton that supplies its BleInterface, CheckSign,
 * ServiceUdid and per-packet DecodeBase. The table is filled once in the static initializer and
 * then frozen. getPlatform parses the device's model name with DeviceNameParser and looks it up,
 * falling back to PlatformTmd.instance for any model not listed.
 */
package com.melnovel.melnovel.core.abstracts;

import com.pelverex.ai.service.AddressManager;
import base.CheckSign;
import base.DecodeBase;
import base.ServiceUdid;

import android.bluetooth.BluetoothGattCharacteristic;

import com.melnovel.melnovel.core.tools.DeviceNameParser;
import com.melnovel.melnovel.platforms.breathalyzer.PlatformBreathalyzer;
import com.melnovel.melnovel.platforms.hlw.PlatformHlw;
import com.melnovel.melnovel.platforms.inyoung.PlatformInYoung;
import com.melnovel.melnovel.platforms.ld.PlatformLd;
import com.melnovel.melnovel.platforms.pelmetix.PlatformPelmetix;
import com.melnovel.melnovel.platforms.mz.PlatformMz;
import com.melnovel.melnovel.platforms.tmd.PlatformTmd;
import com.melnovel.melnovel.platforms.welland.PlatformWl;
import com.melnovel.melnovel.platforms.xm.PlatformXm;
import com.melnovel.melnovel.platforms.yucheng.PlatformYc;
import com.melnovel.melnovel.protocols.ble.BleDevice;

import ble.BleInterface;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class Platforms {
    /** 设备平台简写 */
    abstract public String sortName();

    abstract public BleInterface getBleInterface();

    abstract public CheckSign getCheckSign();

    abstract public ServiceUdid getServiceUdid();

    abstract public DecodeBase getDecodeCmd(BleDevice device, BluetoothGattCharacteristic characteristic, byte[] bytes);

    /**
     * Public and not set here; it stays null until some other code assigns it.
     */
    public AddressManager ack;

    /**
     * Keyed by the model string that DeviceNameParser.parseModel yields; it is read-only after
     * class initialization, so put throws UnsupportedOperationException.
     */
    public static final Map<String, Platforms> modelMap;

    // 初始化所有映射（统一在此修改即可）
    static {
        // Capacity 64 leaves room over the 36 keys registered below.
        HashMap<String, Platforms> map = new HashMap<String, Platforms>(64);

        register(map, PlatformYc.instance, "M3", "T9", "M5", "T20");
        register(map, PlatformWl.engine, "E263", "E22017");
        register(map, PlatformTmd.instance, "Y906", "Y911", "Y916", "Y917", "Y163D", "Y610B", "Y623B",
                "GLM", "M10", "ET28L", "Y921", "YC01", "Y920", "YS2", "912M", "163D", "YMZ02", "Y810");
        register(map, PlatformHlw.instance, "E5200YC", "E5100YC", "E5200YA", "E5100YD1");
        register(map, PlatformPelmetix.INSTANCE, "pelmetix");
        register(map, PlatformMz.instance, "MIWD", "YMZ01");
        register(map, PlatformBreathalyzer.INSTANCE, "ATSF", "EATSF");
        register(map, PlatformLd.INSTANCE, "USeed");
        register(map, PlatformXm.INSTANCE, "WBP");
        register(map, PlatformInYoung.instance, "Inyoung");

        modelMap = Collections.unmodifiableMap(map);
    }

    // 批量注册方法
    public static void register(HashMap<String, Platforms> map, Platforms plat, String... keys) {
        // A key registered twice keeps the last platform, because put overwrites. Calling this
        // after startup cannot change modelMap, since it only writes into the map it is given.
        for (String k : keys) {
            map.put(k, plat);
        }
    }

    public static Platforms getPlatform(Device device) {
        final String model = DeviceNameParser.parse(device.getModel());
        Platforms result = modelMap.get(model);
        // A model with no entry falls back to PlatformTmd.instance instead of null.
        return result == null ? PlatformTmd.instance : result;
    }
}
