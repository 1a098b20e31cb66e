/*
 * Receives the removed BleDevice2 together with a RemoveDeviceCallBackCode result.
 */
package icdevice;

import icinfo.BleDevice2;

public interface RemoveDeviceCallback {
    void onCallBack(BleDevice2 bleDevice, RemoveDeviceCallBackCode code);
}
