/*
 * Packs many small jobs for the device-connection screen into one Runnable, with an integer action
 * choosing the job, so the activity can post them to its main handler or run them on the UI
 * thread. Each case reads or writes the activity's shared fields (reconnecting, pendingScan,
 * addingDevice, clearing, the bonded-device map) and calls its scan, dialog and permission
 * methods. The effect of a job therefore depends on when it runs in the scan lifecycle. Action 9
 * hops to 12, and 12 may schedule 13 two seconds later, giving the control-channel scan one retry
 * before it gives up.
 */
package com.pelverex.ai;

import android.bluetooth.BluetoothDevice;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.pelverex.ai.service.App;
import com.pelverex.ai.service.BleConnectionManager;
import com.pelverex.ai.util.AppUtils;

import app.adapter.AttachmentInfo;
import app.adapter.MultiTypeAdapter;

import quantity.PermissionRequester;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class ConnectDeviceRunnable implements Runnable {
    /**
     * Selects the branch in run(): values 0 to 16 have their own cases, and any other value falls
     * to the default, which restarts a full search.
     */
    public final int action;
    public final ConnectDeviceActivity activity;

    public ConnectDeviceRunnable(ConnectDeviceActivity connectDeviceActivity, int i) {
        this.action = i;
        this.activity = connectDeviceActivity;
    }

    @Override
    public final void run() {
        int i = this.action;
        ConnectDeviceActivity connectDeviceActivity = this.activity;
        switch (i) {
            case 0: {
                UUID serviceUuid = ConnectDeviceActivity.melnovelServiceUuid;
                connectDeviceActivity.stopScanAnimation();
                // Case 0 is the denied-Bluetooth-permission path: it stops the animation, shows a
                // toast saying devices can't be searched, and closes the screen.
                Toast.makeText(connectDeviceActivity, "未授权蓝牙权限，无法搜索设备", Toast.LENGTH_SHORT).show();
                connectDeviceActivity.finish();
                return;
            }
            case 1: {
                UUID serviceUuid = ConnectDeviceActivity.melnovelServiceUuid;
                connectDeviceActivity.getClass();
                // Case 1 rebuilds the list from bondedDevicesByAddress. Each entry maps the
                // address to url, a label built from addressNameMap and the device to name, and
                // the recorded RSSI to size. For example, an address with no entry in
                // pairedRssiByAddress gets size -99.
                ArrayList arrayList = new ArrayList();
                LinkedHashMap linkedHashMap = connectDeviceActivity.bondedDevicesByAddress;
                for (Map.Entry entry : (Set<Map.Entry>) linkedHashMap.entrySet()) {
                    String address = (String) entry.getKey();
                    BluetoothDevice bluetoothDevice = (BluetoothDevice) entry.getValue();
                    AttachmentInfo attachmentInfo = new AttachmentInfo();
                    attachmentInfo.url = address;
                    attachmentInfo.name = connectDeviceActivity.getDeviceLabel((String) connectDeviceActivity.addressNameMap.get(address), bluetoothDevice);
                    Integer rssi = (Integer) connectDeviceActivity.pairedRssiByAddress.get(address);
                    attachmentInfo.size = rssi == null ? -99 : rssi.intValue();
                    arrayList.add(attachmentInfo);
                }
                MultiTypeAdapter multiTypeAdapter = connectDeviceActivity.searchResultAdapter;
                ArrayList items = multiTypeAdapter.items;
                // The adapter's own items list is cleared and refilled in place rather than
                // replaced, and the adapter is notified afterwards.
                items.clear();
                items.addAll(arrayList);
                multiTypeAdapter.notifyDataSetChanged();
                // The hint is hidden only when at least one device is listed and either clearing
                // is set or location is on. This is the same test that makes case 16 skip showing
                // the hint, so the two agree.
                if (!linkedHashMap.isEmpty() && (connectDeviceActivity.clearing || AppUtils.isLocationEnabled(connectDeviceActivity))) {
                    View view = connectDeviceActivity.hintLayout;
                    if (view != null) {
                        view.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                return;
            }
            case 2: {
                UUID serviceUuid = ConnectDeviceActivity.melnovelServiceUuid;
                connectDeviceActivity.checkPermissionsAndStart();
                return;
            }
            case 3: {
                UUID serviceUuid = ConnectDeviceActivity.melnovelServiceUuid;
                connectDeviceActivity.getClass();
                Toast.makeText(connectDeviceActivity, "需要同意隐私政策才能使用此功能", Toast.LENGTH_SHORT).show();
                connectDeviceActivity.finish();
                return;
            }
            case 4: {
                UUID serviceUuid = ConnectDeviceActivity.melnovelServiceUuid;
                connectDeviceActivity.getClass();
                // Asks for microphone access with request code 2002, which is the code the
                // permission result comes back with.
                PermissionRequester.request(connectDeviceActivity, new String[]{"android.permission.RECORD_AUDIO"}, 2002);
                return;
            }
            case 5:
                // Case 5 sets the microphone flag before re-running the checks, so
                // checkPermissionsAndStart sees the grant and does not ask again.
                connectDeviceActivity.microphonePermissionGranted = true;
                connectDeviceActivity.checkPermissionsAndStart();
                return;
            case 6:
                connectDeviceActivity.finish();
                return;
            case 7: {
                UUID serviceUuid = ConnectDeviceActivity.melnovelServiceUuid;
                connectDeviceActivity.startClassicScan();
                return;
            }
            case 8:
                // Cases 8, 10 and 11 differ only in their message. They clear reconnecting and
                // dismiss the loading dialog so a later reconnect is not blocked, then show a long
                // toast.
                connectDeviceActivity.reconnecting = false;
                connectDeviceActivity.dismissLoadingDialog();
                Toast.makeText(connectDeviceActivity, "重连超时，请确保设备已开启并在附近", Toast.LENGTH_LONG).show();
                return;
            case 9: {
                UUID serviceUuid = ConnectDeviceActivity.melnovelServiceUuid;
                connectDeviceActivity.getClass();
                // Case 9 does no work itself; it reposts action 12 onto the UI thread.
                connectDeviceActivity.runOnUiThread(new ConnectDeviceRunnable(connectDeviceActivity, 12));
                return;
            }
            case 10:
                connectDeviceActivity.reconnecting = false;
                connectDeviceActivity.dismissLoadingDialog();
                Toast.makeText(connectDeviceActivity, "重连超时，请确保设备已开启并在附近", Toast.LENGTH_LONG).show();
                return;
            case 11:
                connectDeviceActivity.reconnecting = false;
                connectDeviceActivity.dismissLoadingDialog();
                Toast.makeText(connectDeviceActivity, "连接超时，请确保设备已开启并在附近", Toast.LENGTH_LONG).show();
                return;
            case 12:
                // Case 12 acts only while a reconnect to eyeMassagerDevice is still under way;
                // otherwise the timeout is stale and is ignored.
                if (connectDeviceActivity.reconnecting && connectDeviceActivity.eyeMassagerDevice != null) {
                    connectDeviceActivity.stopScanning();
                    // pendingScan marks the single retry. The first timeout sets it, shuts down
                    // and releases the shared BLE manager, and schedules action 13 after 2000 ms.
                    // A second timeout finds it already true and gives up.
                    if (!connectDeviceActivity.pendingScan) {
                        Log.d("ConnectDeviceActivity", "护眼仪控制通道扫描超时，断开旧GATT后重试一次");
                        connectDeviceActivity.pendingScan = true;
                        BleConnectionManager bleConnectionManager = App.getInstance().getBleConnectionManager();
                        if (bleConnectionManager != null) {
                            bleConnectionManager.shutdown();
                            bleConnectionManager.release();
                        }
                        connectDeviceActivity.mainHandler.postDelayed(new ConnectDeviceRunnable(connectDeviceActivity, 13), 2000L);
                        return;
                    }
                    Log.d("ConnectDeviceActivity", "护眼仪控制通道重试扫描仍超时，放弃连接");
                    // Giving up resets both flags and the massager state, so the next attempt
                    // starts with a fresh retry available.
                    connectDeviceActivity.reconnecting = false;
                    connectDeviceActivity.pendingScan = false;
                    connectDeviceActivity.dismissLoadingDialog();
                    connectDeviceActivity.resetEyeMassagerState();
                    Toast.makeText(connectDeviceActivity, "未搜索到护眼仪控制通道，请先点亮设备后重试", Toast.LENGTH_LONG).show();
                    return;
                }
                return;
            case 13:
                // Re-checks the same condition as case 12, because the reconnect may have ended
                // during the 2 s delay.
                if (connectDeviceActivity.reconnecting && connectDeviceActivity.eyeMassagerDevice != null) {
                    connectDeviceActivity.startClassicScan();
                    return;
                }
                return;
            case 14:
                // Posted work can outlive the screen, so case 14 does nothing unless a device is
                // being added and the activity is neither finishing nor destroyed.
                if (!connectDeviceActivity.addingDevice || connectDeviceActivity.isFinishing() || connectDeviceActivity.isDestroyed()) {
                    return;
                }
                // Order matters: the old scan stops and the lists clear before the animation
                // starts, and the timeout is armed before the new search begins.
                connectDeviceActivity.stopScanning();
                connectDeviceActivity.clearDeviceLists();
                connectDeviceActivity.playScanAnimation();
                connectDeviceActivity.startScanTimeout();
                connectDeviceActivity.startBluetoothSearch();
                return;
            case 15:
                connectDeviceActivity.restoringBle = false;
                return;
            case 16:
                // Case 16 is the scan timeout firing; clearing scanTimeoutTask first records that
                // no timeout is pending any more.
                connectDeviceActivity.scanTimeoutTask = null;
                if (!connectDeviceActivity.addingDevice || connectDeviceActivity.reconnecting || connectDeviceActivity.classicScanner == null) {
                    return;
                }
                // When devices were found and location is not a problem, the hint stays hidden.
                if (!connectDeviceActivity.bondedDevicesByAddress.isEmpty() && (connectDeviceActivity.clearing || AppUtils.isLocationEnabled(connectDeviceActivity))) {
                    return;
                }
                // With location off and clearing not set, the tip blames location and the button
                // offers to turn it on. Otherwise the tip asks the user to power on the device and
                // move it closer, and the button offers a new search.
                if (!connectDeviceActivity.clearing && !AppUtils.isLocationEnabled(connectDeviceActivity)) {
                    connectDeviceActivity.tipText.setText("手机定位已关闭，部分机型会暂停蓝牙搜索");
                    connectDeviceActivity.helpButton.setText("打开定位");
                    connectDeviceActivity.locationDisabled = true;
                } else {
                    connectDeviceActivity.tipText.setText("还没搜索到设备，请确认设备已开机并靠近手机");
                    connectDeviceActivity.helpButton.setText("重新搜索");
                    connectDeviceActivity.locationDisabled = false;
                }
                connectDeviceActivity.hintLayout.setVisibility(View.VISIBLE);
                return;
            default: {
                UUID serviceUuid = ConnectDeviceActivity.melnovelServiceUuid;
                // The default action repeats case 14's restart sequence but without its
                // adding-device and lifecycle guards.
                connectDeviceActivity.stopScanning();
                connectDeviceActivity.clearDeviceLists();
                connectDeviceActivity.playScanAnimation();
                connectDeviceActivity.startScanTimeout();
                connectDeviceActivity.startBluetoothSearch();
                return;
            }
        }
    }
}
