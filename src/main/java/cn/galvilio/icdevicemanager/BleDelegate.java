/*
 * Marker interface with no methods; BaseBleManager keeps one as its delegate.
 */
package cn.galvilio.icdevicemanager;

public interface BleDelegate extends a_2 {
}
