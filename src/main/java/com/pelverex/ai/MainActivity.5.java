/*
 * Runs the main screen's links to the glasses: it joins the device Wi-Fi, fetches data from the
 * device over HTTP, re-reads BLE connection state after delays, and resends missing file packets
 * over BLE. Blocking work such as Wi-Fi attempts and HTTP requests is written to run off the main
 * thread, and results come back through runOnUiThread so callbacks and UI updates run on the main
 * thread. Missing-packet resending is steered by shared fields: a round number, an in-progress
 * flag, a file handle and an end-dispatched flag. Every batch re-reads these fields before it
 * sends anything. Button handlers only forward to navigation or feature-start methods.
 */
package com.pelverex.ai;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.net.Network;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import androidx.appcompat.app.AppCompatActivity;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.BleCommand;
import com.pelverex.ai.service.BleCommandSender;
import com.pelverex.ai.service.BleConnectionManager;
import com.pelverex.ai.service.CharacteristicWriteTask;
import com.pelverex.ai.service.DiagnosticLog;
import com.pelverex.ai.service.EnhancedWebSocketManager;
import com.pelverex.ai.service.HexUtil;
import com.pelverex.ai.service.VideoPreparationManager;
import com.pelverex.ai.util.AppUtils;
import com.pelverex.ai.LogHelper;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * 主界面Activity
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Its isConnected result drives the BLE status UI, the delayed rechecks and the photo-transfer
     * grace timeout.
     */
    private BleConnectionManager bleConnectionManager;
    private boolean isNavigatingWithinApp = false;
    /**
     * Dismissed by dismissPreparationDialogOnUi, and only while it is showing.
     */
    private androidx.appcompat.app.i_2 preparationDialog;

    /**
     * Reset to null whenever the grace timeout runs, whichever branch it takes.
     */
    private Runnable mPendingPhotoTransferInterruptRunnable;
    /**
     * When non-null, the original-image download is opened through this network instead of the
     * default route.
     */
    private Network mDeviceWifiNetwork;
    /**
     * Marks the live retry round; a batch call carrying any other round returns without sending,
     * so calls left over from an abandoned round do nothing.
     */
    private int mMissingPacketRetryRound = 0;
    /**
     * Must be true for any batch to send; it is cleared when BLE is found not ready during a
     * retry.
     */
    private boolean mMissingPacketRetryInProgress = false;
    /**
     * File handle byte written into every 0x0C04 resend request and shown in its log.
     */
    private byte mMissingPacketRetryHandle = 0x00;
    /**
     * Once true, retry batches stop at their first check, even if the in-progress flag is still
     * set.
     */
    private boolean mCurrentFileTransferEndDispatched = false;

    /**
     * 后台线程中依次尝试多种方式连接WiFi，结果切回主线程回调
     */
    private void connectToWifiInBackground(String ssid, String password, boolean bindNetwork,
                                           WifiConnectCallback callback) {
        // The finally calls endWifiConnectionAttempt on every path, including after the early
        // return that posts the result, and it runs on this thread at once rather than inside the
        // posted callback.
        try {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService("wifi");
            if (wifiManager != null) {
                // Enabling Wi-Fi and then sleeping 2 s gives the radio time to come up before any
                // connect method runs; this blocks the calling thread.
                if (!wifiManager.isWifiEnabled()) {
                    wifiManager.setWifiEnabled(true);
                    Thread.sleep(2000L);
                }
                int sdkInt = Build.VERSION.SDK_INT;
                boolean connected;
                // On API 29 and above, method 1 runs and then method 3. Below 29, method 2 runs
                // and then method 3. Method 3 is the last resort on both paths and runs only when
                // the earlier method returned false.
                if (sdkInt >= 29) {
                    connected = tryWifiConnectionMethod1(wifiManager, ssid, password, bindNetwork);
                } else {
                    connected = false;
                }
                if (!connected && sdkInt < 29) {
                    connected = tryWifiConnectionMethod2(wifiManager, ssid, password);
                }
                final boolean finalConnected = !connected ? tryWifiConnectionMethod3(wifiManager, ssid, password)
                        : connected;
                runOnUiThread(() -> onWifiConnectAttemptResult(finalConnected, ssid, bindNetwork, callback));
                return;
            }
            // When there is no WifiManager, or when an exception is thrown, only a log line is
            // written and the callback is not called.
            Log.e("MainActivity", "\u65e0\u6cd5\u83b7\u53d6WiFi\u670d\u52a1");
        } catch (Exception e) {
            Log.e("MainActivity", "WiFi\u8fde\u63a5\u5f02\u5e38: " + e.getMessage());
        } finally {
            endWifiConnectionAttempt();
        }
    }

    /**
     * Reads isConnected once more and redraws the UI with it; this method schedules no further
     * check itself.
     */
    private void recheckBleConnectionState() {
        Log.d("MainActivity",
                "\u4e8c\u6b21\u68c0\u67e5BLE\u8fde\u63a5\u72b6\u6001\uff08\u5ef6\u8fdf5\u79d2\u540e\uff09");
        boolean connected = bleConnectionManager.isConnected();
        Log.d("MainActivity",
                "\u4e8c\u6b21\u68c0\u67e5BLE\u8fde\u63a5\u72b6\u6001: "
                .concat(connected ? "\u5df2\u8fde\u63a5" : "\u672a\u8fde\u63a5"));
        updateBleConnectionUI(connected);
    }

    private void refreshBleConnectionStateAfterDelay() {
        Log.d("MainActivity", "\u5ef6\u8fdf2\u79d2\u540e\u5f00\u59cb\u5237\u65b0BLE\u8fde\u63a5\u72b6\u6001");
        // The UI is updated at once with the current state, and a follow-up is posted on the main
        // looper only when the device is disconnected.
        boolean connected = bleConnectionManager.isConnected();
        Log.d("MainActivity",
                "\u5ef6\u8fdf\u5237\u65b0BLE\u8fde\u63a5\u72b6\u6001: "
                .concat(connected ? "\u5df2\u8fde\u63a5" : "\u672a\u8fde\u63a5"));
        updateBleConnectionUI(connected);
        if (!connected) {
            // 5秒后再检查一次
            new Handler(Looper.getMainLooper()).postDelayed(new MainActionRunnable(this, 17), 5000L);
        }
    }

    private void dismissPreparationDialogOnUi() {
        // The isShowing guard skips the dismiss when the dialog was never shown or has already
        // closed.
        if (preparationDialog != null && preparationDialog.isShowing()) {
            preparationDialog.dismiss();
        }
    }

    private void dispatchBleImportTransferEndOnceDeferred(boolean success) {
        dispatchBleImportTransferEndOnce(success);
    }

    /**
     * 按批次发送缺包重传请求；发送队列繁忙时等待回压，超时后触发轮次校验
     */
    private void sendMissingPacketBatch(int round, int start, List<Integer> missingIndexes, long waitedMs,
                                        int batchCount) {
        // The whole body is skipped unless a retry is running and the transfer end has not yet
        // been dispatched, so late calls after an end do nothing.
        if (mMissingPacketRetryInProgress && !mCurrentFileTransferEndDispatched) {
            if (mMissingPacketRetryRound != round) {
                return;
            }
            // When BLE cannot take commands, the retry stops and the transfer is ended as failed
            // instead of waiting.
            if (!isBleReadyForCommand()) {
                Log.w("MainActivity",
                        "\u7f3a\u5305\u91cd\u4f20\u68c0\u6d4b\u5230BLE\u672a\u5c31\u7eea\uff0c\u505c\u6b62\u91cd\u4f20: round="
                        + round + ", start=" + start);
                mMissingPacketRetryInProgress = false;
                dispatchBleImportTransferEndOnce(false);
                return;
            }
            int total = missingIndexes.size();
            // Once every index of this round has been handled, verification is scheduled after 500
            // ms instead of sending more.
            if (start >= total) {
                scheduleMissingPacketRoundVerification(round, false, 500L, 0L);
                return;
            }
            int pendingQueueSize = BleCommandSender.commandQueue.size();
            boolean isSending = BleCommandSender.sending;
            // Sends only when the shared command queue is empty and nothing is in flight;
            // otherwise control falls to the backpressure wait below.
            if (pendingQueueSize < 1 && !isSending) {
                int batchNumber = start + 1;
                // end is min(start + 1, total), so each call covers one index. For example, start
                // 3 and total 10 send index 3, log range [3,3], and pass 4 as the next start.
                int end = Math.min(batchNumber, total);
                Log.d("MainActivity",
                        androidx.recyclerview.widget.r_2.f(round, batchNumber,
                        "\u53d1\u9001\u7f3a\u5305\u91cd\u4f20\u6279\u6b21: round=", ", batch=", "/").append(batchCount)
                        .append(", range=[").append(start).append(",").append(end - 1).append("]").toString());
                for (int index = start; index < end; index++) {
                    int packetIndex = missingIndexes.get(index);
                    byte handle = this.mMissingPacketRetryHandle;
                    // When the sender is not write-ready this index is skipped, but end still
                    // moves on.
                    if (BleCommandSender.isWriteReady()) {
                        int sequence = BleCommandSender.nextSequence();
                        // 构建0x0C04重传请求包，最后两字节为CRC
                        ByteBuffer buffer = ByteBuffer.allocate(14);
                        buffer.order(ByteOrder.LITTLE_ENDIAN);
                        // The device number is the index plus one, kept within unsigned 16 bits:
                        // index 0 gives 1, index 70000 is clamped to 65535, and a negative index
                        // gives 1.
                        int deviceSequence = packetIndex + 1;
                        if (deviceSequence < 1) {
                            deviceSequence = 1;
                        } else if (deviceSequence > 65535) {
                            deviceSequence = 65535;
                        }
                        // The little-endian layout is 0xA5, short 9, command short 3076 (0x0C04),
                        // byte 1, the low 8 bits of the sender sequence (300 becomes 44), short 3,
                        // the device number and the handle. That makes 12 bytes, and the CRC fills
                        // the 14-byte buffer.
                        buffer.put((byte) -91);
                        buffer.putShort((short) 9);
                        buffer.putShort((short) 3076);
                        buffer.put((byte) 1);
                        buffer.put((byte) sequence);
                        buffer.putShort((short) 3);
                        buffer.putShort((short) deviceSequence);
                        buffer.put(handle);
                        // The CRC covers exactly the first 12 bytes, everything before the
                        // checksum. Resizing any field means changing both 12 and the buffer size
                        // 14.
                        byte[] crcInput = new byte[12];
                        System.arraycopy(buffer.array(), 0, crcInput, 0, 12);
                        buffer.putShort(HexUtil.crc16(crcInput));
                        byte[] packet = buffer.array();
                        Log.d("ProtocolHelper",
                                androidx.recyclerview.widget.r_2.f(packetIndex, deviceSequence,
                                "\u6784\u5efa\u91cd\u4f20\u8bf7\u6c42\u5305(0x0C04), \u5e94\u7528\u7d22\u5f15=",
                                ", \u8bbe\u5907\u5e8f\u53f7=", ", \u6587\u4ef6\u53e5\u67c4=")
                                .append(handle).append(": ").append(HexUtil.toHexString(packet))
                                .toString());
                        BleConnectionManager connectionManager = App.getInstance().getBleConnectionManager();
                        BluetoothGattCharacteristic writeCharacteristic = App.getInstance().getWriteCharacteristic();
                        // The packet goes straight into the connection manager's write queue,
                        // bypassing BleCommandSender. If the manager, the characteristic or the
                        // GATT is missing, the packet is dropped with only a log line.
                        if (connectionManager != null && writeCharacteristic != null) {
                            if (connectionManager.bluetoothGatt == null) {
                                Log.w("BLEConnectionManager",
                                        "GATT\u8fde\u63a5\u4e3a\u7a7a\uff0c\u8df3\u8fc7\u65e0\u54cd\u5e94\u5199\u5165");
                            } else {
                                // Adding under writeQueueLock keeps the queue consistent with
                                // other writers, and processWriteQueue is called after the lock is
                                // released.
                                synchronized (connectionManager.writeQueueLock) {
                                    connectionManager.writeQueue.add(new CharacteristicWriteTask(connectionManager,
                                            writeCharacteristic, packet, 1));
                                }
                                connectionManager.processWriteQueue();
                            }
                            // handle & 0xff logs the byte as unsigned, so a handle of (byte) 0xFE
                            // logs 254, not -2.
                            LogHelper.logWithNumber(handle & 0xff, "SendHelper",
                                    LogHelper.concatWithNumber(packetIndex,
                                    "\u53d1\u9001\u91cd\u4f20\u6587\u4ef6\u5305(\u65e0\u54cd\u5e94): index=",
                                    ", handle="));
                        }
                    }
                }
                // Moves on from end through the backpressure dispatcher, with the wait counter
                // starting again at 0.
                dispatchMissingPacketBatchWithBackpressure(round, missingIndexes, end, batchCount, 0L);
                return;
            }
            // Each wait adds a fixed 60 ms, so the counter is the number of waits times 60, not
            // measured time.
            long totalWaitedMs = waitedMs + 60L;
            Log.d("MainActivity",
                    androidx.recyclerview.widget.r_2.f(round, pendingQueueSize,
                    "\u7f3a\u5305\u91cd\u4f20\u6279\u6b21\u7b49\u5f85\u56de\u538b: round=", ", pendingQueue=",
                    ", isSending=").append(isSending).append(", nextStart=").append(start).append(", waitedMs=")
                    .append(totalWaitedMs).toString());
            // The limit is 1200 ms, which is 20 waits: waitedMs 1140 becomes 1200 and trips it.
            // Only a sending flag with an empty queue triggers recovery. Verification is then
            // scheduled instead of sending the remaining indexes.
            if (totalWaitedMs >= 1200L) {
                Log.w("MainActivity",
                        androidx.recyclerview.widget.r_2.f(round, start,
                        "\u7f3a\u5305\u91cd\u4f20\u56de\u538b\u7b49\u5f85\u8d85\u65f6\uff0c\u89e6\u53d1\u53d1\u9001\u72b6\u6001\u81ea\u6062\u590d: round=",
                        ", start=", ", pendingQueue=").append(pendingQueueSize).append(", isSending=").append(isSending)
                        .toString());
                if (isSending && pendingQueueSize == 0) {
                    BleCommandSender.recoverSendingState("missing_retransmit_backpressure_timeout");
                }
                scheduleMissingPacketRoundVerification(round, false, 500L, 0L);
                return;
            }
            // Under the limit, the same start is tried again with the wait carried forward.
            dispatchMissingPacketBatchWithBackpressure(round, missingIndexes, start, batchCount, totalWaitedMs);
        }
    }

    /**
     * Routes the result to onWifiConnected(ssid) when valid and to onWifiConnectFailed(ssid,
     * error) otherwise; callback must be non-null.
     */
    private static void deliverWifiValidationResult(boolean valid, String ssid, WifiConnectCallback callback,
                                                    String error) {
        if (valid) {
            Log.d("MainActivity", "WiFi\u8fde\u63a5\u4e8c\u9636\u6bb5\u6821\u9a8c\u901a\u8fc7 - SSID: " + ssid);
            callback.onWifiConnected(ssid);
        } else {
            Log.w("MainActivity",
                    "WiFi\u8fde\u63a5\u4e8c\u9636\u6bb5\u6821\u9a8c\u5931\u8d25 - SSID: " + ssid + ", error=" + error);
            callback.onWifiConnectFailed(ssid, error);
        }
    }

    private void postWifiValidationResult(String ssid, WifiConnectCallback callback, boolean valid, String error) {
        // runOnUiThread runs the runnable at once when already on the main thread and posts it
        // otherwise.
        runOnUiThread(new WifiValidationResultRunnable(valid, ssid, callback, error));
    }

    private void onDeviceWifiPermissionDenied() {
        // Turns a permission denial into a failure of the pending connection, with a fixed
        // message.
        failPendingWifiConnection("WiFi\u6743\u9650\u88ab\u62d2\u7edd");
    }

    private void onGlassesNotConnected() {
        AppUtils.handleGlassesNotConnected(this);
    }

    /**
     * 请求设备磁盘容量接口并记录结果
     */
    private void fetchAndLogDiskCapacityInBackground(String url) {
        // Uses the default network, unlike the image download, which can go through
        // mDeviceWifiNetwork; the call blocks, so it must run off the main thread.
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            // 2 s connect and read timeouts keep this diagnostic call short, and a timeout reaches
            // the catch below as an exception.
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);
            connection.connect();
            int responseCode = connection.getResponseCode();
            // Only 2xx responses have their body read; any other code is logged.
            if (responseCode >= 200 && responseCode < 300) {
                String body = readResponseBody(connection);
                if (body != null && !body.trim().isEmpty()) {
                    String trimmed = body.trim();
                    // The log keeps at most 220 characters, so a 300-character body logs its first
                    // 220 followed by "...".
                    DiagnosticLog.append("0x0909",
                            "\u5bb9\u91cf\u63a5\u53e3\u8fd4\u56de: "
                            + (trimmed.length() > 220 ? trimmed.substring(0, 220) + "..." : trimmed));
                    // The untrimmed body is parsed; a null result means no capacity numbers were
                    // found.
                    DiskCapacityInfo info = parseDiskCapacityInfo(body);
                    if (info == null) {
                        DiagnosticLog.append("0x0909",
                                "\u672a\u8bc6\u522b\u5230\u5bb9\u91cf\u6570\u503c\uff0c\u8bf7\u68c0\u67e5\u8fd4\u56de\u7ed3\u6784");
                    } else {
                        DiagnosticLog.append("DISK",
                                "\u603b=" + formatBytes(info.totalBytes) + " \u5df2\u7528=" + formatBytes(info.usedBytes)
                                + " \u5269\u4f59=" + formatBytes(info.freeBytes));
                    }
                } else {
                    DiagnosticLog.append("0x0909",
                            "\u78c1\u76d8\u5bb9\u91cf\u63a5\u53e3\u8fd4\u56de\u4e3a\u7a7a");
                }
            } else {
                DiagnosticLog.append("0x0909",
                        "\u78c1\u76d8\u5bb9\u91cf\u63a5\u53e3\u8bf7\u6c42\u5931\u8d25\uff0ccode="
                        + responseCode);
            }
        } catch (Exception e) {
            DiagnosticLog.append("0x0909",
                    "\u5bb9\u91cf\u63a5\u53e3\u89e3\u6790\u5f02\u5e38: " + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void openWifiSettings() {
        try {
            // Any exception, such as having no activity for the settings action, is caught and
            // logged.
            startActivity(new Intent("android.settings.WIFI_SETTINGS"));
        } catch (Exception e) {
            com.baidu.mapapi.map.f_2.t(e, new StringBuilder("\u6253\u5f00 WiFi \u8bbe\u7f6e\u5931\u8d25: "),
                    "MainActivity");
        }
    }

    private void showWifiRestoreFailedDialog() {
        // The positive button runs MainActionRunnable(this, 10), and the negative button gets no
        // action.
        AppUtils.showConfirmDialog(this, "\u672a\u80fd\u5207\u56de\u539f WiFi",
                "\u5f53\u524d\u624b\u673a\u53ef\u80fd\u4ecd\u8fde\u7740\u8bbe\u5907\u70ed\u70b9\uff0c\u65e0\u6cd5\u4e0a\u7f51\u3002\n\u8bf7\u5230\u7cfb\u7edf\u8bbe\u7f6e\u8fde\u63a5\u539f\u6765\u7684 WiFi\u3002",
                "\u53bb\u8bbe\u7f6e", new MainActionRunnable(this, 10), "\u77e5\u9053\u4e86", null);
    }

    private void saveDownloadedImageRecognitionResult(byte[] data) {
        saveImageRecognitionResult(data);
    }

    private void addImageRecognitionRemoteFileItemOnUi(String fileName, String fileHandle) {
        addImageRecognitionRemoteFileItem(fileName, fileHandle);
    }

    /**
     * 通过HTTP下载图像识别原图，失败时回退为远端文件项
     */
    private void downloadImageRecognitionOriginal(String url, String fileName, String fileHandle) {
        HttpURLConnection connection = null;
        try {
            URL requestUrl = new URL(url);
            Network deviceNetwork = this.mDeviceWifiNetwork;
            // Binding to the device network lets the request go over it even when the phone's
            // default route is elsewhere.
            connection = deviceNetwork != null ? (HttpURLConnection) deviceNetwork.openConnection(requestUrl)
                    : (HttpURLConnection) requestUrl.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(5000);
            // Allows 5 s to connect and 8 s to read, and follows redirects.
            connection.setReadTimeout(8000);
            connection.setInstanceFollowRedirects(true);
            connection.connect();
            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode >= 300) {
                throw new IOException("HTTP\u72b6\u6001\u7801\u5f02\u5e38: " + responseCode);
            }
            byte[] data;
            try (InputStream inputStream = connection.getInputStream()) {
                // Passes 20971520 (20 MiB) as the size argument; the try-with-resources closes the
                // stream on every path.
                data = readStreamToByteArray(inputStream, 20971520);
            }
            // A null or empty body is treated as a failure and joins the fallback path.
            if (data == null || data.length == 0) {
                throw new IOException("HTTP\u4e0b\u8f7d\u5185\u5bb9\u4e3a\u7a7a");
            }
            Log.d("MainActivity",
                    "\u56fe\u50cf\u8bc6\u522bHTTP\u539f\u56fe\u4e0b\u8f7d\u6210\u529f: url=" + url + ", bytes="
                    + data.length);
            // On success the bytes go to the UI thread and the method returns, skipping the
            // fallback; finally still disconnects.
            runOnUiThread(new IndexedArgRunnable(this, 26, data));
            return;
        } catch (Exception e) {
            Log.w("MainActivity",
                    "\u56fe\u50cf\u8bc6\u522bHTTP\u539f\u56fe\u4e0b\u8f7d\u5931\u8d25\uff0c\u56de\u9000\u8fdc\u7aef\u6587\u4ef6\u9879: "
                    + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Reached only after an exception, including the IOExceptions thrown above; posts the
        // fallback with the file name and handle.
        runOnUiThread(new DispatchRunnable(4, this, fileName, fileHandle));
    }

    private void onPhotoTransferInterruptGraceTimeout(String reason) {
        BleConnectionManager bleConnectionManager = this.bleConnectionManager;
        // If BLE came back within the grace period, the photo-transfer state is kept.
        if (bleConnectionManager != null && bleConnectionManager.isConnected()) {
            Log.d("MainActivity",
                    "HUAWEI GOA-AL80\u6062\u590d\u5bbd\u9650\u671f\u5185BLE\u5df2\u6062\u590d\uff0c\u4fdd\u7559\u62cd\u7167\u4f20\u8f93\u72b6\u6001");
        } else {
            Log.w("MainActivity",
                    "HUAWEI GOA-AL80\u6062\u590d\u5bbd\u9650\u8d85\u65f6\uff0c\u4ecd\u672a\u6062\u590dBLE\uff0c\u6267\u884c\u62cd\u7167\u4f20\u8f93\u4e2d\u65ad\u6e05\u7406");
            // The reason gets a suffix, so "x" becomes "x_grace_timeout".
            handleInterruptedImageTransfer(reason + "_grace_timeout");
        }
        mPendingPhotoTransferInterruptRunnable = null;
    }

    private void openAlbumAfterServicesDiscovered() {
        // The flag is set before startActivity and finish, so it is already true when this
        // activity winds down.
        isNavigatingWithinApp = true;
        startActivity(new Intent(this, AlbumActivity.class));
        finish();
    }

    /**
     * 服务发现后查询设备信息、电量和语音唤醒功能列表(0x0F01)，并启动电量轮询
     */
    private void queryDeviceInfoAfterServicesDiscovered() {
        // Sends five queries, then sends 0x0F01 only when writable; battery polling starts either
        // way.
        sendGetProductInfo();
        sendGetProductModel();
        sendGetVersionInfo();
        sendGetDeviceName();
        sendGetBatteryLevel();
        if (BleCommandSender.isWriteReady()) {
            // 3841 is 0x0F01, and it is enqueued with false as the second argument.
            byte[] command = HexUtil.buildCommand(3841, BleCommandSender.nextSequence());
            BleCommandSender.enqueue(new BleCommand(3841,
                    "\u83b7\u53d6\u8bed\u97f3\u5524\u9192\u529f\u80fd\u5217\u8868", command), false);
        }
        startBatteryPolling();
    }

    private void onAudioNotReadyConfirmed() {
        // The flag is reset to false before the scan page opens.
        App.getInstance().setAudioNotReadyWarned(false);
        goToScanPage();
    }

    private void onBackClick(View view) {
        goBackToDeviceSelect();
    }

    private void onAlbumClick(View view) {
        navigateToAlbumActivity();
    }

    private void onFriendListClick(View view) {
        startActivity(new Intent(this, FriendListActivity.class));
    }

    private void onInstructionListClick(View view) {
        Intent intent = new Intent(this, InstructionListActivity.class);
        // The extra is already percent-encoded and is passed as is.
        intent.putExtra("extra_keyvalue", "AI%E7%9C%BC%E9%95%9C");
        startActivity(intent);
    }

    private void onVoiceCommandClick(View view) {
        startActivity(new Intent(this, VoiceCommandActivity.class).putExtra("extra_product", "glasses"));
    }

    private void onSimultaneousInterpretationClick(View view) {
        startSimultaneousInterpretation();
    }

    private void onDialogueTranslationClick(View view) {
        startDialogueTranslation();
    }

    private void onSpeakDoubleClick(View view) {
        startSpeakDouble();
    }

    private void onScanClick(View view) {
        goToScanPage();
    }

    private void onClassicBluetoothStatusClick(View view) {
        onClassicBluetoothStatusClicked();
    }

    private void onAzureActivateClick(View view) {
        onAzureManualActivateClick();
    }

    private void onImageRecognitionClick(View view) {
        startImageRecognitionWithPhotoProcess();
    }

    private void onVideoRecordingClick(View view) {
        startVideoRecording();
    }

    private void onVideoControlClick(View view) {
        startVideoControl();
    }

    private void onTakePhotoClick(View view) {
        // Passes "home_button" as the trigger tag and true.
        triggerTakePhotoWithVoiceWakeFlow("home_button", true);
    }

    private void onAudioRecordingClick(View view) {
        startAudioRecording();
    }

    private static void reconnectWebSocket() {
        Log.d("MainActivity", "\u5c1d\u8bd5\u91cd\u65b0\u8fde\u63a5WebSocket");
        EnhancedWebSocketManager wsManager = App.getInstance().getEnhancedWebSocketManager();
        // Connects only when the connected flag is not set, so a call while connected does
        // nothing.
        if (wsManager != null && !wsManager.connected.get()) {
            wsManager.connect();
        }
    }

    private void cancelVideoPreparation() {
        // Preparation is cancelled before the not-connected handling runs.
        VideoPreparationManager.getInstance().cancel();
        AppUtils.handleGlassesNotConnected(this);
    }
}
