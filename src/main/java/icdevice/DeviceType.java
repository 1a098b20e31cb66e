/*
 * Device categories, from an unknown default through several scale kinds, a ruler, a balance, Skip
 * and HR.
 */
package icdevice;

public enum DeviceType {
    ICDeviceTypeUnKnown,
    ICDeviceTypeWeightScale,
    ICDeviceTypeFatScale,
    ICDeviceTypeFatScaleWithTemperature,
    ICDeviceTypeKitchenScale,
    ICDeviceTypeRuler,
    ICDeviceTypeBalance,
    ICDeviceTypeSkip,
    ICDeviceTypeHR
}
