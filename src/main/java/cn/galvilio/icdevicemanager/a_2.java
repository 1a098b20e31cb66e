/*
 * Project BLE delegate type of the device-manager SDK: what the bridge hands the BLE layer to
 * report scan, connection and data events to (BleDelegate, BleHandler).
 */
package cn.galvilio.icdevicemanager;

public interface a_2 {
}
