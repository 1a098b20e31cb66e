/*
 * Describes the GATT layout the platform expects: one service holding a write_nores characteristic
 * and a second service holding a notify characteristic.
 */
package com.melnovel.melnovel.platforms.xm;

import base.ServiceUdid;

import com.melnovel.melnovel.core.models.BleService;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class ServiceXm extends ServiceUdid {
    /**
     * Built once per instance as a fixed-size list, which getServices returns as is.
     */
    public final List services = Arrays.asList(new BleService(UUID.fromString("00000000-0000-0000-0000-000000000001"), Arrays.asList(new BleService.BleCharacteristic("", UUID.fromString("00000000-0000-0000-0000-000000000002"), Arrays.asList(BleService.BleCharacteristicPt.write_nores), true))), new BleService(UUID.fromString("00000000-0000-0000-0000-000000000003"), Arrays.asList(new BleService.BleCharacteristic("用于App接收 Notify 数据", UUID.fromString("00000000-0000-0000-0000-000000000004"), Arrays.asList(BleService.BleCharacteristicPt.notify)))));

    @Override
    public final List getServices() {
        return this.services;
    }
}
