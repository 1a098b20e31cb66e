/*
 * Runnable whose behaviour depends on kind, each kind casting target to its owner: 3 ends a
 * GattManager attempt that did not connect within 15 s, 4 is the BluetoothHelper worker, 5 sets up
 * the SDK's log file (LogToFileUtils), 8 closes a fully received EcgRecord's file, 15 handles a
 * BleConnectionManager link whose services were not discovered within 30 s, 18 ends a pending
 * DeviceConnectHandler capture after 10 s, and 22 hides a TakePicFragment's error hint (UI thread).
 */
package L4;

import android.content.Context;
import android.support.v4.media.session.b_2;
import android.util.Log;
import android.view.View;

import app.ble.GattManager;
import app.calibrate.TakePicFragment;
import com.pelverex.ai.service.BleConnectionManager;
import com.pelverex.ai.service.DeviceConnectHandler;
import com.pelverex.ai.service.ResultCallback2;
import ecg.EcgRecord;
import speak.AttrUtils;

import java.io.File;
import java.io.IOException;

public final class ConnectTimeoutTask implements Runnable {
    /**
     * Chooses the branch of run(); kind 4 and every value not handled below fall through to
     * default and do nothing.
     */
    public final int kind;
    /**
     * Owner that the chosen branch casts to; a target whose type does not match kind makes run()
     * throw ClassCastException.
     */
    public final Object target;

    public ConnectTimeoutTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 3: {
                GattManager manager = (GattManager) target;
                b_2.logDebug("connectGatt timeout");
                // The flag is cleared before disconnect() runs, so disconnect already sees no
                // attempt in progress.
                manager.connecting = false;
                manager.disconnect();
                return;
            }
            case 5: {
                // 日志文件放在应用目录下的 log 文件夹
                Context context = (Context) target;
                File dir = context.getExternalFilesDir("log");
                // getExternalFilesDir returns null when shared storage is unavailable, and the log
                // folder then goes under the internal files directory.
                if (dir == null) {
                    dir = new File(context.getFilesDir(), "log");
                }
                // If the folder can't be made, AttrUtils.logFile keeps its previous value.
                if (!dir.exists() && !dir.mkdirs()) {
                    Log.e("LogToFileUtils", "create log dir failed");
                    return;
                }
                File file = new File(dir, "log.txt");
                try {
                    if (!file.exists()) {
                        // The result of createNewFile is ignored, so only an IOException stops
                        // logFile from being set.
                        file.createNewFile();
                    }
                    AttrUtils.logFile = file;
                    Log.i("LogToFileUtils", "LogFilePath is: " + file.getPath());
                } catch (IOException e) {
                    Log.e("LogToFileUtils", "createLogFile failed: " + e.getMessage());
                }
                return;
            }
            case 8:
                // 心电全部收齐，结束写入
                ((EcgRecord) target).sink.close();
                return;
            case 15: {
                BleConnectionManager manager = (BleConnectionManager) target;
                // A timeout that fires after the link dropped or after services were found does
                // nothing.
                if (!manager.connected || manager.servicesDiscovered) {
                    return;
                }
                Log.w("BLEConnectionManager", "服务发现超时，尝试重连");
                manager.notifyError("服务发现超时");
                // Reconnects while attempts are 0 to 4; at 5, or with autoReconnect off, it
                // disconnects and reports the failure instead.
                if (manager.autoReconnect && manager.reconnectAttempts < 5) {
                    manager.reconnect();
                } else {
                    manager.disconnect();
                    manager.handleFailure("服务发现超时");
                }
                return;
            }
            case 18: {
                DeviceConnectHandler handler = (DeviceConnectHandler) target;
                // found marks a capture still pending, and clearing it below makes a repeated
                // timeout return here.
                if (!handler.found) {
                    return;
                }
                Log.w("ImageCaptureManager", "拍照超时");
                handler.found = false;
                ResultCallback2 callback = (ResultCallback2) handler.delegate;
                // With a null delegate the timeout is only logged.
                if (callback != null) {
                    callback.onFinished();
                }
                return;
            }
            case 22: {
                TakePicFragment fragment = (TakePicFragment) target;
                // The hint is hidden only when no newer error is pending, so an error raised after
                // this task was scheduled stays visible; a null view is skipped.
                if (fragment.hintErrorText != null && !fragment.errorPending) {
                    fragment.hintErrorText.setVisibility(View.GONE);
                }
                return;
            }
            default:
                // kind 4: BluetoothHelper 的工作线程, 不做事
                return;
        }
    }
}
