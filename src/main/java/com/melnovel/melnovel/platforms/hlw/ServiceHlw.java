/*
 * Lists the BLE services and characteristics the Hlw device uses: a custom service whose single
 * characteristic takes commands written without response, and the standard Battery Service
 * (0x180F) whose Battery Level characteristic (0x2A19) can be read and subscribed to.
 */
package com.melnovel.melnovel.platforms.hlw;

import base.ServiceUdid;

import com.melnovel.melnovel.core.models.BleService;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public final class ServiceHlw extends ServiceUdid {
    public static final ServiceHlw instance = new ServiceHlw();

    public final List<BleService> services;

    private ServiceHlw() {
        services = Arrays.asList(new BleService(UUID.fromString("01FF0100-BA5E-F4EE-5CA1-EB1E5E4B1CE1"), Arrays.asList(new BleService.BleCharacteristic("用于App发送命令", UUID.fromString("01FF0101-BA5E-F4EE-5CA1-EB1E5E4B1CE1"), Arrays.asList(BleService.BleCharacteristicPt.write_nores), true))), new BleService(UUID.fromString("0000180F-0000-1000-8000-00805F9B34FB"), Arrays.asList(new BleService.BleCharacteristic("读取&订阅通知", UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB"), Arrays.asList(BleService.BleCharacteristicPt.read, BleService.BleCharacteristicPt.notify)))));
    }

    @Override
    public final List<BleService> getServices() {
        return this.services;
    }
}
