/*
 * Bridges BLE connection events to one of two activities, chosen by variant, and on service
 * discovery works out which kind of device is attached. Discovered service UUIDs are matched
 * against the activity's static UUIDs, and the selected device's name is also checked. The
 * resulting kind is stored in the App singleton, together with a matching manager for humidifier,
 * recorder or eye-massager devices. The connection is then added to the activity's device history,
 * and a TaskRunnable is posted to the UI thread. Disconnects and terminal errors are also handed
 * to the UI thread as runnables, while data and write events are not acted on.
 */
package com.pelverex.ai;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import app.receiver.TaskRunnable;

import com.baidu.mapapi.map.f_2;
import com.pelverex.ai.model.DeviceHistoryItem;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.BleCallback;
import com.pelverex.ai.service.BleConnectionManager;
import com.pelverex.ai.service.ConnectionDiagnostics;
import com.pelverex.ai.service.EyeMassagerCommander;
import com.pelverex.ai.service.HumidifierGattHandler;
import com.pelverex.ai.service.RecorderDeviceManager;
import com.pelverex.ai.service.ScreenEarphoneManager;
import com.pelverex.ai.service.VoiceWakeGuard;
import com.pelverex.ai.util.AppUtils;

import java.util.List;
import java.util.UUID;

/**
 * One instance serves one connection attempt, and every callback branches on variant and casts
 * activity to the matching activity type, so variant and activity must agree or the cast throws
 * ClassCastException.
 */
public final class DeviceConnectCallback implements BleCallback {
    // 0 serves ConnectDeviceActivity, any other value DeviceActivity
    public final int variant;
    /**
     * Cast to ConnectDeviceActivity when variant is 0 and to DeviceActivity otherwise, in every
     * callback that touches the UI.
     */
    public final AppCompatActivity activity;
    /**
     * The connected peripheral; for kind 6 it becomes the control device, while the activity's
     * eyeMassagerDevice takes the selected slot.
     */
    public final BluetoothDevice device;
    /**
     * Recorded unchanged in the device history entry; it is not the kind derived from the
     * discovered services.
     */
    public final int deviceKind;
    /**
     * Handed on, with device, to the TaskRunnable posted after discovery.
     */
    public final BleConnectionManager bleManager;

    public DeviceConnectCallback(AppCompatActivity activity, BluetoothDevice device, int deviceKind, BleConnectionManager bleManager, int variant) {
        super();
        this.variant = variant;
        this.activity = activity;
        this.device = device;
        this.deviceKind = deviceKind;
        this.bleManager = bleManager;
    }

    @Override
    public void onConnected() {
        // Only logs here; all UI work waits for onServicesDiscovered.
        switch (variant) {
            case 0: {
                Log.d("ConnectDeviceActivity", "蓝牙连接成功，等待服务发现");
                return;
            }
            default: {
                Log.d("DeviceActivity", "蓝牙连接成功，等待服务发现");
                return;
            }
        }
    }

