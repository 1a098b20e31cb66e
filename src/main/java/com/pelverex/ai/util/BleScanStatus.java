/*
 * Outcome values for a BLE scan request; callers compare against the three constants.
 */
package com.pelverex.ai.util;

/**
 * 蓝牙扫描状态
 */
public enum BleScanStatus {
    OK, PERMISSION_MISSING, BLUETOOTH_OFF
}
