/*
 * Links the activity to a BLE device, tracks BLE file transfers and their recovery, and collects
 * the device's Wi-Fi access point credentials. Service discovery finds the target service, turns
 * on notifications for the read characteristic and stores the write characteristic in the App
 * singleton; later actions are then posted to commandHandler. The transfer end and interruption
 * paths share the file handle fields, the retransmission state and the end-dispatched flag, so a
 * reset has to clear them together. AP credentials are requested with timed retries on the main
 * looper. A dedicated lock keeps the Wi-Fi connection flag and the target SSID consistent with
 * each other.
 */
package com.pelverex.ai;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import androidx.appcompat.app.AppCompatActivity;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.BleConnectionManager;
import com.pelverex.ai.service.BluetoothScoManager;
import com.pelverex.ai.service.DeviceConnectHandler;
import app.audio.ui.FileFragment;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import com.pelverex.ai.LogHelper;
import permission.PermissionCheckerCompat;

public class MainActivity extends AppCompatActivity {
    /**
     * These three UUIDs must match the device's GATT layout. handleServicesDiscovered disconnects
     * when the service or the write characteristic cannot be found.
     */
    private static final UUID TARGET_SERVICE_UUID = UUID.fromString("01000100-0000-2000-8000-009078563412");
    private static final UUID READ_CHARACTERISTIC_UUID = UUID.fromString("02000200-0000-2000-8000-009178563412");
    private static final UUID WRITE_CHARACTERISTIC_UUID = UUID.fromString("03000300-0000-2000-8000-009278563412");
    private BleConnectionManager bleConnectionManager;
    private FileUploadManager fileUploadManager;
    String mLastApPassword;
    String mLastApSsid;
    private WifiApInfoCallback mWifiApInfoCallback;
    /**
     * Bound to the main looper, so the discovery follow-ups and the deferred interrupt runnable
     * run on the UI thread, alongside the fields they touch.
     */
    private final Handler commandHandler = new Handler(Looper.getMainLooper());
    /**
     * The file handles are single bytes and 0 means no handle. handleUploadFileEndInternal skips
     * any zero candidate, and the logs mask with 0xff so that values above 127 print unsigned.
     */
    private byte mMissingPacketRetryHandle = 0;
    private byte mCurrentTransferFileHandle = 0;
    private String mActiveDeviceWifiSsid;
    /**
     * Both interruption cleanup paths set this back to false, together with the retransmission
     * state.
     */
    private boolean mCurrentFileTransferEndDispatched = false;
    private byte mLastValidTransferFileHandle = 0;
    private Network mDeviceWifiNetwork;
    /**
     * Guards mWifiConnectionInProgress and mConnectingWifiSsid so that a reader sees both values
     * from the same update.
     */
    private final Object mWifiConnectionStateLock = new Object();
    private boolean mWifiConnectionInProgress = false;
    private String mConnectingWifiSsid;
    /**
     * Non-null only while a deferred interrupt is waiting on commandHandler. The runnable clears
     * the field before it does its work.
     */
    private Runnable mPendingPhotoTransferInterruptRunnable;

    private boolean isImportRelatedCommand(int commandId) {
        // Matches a fixed set of command IDs whose hex forms are noted alongside. Any other ID
        // returns false.
        return commandId == 3073 // 0xC01
                || commandId == 3076 // 0xC04
                || commandId == 3077 // 0xC05
                || commandId == 2315 // 0x90B
                || commandId == 2316 // 0x90C
                || commandId == 2317 // 0x90D
                || commandId == 2318 // 0x90E
                || commandId == 2326; // 0x916
    }

    private boolean isReconnectRelatedBleError(String errorMsg) {
        if (errorMsg == null) {
            return false;
        }
        // Matches substrings of the Chinese error text: reconnecting, connection error and
        // connection timeout. If that wording changes where the errors are produced, this check
        // stops matching. A null message is never a reconnect error.
        return errorMsg.contains("正在重连")
                || errorMsg.contains("连接错误")
                || errorMsg.contains("连接超时");
    }

    private boolean isDeviceWifiSsid(String ssid) {
        // "<unknown ssid>" is the placeholder Android reports when the real SSID is hidden from
        // the app, so it is rejected like null or empty. For example, "LED_01" passes on its
        // prefix, and any name containing "192.168.96" also passes.
        return ssid != null
                && !ssid.isEmpty()
                && !"<unknown ssid>".equals(ssid)
                && (ssid.startsWith("LED") || ssid.startsWith("EchoEye") || ssid.contains("192.168.96"));
    }

