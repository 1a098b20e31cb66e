/*
 * Project write-result callback type of the device-manager SDK's BLE layer: what a caller of
 * writeData may pass; the bridge reports the write's outcome through its delegate instead.
 */
package cn.galvilio.icdevicemanager;

public interface WriteResultCallback {
}
