/*
 * The BLE protocol a handler speaks to its devices.
 */
package cn.galvilio.icbleprotocol;

public class ICBleProtocol {
}
