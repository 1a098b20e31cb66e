/*
 * Decoder of the Tmd platform. PlatformTmd points its one shared instance at each incoming frame;
 * the serial reader builds one per frame. The measurement state machine is reached through state.
 */
package com.melnovel.melnovel.platforms.tmd;

import base.DecodeBase;

import com.melnovel.melnovel.core.abstracts.Device;
import com.melnovel.melnovel.core.interfaces.DecodeInterface;
import com.melnovel.melnovel.platforms.mz.StateDecode;
import com.melnovel.melnovel.protocols.ble.BleDevice;

import java.util.HashMap;

public class DecodeTmd extends DecodeBase {

    /** 测量状态机 */
    public final StateDecode state = new StateDecode(false);
    /** 串口来源的设备 (不是 BleDevice 时) */
    public Device source;

    public DecodeTmd() {
    }

    public DecodeTmd(Device device, byte[] cache) {
        if (device instanceof BleDevice) {
            this.device = (BleDevice) device;
        }
        this.source = device;
        this.cache = cache;
    }

    /** 解析当前帧, 结果交给回调 */
    public final void alpha(DecodeInterface callback) {
        decode(callback);
    }

    /** 把解出的值记入结果表, 再把结果表交给后续回调 */
    public final void complete(HashMap map, DecodeInterface callback, Object value) {
        map.put("check_data", value);
        if (callback != null) {
            callback.onDecode(map);
        }
    }
}
