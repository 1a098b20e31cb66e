/*
 * Callback that turns a decoded check value into a test-history notification. It stores the value
 * under check_data in a map it shares with its creator, then publishes that map as a one-element
 * list with the decoder's current device.
 */
package com.melnovel.melnovel.platforms.tmd;

import com.melnovel.melnovel.Notify;
import com.melnovel.melnovel.core.abstracts.Device;
import com.melnovel.melnovel.core.enums.NotifyType;
import com.melnovel.melnovel.core.interfaces.DecodeInterface;
import com.melnovel.melnovel.core.models.NotifyResp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class DecodeTmd$1 implements DecodeInterface {
    public final DecodeTmd tmd;
    public final HashMap map;

    public DecodeTmd$1(DecodeTmd tmd, HashMap map) {
        this.tmd = tmd;
        this.map = map;
    }

    @Override
    public final void onDecode(Object object) {
        // This changes the map passed to the constructor, so the creator's map also gains
        // check_data; a second call overwrites it.
        this.map.put("check_data", object);
        Device device = this.tmd.device;
        List list = Arrays.asList(new Map[]{this.map});
        NotifyResp.BleHistoryData data = new NotifyResp.BleHistoryData<>(device, list);
        NotifyResp resp = new NotifyResp<>(true, "获取成功", NotifyType.testHistory, data);
        Notify.getSingle().onNext(resp);
    }
}
