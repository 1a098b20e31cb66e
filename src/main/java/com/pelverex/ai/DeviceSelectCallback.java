/*
 * Receives BLE events for a device picked on the device select screen. Both connection and service
 * discovery store the device as the app's control device. Discovery also lets the activity detect
 * the equipment kind from the services, then continues on the UI thread according to that kind.
 * Errors are logged and reported through a TaskRunnable on the UI thread, while received data,
 * disconnects and write results are only logged.
 */
package com.pelverex.ai;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.pelverex.ai.service.App;
import com.pelverex.ai.service.BleCallback;
import com.pelverex.ai.service.BleConnectionManager;

import java.util.List;

public final class DeviceSelectCallback implements BleCallback {
    public final DeviceSelectActivity activity;
    public final BluetoothDevice device;
    /**
     * Passed on to DispatchRunnable when equipment kind 9 is detected.
     */
    public final BleConnectionManager serviceHandler;

    public DeviceSelectCallback(BluetoothDevice device, DeviceSelectActivity activity, BleConnectionManager serviceHandler) {
        this.activity = activity;
        this.device = device;
        this.serviceHandler = serviceHandler;
    }

    @Override // com.pelverex.ai.service.BleCallback
    public final void onConnected() {
        Log.d("DeviceSelectActivity", "蓝牙连接成功，开始发现服务...");
        App.getInstance().setControlBluetoothDevice(this.device);
    }

    @Override // com.pelverex.ai.service.BleCallback
    public final void onDataReceived(byte[] data) {
        StringBuilder builder = new StringBuilder();
        builder.append("收到数据，长度: ");
        builder.append(data.length);
        Log.d("DeviceSelectActivity", builder.toString());
    }

    @Override // com.pelverex.ai.service.BleCallback
    public final void onDisconnected() {
        Log.d("DeviceSelectActivity", "蓝牙连接断开");
    }

    @Override // com.pelverex.ai.service.BleCallback
    public final void onError(String message) {
        Log.e("DeviceSelectActivity", "连接错误: " + message);
        // The report goes through runOnUiThread, so it runs on the UI thread no matter which
        // thread invokes this callback.
        TaskRunnable errorTask = new TaskRunnable(this, 4, message);
        this.activity.runOnUiThread(errorTask);
    }

    @Override // com.pelverex.ai.service.BleCallback
    public final void onServicesDiscovered(List services) {
        DeviceSelectActivity selectActivity = this.activity;
        // During a reconnect after a handoff, the flag is cleared and this one discovery is
        // ignored, so detection and its follow-up run only for a fresh connection.
        if (selectActivity.reconnectingBleAfterHandoff) {
            selectActivity.reconnectingBleAfterHandoff = false;
            Log.d("DeviceSelectActivity", "2b: BLE 已恢复，忽略服务发现回调");
            return;
        }
        Log.d("DeviceSelectActivity", "服务发现完成，开始检测设备类型");
        App.getInstance().setControlBluetoothDevice(this.device);
        // Detection must run before the kind is read, because the branches below depend on the
        // value it stores in App.
        selectActivity.detectEquipmentKind(services, this.device);
        int equipmentKind = App.getInstance().getEquipmentKind();
        // Kind 9 goes to DispatchRunnable, and kinds -1, 2 and 8 go to TaskRunnable code 5. Any
        // other kind gets no follow-up here.
        if (equipmentKind == 9) {
            selectActivity.runOnUiThread(new DispatchRunnable(0, this, this.serviceHandler, this.device));
        } else if (equipmentKind == -1 || equipmentKind == 2 || equipmentKind == 8) {
            selectActivity.runOnUiThread(new TaskRunnable(this, 5, this.device));
        }
    }

    @Override // com.pelverex.ai.service.BleCallback
    public final void onWriteComplete(BluetoothGattCharacteristic characteristic, boolean success) {
        StringBuilder builder = new StringBuilder();
        builder.append("特征值写入结果: ");
        builder.append(characteristic.getUuid());
        String resultText;
        if (success) {
            resultText = " -> 成功";
        } else {
            resultText = " -> 失败";
        }
        builder.append(resultText);
        Log.d("DeviceSelectActivity", builder.toString());
    }
}
