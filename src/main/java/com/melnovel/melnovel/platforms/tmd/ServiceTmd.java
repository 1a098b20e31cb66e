/*
 * Describes the GATT layout the platform uses. A custom service carries a command-write, a notify
 * and a read characteristic, and the standard Device Information service carries manufacturer,
 * model and serial reads. The list is built once per instance, and services() always returns that
 * same list.
 */
package com.melnovel.melnovel.platforms.tmd;

import base.ServiceUdid;

import com.melnovel.melnovel.core.models.BleService;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * tmd 服务特征 定义
 */
class ServiceTmd extends ServiceUdid {

    public final List<BleService> bleServices;

    public ServiceTmd() {
        /**
         * 血压 服务特征
         */
        this.bleServices = Arrays.asList(
            new BleService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"), Arrays.asList(
                new BleService.BleCharacteristic("用于App发送命令", UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"), Arrays.asList(BleService.BleCharacteristicPt.write_nores), true),
                new BleService.BleCharacteristic("用于App接收 Notify 数据", UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb"), Arrays.asList(BleService.BleCharacteristicPt.notify)),
                new BleService.BleCharacteristic("用于App 获取 Raed 信息 数据", UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb"), Arrays.asList(BleService.BleCharacteristicPt.read))
            )),
            new BleService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"), Arrays.asList(
                new BleService.BleCharacteristic("设备制造商的信息", UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb"), Arrays.asList(BleService.BleCharacteristicPt.read)),
                new BleService.BleCharacteristic("设备型号信息", UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb"), Arrays.asList(BleService.BleCharacteristicPt.read)),
                new BleService.BleCharacteristic("序列号信息", UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb"), Arrays.asList(BleService.BleCharacteristicPt.read))
            ))
        );
    }

    @Override
    public final List<BleService> getServices() {
        return this.bleServices;
    }


}
