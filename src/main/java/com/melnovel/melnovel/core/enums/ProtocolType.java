/*
 * How the app talks to a device: BLE, serial port, WiFi or camera.
 */
package com.melnovel.melnovel.core.enums;

/**
 * 设备通讯方式
 */
public enum ProtocolType {
    ble, serial, wifi, camera
}