    private boolean isDeviceWifiNetworkActive(String ssid) {
        // A matching name alone is not enough; a Network object must also be held for that SSID.
        return ssid != null
                && ssid.equals(mActiveDeviceWifiSsid)
                && mDeviceWifiNetwork != null;
    }

    private boolean isCurrentWifiMatched(String targetSsid) {
        if (targetSsid == null || targetSsid.isEmpty()) {
            return false;
        }
        try {
            WifiManager wifiManager = (WifiManager) getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                return false;
            }
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo == null || wifiInfo.getSSID() == null) {
                return false;
            }
            String ssid = wifiInfo.getSSID();
            // getConnectionInfo returns the SSID in quotes, for example "\"LED_01\"", which
            // becomes LED_01 before it is compared.
            if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                ssid = ssid.substring(1, ssid.length() - 1);
            }
            return targetSsid.equals(ssid);
        } catch (Exception e) {
            com.baidu.mapapi.map.f_2.t(e, new StringBuilder("检查当前WiFi失败: "), "MainActivity");
            return false;
        }
    }

    private boolean hasInternetNetwork() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }
            Network network = cm.getActiveNetwork();
            if (network == null) {
                return false;
            }
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            // Both INTERNET and VALIDATED are required, so a network that declares internet access
            // but has not passed validation counts as having none.
            return caps != null
                    && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        } catch (Exception e) {
            com.baidu.mapapi.map.f_2.t(e, new StringBuilder("检查网络能力失败: "), "MainActivity");
            return false;
        }
    }

    private boolean hasDeviceWifiConnectPermissions() {
        // From Android 13 on, connecting to nearby Wi-Fi is gated by NEARBY_WIFI_DEVICES. Older
        // releases use fine location instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return PermissionCheckerCompat.checkPermission(this, Manifest.permission.NEARBY_WIFI_DEVICES)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return PermissionCheckerCompat.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private boolean isWifiConnectionInProgressForSsid(String ssid) {
        // Both fields are read under the same lock, so the flag and the SSID cannot come from
        // different connection attempts.
        synchronized (mWifiConnectionStateLock) {
            return mWifiConnectionInProgress
                    && ssid != null
                    && ssid.equals(mConnectingWifiSsid);
        }
    }

    private boolean isClassicBluetoothConnectedForCurrentDevice(BluetoothScoManager scoManager) {
        if (scoManager == null) {
            return false;
        }

        BluetoothDevice device = getCurrentTargetBluetoothDevice();
        if (device == null) {
            return false;
        }

        // An empty address counts as unknown, so the SCO manager is never queried with it.
        String address = getSafeBluetoothAddress(device);
        if (address.isEmpty()) {
            return false;
        }

        return scoManager.isDeviceConnectedWithCacheCheck(address);
    }

    private boolean isBleImportInProgress() {
        FileFragment activeFileFragment = App.getInstance().getActiveFileFragment();
        return activeFileFragment != null && activeFileFragment.isImportMode;
    }

    private boolean isBleReadyForCommand() {
        // Short-circuit order matters: with a null manager nothing is called, and
        // refreshConnectionState runs before isReady. The write characteristic is only present
        // once handleServicesDiscovered has stored it.
        return bleConnectionManager != null
                && bleConnectionManager.refreshConnectionState()
                && bleConnectionManager.isReady()
                && App.getInstance().getWriteCharacteristic() != null;
    }

    private void handleServicesDiscovered(List<BluetoothGattService> services) {
        Log.d("MainActivity", "发现 " + services.size() + " 个服务");

        // The gatt can be cleared between the discovery callback and this handler, so it is
        // re-read and checked here.
        BluetoothGatt gatt = bleConnectionManager.gatt;
        if (gatt == null) {
            Log.e("MainActivity", "GATT连接已断开，无法获取服务");
            return;
        }

        BluetoothGattService targetService = gatt.getService(TARGET_SERVICE_UUID);
        if (targetService == null) {
            Log.e("MainActivity", "未找到目标服务: " + TARGET_SERVICE_UUID);
            // A device without the target service cannot be used, so the link is dropped instead
            // of being left half set up.
            bleConnectionManager.disconnect();
            return;
        }

        // 获取READ特征值
        BluetoothGattCharacteristic readCharacteristic = targetService.getCharacteristic(READ_CHARACTERISTIC_UUID);
        if (readCharacteristic != null) {
            Log.d("MainActivity", "找到READ特征值: " + READ_CHARACTERISTIC_UUID);
            // 启用Notify接收数据
            bleConnectionManager.enableNotification(readCharacteristic);

            // On Android 12 and later, reading requires BLUETOOTH_CONNECT. Returning here also
            // skips storing the write characteristic, so isBleReadyForCommand stays false until
            // discovery runs again with the permission granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (PermissionCheckerCompat.checkPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
                        != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            // 读取一次数据
            if (bleConnectionManager.gatt != null) {
                bleConnectionManager.gatt.readCharacteristic(readCharacteristic);
            }
        }

        // 获取WRITE特征值
        BluetoothGattCharacteristic writeCharacteristic = targetService.getCharacteristic(WRITE_CHARACTERISTIC_UUID);
        if (writeCharacteristic != null) {
            Log.d("MainActivity", "找到WRITE特征值: " + WRITE_CHARACTERISTIC_UUID);
            // 保存WRITE特征值
            App.getInstance().setWriteCharacteristic(writeCharacteristic);

            // 检查是否需要自动导航到AlbumActivity
            String targetActivity = App.getInstance().getTargetActivity();
            // The album target is cleared before the navigation is posted, so a later discovery
            // takes the 1000 ms default action instead of repeating the 500 ms navigation.
            if ("album".equals(targetActivity)) {
                Log.d("MainActivity", "特征值发现完成，自动导航到AlbumActivity");
                App.getInstance().clearTargetActivity();
                // 延迟导航到AlbumActivity
                commandHandler.postDelayed(new MainActionRunnable(this, 4), 500);
            } else {
                commandHandler.postDelayed(new MainActionRunnable(this, 5), 1000);
            }
        } else {
            Log.e("MainActivity", "未找到WRITE特征值: " + WRITE_CHARACTERISTIC_UUID);
            bleConnectionManager.disconnect();
        }
    }

    private void handleInterruptedImageTransfer(String reason) {
        // The first stage resets everything only when fileUploadManager reports isComplete() and
        // no import session is active.
        boolean shouldResetTransfer = false;
        if (fileUploadManager != null && fileUploadManager.isComplete()) {
            // 检查FileFragment状态，确保不会在导入会话中误判
            FileFragment activeFileFragment = App.getInstance().getActiveFileFragment();
            if (activeFileFragment != null && activeFileFragment.isImportMode) {
                Log.d("MainActivity", "当前为导入会话，跳过拍照传输中断重置");
            } else {
                shouldResetTransfer = true;
            }
        }
        if (shouldResetTransfer) {
            LogHelper.logWithReason("拍照文件传输被中断，原因: ", reason, "MainActivity");
            fileUploadManager.reset();
            resetMissingPacketRetransmissionState();
            mCurrentFileTransferEndDispatched = false;
            setBleFileTransferActive(false, "image_transfer_interrupted");
        }

        // 未执行上面的重置时，检查传输状态是否残留
        boolean shouldCheckTransferState = false;
        // The second stage runs only when the first did not reset. For example, with a null
        // fileUploadManager but the App transfer flag still set outside import mode, only the
        // retransmission state, the end flag and the transfer flag are cleared.
        if (!shouldResetTransfer && App.getInstance().isBleFileTransferInProgress()) {
            // 检查FileFragment状态，确保不会在导入会话中误判
            FileFragment activeFileFragment = App.getInstance().getActiveFileFragment();
            if (activeFileFragment == null || !activeFileFragment.isImportMode) {
                shouldCheckTransferState = true;
            }
        }
        if (shouldCheckTransferState) {
            LogHelper.logWithReason("拍照传输状态在中断后残留，执行状态清理，原因: ", reason, "MainActivity");
            resetMissingPacketRetransmissionState();
            mCurrentFileTransferEndDispatched = false;
            setBleFileTransferActive(false, "image_transfer_interrupt_cleanup");
        }

        // 强制结束拍摄等待状态
        DeviceConnectHandler handler = DeviceConnectHandler.getInstance();
        // 检查是否正在等待拍摄完成
        if (handler.found) {
            Log.w("MainActivity", "拍照等待状态被中断，原因: " + reason);
            Log.w("ImageCaptureManager", "强制结束等待状态");
            handler.found = false;
        }

    }

    private void handleInterruptedImageTransferWithPolicy(String reason) {
        // Without deferral the interrupt is handled at once. Otherwise any pending runnable is
        // cleared before a new one is stored, because the field holds only one.
        if (!shouldDeferPhotoTransferInterrupt()) {
            handleInterruptedImageTransfer(reason);
            return;
        }

        clearPendingPhotoTransferInterrupt();
        showBleRestoringState();
        // Gives the link 6000 ms to recover. The reason captured here is the one handled when the
        // grace period ends.
        final long waitMs = 6000;
        Log.w("MainActivity", "HUAWEI GOA-AL80拍照传输断连，进入恢复宽限: " + waitMs
                + "ms, reason=" + reason);

        mPendingPhotoTransferInterruptRunnable = () -> {
            // The field is nulled first, so the handling that follows sees no pending interrupt.
            mPendingPhotoTransferInterruptRunnable = null;
            handleInterruptedImageTransfer(reason);
        };
        commandHandler.postDelayed(mPendingPhotoTransferInterruptRunnable, waitMs);
    }

    private void handleInterruptedTransferOnReconnectSuccess() {
        // Uses the same isComplete and import-mode test as the interrupt handler. Import sessions
        // are left to the import recovery logic; otherwise only the upload manager is reset.
        if (fileUploadManager != null && fileUploadManager.isComplete()) {
            FileFragment activeFileFragment = App.getInstance().getActiveFileFragment();
            if (activeFileFragment != null && activeFileFragment.isImportMode) {
                Log.d("MainActivity", "BLE已重连，当前为导入会话，等待导入恢复逻辑接管");
            } else {
                Log.d("MainActivity", "BLE已重连，但上一次拍照文件传输已失效，保持重置后的接收状态");
                fileUploadManager.reset();
            }
        }
    }

    private boolean isHuaweiGoaAl80Device() {
        String model = Build.MODEL;
        // The model must contain "goa-al80" before the manufacturer or brand is looked at. Null
        // build fields become "", and the comparisons are case-insensitive, so a model "GOA-AL80"
        // with one of the listed brand strings returns true.
        String lowerModel = model == null ? "" : model.toLowerCase(Locale.ROOT);
        if (!lowerModel.contains("goa-al80")) {
            return false;
        }
        String manufacturer = Build.MANUFACTURER;
        String lowerManufacturer = manufacturer == null ? "" : manufacturer.toLowerCase(Locale.ROOT);
        String brand = Build.BRAND;
        String lowerBrand = brand == null ? "" : brand.toLowerCase(Locale.ROOT);
        return lowerManufacturer.contains("huawei") || lowerBrand.contains("huawei") || lowerBrand.contains("honor");
    }

    private void handleUploadFileEndInternal() {
        // The idle watchdog is cancelled first, so it cannot fire while this end handling is
        // deciding between success and retransmission.
        cancelFileTransferIdleWatchdog();
        // If every packet arrived, the end is dispatched as a success and no retransmission is
        // tried.
        if (fileUploadManager.receivedPacketCount == fileUploadManager.totalPacketCount) {
            dispatchBleImportTransferEndOnce(true);
            return;
        }
        ArrayList<Integer> missingPackets = fileUploadManager.getMissingPackets();
        Log.d("MainActivity", "文件不完整，缺失的包: " + missingPackets);
        // An incomplete file with nothing listed as missing cannot be repaired by retransmission,
        // so it fails at once.
        if (missingPackets.isEmpty()) {
            Log.w("MainActivity", "文件不完整但缺包列表为空，按失败处理");
            dispatchBleImportTransferEndOnce(false);
            return;
        }
        // 当前句柄无效时，依次回退到FileFragment句柄、上次有效句柄、重传句柄
        byte fileHandle = mCurrentTransferFileHandle;
        // Example: the current handle is 0, the fragment's handle is 0 and the last valid handle
        // is 5. The method then uses 5 and stores it back. If every source is 0, retransmission is
        // still tried with handle 0.
        if (fileHandle == 0) {
            FileFragment activeFileFragment = App.getInstance().getActiveFileFragment();
            if (activeFileFragment != null) {
                fileHandle = activeFileFragment.transferFileHandle;
            }
        }
        if (fileHandle == 0 && mLastValidTransferFileHandle != 0) {
            fileHandle = mLastValidTransferFileHandle;
        }
        if (fileHandle == 0 && mMissingPacketRetryHandle != 0) {
            fileHandle = mMissingPacketRetryHandle;
        }
        // Only a non-zero handle is remembered, so a later fallback never overwrites a good handle
        // with 0.
        if (fileHandle != 0) {
            mLastValidTransferFileHandle = fileHandle;
        }
        Log.d("MainActivity", "缺包重传使用文件句柄: " + (fileHandle & 0xff)
                + " (mCurrentTransferFileHandle=" + (mCurrentTransferFileHandle & 0xff) + ")");
        // A false return means the retransmission rounds are used up, and the import ends as a
        // failure.
        if (!startMissingPacketRetransmission(missingPackets, fileHandle)) {
            Log.e("MainActivity", "缺包重传轮次已耗尽，导入失败");
            dispatchBleImportTransferEndOnce(false);
        }
    }

    private boolean isTouchOnBlankArea(MotionEvent event) {
        View contentView = findViewById(android.R.id.content);
        // A content view that is not a ViewGroup always counts as non-blank.
        if (contentView instanceof ViewGroup) {
            return !isTouchOnInteractiveChild((ViewGroup) contentView, event.getRawX(), event.getRawY());
        }
        return false;
    }

    private boolean isTouchOnInteractiveChild(ViewGroup group, float rawX, float rawY) {
        // Children are scanned from last to first, so the topmost drawn view is tested first.
        // Bounds are inclusive on all edges. The first visible group that contains the point
        // decides the result, and siblings below it are not checked.
        for (int index = group.getChildCount() - 1; index >= 0; index--) {
            View child = group.getChildAt(index);
            if (child.getVisibility() == View.VISIBLE) {
                int[] location = new int[2];
                child.getLocationOnScreen(location);
                int left = location[0];
                int top = location[1];
                int right = child.getWidth() + left;
                int bottom = child.getHeight() + top;
                if (rawX >= left && rawX <= right && rawY >= top && rawY <= bottom) {
                    if (child instanceof ViewGroup) {
                        // Descends into the hit group. If no leaf inside it contains the point,
                        // the result is false even though the group itself was hit.
                        return isTouchOnInteractiveChild((ViewGroup) child, rawX, rawY);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    private void notifyWifiApInfoReady() {
        // Passes the last stored SSID and password as they are; this method does not check them
        // for null.
        if (mWifiApInfoCallback != null) {
            mWifiApInfoCallback.onWifiApInfoReceived(mLastApSsid, mLastApPassword);
        }
    }

    private void retryWifiApInfoFirst() {
        // Resends the AP enable command and both queries only while either value is still missing.
        // The same check guards the second retry.
        if (getLastApSsid() == null || getLastApPassword() == null) {
            Log.w("MainActivity", "自动连接设备WiFi: 首次获取AP信息未完成，重发AP开启命令并重试");
            sendWifiApControl(true);
            sendGetWifiApSsid();
            sendGetWifiApPassword();
        }
    }

    private void retryWifiApInfoSecond() {
        if (getLastApSsid() == null || getLastApPassword() == null) {
            Log.w("MainActivity", "自动连接设备WiFi: 二次获取AP信息未完成，重发AP开启命令并第三次重试");
            sendWifiApControl(true);
            sendGetWifiApSsid();
            sendGetWifiApPassword();
        }
    }

    private void handleWifiApInfoTimeout() {
        // Reports failure only if either value is still missing. No success is signalled from
        // here.
        if (getLastApSsid() == null || getLastApPassword() == null) {
            Log.w("MainActivity", "自动连接设备WiFi: 获取设备WiFi信息超时，通知回调失败");
            if (mWifiApInfoCallback != null) {
                mWifiApInfoCallback.onWifiApInfoFailed();
            }
        }
    }

    private void requestWifiApInfoWithRetries() {
        // The queries are sent immediately, and the retries follow at 5 s, 10 s and 20 s. These
        // posts go through fresh Handlers rather than commandHandler, so removing callbacks from
        // commandHandler does not cancel them.
        sendGetWifiApSsid();
        sendGetWifiApPassword();
        new Handler(Looper.getMainLooper()).postDelayed(new MainDelayedRunnable(this, 1), 5000);
        new Handler(Looper.getMainLooper()).postDelayed(new MainActionRunnable(this, 0), 10000);
        new Handler(Looper.getMainLooper()).postDelayed(new MainActionRunnable(this, 1), 20000);
    }

    private void startWifiApAndRequestInfo() {
        // Pending AP info is reset before the enable command is sent. The next step is posted 5000
        // ms later.
        resetPendingWifiApInfo();
        sendWifiApControl(true);
        new Handler(Looper.getMainLooper()).postDelayed(new MainActionRunnable(this, 18), 5000);
    }

    private void handleWifiConnectResult(boolean success, String ssid, boolean validate,
            WifiConnectCallback callback) {
        // A successful connection goes on to validation. A failure is reported with the fixed
        // manual-connect message, and only if a callback was given.
        if (success) {
            dispatchWifiConnectedWithValidation(ssid, validate, callback);
        } else {
            Log.w("MainActivity", "WiFi连接失败，请手动连接");
            if (callback != null) {
                callback.onWifiConnectFailed(ssid, "WiFi连接失败，请手动连接");
            }
        }
    }

}
