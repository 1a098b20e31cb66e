/*
 * Adapts one BleCallback to three kinds of receiver, chosen by kind: 0 treats target as an
 * ImageRecognitionBleHandler, 1 as a RecorderDeviceManager, and any other value as a
 * VoiceWakeGuard. Each callback switches on kind, casts target and forwards the event. A kind with
 * nothing to do for an event just returns. Recorder events go on to the manager's RecorderCallback
 * listener, which updates a RecorderActivity. Kind and target must match, or the first forwarded
 * event fails with a ClassCastException.
 */
package com.pelverex.ai.service;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.util.Log;

import com.pelverex.ai.DispatchRunnable2;
import com.pelverex.ai.MainActivity;
import com.pelverex.ai.RecorderActivity;
import com.pelverex.ai.RecorderCallback;

import java.util.List;

public final class BleEventForwarder implements BleCallback {
    /**
     * Fixed at construction, so one instance always forwards to the same kind of receiver.
     */
    public final int kind;
    public final Object target;

    public BleEventForwarder(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    private final void handleCharacteristic(BluetoothGattCharacteristic characteristic, boolean success) {
    }

    private final void handleCharacteristicWrite(BluetoothGattCharacteristic characteristic, boolean success) {
    }

    private final void handleNotifyStop() {
    }

    private final void handleRawData(byte[] data) {
    }

    private final void handleChunk(byte[] data) {
    }

    private final void handleReset() {
    }

    private final void handleInfoText(String text) {
    }

    private final void handleErrorText(String text) {
    }

    private final void handleDeviceList(List list) {
    }

    private final void handleServiceList(List list) {
    }

    @Override // com.pelverex.ai.service.BleCallback
    public void onWriteComplete(BluetoothGattCharacteristic characteristic, boolean success) {
        // Only the recorder kind reacts to a write result, and it only logs whether the write
        // succeeded.
        switch (this.kind) {
            case 0:
                return;
            case 1:
                Log.d("RecorderDeviceManager", "特征值写入结果: ".concat(success ? "成功" : "失败"));
                return;
            default:
                return;
        }
    }

    @Override // com.pelverex.ai.service.BleCallback
    public void onConnected() {
        switch (this.kind) {
            case 0:
                return;
            case 1:
                // The listener is read when the event arrives, so a listener set or cleared on the
                // manager later is honoured. With no listener, the event is dropped.
                RecorderCallback recorderCallback = ((RecorderDeviceManager) this.target).listener;
                if (recorderCallback != null) {
                    switch (recorderCallback.kind) {
                        case 0: {
                            Log.d("RecorderActivity", "设备已连接");
                            RecorderActivity recorderActivity = recorderCallback.activity;
                            // A connection clears the activity's busy counter and shows the
                            // connected status before any reload is tried.
                            recorderActivity.gattBusyCount = 0;
                            recorderActivity.setStatus(-11751600, "● 已连接");
                            // The file list is reloaded only when this connection follows a
                            // disconnect, the list is on screen and no recording is running.
                            // Clearing the flag first keeps later connect events from reloading
                            // again.
                            if (recorderActivity.deviceDisconnected && recorderActivity.isListVisible && !recorderActivity.isRecording) {
                                recorderActivity.deviceDisconnected = false;
                                recorderActivity.loadFileList();
                            }
                            break;
                        }
                        default: {
                            Log.d("RecorderActivity", "设备已连接");
                            RecorderActivity recorderActivity = recorderCallback.activity;
                            recorderActivity.gattBusyCount = 0;
                            recorderActivity.setStatus(-11751600, "● 已连接");
                            if (recorderActivity.deviceDisconnected && recorderActivity.isListVisible && !recorderActivity.isRecording) {
                                recorderActivity.deviceDisconnected = false;
                                recorderActivity.loadFileList();
                            }
                            // This branch repeats the connected handling. When the app has a
                            // recorder device manager, it also schedules a DispatchRunnable2 for
                            // that manager 3000 ms later.
                            RecorderDeviceManager recorderDeviceManager = App.getInstance().getRecorderDeviceManager();
                            if (recorderDeviceManager != null) {
                                // new Handler() binds to the calling thread's Looper, so this path
                                // must run on a thread that has one.
                                new Handler().postDelayed(new DispatchRunnable2(recorderDeviceManager, 25), 3000L);
                            }
                            break;
                        }
                    }
                }
                return;
            default:
                // Connect, disconnect and service discovery all make the same evaluateAndApply
                // call, so the guard is not told which of them happened.
                Log.d("VoiceWakeGuard", "BLE 连接成功 → 评估语音识别状态");
                ((VoiceWakeGuard) this.target).evaluateAndApply();
                return;
        }
    }

    @Override // com.pelverex.ai.service.BleCallback
    public void onDataReceived(byte[] data) {
        switch (this.kind) {
            case 0:
                ImageRecognitionBleHandler imageRecognitionBleHandler = (ImageRecognitionBleHandler) this.target;
                // Image bytes are passed on only while MainActivity is neither in front nor
                // registered for BLE callbacks.
                if (!(App.getInstance().getCurrentActivity() instanceof MainActivity)
                        && !App.getInstance().isMainActivityBleCallbackRegistered()) {
                    // HexUtil receives the raw bytes together with an ImageSaveCallback that wraps
                    // this handler.
                    HexUtil.handleImageData(data, new callbacks.ImageSaveCallback(imageRecognitionBleHandler, 28));
                }
                return;
            default:
                return;
        }
    }

    @Override // com.pelverex.ai.service.BleCallback
    public void onDisconnected() {
        switch (this.kind) {
            case 0:
                return;
            case 1:
                RecorderCallback recorderCallback = ((RecorderDeviceManager) this.target).listener;
                if (recorderCallback != null) {
                    switch (recorderCallback.kind) {
                        case 0: {
                            Log.d("RecorderActivity", "设备已断开");
                            RecorderActivity recorderActivity = recorderCallback.activity;
                            // The connected flag is cleared before the stop and refresh calls, so
                            // anything they read from the activity already shows the device as
                            // gone.
                            recorderActivity.deviceDisconnected = true;
                            RecorderActivity.handleDeviceDisconnect(recorderActivity);
                            recorderActivity.onDeviceDisconnected();
                            recorderActivity.scheduleReconnectCheck();
                            break;
                        }
                        default: {
                            Log.d("RecorderActivity", "设备已断开");
                            RecorderActivity recorderActivity = recorderCallback.activity;
                            recorderActivity.deviceDisconnected = true;
                            RecorderActivity.handleDeviceDisconnect(recorderActivity);
                            recorderActivity.onDeviceDisconnected();
                            recorderActivity.scheduleReconnectCheck();
                            break;
                        }
                    }
                }
                return;
            default:
                Log.d("VoiceWakeGuard", "BLE 断开连接 → 评估语音识别状态");
                ((VoiceWakeGuard) this.target).evaluateAndApply();
                return;
        }
    }

    @Override // com.pelverex.ai.service.BleCallback
    public void onServicesDiscovered(List list) {
        switch (this.kind) {
            case 0:
                return;
            case 1:
                return;
            default:
                Log.d("VoiceWakeGuard", "BLE 服务发现完成 → 评估语音识别状态");
                ((VoiceWakeGuard) this.target).evaluateAndApply();
                return;
        }
    }

    @Override // com.pelverex.ai.service.BleCallback
    public void onError(String message) {
        switch (this.kind) {
            case 0:
                return;
            case 1:
                // Errors reach only the recorder listener. Other kinds ignore them, and a null
                // listener drops the message.
                RecorderCallback recorderCallback = ((RecorderDeviceManager) this.target).listener;
                if (recorderCallback != null) {
                    recorderCallback.onDeviceError(message);
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }
}
