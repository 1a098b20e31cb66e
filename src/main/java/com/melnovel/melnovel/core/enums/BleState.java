/*
 * Whether the phone's Bluetooth is on or off, as BleStateReceiver reports it.
 */
package com.melnovel.melnovel.core.enums;

/**
 * 手机蓝牙开关状态
 */
public enum BleState {
    on, off
}
