/*
 * Result codes passed to AddDeviceCallback: one success value and three distinct failure reasons.
 */
package icdevice;

public enum AddDeviceCallBackCode {
    ICAddDeviceCallBackCodeSuccess,
    ICAddDeviceCallBackCodeFailedAndSDKNotInit,
    ICAddDeviceCallBackCodeFailedAndExist,
    ICAddDeviceCallBackCodeFailedAndDeviceParamError,
}
