/*
 * Describes the single GATT service the platform exposes: one service with one characteristic used
 * both for write-without-response commands and for notifications.
 */
package com.melnovel.melnovel.platforms.mz;

import base.ServiceUdid;

import com.melnovel.melnovel.core.models.BleService;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class ServiceMz extends ServiceUdid {
  /**
   * Both UUIDs use the Bluetooth base UUID form, with the 16-bit short IDs FFE0 for the service
   * and FFE1 for the characteristic.
   */
  public final List<BleService> services = Arrays.asList(new BleService(UUID.fromString("0000FFE0-0000-1000-8000-00805F9B34FB"), Arrays.asList(new BleService.BleCharacteristic("用于App发送命令", UUID.fromString("0000ffe1-0000-1000-8000-00805F9B34FB"), Arrays.asList(BleService.BleCharacteristicPt.write_nores, BleService.BleCharacteristicPt.notify), true))));

  @Override
  public final List<BleService> getServices() {
    return services;
  }
}