    @Override
    public void onServicesDiscovered(List discoveredServices) {
        List<BluetoothGattService> services = discoveredServices;
        switch (variant) {
            case 0: {
                ConnectDeviceActivity view = (ConnectDeviceActivity) this.activity;
                Log.d("ConnectDeviceActivity", "服务发现回调进入: services=" + services.size() + ", reconnecting=" + view.restoringBle);
                // restoringBle is a one-shot flag: when a restored connection rediscovers
                // services, the flag is cleared and classification, history and the UI task are
                // all skipped, so the next discovery is processed normally.
                if (view.restoringBle) {
                    view.restoringBle = false;
                    Log.d("ConnectDeviceActivity", "2b: BLE 已恢复，忽略服务发现回调");
                    return;
                }
                // Each flag records whether some discovered service UUID equals the matching
                // static UUID of the activity; every comparison is against service UUIDs,
                // including notifyCharacteristicUuid and controlCharacteristicUuid.
                boolean hasPrimary = false;
                boolean hasShared = false;
                boolean hasDevice = false;
                boolean hasNotify = false;
                boolean hasControl = false;
                boolean hasScan = false;
                boolean hasData = false;
                boolean hasEarphone = false;
                boolean hasScreenEarphone = false;
                for (BluetoothGattService service : services) {
                    UUID uuid = service.getUuid();
                    // Every service is logged with its characteristics and their property bits
                    // before any matching, which helps when a device ends up with an unexpected
                    // kind.
                    Log.d("ConnectDeviceActivity", "带屏耳机候选服务: " + uuid);
                    for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                        Log.d("ConnectDeviceActivity", "  特征值: " + c.getUuid() + ", properties=" + c.getProperties());
                    }
                    // All checks run for every service instead of as else-if, so one service list
                    // can set several flags; precedence is decided later.
                    if (uuid.equals(ConnectDeviceActivity.melnovelServiceUuid)) { hasPrimary = true; }
                    if (uuid.equals(ConnectDeviceActivity.deviceServiceUuid)) { hasDevice = true; }
                    if (uuid.equals(ConnectDeviceActivity.sharedServiceUuid)) { hasShared = true; }
                    if (uuid.equals(ConnectDeviceActivity.notifyCharacteristicUuid)) { hasNotify = true; }
                    if (uuid.equals(ConnectDeviceActivity.controlCharacteristicUuid)) { hasControl = true; }
                    if (uuid.equals(ConnectDeviceActivity.scanServiceUuid)) { hasScan = true; }
                    if (uuid.equals(ConnectDeviceActivity.dataServiceUuid)) { hasData = true; }
                    if (uuid.equals(ConnectDeviceActivity.earphoneServiceUuid)) { hasEarphone = true; }
                    if (ScreenEarphoneManager.isScreenEarphoneService(uuid)) { hasScreenEarphone = true; }
                }
                // When the control UUID is absent, any RecorderDeviceManager left in App from an
                // earlier connection is released and cleared, so a non-recorder device does not
                // keep using it.
                if (!hasControl) {
                    RecorderDeviceManager recorder = App.getInstance().getRecorderDeviceManager();
                    if (recorder != null) {
                        Log.d("ConnectDeviceActivity", "当前设备非录音笔，释放旧的 RecorderDeviceManager");
                        recorder.release();
                        App.getInstance().setRecorderDeviceManager(null);
                    }
                }
                // The name comes from the App's selected device, which may differ from
                // this.device, and feeds both the eye-massager name test and the prefix test.
                String name = view.getDeviceName(App.getInstance().getSelectedBluetoothDevice());
                String upper = name.trim().toUpperCase();
                boolean isEye = ConnectDeviceActivity.isEyeMassagerName(name);
                // The name is trimmed and upper-cased first, so " fsrkb_bt01" also matches the
                // prefix.
                boolean hasBeautyPrefix = upper.startsWith("FSRKB_BT");
                boolean isScanData = hasScan || hasData;
                // Branches are tried in a fixed order and the first hit wins: primary plus device
                // gives 2, shared 1, earphone 8, screen earphone 9, notify 3, control 4,
                // eye-massager name 6, then 7 or -1. For example, a list with both the shared and
                // the notify UUIDs yields 1, and no humidifier handler is created.
                int kind = 4;
                if (hasPrimary && hasDevice) {
                    kind = 2;
                } else if (hasShared) {
                    kind = 1;
                } else if (hasEarphone) {
                    kind = 8;
                } else if (hasScreenEarphone) {
                    kind = 9;
                } else if (hasNotify) {
                    // The humidifier handler is stored and asked for its status only when
                    // initCharacteristics accepts the services; on failure or an exception, kind
                    // is still 3 and no handler is stored.
                    try {
                        BleConnectionManager manager = App.getInstance().getBleConnectionManager();
                        HumidifierGattHandler humidifier = new HumidifierGattHandler(manager);
                        if (humidifier.initCharacteristics(services)) {
                            Log.d("ConnectDeviceActivity", "加湿器设备初始化成功");
                            App.getInstance().setHumidifierDeviceManager(humidifier);
                            humidifier.requestStatus();
                        } else {
                            Log.e("ConnectDeviceActivity", "加湿器设备初始化失败");
                        }
                    } catch (Exception e) {
                        f_2.t(e, new StringBuilder("初始化加湿器设备时出错: "), "ConnectDeviceActivity");
                    }
                    kind = 3;
                } else if (hasControl) {
                    try {
                        // Any previous recorder is released before the new one is built; the new
                        // manager is stored only if it accepts the services, yet kind stays 4
                        // either way.
                        RecorderDeviceManager oldMgr = App.getInstance().getRecorderDeviceManager();
                        if (oldMgr != null) {
                            oldMgr.release();
                            App.getInstance().setRecorderDeviceManager(null);
                        }
                        BleConnectionManager manager = App.getInstance().getBleConnectionManager();
                        RecorderDeviceManager recorder = new RecorderDeviceManager(manager);
                        if (recorder.onServicesDiscovered(services)) {
                            Log.d("ConnectDeviceActivity", "录音笔设备初始化成功");
                            App.getInstance().setRecorderDeviceManager(recorder);
                        } else {
                            Log.e("ConnectDeviceActivity", "录音笔设备初始化失败");
                        }
                    } catch (Exception e) {
                        f_2.t(e, new StringBuilder("初始化录音笔设备时出错: "), "ConnectDeviceActivity");
                    }
                    kind = 4;
                } else if (isEye) {
                    try {
                        BleConnectionManager manager = App.getInstance().getBleConnectionManager();
                        EyeMassagerCommander eye = new EyeMassagerCommander(manager);
                        if (eye.selectWriteCharacteristic(services)) {
                            Log.d("ConnectDeviceActivity", "护眼仪设备初始化成功");
                            App.getInstance().setEyeMassagerDeviceManager(eye);
                        } else {
                            Log.e("ConnectDeviceActivity", "护眼仪设备初始化失败");
                        }
                    } catch (Exception e) {
                        f_2.t(e, new StringBuilder("初始化护眼仪设备时出错: "), "ConnectDeviceActivity");
                    }
                    kind = 6;
                } else if (!hasBeautyPrefix && !isScanData) {
                    kind = -1;
                } else {
                    kind = 7;
                }
                // The kind is stored before VoiceWakeGuard and diagnostics are called, so both run
                // with the new value already in App.
                App.getInstance().setEquipmentKind(kind);
                VoiceWakeGuard.getInstance().evaluateAndApply();
                ConnectionDiagnostics.step("equipKind", "kind=" + App.getInstance().getEquipmentKind() + " services=" + services.size());
                BluetoothDevice targetDevice = this.device;
                int equipmentKind = App.getInstance().getEquipmentKind();
                // For an eye massager, the activity's eyeMassagerDevice, when set, becomes the
                // selected device and this connection becomes the control device; history then
                // records the eye massager's label and address instead of the connected device's.
                if (equipmentKind == 6 && view.eyeMassagerDevice != null) {
                    App.getInstance().setSelectedBluetoothDevice(view.eyeMassagerDevice);
                    App.getInstance().setControlBluetoothDevice(this.device);
                    targetDevice = view.eyeMassagerDevice;
                }
                BluetoothDevice finalDevice = targetDevice;
                String deviceName2 = view.getDeviceLabel(null, finalDevice);
                String deviceAddress = finalDevice.getAddress();
                // History entries take this.deviceKind and the current wall-clock time, not the
                // kind derived above.
                view.deviceHistoryManager.addOrUpdateDevice(new DeviceHistoryItem(System.currentTimeMillis(), this.deviceKind, deviceName2, deviceAddress));
                // BLE callbacks usually arrive off the main thread, so the follow-up work is
                // posted with runOnUiThread; it carries this callback, the connected device and
                // bleManager.
                TaskRunnable connectTask = new TaskRunnable(23, this, this.device, this.bleManager);
                view.runOnUiThread(connectTask);
                return;
            }
            default: {
                // Uses the same classification as variant 0, but without service logging,
                // VoiceWakeGuard or diagnostics, and the history name is built with
                // AppUtils.formatDeviceName over getDeviceName.
                DeviceActivity view = (DeviceActivity) this.activity;
                if (view.bleRestoring) {
                    view.bleRestoring = false;
                    Log.d("DeviceActivity", "2b: BLE 已恢复，忽略服务发现回调");
                    return;
                }
                boolean hasPrimary = false;
                boolean hasShared = false;
                boolean hasDevice = false;
                boolean hasNotify = false;
                boolean hasControl = false;
                boolean hasScan = false;
                boolean hasData = false;
                boolean hasEarphone = false;
                boolean hasScreenEarphone = false;
                for (BluetoothGattService service : services) {
                    UUID uuid = service.getUuid();
                    if (uuid.equals(DeviceActivity.NORDIC_UART_SERVICE_UUID)) { hasPrimary = true; }
                    if (uuid.equals(DeviceActivity.SERVICE_UUID_B)) { hasDevice = true; }
                    if (uuid.equals(DeviceActivity.PLACEHOLDER_UUID)) { hasShared = true; }
                    if (uuid.equals(DeviceActivity.DESCRIPTOR_UUID)) { hasNotify = true; }
                    if (uuid.equals(DeviceActivity.SERVICE_UUID_E)) { hasControl = true; }
                    if (uuid.equals(DeviceActivity.SERVICE_UUID_FFF0)) { hasScan = true; }
                    if (uuid.equals(DeviceActivity.SERVICE_UUID_AF30)) { hasData = true; }
                    if (uuid.equals(DeviceActivity.SERVICE_UUID_DF97)) { hasEarphone = true; }
                    if (ScreenEarphoneManager.isScreenEarphoneService(uuid)) { hasScreenEarphone = true; }
                }
                if (!hasControl) {
                    RecorderDeviceManager recorder = App.getInstance().getRecorderDeviceManager();
                    if (recorder != null) {
                        Log.d("DeviceActivity", "当前设备非录音笔，释放旧的 RecorderDeviceManager");
                        recorder.release();
                        App.getInstance().setRecorderDeviceManager(null);
                    }
                }
                String name = view.getDeviceName(App.getInstance().getSelectedBluetoothDevice());
                String upper = name.trim().toUpperCase();
                boolean isEye = DeviceActivity.isEyeMassagerName(name);
                boolean hasBeautyPrefix = upper.startsWith("FSRKB_BT");
                boolean isScanData = hasScan || hasData;
                int kind = 4;
                if (hasPrimary && hasDevice) {
                    kind = 2;
                } else if (hasShared) {
                    kind = 1;
                } else if (hasEarphone) {
                    kind = 8;
                } else if (hasScreenEarphone) {
                    kind = 9;
                } else if (hasNotify) {
                    try {
                        BleConnectionManager manager = App.getInstance().getBleConnectionManager();
                        HumidifierGattHandler humidifier = new HumidifierGattHandler(manager);
                        if (humidifier.initCharacteristics(services)) {
                            Log.d("DeviceActivity", "加湿器设备初始化成功");
                            App.getInstance().setHumidifierDeviceManager(humidifier);
                            humidifier.requestStatus();
                        } else {
                            Log.e("DeviceActivity", "加湿器设备初始化失败");
                        }
                    } catch (Exception e) {
                        f_2.t(e, new StringBuilder("初始化加湿器设备时出错: "), "DeviceActivity");
                    }
                    kind = 3;
                } else if (hasControl) {
                    try {
                        RecorderDeviceManager oldMgr = App.getInstance().getRecorderDeviceManager();
                        if (oldMgr != null) {
                            oldMgr.release();
                            App.getInstance().setRecorderDeviceManager(null);
                        }
                        BleConnectionManager manager = App.getInstance().getBleConnectionManager();
                        RecorderDeviceManager recorder = new RecorderDeviceManager(manager);
                        if (recorder.onServicesDiscovered(services)) {
                            Log.d("DeviceActivity", "录音笔设备初始化成功");
                            App.getInstance().setRecorderDeviceManager(recorder);
                        } else {
                            Log.e("DeviceActivity", "录音笔设备初始化失败");
                        }
                    } catch (Exception e) {
                        f_2.t(e, new StringBuilder("初始化录音笔设备时出错: "), "DeviceActivity");
                    }
                    kind = 4;
                } else if (isEye) {
                    try {
                        BleConnectionManager manager = App.getInstance().getBleConnectionManager();
                        EyeMassagerCommander eye = new EyeMassagerCommander(manager);
                        if (eye.selectWriteCharacteristic(services)) {
                            Log.d("DeviceActivity", "护眼仪设备初始化成功");
                            App.getInstance().setEyeMassagerDeviceManager(eye);
                        } else {
                            Log.e("DeviceActivity", "护眼仪设备初始化失败");
                        }
                    } catch (Exception e) {
                        f_2.t(e, new StringBuilder("初始化护眼仪设备时出错: "), "DeviceActivity");
                    }
                    kind = 6;
                } else if (!hasBeautyPrefix && !isScanData) {
                    kind = -1;
                } else {
                    kind = 7;
                }
                App.getInstance().setEquipmentKind(kind);
                BluetoothDevice targetDevice = this.device;
                int equipmentKind = App.getInstance().getEquipmentKind();
                if (equipmentKind == 6 && view.targetDevice != null) {
                    App.getInstance().setSelectedBluetoothDevice(view.targetDevice);
                    App.getInstance().setControlBluetoothDevice(this.device);
                    targetDevice = view.targetDevice;
                }
                BluetoothDevice finalDevice = targetDevice;
                String deviceName2 = AppUtils.getDeviceDisplayName(view.getDeviceName(finalDevice));
                String deviceAddress = finalDevice.getAddress();
                view.historyManager.addOrUpdateDevice(new DeviceHistoryItem(System.currentTimeMillis(), this.deviceKind, deviceName2, deviceAddress));
                // Posted with code 27 instead of 23; the other arguments are the same as in
                // variant 0.
                TaskRunnable connectTask = new TaskRunnable(27, this, this.device, this.bleManager);
                view.runOnUiThread(connectTask);
                return;
            }
        }
    }

    @Override
    public void onDisconnected() {
        // Disconnects are never filtered; the activity-specific runnable is always posted to the
        // UI thread with 0.
        switch (variant) {
            case 0: {
                ConnectDeviceActivity view = (ConnectDeviceActivity) this.activity;
                ConnectDeviceRunnable2 disconnectTask = new ConnectDeviceRunnable2(this, 0);
                view.runOnUiThread(disconnectTask);
                return;
            }
            default: {
                DeviceActivity view = (DeviceActivity) this.activity;
                DeviceDisconnectTask disconnectTask = new DeviceDisconnectTask(this, 0);
                view.runOnUiThread(disconnectTask);
                return;
            }
        }
    }

    @Override
    public void onError(String error) {
        switch (variant) {
            case 0: {
                // Every error goes to diagnostics first, even one that is then ignored.
                ConnectionDiagnostics.step("ui.onError", error);
                ConnectDeviceActivity view = (ConnectDeviceActivity) this.activity;
                UUID uuid = ConnectDeviceActivity.melnovelServiceUuid;
                // A message containing "正在重连", or exactly equal to "连接超时", is treated as an
                // intermediate state and leaves the UI waiting; a null error skips this test and
                // is handled as a failure.
                if (error != null && (error.contains("正在重连") || "连接超时".equals(error))) {
                    Log.w("ConnectDeviceActivity", "连接中间态，保持等待: " + error);
                    return;
                }
                // Any other error posts the runnable with 1, where the disconnect path uses 0.
                ConnectDeviceRunnable2 disconnectTask = new ConnectDeviceRunnable2(this, 1);
                view.runOnUiThread(disconnectTask);
                return;
            }
            default: {
                ConnectionDiagnostics.step("ui.onError", error);
                DeviceActivity view = (DeviceActivity) this.activity;
                UUID uuid = DeviceActivity.NORDIC_UART_SERVICE_UUID;
                if (error != null && (error.contains("正在重连") || "连接超时".equals(error))) {
                    Log.w("DeviceActivity", "连接中间态，保持等待: " + error);
                    return;
                }
                DeviceDisconnectTask disconnectTask = new DeviceDisconnectTask(this, 1);
                view.runOnUiThread(disconnectTask);
                return;
            }
        }
    }

    /**
     * Data and write-complete notifications are ignored by both variants.
     */
    @Override
    public void onDataReceived(byte[] data) {
    }

    private void onDataReceived2(byte[] data) {
    }

    @Override
    public void onWriteComplete(BluetoothGattCharacteristic characteristic, boolean success) {
    }

    private void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, boolean success) {
    }

    private void onDataWritten(byte[] data) {
    }

    private void onCharacteristicNotify(BluetoothGattCharacteristic characteristic, boolean enabled) {
    }
}
