/*
 * The two BLE write modes: with response and without response.
 */
package cn.galvilio.icdevicemanager;

public enum BleWriteDataType {
    ICOPBleWriteDataTypeWriteWithResponse,
    ICOPBleWriteDataTypeWriteWithoutResponse
}
