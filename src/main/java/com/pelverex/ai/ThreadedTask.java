/*
 * Packs a target, a payload and a boolean flag into one Runnable that performs a deferred job
 * chosen by the integer kind. The jobs are friend-request toasts, the result of a BLE write for
 * the shared BleCommandSender queue, a recording-state update, a delayed GATT connect,
 * write-complete fan-out, success or error delivery to result callbacks, and a link result for
 * UrineAnalyzerManager. Each kind casts target and payload to fixed types, so the constructor
 * arguments must match the kind or run throws ClassCastException. The write-result kind reads and
 * changes the static queue, current command and sending flag of BleCommandSender.
 */
package com.pelverex.ai;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Log;
import android.widget.Toast;

import com.melnovel.melnovel.protocols.ble.BleDevice;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.BleCallback;
import com.pelverex.ai.service.BleCommand;
import com.pelverex.ai.service.BleCommandSender;
import com.pelverex.ai.service.BleConnectionManager;
import com.pelverex.ai.service.BleDeviceCallback;
import com.pelverex.ai.service.CheckoutQueueManager;
import com.pelverex.ai.service.ConnectionDiagnostics;
import com.pelverex.ai.service.DeviceLinkListener;
import com.pelverex.ai.service.ResultListener;
import com.pelverex.ai.service.SpeechResultCallback;
import com.pelverex.ai.service.TaskDispatcher;
import com.pelverex.ai.service.UrineAnalyzerManager;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ThreadedTask implements Runnable {
    /**
     * Selects the branch in run: kinds 0 to 6 have their own cases, and any other value is handled
     * as a device link result.
     */
    public final int kind;
    public final Object target;
    public final Object payload;
    /**
     * Its meaning depends on the kind: success for kinds 0, 1, 4 and the default, autoConnect for
     * kind 3, and an error marker for kinds 5 and 6.
     */
    public final boolean flag;

    /**
     * Shaped for the delayed GATT connect of kind 3, where the payload is later cast to
     * BluetoothDevice, so it must be one even though the parameter is typed Parcelable.
     */
    public ThreadedTask(BleConnectionManager bleConnectionManager, Parcelable gatt, boolean autoConnect, int kind) {
        this.kind = kind;
        this.target = bleConnectionManager;
        this.payload = gatt;
        this.flag = autoConnect;
    }

    /**
     * The three constructors differ only in parameter order and all set the same four fields.
     */
    public ThreadedTask(Object target, boolean flag, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
        this.payload = payload;
    }

    public ThreadedTask(boolean autoReconnect, Object target, Object payload, int kind) {
        this.kind = kind;
        this.flag = autoReconnect;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        Object obj = this.payload;
        boolean flag = this.flag;
        Object obj2 = this.target;

      switch (this.kind) {
            case 0:
                int num = FriendListActivity.DEFAULT_MODE;

                FriendListActivity activity = (FriendListActivity) obj2;

                // On success the payload is read as the MAC string and shown in the toast; on
                // failure the payload is ignored.
                if (flag) {
                    String mac = (String) obj;
                    Toast.makeText(activity, "已发送好友请求：" + mac, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, "发送失败，请重试", Toast.LENGTH_SHORT).show();
                }
                return;
            case 1:
                BluetoothEventListener bluetoothEventListener = (BluetoothEventListener) obj2;

                if (!flag) {
                    StringBuilder str = refreshReviews.MessageCodeMapper.builderOf("指令发送失败", ": ");
                    BluetoothGattCharacteristic bluetoothGattCharacteristic = (BluetoothGattCharacteristic) obj;
                    Log.d("MainActivity", str.append(bluetoothGattCharacteristic.getUuid()).toString());
                } else {
                    StringBuilder str2 = refreshReviews.MessageCodeMapper.builderOf("指令发送成功", ": ");
                    BluetoothGattCharacteristic bluetoothGattCharacteristic2 = (BluetoothGattCharacteristic) obj;
                    Log.d("MainActivity", str2.append(bluetoothGattCharacteristic2.getUuid()).toString());
                }

                Handler handler = BleCommandSender.mainHandler;
                Runnable runnable = BleCommandSender.发送超时兜底任务;
                // The pending timeout for the in-flight command is cancelled first, because a
                // write result, success or failure, has now arrived for it.
                handler.removeCallbacks(runnable);

                String curTaskStr = "none";
                // Builds a log label such as 0x00A1/name/retry=0 for a command with cmd 0xA1 and
                // no retries, or "none" when no command is in flight.
                if (BleCommandSender.currentCommand != null) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("0x");
                    int intCmd = BleCommandSender.currentCommand.cmd;
                    Object[] args = new Object[]{Integer.valueOf(intCmd)};
                    sb.append(String.format("%04X", args)).append("/").append(BleCommandSender.currentCommand.name);
                    sb.append("/retry=").append(BleCommandSender.currentCommand.retryCount);
                    curTaskStr = sb.toString();
                }
                StringBuilder sb2 = new StringBuilder("收到转发回调: ");
                BluetoothGattCharacteristic bluetoothGattCharacteristic3 = (BluetoothGattCharacteristic) obj;
                String successStr = flag ? "成功" : "失败";
                sb2.append(bluetoothGattCharacteristic3.getUuid());
                sb2.append(" -> ").append(successStr).append(", currentTask=").append(curTaskStr);
                Log.d("SendHelper", sb2.toString());

                // On success the slot is freed and sendNext dispatches the next queued command.
                if (flag) {
                    BleCommandSender.currentCommand = null;
                    BleCommandSender.sendNext();
                } else {
                    BleCommand cur = BleCommandSender.currentCommand;
                    LinkedList queue = BleCommandSender.commandQueue;
                    // A failure with no current command is treated as stray: the sending flag is
                    // reset and a non-empty queue resumes instead of being cleared.
                    if (cur == null) {
                        StringBuilder sb3 = new StringBuilder();
                        sb3.append("收到写失败回调但SendHelper无活跃任务，跳过清队列: ");
                        String str3 = ((BluetoothGattCharacteristic) obj).getUuid().toString();
                        sb3.append(str3);
                        Log.w("SendHelper", sb3.toString());
                        BleCommandSender.正在发送 = false;
                        if (!queue.isEmpty()) {
                            BleCommandSender.sendNext();
                        }
                    } else {
                        int retries = BleCommandSender.currentCommand.retryCount;
                        boolean shouldRetry = false;
                        int sdkInt = Build.VERSION.SDK_INT;
                        // One retry is allowed only when all of these hold: the command has not
                        // been retried, the API level is 35 or higher, and the lower-cased
                        // manufacturer, brand or model mentions vivo or iqoo. A BLE file transfer
                        // must also be in progress, and the command must be a file command. Null
                        // Build strings become empty so these checks never see null.
                        if (retries < 1) {
                            if (sdkInt >= 35) {
                                String manufacturer = Build.MANUFACTURER;
                                if (manufacturer == null) {
                                    manufacturer = "";
                                }
                                String manufacturerKey = manufacturer.toLowerCase(Locale.ROOT);
                                String brand = Build.BRAND;
                                if (brand == null) {
                                    brand = "";
                                }
                                String brandKey = brand.toLowerCase(Locale.ROOT);
                                String model = Build.MODEL;
                                if (model == null) {
                                    model = "";
                                }
                                String modelKey = model.toLowerCase(Locale.ROOT);
                                boolean isVivo = manufacturerKey.contains("vivo") || brandKey.contains("vivo") || brandKey.contains("iqoo") || modelKey.contains("vivo") || modelKey.contains("iqoo");
                                if (isVivo && App.getInstance().isBleFileTransferInProgress() && BleCommandSender.isFileCommand(BleCommandSender.currentCommand.cmd)) {
                                    shouldRetry = true;
                                }
                            }
                        }
                        // The command goes back to the front of the queue with its retryCount
                        // raised to 1, so a second failure falls into the clear-everything branch.
                        // Import mode is switched on, and a follow-up task is posted on the
                        // sender's handler after 180 ms.
                        if (shouldRetry) {
                            BleCommand task = BleCommandSender.currentCommand;
                            task.retryCount = task.retryCount + 1;
                            BleCommandSender.currentCommand = null;
                            BleCommandSender.正在发送 = false;
                            queue.addFirst(task);
                            StringBuilder sb4 = new StringBuilder("vivo Android15导入写入失败，执行单次重试: cmd=0x");
                            String cmdHex = String.format("%04X", Arrays.copyOf(new Object[]{Integer.valueOf(task.cmd)}, 1));
                            sb4.append(cmdHex);
                            sb4.append(", retry=").append(task.retryCount).append(", queueSize=").append(queue.size());
                            Log.w("SendHelper", sb4.toString());
                            BleConnectionManager bleConnectionManager = App.getInstance().getBleConnectionManager();
                            if (bleConnectionManager != null) {
                                bleConnectionManager.setImportMode(true);
                            }
                            handler.postDelayed(new app.callbacks.BackgroundTask(13), 180L);
                        } else {
                            // Any other failure drops the whole command queue, the current command
                            // and the sending flag, and also clears the checkout queue, so nothing
                            // queued before the failure is sent.
                            Log.e("SendHelper", "命令发送失败，清空命令队列");
                            handler.removeCallbacks(runnable);
                            queue.clear();
                            BleCommandSender.正在发送 = false;
                            BleCommandSender.currentCommand = null;
                            Log.d("SendHelper", "命令队列已清空");
                            CheckoutQueueManager.getInstance().clearQueue();
                        }
                    }
                }
                // Whatever the outcome, an action of kind 2 is posted 500 ms later on the command
                // handler of the MainActivity held as the listener's target.
                Handler handler2 = MainActivity.getCommandHandler((MainActivity) bluetoothEventListener.target);
                Runnable runnable2 = new MainActivityAction((MainActivity) bluetoothEventListener.target, 2);
                handler2.postDelayed(runnable2, 500L);
                return;
            case 2:
                // The payload string and the flag pass straight through as the new recording
                // state.
                RecorderActivity rec = (RecorderActivity) obj2;

                if (flag) {
                    String sendStr = (String) obj;
                    rec.onRecordingStateChanged(sendStr, true);
                } else {
                    String sendStr = (String) obj;
                    rec.onRecordingStateChanged(sendStr, false);
                }
                return;
            case 3:
                BleConnectionManager mConnectionManager = (BleConnectionManager) obj2;
                BluetoothDevice device = (BluetoothDevice) obj;
                try {
                    Context context = mConnectionManager.app;
                    BluetoothGattCallback callback = mConnectionManager.gattCallback;
                    // connectGatt is called with transport value 2, the LE transport, and with the
                    // stored flag as autoConnect. The returned gatt is kept on the manager, and a
                    // connect timeout is then armed.
                    mConnectionManager.gatt = device.connectGatt(context, flag, callback, 2);
                    ConnectionDiagnostics.step("gatt.connectGatt", "延迟后发起 autoConnect=" + flag);
                    mConnectionManager.armConnectTimeout();
                    Log.d("BLEConnectionManager", "正在连接设备(经典发现延迟后): " + device.getAddress() + ", autoConnect=" + flag);
                } catch (SecurityException e) {
                    mConnectionManager.handleFailure("连接设备时无权限: " + e.getMessage());
                    mConnectionManager.gatt = null;
                }
                // A null gatt, whether returned by connectGatt or cleared after a permission
                // error, leads to a further failure report with the generic message.
                if (mConnectionManager.gatt != null) return;
                mConnectionManager.handleFailure("无法创建GATT连接");
                return;
            case 4:
                // The list is cast to a copy-on-write list, so listeners added or removed during
                // delivery do not disturb this loop; each listener gets the characteristic and the
                // success flag.
                for (BleCallback listener : ((BleConnectionManager) obj2).listeners) {
                    listener.onWriteComplete((BluetoothGattCharacteristic) obj, flag);
                }
                return;

          case 5:
                SpeechResultCallback speechResultCallback = (SpeechResultCallback) obj2;
                // A true flag means error here: onError2 is called with a null message and the
                // payload is ignored, while false delivers the payload to onSuccess.
                if (flag) {
                    String e2 = null;
                    speechResultCallback.onError2(e2);
                    return;
                }
                speechResultCallback.onSuccess(obj);
                return;
          case 6:
                ResultListener listener2 = (ResultListener) obj2;
                // Same convention as kind 5: a true flag means error with a null message, and
                // false passes the payload to onSuccess.
                if (flag) {
                    String e3 = null;
                    listener2.onError2(e3);
                    return;
                }
                listener2.onSuccess(obj);
                return;
            default:
                DeviceLinkListener dev = (DeviceLinkListener) obj2;
                UrineAnalyzerManager mgr = dev.manager;
                // A successful link clears the connecting state and the reconnect counter, makes
                // the device both current and last, and saves its MAC. It notifies the callback if
                // one is set and registers a data listener only when none exists yet.
                if (flag) {
                    mgr.connecting = false;
                    mgr.reconnectCount = 0;
                    BleDevice bd = (BleDevice) obj;
                    mgr.device = bd;
                    mgr.lastDevice = bd;
                    try {
                        String mac = bd.getMac();
                        mgr.lastMac = mac;
                    } catch (Exception e4) {
                        StringBuilder sb6 = new StringBuilder("保存MAC失败: ");
                        String message = e4.getMessage();
                        sb6.append(message);
                        String tag = "UrineAnalyzerManager";
                        Log.e(tag, sb6.toString());
                    }
                    BleDeviceCallback cb = mgr.callback;
                    if (cb != null) {
                        cb.onDeviceFound(bd);
                    }
                    if (mgr.dataListener == null) {
                        mgr.registerDataListener();
                    }
                    return;
                } else {
                    mgr.connecting = false;
                    // On disconnect the device that was current becomes lastDevice, so an
                    // automatic reconnect targets the device just lost.
                    BleDevice dd = mgr.device;
                    if (dd != null) {
                        mgr.lastDevice = dd;
                    }
                    mgr.device = null;
                    BleDeviceCallback cb2 = mgr.callback;
                    if (cb2 != null) {
                        cb2.onDisconnected();
                    }
                    if (mgr.autoReconnect && mgr.lastDevice != null) {
                        // Allows at most three reconnects, each delayed 2000 ms times the attempt
                        // number, giving 2000, 4000 and 6000 ms. The counter resets only on a
                        // successful link, so after the third attempt no more are scheduled.
                        if (mgr.reconnectCount < 3) {
                            mgr.reconnectCount = mgr.reconnectCount + 1;
                            long delayMs = mgr.reconnectCount * 2000L;
                            StringBuilder sb7 = new StringBuilder("绑定模式自动重连，第");
                            int rc = mgr.reconnectCount;
                            sb7.append(rc).append("次，延迟").append(delayMs).append("ms");
                            String rcMsg = sb7.toString();
                            Log.d("UrineAnalyzerManager", rcMsg);
                            Looper mainLooper = Looper.getMainLooper();
                            // The retry is posted as TaskDispatcher kind 6 on a new handler bound
                            // to the main looper, with the listener that received this result.
                            new Handler(mainLooper).postDelayed(new TaskDispatcher(dev, 6), delayMs);
                            return;
                        }
                        return;
                    }
                }
      }
    }
}
