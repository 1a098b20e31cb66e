/*
 * Result codes passed to RemoveDeviceCallback: success, or failure because not initialised,
 * absent, or given bad parameters.
 */
package icdevice;

public enum RemoveDeviceCallBackCode {
    ICRemoveDeviceCallBackCodeSuccess,
    ICRemoveDeviceCallBackCodeFailedAndSDKNotInit,
    ICRemoveDeviceCallBackCodeFailedAndNotExist,
    ICRemoveDeviceCallBackCodeFailedAndDeviceParamError,
}
