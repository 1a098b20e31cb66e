/*
 * Receives the added BleDevice2 together with an AddDeviceCallBackCode result.
 */
package icdevice;

import icinfo.BleDevice2;

public interface AddDeviceCallback {
    void onCallBack(BleDevice2 bleDevice, AddDeviceCallBackCode code);
}
