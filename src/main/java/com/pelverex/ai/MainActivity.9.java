/*
 * Coordinates a BLE-connected device from the main screen. It keeps a queue of BLE writes that are
 * sent one at a time, holds Wi-Fi credentials until they can be connected, and saves images and
 * file entries the device delivers. It also restores an interrupted file import after a reconnect,
 * and runs main-looper handlers for classic-Bluetooth status retries, an idle watchdog for file
 * transfers and delayed checks of retransmission rounds. Most BLE and transfer state is shared
 * through the App singleton rather than held here.
 */
package com.pelverex.ai;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelverex.ai.fragment.FileItem;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.BleCallback;
import com.pelverex.ai.service.BleConnectionManager;
import com.pelverex.ai.service.BluetoothScoManager;
import com.pelverex.ai.service.HexUtil;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import com.pelverex.ai.AudioFragmentTask;
import app.audio.ui.FileFragment;

public class MainActivity extends AppCompatActivity {

    /**
     * Copied by resumePendingWifiConnection and passed on to connectToWifi as its device-status
     * flag.
     */
    private boolean mPendingDeviceWifiRequest;

    /**
     * Held until resumePendingWifiConnection runs; the connection is retried only if both SSID and
     * password are non-null at that point.
     */
    private String mPendingWifiSsid;
    private String mPendingWifiPassword;
    private ChatCallback mPendingWifiConnectionCallback;

    // 组件引用
    private BleConnectionManager bleConnectionManager;
    private BleCallback bleConnectionCallback;
    private TextView tvConnectionStatus;
    /**
     * A new instance is made on every setupConnectionCallbacks call; the watchdog reads its
     * completedCount and the photo-deferral check reads isComplete.
     */
    private PieceTracker fileUploadManager;

    /**
     * Bound to the main looper, so the refresh runnable always runs on the UI thread.
     */
    private final Handler classicBluetoothEventRefreshHandler = new Handler(Looper.getMainLooper());
    /**
     * Number of refresh attempts left; scheduleClassicBluetoothStatusSync resets it to 5.
     */
    private int classicBluetoothPendingRefreshRetries = 0;
    /**
     * Kept so the pending watchdog can be removed before a new one is posted.
     */
    private Runnable mFileTransferIdleRunnable;
    /**
     * A single shared instance, so removeCallbacks can find and drop an already queued refresh.
     */
    private final Runnable classicBluetoothEventRefreshRunnable = new MainActivityTask(this, 0);

    /**
     * Stays null with network id -1 until saveCurrentWifiInfo sees a usable SSID that is not the
     * device's own network.
     */
    private String mOriginalWifiSsid = null;
    private int mOriginalWifiNetworkId = -1;
    
    // 蓝牙命令顺序执行队列
    private Queue<BleCommand> commandQueue = new LinkedList<>();
    /**
     * True while the queue is being worked through; it returns to false when the queue is empty or
     * the link is found to be down.
     */
    private boolean isCommandSending = false;
    
    private final Handler fileRetransmitHandler = new Handler(Looper.getMainLooper());
    private final Handler fileTransferStateHandler = new Handler(Looper.getMainLooper());
    /**
     * Baseline packet count, taken when the idle watchdog is armed, to compare later progress
     * against.
     */
    private int mLastReceivedPacketCount = 0;
    private int mIdleCheckCount = 0;
    /**
     * 获取或恢复当前活动的 FileFragment 引用。
     * 优先查询唯一的 App 级引用，然后回退到从活动 Activity 的 FragmentManager 中查找。
     */
    private FileFragment resolveActiveFileFragment() {
        // 1. 优先：App 级唯一引用
        FileFragment appFrag = com.pelverex.ai.service.App.getInstance().getActiveFileFragment();
        // A cached fragment that is no longer attached would have no working views, so it is
        // ignored and a live one is searched for.
        if (appFrag != null && appFrag.isAdded() && !appFrag.isDetached()) {
            return appFrag;
        }

        // 2. Fallback：从多个 Activity 的 getSupportFragmentManager() 中查找
        List<AppCompatActivity> activitiesToCheck = new ArrayList<>();
        com.pelverex.ai.service.App app = com.pelverex.ai.service.App.getInstance();
        Activity currentAct = app.getCurrentActivity();
        if (currentAct instanceof AppCompatActivity) activitiesToCheck.add((AppCompatActivity) currentAct);
        // Skipped when this activity is the current one, so the same fragment manager is not
        // searched twice.
        if (this != currentAct) activitiesToCheck.add(this);
        if (app.getCurrentActivity() instanceof AlbumActivity && !activitiesToCheck.contains(app.getCurrentActivity())) {
            activitiesToCheck.add((AlbumActivity) app.getCurrentActivity());
        }

        for (AppCompatActivity act : activitiesToCheck) {
            // Finishing or destroyed activities are skipped because their fragment managers may
            // hold fragments that are being torn down.
            if (act.isFinishing() || act.isDestroyed()) continue;
            FileFragment frag = findFileFragmentInManager(act.getSupportFragmentManager());
            if (frag != null) {
                // 恢复 App 级引用
                app.setActiveFileFragment(frag);
                Log.d("MainActivity", "通过" + act.getClass().getSimpleName() + "恢复活动FileFragment引用");
                return frag;
            }
        }
        return null;
    }

