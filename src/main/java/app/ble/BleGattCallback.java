/*
 * Routes every Android GATT event for one connection to one of four owners, chosen by the integer
 * mode fixed at construction: 0 logs and drives a descriptor handshake on a GattManager, 1 feeds a
 * blood-pressure measurement screen, 2 runs the connection state machine of a
 * BleConnectionManager, and 3 (for most callbacks, any other value too) forwards results to a
 * BleSystem delegate. Each callback switches on mode and casts owner to the type that mode
 * implies. The mode 2 branches first check the manager's gatt field and drop the event when it is
 * null. Otherwise they update flags and counters shared with the manager (connected,
 * servicesDiscovered, discoveryScheduled, mtuAttempts, reconnectAttempts) and hand follow-up work
 * to its handler. The BleSystem branches copy values out of the characteristic and either call the
 * delegate directly or post a result object to the shared worker thread.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.media.session.b_2;
import android.util.Log;

import androidx.recyclerview.widget.TextHelpers;

import app.ble.handler.BleHandler;
import app.ble.handler.BleSystem;
import app.ble.handler.LockNotifier;
import app.ble.handler.BleUploadTask;
import callbacks.ResultTask;
import cn.galvilio.icdevicemanager.a_2;
import common.AppLogger;
import app.dispatch.TaskRunner;
import app.ecg.EcgSender;
import events.EventHub;
import icdevice.DeviceConnectState;
import app.logging.LogUtil;
import app.dispatch2.DispatchRunnable;
import app.dispatch2.MessageTask;
import app.dispatch2.TaggedHolder;
import L4.ConnectTimeoutTask;

import com.pelverex.ai.BloodPressureActivity;
import com.pelverex.ai.BloodPressureRunnable;
import com.pelverex.ai.GattUiRunnable;
import com.pelverex.ai.service.AiEarphoneDeviceManager;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.BleConnectionManager;
import com.pelverex.ai.service.BleConnectionTask;
import com.pelverex.ai.service.ConnectionDiagnostics;
import com.pelverex.ai.service.RecognitionSession;
import com.pelverex.ai.service.DateFormats;
import com.pelverex.ai.service.HexUtil;
import com.pelverex.ai.service.HumidifierGattHandler;
import com.pelverex.ai.service.RecorderDeviceManager;
import com.pelverex.ai.service.ScreenEarphoneManager;
import com.pelverex.ai.service.WorkerHolder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Shared GATT callback; {@code mode} selects the owner:
 * 0 = {@link GattManager}, 1 = {@link BloodPressureActivity},
 * 2 = {@link BleConnectionManager}, other = {@link BleSystem}.
 */
public final class BleGattCallback extends BluetoothGattCallback {

    /**
     * Chooses the switch branch in every callback; being final, it cannot change after
     * construction, so one instance always serves the same kind of owner.
     */
    public final int mode;
    /**
     * Cast in each branch to the type that mode implies; if the pair does not match, the first
     * callback that reaches that branch throws ClassCastException.
     */
    public final Object owner;

