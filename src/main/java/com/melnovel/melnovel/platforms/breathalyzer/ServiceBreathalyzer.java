/*
 * Describes the GATT layout the breathalyzer platform returns from getServiceUdid: service FFF0
 * with FFF2 for writes without response and FFF1 for notifications.
 */
package com.melnovel.melnovel.platforms.breathalyzer;

import base.ServiceUdid;

import com.melnovel.melnovel.core.models.BleService;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class ServiceBreathalyzer extends ServiceUdid {
    public final List<BleService> services = Arrays.asList(
            new BleService(UUID.fromString("0000FFF0-0000-1000-8000-00805F9B34FB"), Arrays.asList(
                    new BleService.BleCharacteristic("写入服务", UUID.fromString("0000FFF2-0000-1000-8000-00805F9B34FB"), Arrays.asList(
                            BleService.BleCharacteristicPt.write_nores
                    ), true),
                    new BleService.BleCharacteristic("通知服务", UUID.fromString("0000FFF1-0000-1000-8000-00805F9B34FB"), Arrays.asList(
                            BleService.BleCharacteristicPt.notify
                    ))
            ))
    );

    /**
     * Returns the same fixed-size list on every call.
     */
    @Override
    public List<BleService> getServices() {
        return services;
    }

}