    /**
     * Turns a possibly relative image URL into an absolute one by joining it to the device API
     * base URL. A leading slash is kept as is, otherwise one is inserted: both "/img/a.jpg" and
     * "img/a.jpg" become base + "/img/a.jpg". Returns null for null or blank input, or when no
     * base URL is known.
     */
    private String resolveImageRecognitionHttpUrl(String rawUrl) {
        if (rawUrl == null) return null;
        String trimmed = rawUrl.trim();
        if (trimmed.isEmpty()) return null;
        // Absolute URLs are returned trimmed but otherwise unchanged.
        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            return trimmed;
        }

        String apiBaseUrl = getDeviceApiBaseUrl();
        if (apiBaseUrl == null || apiBaseUrl.isEmpty()) {
            return null;
        }
        if (trimmed.startsWith("/")) {
            return apiBaseUrl + trimmed;
        }
        return apiBaseUrl + "/" + trimmed;
    }

    /**
     * Reads the App-level fragment reference directly, without the fallback search, and acts only
     * when an import is both running and flagged as waiting to be restored.
     */
    private void resumeBleImportAfterReconnectIfNeeded() {
        FileFragment frag = com.pelverex.ai.service.App.getInstance().getActiveFileFragment();
        if (frag == null || !frag.transferring) {
            return;
        }

        Log.d("MainActivity", "检测到导入会话仍在进行，重连后恢复当前句柄传输");
        if (frag.transferring && frag.restorePending) {
            // Resets the retransmission and progress counters, so counting for the current handle
            // starts from zero after the link comes back.
            frag.resetTransferState();
            frag.restorePending = false;
            frag.resendCount = 0;
            frag.receivedCount = 0;
            frag.lastReceivedCount = 0;
            // The handle is masked to log as unsigned 0..255, and the index is shown 1-based with
            // the total clamped to at least 1: currentIndex 0 with totalCount 0 logs "1/1".
            frag.logSession("session_link_restored handle=" + (frag.handle & 0xFF) + ", index=" + (frag.currentIndex + 1) + "/" + Math.max(1, frag.totalCount));
            FileFragment.setStatusText("导入中 " + (frag.currentIndex + 1) + "/" + Math.max(1, frag.totalCount) + "（恢复中）");
            frag.setRestoring(true);
            // The fetch for the same handle is restarted before the fragment resumes, so the
            // transfer continues with the file it was on.
            com.pelverex.ai.service.BleCommandSender.startFileFetch(frag.handle);
            frag.resumeTransfer();
        }
    }

    /**
     * Copies the pending fields into locals before clearPendingWifiConnection, so the values
     * survive the clear and are used once.
     */
    private void resumePendingWifiConnection() {
        String ssid = mPendingWifiSsid;
        String password = mPendingWifiPassword;
        ChatCallback callback = mPendingWifiConnectionCallback;
        boolean shouldUpdateDeviceWifiStatus = mPendingDeviceWifiRequest;
        clearPendingWifiConnection();
        if (ssid != null && password != null) {
            Log.d("MainActivity", "WiFi权限已授权，继续连接设备WiFi - SSID: " + ssid);
            connectToWifi(ssid, password, callback, shouldUpdateDeviceWifiStatus);
        }
    }

    /**
     * Static entry points that delegate to instance methods of the given activity.
     */
    public static void forwardOnCreateClick(MainActivity activity, View view) {
        activity.onCreateClick(view);
    }

    public static void forwardPreparationDialogClick(MainActivity activity, View view) {
        activity.onPreparationDialogClick(view);
    }

    public static boolean isClassicBluetoothConnected(MainActivity activity, BluetoothScoManager bluetoothScoManager) {
        return activity.isClassicBluetoothConnectedForCurrentDevice(bluetoothScoManager);
    }

    private void saveCurrentWifiInfo() {
        try {
            // Any exception in this method is caught below and only logged, leaving the saved
            // fields as they were.
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                android.net.wifi.WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    String ssid = wifiInfo.getSSID();
                    int networkId = wifiInfo.getNetworkId();
                    
                    // 处理SSID中的引号
                    if (ssid != null && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                        ssid = ssid.substring(1, ssid.length() - 1);
                    }
                    
                    // 只保存非unknown ssid，且不是设备自身的WiFi
                    if (ssid != null && !ssid.equals("<unknown ssid>") && !isDeviceWifiSsid(ssid)) {
                        mOriginalWifiSsid = ssid;
                        mOriginalWifiNetworkId = networkId;
                        
                        // 保存到SharedPreferences
                        SharedPreferences prefs = getSharedPreferences("wifi_backup_prefs", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("original_ssid", mOriginalWifiSsid);
                        editor.putInt("original_network_id", mOriginalWifiNetworkId);
                        editor.apply();
                        
                        Log.d("MainActivity", "已保存原WiFi信息 - SSID: " + mOriginalWifiSsid + ", networkId: " + mOriginalWifiNetworkId);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("MainActivity", "保存WiFi信息失败: " + e.getMessage());
        }
    }

    /**
     * 直接保存文件到持久化存储，新文件放在列表首位
     */
    private void saveFileToPersistentStorage(FileItem file) {
        // Deduplicates by file name and prepends new entries: with [B, C] stored, saving A gives
        // [A, B, C], while saving B leaves the list unchanged. A malformed stored list, or an
        // entry without "name", throws and aborts the save through the catch.
        try {
            android.content.SharedPreferences prefs = getSharedPreferences("file_list_prefs", Context.MODE_PRIVATE);
            String existingJson = prefs.getString("file_list", "[]");
            
            // 检查文件是否已存在
            org.json.JSONArray jsonArray = new org.json.JSONArray(existingJson);
            boolean fileExists = false;
            for (int i = 0; i < jsonArray.length(); i++) {
                org.json.JSONObject obj = jsonArray.getJSONObject(i);
                if (obj.getString("name").equals(file.name)) {
                    fileExists = true;
                    break;
                }
            }
            
            // JSONArray has no insert-at-front, so a new array is built with the new entry first
            // and the old entries copied after it.
            if (!fileExists) {
                // 构建新的JSON数组，将新文件放在第一位
                org.json.JSONArray newArray = new org.json.JSONArray();
                org.json.JSONObject newObj = new org.json.JSONObject();
                newObj.put("name", file.name);
                newObj.put("size", file.size);
                newObj.put("url", file.url);
                newObj.put("thumbnail", file.thumbnail);
                newArray.put(newObj);
                
                // 添加原有文件
                for (int i = 0; i < jsonArray.length(); i++) {
                    newArray.put(jsonArray.get(i));
                }
                
                // 保存到持久化存储
                android.content.SharedPreferences.Editor editor = prefs.edit();
                editor.putString("file_list", newArray.toString());
                editor.apply();
                
                Log.d("MainActivity", "✅ 文件已直接保存到持久化存储: " + file.name);
            } else {
                Log.d("MainActivity", "⚠️ 文件已存在于持久化存储，跳过添加: " + file.name);
            }
            
        } catch (Exception e) {
            Log.e("MainActivity", "保存文件到持久化存储失败: " + e.getMessage());
        }
    }
    
    /**
     * 保存图像识别结果图片
     */
    private void saveImageRecognitionResult(byte[] imageData) {
        // 检查传入的文件内容是否为空
        if (imageData == null || imageData.length == 0) {
            Log.e("MainActivity", "文件内容为空");
            return;
        }
        // A null or empty result from normalizeImageBytes means nothing is written.
        byte[] normalizedImage = normalizeImageBytes(imageData);
        if (normalizedImage == null || normalizedImage.length == 0) {
            Log.e("MainActivity", "图片数据无效，跳过保存");
            return;
        }

        try {
            // 创建文件名
            String fileName = "image_recognition_" + System.currentTimeMillis() + ".jpg";
            
            // 获取应用私有目录
            File imagesDir = new File(getFilesDir(), "images");
            if (!imagesDir.exists()) {
                imagesDir.mkdirs();
            }
            
            // 保存图片文件
            File imageFile = new File(imagesDir, fileName);
            FileOutputStream fos = new FileOutputStream(imageFile);
            fos.write(normalizedImage);
            fos.close();
            
            Log.d("MainActivity", "图像识别结果保存成功: " + imageFile.getAbsolutePath());
            
            // 验证保存的图片文件大小
            Log.d("MainActivity", "保存的图片文件大小: " + imageFile.length() + " 字节");
            // 验证图片可以被解码
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
            Log.d("MainActivity", "保存的图片尺寸: " + options.outWidth + "x" + options.outHeight);
            
            // 设置最新图片信息
            com.pelverex.ai.service.DeviceConnectHandler.getInstance().setLatestImage(
                imageFile.getAbsolutePath(), 
                fileName
            );
            
            Log.d("MainActivity", "已设置最新图片信息到ImageCaptureManager: " + imageFile.getAbsolutePath() + ", " + fileName);
            
            // 更新UI显示图片
            runOnUiThread(new AudioFragmentTask(8));
            
        } catch (IOException e) {
            Log.e("MainActivity", "保存图像识别结果失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * 保存图片到系统相册
     */
    private void saveImageToSystemGallery(byte[] imageData, String fileName) {
        try {
            ContentResolver resolver = getContentResolver();
            ContentValues values = new ContentValues();
            
            // DATE_ADDED and DATE_MODIFIED are in seconds, hence the division of the millisecond
            // clock by 1000.
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            values.put(MediaStore.Images.Media.DESCRIPTION, "图片拍摄自LED设备");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
            values.put(MediaStore.Images.Media.DATE_MODIFIED, System.currentTimeMillis() / 1000);
            
            // Android 10+ 使用相对路径
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/LED_Photos");
                values.put(MediaStore.Images.Media.IS_PENDING, 1);
            }
            
            // If insert returns null, nothing is written and nothing is logged.
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            
            if (uri != null) {
                OutputStream outputStream = resolver.openOutputStream(uri);
                if (outputStream != null) {
                    outputStream.write(imageData);
                    outputStream.close();
                    
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                        values.put(MediaStore.Images.Media.IS_PENDING, 0);
                        resolver.update(uri, values, null, null);
                    }
                    
                    // 使用MediaScannerConnection来确保文件在系统相册中可见
                    MediaScannerConnection.scanFile(this, new String[]{uri.toString()}, new String[]{"image/jpeg"}, null);
                    
                    Log.d("MainActivity", "图片已保存到系统相册: " + fileName);
                }
            }
        } catch (Exception e) {
            Log.e("MainActivity", "保存图片到系统相册失败", e);
        }
    }

    /**
     * 重置经典蓝牙状态刷新的重试次数，并立即触发一次刷新。
     */
    private void scheduleClassicBluetoothStatusSync(String reason) {
        // Restarts the retry budget at 5 and removes any queued refresh before posting, so at most
        // one refresh is pending however often this is called.
        Log.w("MainActivity", "触发经典蓝牙状态同步: " + reason);
        classicBluetoothPendingRefreshRetries = 5;
        classicBluetoothEventRefreshHandler.removeCallbacks(classicBluetoothEventRefreshRunnable);
        classicBluetoothEventRefreshHandler.post(classicBluetoothEventRefreshRunnable);
    }

    private void scheduleFileTransferIdleWatchdog() {
        // Cancels any earlier watchdog, takes the tracker's completed count as the baseline (0
        // without a tracker) and posts the check 2000 ms later.
        cancelFileTransferIdleWatchdog();
        mLastReceivedPacketCount = (fileUploadManager != null) ? fileUploadManager.completedCount : 0;
        mIdleCheckCount = 0;
        mFileTransferIdleRunnable = new MainActionRunnable(this, 11);
        fileTransferStateHandler.postDelayed(mFileTransferIdleRunnable, 2000);
    }
    
    private void scheduleMissingPacketRoundVerification(int handle, boolean fileSession, long delayMs, long stateChangeTime) {
        // The handle, session kind and state-change time are captured in the lambda, so the
        // delayed check sees the values from when it was scheduled.
        fileRetransmitHandler.postDelayed(() -> onMissingPacketRoundVerification(handle, stateChangeTime, fileSession), delayMs);
    }


    /**
     * Each call sends at most one queued command and sends the next only when called again.
     */
    private void sendNextCommand() {
        if (commandQueue.isEmpty()) {
            isCommandSending = false;
            Log.d("MainActivity", "命令队列为空，发送完成");
            return;
        }

        isCommandSending = true;
        BleCommand command = commandQueue.poll();
        BluetoothGattCharacteristic writeChar = App.getInstance().getWriteCharacteristic();

        // The link is checked after poll, so when the connection is down the polled command is
        // dropped together with the rest of the queue.
        if (bleConnectionManager == null || !bleConnectionManager.isGattAvailable() || !bleConnectionManager.isReady() || writeChar == null) {
            commandQueue.clear();
            isCommandSending = false;
            Log.w("MainActivity", "蓝牙连接已断开，停止发送命令队列");
            return;
        }

        // WRITE_TYPE_DEFAULT asks for a write with response from the device.
        setWriteType(writeChar);
        bleConnectionManager.writeCharacteristic(writeChar, command.payload);
        Log.d("MainActivity", "发送队列中的命令: " + command.description + " -> " + HexUtil.toHex(command.payload));
    }

    private void setBleAudioStreamActive(boolean active, String source) {
        // A null source is tagged "unknown"; compatibility mode is keyed per requester with a
        // "ble_audio_" prefix, and high connection priority is only requested on activation, never
        // dropped here.
        String requester = source != null ? source : "unknown";
        BluetoothScoManager bluetoothScoManager = App.getInstance().getSystemBluetoothManager();
        if (bluetoothScoManager != null) {
            bluetoothScoManager.setBleCompatMode("ble_audio_" + requester, active);
        }
        if (active && bleConnectionManager != null) {
            bleConnectionManager.requestHighPriority("audio_" + requester);
        }
    }

    private void setBleFileTransferActive(boolean active, String caller) {
        // Activation always turns import mode on, but deactivation turns it off only when no BLE
        // import is still running, so ending one transfer does not end an active import.
        App.getInstance().setBleFileTransferInProgress(active, caller);
        BluetoothScoManager bluetoothScoManager = App.getInstance().getSystemBluetoothManager();
        if (bluetoothScoManager != null) {
            bluetoothScoManager.setBleCompatMode(caller, active);
        }
        if (bleConnectionManager != null) {
            if (active) {
                bleConnectionManager.setImportMode(true);
            } else if (!isBleImportInProgress()) {
                bleConnectionManager.setImportMode(false);
            }
        }
    }

    private void setBleStatus(String status, int colorRes) {
        // Does nothing if the status view has not been set.
        if (tvConnectionStatus == null) return;
        tvConnectionStatus.setText(status);
        tvConnectionStatus.setTextColor(getResources().getColor(colorRes));
    }

    private void setRealtimeVideoWebSocketDialogSuppressed(boolean suppressed) {
        App app = App.getInstance();
        if (app != null) {
            app.setSuppressWebSocketDialogForRealtimeVideo(suppressed);
        }
    }
    
    private void setWriteType(BluetoothGattCharacteristic characteristic) {
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }
    
    // 设置连接相关回调
    @SuppressLint("SetTextI18n")
    private void setupConnectionCallbacks() {
        // 初始化文件上传管理器
        fileUploadManager = new PieceTracker(this);

        // 防止重复注册
        if (bleConnectionCallback != null) {
            bleConnectionManager.removeListener(bleConnectionCallback);
        }

        // 设置蓝牙连接状态回调
        bleConnectionCallback = new BluetoothEventListener(this, 2);
        bleConnectionManager.addListener(bleConnectionCallback);
        App.getInstance().setMainActivityBleCallbackRegistered(true);
    }

    private boolean shouldDeferPhotoTransferInterrupt() {
        // Returns true only when the device-model check passes, the tracker reports completion and
        // no fragment import is running; otherwise the interrupt is not deferred.
        if (!isHuaweiGoaAl80Device()) {
            return false;
        }
        if (fileUploadManager == null || !fileUploadManager.isComplete()) {
            return false;
        }
        FileFragment fileFragment = App.getInstance().getActiveFileFragment();
        return fileFragment == null || !fileFragment.transferring;
    }

    /**
     * 显示BLE重连中UI状态
     */
    private void showBleReconnectingState() {
        // Posted through runOnUiThread so it can be called from BLE callback threads.
        runOnUiThread(new MainActionRunnable(this, 2));
    }

    /**
     * 显示导入恢复中UI状态
     */
    private void showBleRestoringState() {
        // Runs on the UI thread in the same way as the reconnecting state, using action code 6.
        runOnUiThread(new MainActionRunnable(this, 6));
    }
}