    /**
     * Nothing here checks that owner fits mode; the caller must pass a matching pair, for example
     * a BleConnectionManager together with mode 2.
     */
    public BleGattCallback(Object owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void onMtuChanged(final BluetoothGatt gatt, int mtu, int status) {
        // Only modes 0, 2 and 3 act on an MTU result. Mode 1 and any mode above 3 fall through to
        // default and only call super, so a BleSystem owner hears about MTU only when mode is
        // exactly 3.
        switch (mode) {
            default:
                super.onMtuChanged(gatt, mtu, status);
                break;
            case 0:
                super.onMtuChanged(gatt, mtu, status);
                b_2.logDebug("MTU change.  MTU==0--mtu==" + mtu + "--status==" + status);
                break;
            case 2:
                // The MTU timeout is cancelled before the gatt check, so every MTU answer ends the
                // wait, even one that is then ignored because the link is already gone.
                super.onMtuChanged(gatt, mtu, status);
                ((BleConnectionManager) owner).cancelMtuTimeout();
                BleConnectionManager manager4 = (BleConnectionManager) owner;
                // A null gatt means the manager has already dropped the link; the result is
                // discarded without changing mtuConfigured or the attempt counter.
                if (manager4.gatt == null) {
                    Log.w("BLEConnectionManager", "GATT已断开，忽略MTU变化回调");
                } else if (status == BluetoothGatt.GATT_SUCCESS) {
                    // On success the attempt counter is cleared, so a later renegotiation gets its
                    // full three retries, and service discovery is then chained onto the manager
                    // with an 80 ms delay.
                    manager4.mtuConfigured = true;
                    ((BleConnectionManager) owner).mtuRetryCount = 0;
                    Log.d("BLEConnectionManager", "✅ MTU设置成功: " + mtu + " 字节");
                    ConnectionDiagnostics.step("cb.mtu", "成功 mtu=" + mtu);
                    ((BleConnectionManager) owner).scheduleCallbackTimeout(80L);
                } else {
                    Log.d("BLEConnectionManager", "❌ MTU设置失败，状态: " + status);
                    ConnectionDiagnostics.step("cb.mtu.fail", "status=" + status + " attempts=" + ((BleConnectionManager) owner).mtuRetryCount);
                    // Retries while fewer than three attempts have been counted; each retry is a
                    // TaskRunner with code 29 posted one second later on the manager's handler.
                    if (((BleConnectionManager) owner).mtuRetryCount < 3) {
                        Log.d("BLEConnectionManager", "MTU设置失败，尝试重试");
                        ((BleConnectionManager) owner).mainHandler.postDelayed(new TaskRunner(this, 29), 1000L);
                    } else if (BleConnectionManager.isHuaweiOrHonor() && !((BleConnectionManager) owner).servicesDiscovered && !((BleConnectionManager) owner).discoverFallbackDone) {
                        // Reached only after three failures and only when the vendor check
                        // matches. Discovery is then forced at once unless services are already
                        // discovered or discovery is already scheduled. For other devices this
                        // branch schedules nothing.
                        Log.d("BLEConnectionManager", "华为/荣耀设备：MTU重试耗尽，触发服务发现兜底");
                        ((BleConnectionManager) owner).scheduleCallbackTimeout(0L);
                    }
                }
                break;
            case 3:
                super.onMtuChanged(gatt, mtu, status);
                // A failed negotiation is reported as MTU 0 with success false. For example, a
                // non-zero status gives (0, false), while success with mtu 247 gives (247, true).
                int resultMtu = status == BluetoothGatt.GATT_SUCCESS ? mtu : 0;
                a_2 bleDelegate = BleSystem.getBleDelegate((BleSystem) owner);
                String address = gatt.getDevice().getAddress();
                boolean success = status == BluetoothGatt.GATT_SUCCESS;
                BleHandler bleHandler = (BleHandler) bleDelegate;
                // The result is handed to the shared worker thread instead of being delivered on
                // the GATT callback thread. The value 5 travels as the task's type code along with
                // the handler, address and success flag.
                WorkerHolder.getInstance().postToWorker(new ResultTask(resultMtu, 5, bleHandler, address, success));
                break;
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        switch (mode) {
            case 0:
                super.onCharacteristicRead(gatt, characteristic, status);
                b_2.logDebug("onCharacteristicRead  status " + status);
                b_2.logDebug("onCharacteristicRead characteristic.getvalue=" + characteristic.getStringValue(0));
                break;
            // Mode 1 accepts only successful reads of the characteristic the activity stored as
            // its measurement one, compared by UUID. measurementCharacteristic is assigned in
            // onServicesDiscovered, so a read that arrives before discovery is dropped.
            case 1:
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    BloodPressureActivity bloodPressureActivity = (BloodPressureActivity) owner;
                    if (bloodPressureActivity.measurementCharacteristic != null
                            && characteristic.getUuid().equals(bloodPressureActivity.measurementCharacteristic.getUuid())) {
                        BloodPressureActivity.parseFrames(bloodPressureActivity, characteristic.getValue());
                    }
                }
                break;
            case 2:
                super.onCharacteristicRead(gatt, characteristic, status);
                BleConnectionManager manager3 = (BleConnectionManager) owner;
                if (manager3.gatt == null) {
                    Log.w("BLEConnectionManager", "GATT已断开，忽略特征值读取回调");
                } else if (status == BluetoothGatt.GATT_SUCCESS) {
                    // getValue hands out the characteristic's own array, and the stack may store a
                    // new value before the handler runs on its thread. That is why the bytes are
                    // copied before posting.
                    byte[] data = characteristic.getValue();
                    Log.d("BLEConnectionManager", "读取特征值: " + characteristic.getUuid() + " = " +
                            HexUtil.toHex(data));

                    // A null value is skipped silently and no empty message is posted; failed
                    // reads are only logged.
                    if (data != null) {
                        byte[] finalData = Arrays.copyOf(data, data.length);
                        // Message code 24 carries raw incoming bytes to the manager's handler.
                        // Unclaimed notifications below use the same code, so reads and
                        // notifications reach one consumer.
                        manager3.mainHandler.post(new MessageTask(manager3, 24, finalData));
                    }
                } else {
                    Log.e("BLEConnectionManager", "特征值读取失败: status=" + status);
                }
                break;
            default:
                // BleSystem owners receive a copy, or null when the characteristic holds no value,
                // so the delegate never keeps a reference to the stack's array.
                byte[] value = characteristic.getValue();
                byte[] copy = value != null ? Arrays.copyOf(value, value.length) : null;
                String serviceUuid = characteristic.getService().getUuid().toString();
                String characteristicUuid = characteristic.getUuid().toString();
                a_2 bleDelegate = BleSystem.getBleDelegate((BleSystem) owner);
                // Unlike the MTU, RSSI, services and connection results, read data is delivered to
                // the delegate synchronously on the callback thread rather than through the
                // worker.
                String address = gatt.getDevice().getAddress();
                ((BleHandler) bleDelegate).onDataReceived(address, serviceUuid, characteristicUuid, copy);
                break;
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        switch (mode) {
            default:
                boolean b = false;
                // For BleSystem owners, a failed write first triggers a reflective call to the
                // hidden BluetoothGatt.refresh method. Any reflective exception is only printed,
                // so the write result below is reported even when the method cannot be found or
                // invoked.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    try {
                        // refresh()
                        Method localMethod = gatt.getClass().getMethod("refresh", null);
                        b = (Boolean) localMethod.invoke(gatt, null);
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }
                String serviceUUIDString = characteristic.getService().getUuid().toString();
                String UUIDString = characteristic.getUuid().toString();
                a_2 bleDelegate = BleSystem.getBleDelegate((BleSystem) owner);
                BluetoothDevice device = gatt.getDevice();
                String address = device.getAddress();
                // The delegate receives only a success flag with the service and characteristic
                // UUIDs, never the raw status code or the bytes that were written.
                boolean callbackResult = status == BluetoothGatt.GATT_SUCCESS;
                BleHandler bleHandler = (BleHandler) bleDelegate;
                bleHandler.onNotifyChanged(address, serviceUUIDString, UUIDString, callbackResult);
                break;
            case 0:
                super.onCharacteristicWrite(gatt, characteristic, status);
                StringBuilder sb = new StringBuilder();
                sb.append("onCharacteristicWrite  status ")
                        .append(status)
                        .append(" ")
                        .append(EventHub.toHexString(characteristic.getValue()))
                        .append(" ")
                        .append(Thread.currentThread().toString())
                        .append("--");
                // The pendingWrites count is appended to the log line before the queue is touched,
                // so it shows how many chunks were waiting when this write completed.
                GattManager session = (GattManager) owner;
                sb.append(session.entries.size());
                b_2.logDebug(sb.toString());
                if (session.entries.size() > 0) {
                    // Queued chunks are consumed in order under the session's monitor: the head is
                    // copied, removed and set as the characteristic value. The size is checked
                    // again inside the lock because another thread may empty the list between the
                    // first check and acquiring the monitor.
                    synchronized (session) {
                        if (session.entries.size() > 0) {
                            int length = ((byte[]) session.entries.get(0)).length;
                            byte[] newLengthArray = new byte[length];
                            System.arraycopy(session.entries.get(0), 0, newLengthArray, 0, length);
                            session.entries.remove(0);
                            characteristic.setValue(newLengthArray);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                gatt.writeCharacteristic(characteristic, newLengthArray, characteristic.getWriteType());
                            } else {
                                gatt.writeCharacteristic(characteristic);
                            }
                        }
                    }
                } else {
                    try {
                        characteristic.getValue();
                        characteristic.getUuid().toString();
                        throw null;
                    } catch (Exception exception) {
                        b_2.logDebug(exception.getMessage());
                        exception.printStackTrace();
                    }
                }
                break;
            case 1:
                // Mode 1 reacts only to failed writes, posting UI task 4 to the activity's main
                // thread; a successful write needs no action here.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    ((BloodPressureActivity) owner).runOnUiThread(new BloodPressureRunnable(this, 4));
                }
                break;
            case 2:
                super.onCharacteristicWrite(gatt, characteristic, status);
                // Each completed write feeds the manager's operation queue: onWriteResult receives
                // the characteristic and flag first, then processNextOperation is called. After a
                // disconnect neither call runs.
                BleConnectionManager manager2 = (BleConnectionManager) owner;
                if (manager2.gatt == null) {
                    Log.w("BLEConnectionManager", "GATT已断开，忽略特征值写入回调");
                } else {
                    boolean success = status == BluetoothGatt.GATT_SUCCESS;
                    AppLogger.logWithSuffix(new StringBuilder("特征值写入结果: ").append(characteristic.getUuid()).append(" -> "),
                            success ? "成功" : "失败", "BLEConnectionManager");
                    manager2.dispatchWriteResult(characteristic, success);
                    manager2.completeOperation();
                }
                break;
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        switch (mode) {
            case 0:
                super.onCharacteristicChanged(gatt, characteristic);
                StringBuilder sb = new StringBuilder();
                sb.append("BLE Data:").append(EventHub.toHexString(characteristic.getValue()));
                b_2.logDebug(sb.toString());
                try {
                    characteristic.getValue();
                    characteristic.getUuid().toString();
                    throw null;
                } catch (Exception e) {
                    b_2.logDebug(e.getMessage());
                    e.printStackTrace();
                }
                break;
            case 1:
                // Mode 1 treats notifications the same way as successful reads: only data from the
                // stored measurement characteristic, matched by UUID, reaches handleMeasurement.
                BloodPressureActivity bloodPressureActivity = (BloodPressureActivity) owner;
                if (bloodPressureActivity.measurementCharacteristic != null
                        && characteristic.getUuid().equals(bloodPressureActivity.measurementCharacteristic.getUuid())) {
                    BloodPressureActivity.parseFrames(bloodPressureActivity, characteristic.getValue());
                }
                break;
            case 2:
                super.onCharacteristicChanged(gatt, characteristic);
                BleConnectionManager manager = (BleConnectionManager) owner;
                if (manager.gatt == null) {
                    Log.w("BLEConnectionManager", "GATT已断开，忽略特征值变化回调");
                } else {
                    // Any notification counts as link activity and refreshes lastConnectTime, the
                    // same field the connect branch stamps when the link comes up.
                    manager.lastConnectTime = System.currentTimeMillis();
                    byte[] data = characteristic.getValue();
                    if (data != null) {
                        byte[] finalData = Arrays.copyOf(data, data.length);
                        UUID charUuid = characteristic.getUuid();
                        // handled marks data from the recorder's file or notify characteristic.
                        // Such data goes only to the device managers below and is not posted as
                        // message 24. All other data is both dispatched to a device manager and
                        // posted.
                        boolean handled = false;
                        boolean isFileChar = charUuid.equals(RecorderDeviceManager.FILE_CHAR_UUID);
                        if (isFileChar || charUuid.equals(RecorderDeviceManager.NOTIFY_CHAR_UUID)) {
                            handled = true;
                        }
                        // File-transfer chunks are not logged, which keeps the high-rate stream
                        // quiet. Other notifications log their length and, up to 64 bytes, their
                        // full hex content.
                        if (!isFileChar) {
                            Log.d("BLEConnectionManager", "🎯 收到特征值通知数据，长度: " + finalData.length + ", 特征值: " + charUuid);
                            if (finalData.length <= 64) {
                                Log.d("BLEConnectionManager", "原始数据: " + HexUtil.toHex(finalData));
                            } else {
                                Log.d("BLEConnectionManager", "原始数据长度较大，省略完整十六进制日志");
                            }
                        }
                        // A non-file notification of 200 bytes or more asks the manager to raise
                        // connection priority. For example, a 244-byte frame triggers it and a
                        // 20-byte one does not; file chunks never do.
                        if (!isFileChar && finalData.length >= 200) {
                            manager.requestHighPriority("high_throughput_rx");
                        }
                        try {
                            App app = App.getInstance();
                            int equipmentKind = app.getEquipmentKind();

                            // File-characteristic bytes always go to the recorder manager,
                            // whatever the current equipment kind. All other data is routed by the
                            // app-wide equipment kind to the manager for 3, 4, 8 or 9, and only
                            // when App returns a non-null manager for it.
                            if (isFileChar) {
                                RecorderDeviceManager recorderManager = app.getRecorderDeviceManager();
                                if (recorderManager != null) {
                                    recorderManager.onFileData(finalData);
                                }
                            } else {
                                // An equipment kind outside 3, 4, 8 and 9 is only logged, but the
                                // bytes can still be posted below when they are not from a
                                // recorder characteristic.
                                switch (equipmentKind) {
                                    case 3:
                                        HumidifierGattHandler humidifierManager = app.getHumidifierDeviceManager();
                                        if (humidifierManager != null) {
                                            humidifierManager.handleResponse(finalData);
                                        }
                                        break;
                                    case 4:
                                        RecorderDeviceManager recorderManager = app.getRecorderDeviceManager();
                                        if (recorderManager != null) {
                                            recorderManager.onResponse(finalData);
                                        }
                                        break;
                                    case 8:
                                        AiEarphoneDeviceManager aiEarphoneManager = app.getAiEarphoneDeviceManager();
                                        if (aiEarphoneManager != null) {
                                            aiEarphoneManager.onDataReceived(finalData);
                                        }
                                        break;
                                    case 9:
                                        ScreenEarphoneManager screenManager = app.getScreenEarphoneDeviceManager();
                                        if (screenManager != null) {
                                            screenManager.onDeviceData(finalData);
                                        }
                                        break;
                                    default:
                                        Log.d("BLEConnectionManager", "未知设备类型: " + equipmentKind + ", 跳过设备特定处理");
                                        break;
                                }
                            }
                        } catch (Exception e) {
                            // Any exception thrown by a device manager is logged and swallowed, so
                            // it cannot escape into the GATT callback thread or skip the
                            // message-24 posting that follows.
                            com.baidu.mapapi.map.f_2.t(e, new StringBuilder("处理设备响应数据时出错: "), "BLEConnectionManager");
                        }

                        // A fresh copy is made here, so the array posted to the handler is
                        // distinct from the one just handed to the device manager.
                        if (!handled) {
                            byte[] copy = Arrays.copyOf(finalData, finalData.length);
                            manager.mainHandler.post(new MessageTask(manager, 24, copy));
                        }
                    } else {
                        // A notification with a null value is logged as an error and nothing is
                        // dispatched or posted.
                        Log.e("BLEConnectionManager", "收到特征值变化但数据为空");
                    }
                }
                break;
            default:
                byte[] value = characteristic.getValue();
                byte[] copy = value != null ? Arrays.copyOf(value, value.length) : null;
                String serviceUuid = characteristic.getService().getUuid().toString();
                String characteristicUuid = characteristic.getUuid().toString();
                a_2 bleDelegate = BleSystem.getBleDelegate((BleSystem) owner);
                String address = gatt.getDevice().getAddress();
                ((BleHandler) bleDelegate).onDataReceived(address, serviceUuid, characteristicUuid, copy);
                break;
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        switch (mode) {
            case 0: {
                super.onConnectionStateChange(gatt, status, newState);
                b_2.logDebug("onConnectionStateChange  status " + status + " newState " + newState);
                GattManager session = (GattManager) owner;
                // On every state change, mode 0 only cancels handler message 2, whatever the
                // status or new state; no connect or disconnect handling follows in this branch.
                session.handler.removeMessages(2);
                b_2.logDebug("onConnectionStateChange mBluetoothGatt == null");
                break;
            }
            case 1: {
                Log.d("BloodPressureActivity", "onConnectionStateChange status=" + status + ", newState=" + newState);
                BloodPressureActivity activity = (BloodPressureActivity) owner;
                // The link counts as up only when the state is connected and the status is
                // success. Any other combination, including a clean disconnect, closes the gatt
                // and posts UI task 11 carrying it.
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    // High priority is requested before discovery starts, and the UI is told about
                    // the connection before discovery; its result arrives in onServicesDiscovered
                    // under mode 1.
                    gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                    activity.runOnUiThread(new BloodPressureRunnable(this, 0));
                    gatt.discoverServices();
                } else {
                    try {
                        // A failure in close is only logged, so UI task 11 is always posted
                        // afterwards.
                        gatt.close();
                    } catch (Exception e) {
                        Log.e("BloodPressureActivity", "close gatt error", e);
                    }
                    activity.runOnUiThread(new GattUiRunnable(this, 11, gatt));
                }
                break;
            }
            case 2: {
                super.onConnectionStateChange(gatt, status, newState);
                Log.d("BLEConnectionManager",
                        "\u8fde\u63a5\u72b6\u6001\u53d8\u5316: status=" + status + ", newState=" + newState);
                ConnectionDiagnostics.step("cb.state", "status=" + status + " newState=" + newState);
                BleConnectionManager manager = (BleConnectionManager) owner;
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        Log.d("BLEConnectionManager", "\u2705 BLE\u8fde\u63a5\u6210\u529f");
                        RecognitionSession session;
                        // The diagnostics session is read and stamped under
                        // ConnectionDiagnostics.LOCK. The connectedAt set here is the baseline the
                        // disconnect branch later measures elapsed time against.
                        synchronized (ConnectionDiagnostics.lock) {
                            session = ConnectionDiagnostics.session;
                            if (session != null) {
                                session.connectedAt = System.currentTimeMillis();
                            }
                        }
                        if (session != null) {
                            ConnectionDiagnostics.step("gatt.connected", "");
                        }
                        // Every per-connection flag and retry counter is reset on a successful
                        // connect. A link that stayed up therefore starts its next failure
                        // sequence from zero reconnect, MTU and discovery attempts.
                        manager.connected = true;
                        manager.connecting = false;
                        manager.servicesDiscovered = false;
                        manager.reconnectAttempts = 0;
                        manager.mtuRetryCount = 0;
                        manager.serviceRetryCount = 0;
                        manager.discoverFallbackDone = false;
                        manager.lastConnectTime = System.currentTimeMillis();
                        manager.cancelPendingTask();
                        // BleConnectionTask 1 is posted, not run inline, so the manager's
                        // connected follow-up runs on its handler thread and not on the GATT
                        // callback thread.
                        manager.mainHandler.post(new BleConnectionTask(manager, 1));
                        manager.requestHighPriority("connected");
                        if (manager.importMode) {
                            manager.scheduleKeepAlive();
                        }
                        manager.requestMtu();
                        // Some vendors need extra time before service discovery
                        if (BleConnectionManager.isHuaweiOrHonor()) {
                            Log.d("BLEConnectionManager",
                                    "\u534e\u4e3a/\u8363\u8000\u8bbe\u5907\uff1a\u5ef6\u8fdf\u670d\u52a1\u53d1\u73b0\u7b49\u5f85MTU\u534f\u5546\u5b8c\u6210");
                            // Discovery is delayed 3000 ms for the first and third vendor checks,
                            // 2500 ms for the second, and 0 ms for all other devices.
                            manager.scheduleCallbackTimeout(3000L);
                        } else if (BleConnectionManager.isVivo()) {
                            Log.d("BLEConnectionManager",
                                    "vivo\u8bbe\u5907\uff1a\u5ef6\u8fdf\u670d\u52a1\u53d1\u73b0\u7b49\u5f85\u7cfb\u7edf\u5c31\u7eea");
                            manager.scheduleCallbackTimeout(2500L);
                        } else if (BleConnectionManager.isXiaomi()) {
                            Log.d("BLEConnectionManager",
                                    "\u5c0f\u7c73\u8bbe\u5907\uff1a\u5ef6\u8fdf\u670d\u52a1\u53d1\u73b0\u7b49\u5f85MTU\u534f\u5546\u5b8c\u6210");
                            manager.scheduleCallbackTimeout(3000L);
                        } else {
                            manager.scheduleCallbackTimeout(0L);
                        }
                        // Any earlier connect timeout is cancelled and replaced by a new
                        // ConnectTimeoutTask with code 15, posted 30 s out. Its reference is kept
                        // on the manager so cancelConnectTimeout can find it; the disconnect
                        // branch below cancels it again.
                        manager.cancelConnectTimeout();
                        ConnectTimeoutTask timeoutTask = new ConnectTimeoutTask(manager, 15);
                        manager.connectTimeoutTask = timeoutTask;
                        manager.mainHandler.postDelayed(timeoutTask, 30000L);
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        Log.d("BLEConnectionManager", "\u274c BLE\u65ad\u5f00\u8fde\u63a5");
                        // The diagnostics reason is chosen in priority order: WiFi-switch
                        // protection first, then manual disconnect, and otherwise an unexpected
                        // drop.
                        String reason = manager.wifiSwitching ? "WiFi\u5207\u6362\u4fdd\u62a4\u671f\u5185"
                                : manager.manuallyDisconnected ? "\u624b\u52a8\u65ad\u5f00" : "\u610f\u5916\u65ad\u5f00";
                        RecognitionSession session;
                        boolean tracking;
                        boolean completed;
                        long connectedAt;
                        // Session fields are copied under the lock and used after it is released,
                        // so the anomaly check works on one consistent snapshot.
                        synchronized (ConnectionDiagnostics.lock) {
                            session = ConnectionDiagnostics.session;
                            tracking = session != null && session.hasSummary;
                            completed = session == null || session.isSaved;
                            connectedAt = session == null ? 0L : session.connectedAt;
                        }
                        ConnectionDiagnostics.step("gatt.disconnected", reason);
                        // Only a tracked, not yet completed session with a recorded connect time
                        // is checked. A drop within 10 000 ms is reported as drop_after_connect:
                        // connected at t and dropped at t+4200 gives elapsed 4200 and a report,
                        // while t+12000 gives none.
                        if (session != null && !completed && tracking) {
                            long currentTimeMillis = System.currentTimeMillis();
                            SimpleDateFormat format = DateFormats.TIMESTAMP_FORMAT;
                            if (connectedAt > 0L) {
                                long elapsed = currentTimeMillis - connectedAt;
                                if (elapsed <= 10000L) {
                                    ConnectionDiagnostics.reportAnomaly(session, "drop_after_connect",
                                            "\u8fde\u63a5\u6210\u529f\u540e\u5728 " + elapsed + "ms \u5185\u65ad\u5f00");
                                }
                            }
                        }
                        // Link flags are cleared and the timeout and monitoring are stopped before
                        // any reconnect decision, so a new attempt starts from a fully
                        // disconnected state.
                        manager.connected = false;
                        manager.connecting = false;
                        manager.servicesDiscovered = false;
                        manager.serviceRetryCount = 0;
                        manager.discoverFallbackDone = false;
                        manager.cancelConnectTimeout();
                        manager.cancelKeepAlive();
                        // While WiFi-switch protection is active, an unplanned drop reconnects at
                        // once and returns early. It posts no disconnect task 6 and ignores the
                        // five-attempt limit.
                        if (manager.wifiSwitching && manager.device != null && !manager.manuallyDisconnected) {
                            Log.w("BLEConnectionManager",
                                    "WiFi\u5207\u6362\u4fdd\u62a4\u671f\u5185\u53d1\u751f\u65ad\u5f00\uff0c\u5c1d\u8bd5\u6781\u901f\u540e\u53f0\u91cd\u8fde: "
                                    + manager.device.getAddress());
                            manager.reconnect();
                            return;
                        }
                        ConnectionDiagnostics.step("cb.disconnected", "");
                        manager.mainHandler.post(new BleConnectionTask(manager, 6));
                        // An automatic reconnect needs three things: the disconnect was not
                        // manual, auto-reconnect is enabled, and fewer than five attempts have
                        // been made. For example, reconnectAttempts 4 reconnects and 5 cleans up.
                        if (!manager.manuallyDisconnected && manager.autoReconnect && manager.reconnectAttempts < 5) {
                            Log.d("BLEConnectionManager",
                                    "\u610f\u5916\u65ad\u5f00\uff0c\u5c1d\u8bd5\u81ea\u52a8\u91cd\u8fde");
                            manager.reconnect();
                        } else {
                            manager.release();
                        }
                    }
                } else {
                    // A non-success status is handled as a failed connection whatever newState
                    // reports; connected, connecting and monitoring are reset before deciding what
                    // to do.
                    manager.connected = false;
                    manager.connecting = false;
                    manager.cancelKeepAlive();
                    // Status 135 on devices matched by the second vendor check gets special
                    // handling: reflective bond removal and a refresh call on the gatt are
                    // attempted, and each failure is logged and ignored.
                    if (BleConnectionManager.isVivo() && status == 135) {
                        Log.e("BLEConnectionManager",
                                "vivo\u8bbe\u5907GATT_ERROR(135)\uff1aBLE\u534f\u8bae\u6808\u62d2\u7edd\u8fde\u63a5\uff0c\u7acb\u5373\u5237\u65b0\u7f13\u5b58\u5e76\u5207\u6362\u7b56\u7565\u91cd\u8bd5");
                        BluetoothDevice device = manager.device;
                        if (device != null) {
                            try {
                                device.getClass().getMethod("removeBond").invoke(manager.device);
                                Log.d("BLEConnectionManager",
                                        "vivo\u8bbe\u5907status=135\uff1a\u5df2\u79fb\u9664\u84dd\u7259\u7ed1\u5b9a");
                            } catch (Exception e) {
                                TextHelpers.m(e,
                                        new StringBuilder("vivo\u8bbe\u5907status=135\uff1a\u79fb\u9664\u7ed1\u5b9a\u5931\u8d25: "),
                                        "BLEConnectionManager");
                            }
                            try {
                                gatt.getClass().getMethod("refresh").invoke(gatt);
                                Log.d("BLEConnectionManager",
                                        "vivo\u8bbe\u5907status=135\uff1a\u5df2\u5237\u65b0\u84dd\u7259\u7f13\u5b58");
                            } catch (Exception e) {
                                TextHelpers.m(e,
                                        new StringBuilder("vivo\u8bbe\u5907status=135\uff1a\u5237\u65b0\u7f13\u5b58\u5931\u8d25: "),
                                        "BLEConnectionManager");
                            }
                        }
                        // The autoConnect flip applies only on the first failure
                        // (reconnectAttempts 0). True becomes false. False becomes true and the
                        // counter is set to 1, so a further 135 with attempts 1 changes nothing.
                        boolean autoConnect = manager.vivoAutoConnect;
                        if (autoConnect && manager.reconnectAttempts == 0) {
                            manager.vivoAutoConnect = false;
                            Log.d("BLEConnectionManager",
                                    "vivo\u8bbe\u5907status=135\uff1a\u5f3a\u5236\u5207\u6362\u4e3aautoConnect=false\u6a21\u5f0f\u91cd\u8bd5");
                        } else if (!autoConnect && manager.reconnectAttempts == 0) {
                            manager.vivoAutoConnect = true;
                            manager.reconnectAttempts = 1;
                            Log.d("BLEConnectionManager",
                                    "vivo\u8bbe\u5907status=135\uff1aautoConnect=false\u4e5f\u5931\u8d25\uff0c\u5207\u6362\u4e3aautoConnect=true\u515c\u5e95");
                        }
                    }
                    // Same early reconnect as for a clean disconnect under WiFi-switch protection,
                    // again bypassing the attempt limit and the error notification.
                    if (manager.wifiSwitching && manager.device != null && !manager.manuallyDisconnected) {
                        Log.w("BLEConnectionManager",
                                "WiFi\u5207\u6362\u4fdd\u62a4\u671f\u5185\u8fde\u63a5\u51fa\u9519\uff0c\u53d1\u751f\u6781\u901f\u540e\u53f0\u91cd\u8fde: status="
                                + status);
                        manager.reconnect();
                        return;
                    }
                    // The error is reported to listeners before reconnecting. Once the
                    // five-attempt limit is reached, or reconnecting is disallowed, handleFailure
                    // and cleanup end the session.
                    if (!manager.manuallyDisconnected && manager.autoReconnect && manager.reconnectAttempts < 5) {
                        Log.w("BLEConnectionManager",
                                "\u8fde\u63a5\u9519\u8bef\uff0c\u5c1d\u8bd5\u91cd\u8fde: status=" + status);
                        manager.notifyError("\u8fde\u63a5\u9519\u8bef\uff0c\u6b63\u5728\u91cd\u8fde...");
                        manager.reconnect();
                    } else {
                        manager.handleFailure("\u8fde\u63a5\u9519\u8bef: status=" + status);
                        manager.release();
                    }
                }
                break;
            }
            default: {
                BleSystem bleSystem = (BleSystem) owner;
                // For BleSystem owners nothing is reported when no callback is registered; the
                // gatt is then not closed on error either.
                if (BleSystem.getBleDelegate(bleSystem) != null) {
                    String address = gatt.getDevice().getAddress();
                    DeviceConnectState connectState = DeviceConnectState.ICDeviceConnectStateDisconnected;
                    // On success, any pending-disconnect entry for this address is removed from
                    // pendingDisconnects. Exceptions there are printed and do not stop the state
                    // report.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        try {
                            if (bleSystem.pendingDisconnects.containsKey(address)) {
                                LockNotifier lockNotifier = (LockNotifier) bleSystem.pendingDisconnects.get(address);
                                bleSystem.pendingDisconnects.remove(address);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Connected maps to the connected state, and disconnected keeps the
                        // default. Connecting and disconnecting return without a report, so
                        // listeners only ever see the two settled states.
                        if (newState == BluetoothProfile.STATE_CONNECTED) {
                            connectState = DeviceConnectState.ICDeviceConnectStateConnected;
                        } else if (newState == BluetoothProfile.STATE_CONNECTING
                                || newState == BluetoothProfile.STATE_DISCONNECTING) {
                            return;
                        }
                    } else {
                        // A failed status disconnects and closes the gatt and is reported as
                        // disconnected, regardless of newState.
                        gatt.disconnect();
                        gatt.close();
                    }
                    a_2 bleDelegate = BleSystem.getBleDelegate(bleSystem);
                    String callbackAddress = gatt.getDevice().getAddress();
                    BleHandler bleHandler = (BleHandler) bleDelegate;
                    // The settled state reaches the delegate through the worker thread as
                    // WorkerHolder task 21, with the address read from the gatt's device.
                    WorkerHolder.getInstance().postToWorker(new WorkerHolder(21, bleHandler, callbackAddress, connectState));
                }
                break;
            }
        }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        switch (mode) {
            default:
                super.onDescriptorRead(gatt, descriptor, status);
                break;
            case 0:
                super.onDescriptorRead(gatt, descriptor, status);
                Log.e("YCBLE", "onDescriptorRead  status " + status);
                String str = "";
                // The value is read as zero-terminated UTF-8. For example, bytes 0x41 0x42 0x00
                // 0x43 give "AB". A null value throws inside the try and leaves str empty.
                byte[] bytes = descriptor.getValue();
                try {
                    // Text ends at the first zero byte; without one the result stays empty
                    int i = 0;
                    while (true) {
                        if (i >= bytes.length) {
                            i = 0;
                            break;
                        }
                        if (bytes[i] == 0) {
                            break;
                        }
                        ++i;
                    }
                    str = new String(bytes, 0, i, StandardCharsets.UTF_8);
                } catch (Exception ignored) {
                }
                b_2.logDebug("onDescriptorRead descriptor.getValue=" + str);
                break;
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        switch (mode) {
            default:
                super.onDescriptorWrite(gatt, descriptor, status);
                String serviceUUIDString = descriptor.getCharacteristic().getUuid().toString();
                String address = gatt.getDevice().getAddress();
                // For BleSystem owners the status is only logged against the device address;
                // neither the status nor the characteristic UUID is passed on from here.
                LogUtil.logInfo(address, "onDescriptorWrite " + status);
                BleSystem bleSystem = (BleSystem) owner;
                LockNotifier lockNotifier = (LockNotifier) bleSystem.pendingDisconnects.get(address);
                LogUtil.logInfo(address, "onDescriptorWriteEEE " + status);
                BleSystem.getBleDelegate(bleSystem);
                break;
            case 0:
                super.onDescriptorWrite(gatt, descriptor, status);
                StringBuilder sb2 = new StringBuilder();
                sb2.append("onDescriptorWrite  status ")
                        .append(status)
                        .append(" descriptor ")
                        .append(descriptor.getUuid().toString())
                        .append(" ")
                        .append(Thread.currentThread().toString());
                b_2.logDebug(sb2.toString());
                // Mode 0 chains CCCD writes, each completed write starting the next. Indication on
                // indicateCharacteristic comes first, then notification on notifyCharacteristic,
                // and each flag ensures its write is issued at most once.
                GattManager handshakeCallback = (GattManager) owner;
                if (!handshakeCallback.indicationEnabled && handshakeCallback.indicateCharacteristic != null) {
                    GattManager.logGattNull(handshakeCallback.indicateCharacteristic,
                            BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                    handshakeCallback.indicationEnabled = true;
                } else if (!handshakeCallback.notifyEnabled && handshakeCallback.notifyCharacteristic != null) {
                    GattManager.logGattNull(handshakeCallback.notifyCharacteristic,
                            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    handshakeCallback.notifyEnabled = true;
                } else if (handshakeCallback.indicateCharacteristic == null && handshakeCallback.readCharacteristic == null) {
                    // This runs when neither an indicate nor a control characteristic exists but
                    // both the write and notify characteristics do. The handshake then counts as
                    // complete: realtime mode is switched on and the bound address is saved.
                    if (handshakeCallback.writeCharacteristic != null && handshakeCallback.notifyCharacteristic != null) {
                        EcgSender.getInstance().realTimeMode = true;
                        kotlin.reflect.d_2.G(3);
                        // Stored MAC is the connected one with its last byte decremented
                        String suffix = Integer.toHexString(
                                (Integer.valueOf(handshakeCallback.deviceAddress.split(":")[handshakeCallback.deviceAddress.split(":").length - 1], 16) - 1)
                                        & 0xFF
                        ).toUpperCase();
                        // For example, macAddress AA:BB:CC:DD:EE:10 gives 0x10-1 = 0x0F, hex "f",
                        // upper-cased "F", padded to "0F", stored as AA:BB:CC:DD:EE:0F. A last
                        // byte of 00 wraps through & 0xFF to FF. The substring step assumes a
                        // two-character last octet.
                        String string = handshakeCallback.deviceAddress.substring(0, handshakeCallback.deviceAddress.length() - 2)
                                + (suffix.length() != 2 ? "0" + suffix : suffix);
                        SharedPreferences.Editor spEditor =
                                kotlin.reflect.d_2.a.getSharedPreferences("ycblespinfo", 0).edit();
                        spEditor.putString("ycble_bindedmac", string);
                        // commit writes synchronously, so the address is persisted before this
                        // callback returns.
                        spEditor.commit();
                    }
                }
                break;
            case 1:
                // Mode 1 reacts only to writes of the descriptor matching CCCD_UUID, passing the
                // status to the UI thread through DispatchRunnable code 6.
                if (BloodPressureActivity.CLIENT_CONFIG_DESCRIPTOR_UUID.equals(descriptor.getUuid())) {
                    DispatchRunnable dispatchRunnable = new DispatchRunnable(status, 6, this);
                    ((BloodPressureActivity) owner).runOnUiThread(dispatchRunnable);
                }
                break;
            case 2:
                super.onDescriptorWrite(gatt, descriptor, status);
                BleConnectionManager manager2 = (BleConnectionManager) owner;
                if (manager2.gatt == null) {
                    Log.w("BLEConnectionManager", "GATT已断开，忽略描述符写入回调");
                } else {
                    // A failed CCCD write is logged but not retried; in both cases the operation
                    // queue is advanced below.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        Log.d("BLEConnectionManager", "CCCD描述符写入成功，通知已启用: " + descriptor.getCharacteristic().getUuid());
                        manager2.getClass();
                    } else {
                        Log.e("BLEConnectionManager", "CCCD描述符写入失败: status=" + status);
                    }
                    // processNextOperation is skipped when gatt is null, matching the write and
                    // read handlers, so no queued operation is started on a closed link.
                    manager2.completeOperation();
                }
                break;
        }
    }

    @Override
    public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        switch (mode) {
            default:
                super.onPhyRead(gatt, txPhy, rxPhy, status);
                break;
            // Mode 0 only logs the transmit PHY, receive PHY and status; every other mode just
            // calls super.
            case 0:
                super.onPhyRead(gatt, txPhy, rxPhy, status);
                StringBuilder sb = new StringBuilder();
                sb.append("txPhy:");
                sb.append(txPhy);
                sb.append(" rxPhy:");
                sb.append(rxPhy);
                sb.append(" status:");
                sb.append(status);
                Log.e("phy", sb.toString());
                break;
        }
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        switch (mode) {
            default:
                super.onReadRemoteRssi(gatt, rssi, status);
                break;
            case 3:
                // Only mode 3 forwards RSSI, and a failed read is reported as 0. For example,
                // success with -67 gives -67, while any failure gives 0. It is posted as
                // TaggedHolder task 14 with a false flag.
                int finalRssi = (status == BluetoothGatt.GATT_SUCCESS) ? rssi : 0;
                a_2 bleDelegate = BleSystem.getBleDelegate((BleSystem) owner);
                String address = gatt.getDevice().getAddress();
                BleHandler bleHandler = (BleHandler) bleDelegate;
                WorkerHolder.getInstance().postToWorker(new TaggedHolder(finalRssi, 14, bleHandler, address, false));
                break;
        }
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        switch (mode) {
            default:
                super.onReliableWriteCompleted(gatt, status);
                break;
            case 0:
                // Mode 0 only logs the status of a reliable-write completion; every other mode
                // just calls super.
                super.onReliableWriteCompleted(gatt, status);
                StringBuilder sb = new StringBuilder();
                sb.append("onReliableWriteCompleted  status ");
                sb.append(status);
                b_2.logDebug(sb.toString());
                break;
        }
    }

    @Override
    public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
        switch (mode) {
            default:
                // On success the service UUID strings are collected; on failure uuidList stays
                // null. The delegate can therefore tell a failed discovery (null) from a device
                // with no services (empty list).
                ArrayList<String> uuidList = null;
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    List<BluetoothGattService> services = gatt.getServices();
                    uuidList = new ArrayList<>();
                    for (BluetoothGattService service : services) {
                        uuidList.add(service.getUuid().toString());
                    }
                }
                a_2 bleDelegate = BleSystem.getBleDelegate((BleSystem) owner);
                String address = gatt.getDevice().getAddress();
                BleHandler bleHandler = (BleHandler) bleDelegate;
                // The list reaches the delegate through the worker thread as a ServicesResultTask
                // with the device address.
                WorkerHolder.getInstance().postToWorker(new BleUploadTask(bleHandler, address, uuidList));
                break;
            case 0:
                super.onServicesDiscovered(gatt, status);
                StringBuilder sb = new StringBuilder();
                sb.append("onServicesDiscovered  status ");
                sb.append(status);
                b_2.logDebug(sb.toString());
                GattManager servicesCallback = (GattManager) owner;
                servicesCallback.getClass();
                break;
            case 1:
                BloodPressureActivity activity = (BloodPressureActivity) owner;
                // Mode 1 looks up the primary service, falls back to the alternate one, then
                // fetches the measurement characteristic. Each missing step posts its own UI task:
                // 1 for a failed status, 2 for no service, 3 for no characteristic.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    activity.runOnUiThread(new BloodPressureRunnable(this, 1));
                } else {
                    BluetoothGattService service = gatt.getService(BloodPressureActivity.SERVICE_UUID);
                    if (service == null) {
                        service = gatt.getService(BloodPressureActivity.AF30_CHARACTERISTIC_UUID);
                    }
                    if (service == null) {
                        activity.runOnUiThread(new BloodPressureRunnable(this, 2));
                    } else {
                        BluetoothGattCharacteristic characteristic = service.getCharacteristic(BloodPressureActivity.NOTIFY_CHARACTERISTIC_UUID);
                        if (characteristic == null) {
                            activity.runOnUiThread(new BloodPressureRunnable(this, 3));
                        } else {
                            // The characteristic is stored before notifications are enabled, so
                            // the read and notification handlers above can match incoming values
                            // to it by UUID.
                            activity.measurementCharacteristic = characteristic;
                            // The meter takes its commands on the same characteristic.
                            activity.writeCharacteristic = characteristic;
                            // Enabling notifications takes two steps: the local
                            // setCharacteristicNotification call, and writing the CCCD so the
                            // peripheral starts sending. The descriptor write result then arrives
                            // in onDescriptorWrite under mode 1.
                            boolean notificationOk = gatt.setCharacteristicNotification(characteristic, true);
                            Log.d("BloodPressureActivity", "setCharacteristicNotification = " + notificationOk);
                            BluetoothGattDescriptor cccdDescriptor = characteristic.getDescriptor(
                                    BloodPressureActivity.CLIENT_CONFIG_DESCRIPTOR_UUID
                            );
                            if (cccdDescriptor == null) {
                                activity.handleConnectionError("未找到 0x2902 描述符", true);
                            } else {
                                cccdDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                gatt.writeDescriptor(cccdDescriptor);
                            }
                        }
                    }
                }
                break;
            case 2:
                super.onServicesDiscovered(gatt, status);
                BleConnectionManager manager2 = (BleConnectionManager) owner;
                // The discovery timeout is cancelled and the scheduled flag cleared before the
                // gatt check, so even an ignored callback leaves no pending timeout or stale
                // scheduled flag.
                manager2.cancelWriteTimeout();
                manager2.discoverFallbackDone = false;
                if (manager2.gatt == null) {
                    Log.w("BLEConnectionManager", "GATT已断开，忽略服务发现回调");
                } else if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Successful discovery sets servicesDiscovered, resets the discovery retry
                    // counter, and posts the service list to the manager's handler as message 23.
                    manager2.servicesDiscovered = true;
                    ((BleConnectionManager) owner).serviceRetryCount = 0;
                    List<BluetoothGattService> services = gatt.getServices();
                    Log.d("BLEConnectionManager", "✅ 发现 " + services.size() + " 个服务，服务发现完成");
                    ConnectionDiagnostics.step("cb.services", "成功，服务数=" + services.size());
                    ((BleConnectionManager) owner).mainHandler.post(new MessageTask(manager2, 23, services));
                } else {
                    // A failed discovery reconnects when auto-reconnect is on and fewer than five
                    // attempts have been made, reporting the error first; otherwise handleFailure
                    // receives the status.
                    boolean willRetry = manager2.autoReconnect && manager2.reconnectAttempts < 5;
                    ConnectionDiagnostics.step("cb.services.fail", "status=" + status + " willRetry=" + willRetry);
                    if (willRetry) {
                        ((BleConnectionManager) owner).notifyError("服务发现失败: status=" + status);
                        Log.w("BLEConnectionManager", "服务发现失败，尝试重连");
                        ((BleConnectionManager) owner).reconnect();
                    } else {
                        ((BleConnectionManager) owner).handleFailure("服务发现失败: status=" + status);
                    }
                }
                break;
        }
    }
}
