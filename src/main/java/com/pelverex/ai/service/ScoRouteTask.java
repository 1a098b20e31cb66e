/*
 * Runs one of two Bluetooth SCO jobs on BluetoothScoManager, chosen by kind. Kind 0 checks, after
 * playback starts, whether call audio is routed to Bluetooth, re-posting itself on
 * communicationHandler with the delays in RETRY_DELAYS_MS. Any other kind is the SCO keep-alive:
 * every 3 s on keepAliveHandler it checks SCO and restarts it when it has dropped. Both jobs read
 * and change the manager's fields directly, and each decides for itself whether to post itself
 * again.
 */
package com.pelverex.ai.service;

import android.os.Handler;
import android.util.Log;

/**
 * 类 ScoRouteTask
 *
 * 作用：SCO 音频保持活动机制
 *
 * 作用：蓝牙 SCO 通信设备路由
 */
public final class ScoRouteTask implements Runnable {
    // 0：起播后检查通话音频路由；其他：SCO 保活
    public final int kind;
    public final BluetoothScoManager owner;
    /**
     * Counts attempts: for kind 0 it indexes RETRY_DELAYS_MS, and for the keep-alive it counts
     * consecutive checks that found SCO off.
     */
    public int retryCount;

    public ScoRouteTask(BluetoothScoManager bluetoothScoManager, int kind) {
        this.kind = kind;
        this.owner = bluetoothScoManager;
        this.retryCount = 0;
    }

    @Override
    public final void run() {
        int i = this.kind;
        BluetoothScoManager bluetoothScoManager = this.owner;
        switch (i) {
            case 0:
                // With no pending action the check ends quietly and is not posted again.
                if (bluetoothScoManager.pendingCommunicationAction != null) {
                    // Boolean.FALSE.equals means a null (unknown) answer is treated like a
                    // Bluetooth route and leads to another poll.
                    if (Boolean.FALSE.equals(bluetoothScoManager.isCommunicationDeviceBluetooth())) {
                        Log.w("SystemBluetoothManager", "起播后检测到通话音频不在眼镜上，通知调用方纠正路由（当前=" + BluetoothScoManager.describeCommunicationDevice(bluetoothScoManager) + "）");
                        // The action goes into a local first, so it can still run whatever
                        // cancelPendingTts() does to the field.
                        Runnable runnable = bluetoothScoManager.pendingCommunicationAction;
                        bluetoothScoManager.cancelPendingTts();
                        runnable.run();
                        return;
                    }
                    int next = this.retryCount + 1;
                    this.retryCount = next;
                    // With a table of length 3, retryCount becomes 1 and then 2, and the task
                    // re-posts with RETRY_DELAYS_MS[1] and then [2]; the third passing check
                    // reaches 3 and cancels the pending TTS.
                    if (next < BluetoothScoManager.RETRY_DELAYS_MS.length) {
                        bluetoothScoManager.communicationHandler.postDelayed(this, BluetoothScoManager.RETRY_DELAYS_MS[next]);
                        return;
                    } else {
                        bluetoothScoManager.cancelPendingTts();
                        return;
                    }
                }
                return;
            default:
                // Unless isAppInBackground() returns true, SCO is stopped, the mode is reset to 0
                // (normal), scoConnected is cleared, and the task is not re-posted, which ends the
                // keep-alive.
                if (!BluetoothScoManager.isAppInForeground()) {
                    Log.i("SystemBluetoothManager", "App处于后台，释放SCO音频通道供其他应用使用");
                    bluetoothScoManager.audioManager.stopBluetoothSco();
                    bluetoothScoManager.audioManager.setBluetoothScoOn(false);
                    bluetoothScoManager.audioManager.setMode(0);
                    bluetoothScoManager.audioConnected = false;
                    return;
                }
                // Nothing is checked or re-posted once SCO is marked disconnected or no device is
                // set.
                if (bluetoothScoManager.audioConnected && bluetoothScoManager.connectedDevice != null) {
                    try {
                        if (bluetoothScoManager.audioManager.isBluetoothScoOn()) {
                            this.retryCount = 0;
                        } else {
                            this.retryCount++;
                            Log.w("SystemBluetoothManager", "SCO保活检测到SCO已断开，尝试恢复 (第" + this.retryCount + "次)");
                            // On the fourth failed check in a row the counter goes back to 0
                            // without a restart, so the next failures start a new round of three.
                            if (this.retryCount > 3) {
                                Log.w("SystemBluetoothManager", "SCO恢复已达上限3次，等待连接监控处理");
                                this.retryCount = 0;
                            } else if (bluetoothScoManager.isCompatModeActive()) {
                                Log.d("SystemBluetoothManager", "兼容模式生效，跳过SCO恢复，reason=" + bluetoothScoManager.describeCompatReasons());
                            } else {
                                // Mode 3 is in-communication mode, which SCO routing needs; the
                                // speakerphone is switched off so output is not pulled back to the
                                // loudspeaker.
                                bluetoothScoManager.audioManager.setMode(3);
                                bluetoothScoManager.audioManager.setSpeakerphoneOn(false);
                                bluetoothScoManager.audioManager.startBluetoothSco();
                                bluetoothScoManager.audioManager.setBluetoothScoOn(true);
                                Log.i("SystemBluetoothManager", "SCO保活已执行恢复操作");
                            }
                        }
                        Handler handler = bluetoothScoManager.keepAliveHandler;
                        // The task re-posts only while both keepAliveHandler and keepAliveTask are
                        // set, so clearing either one stops the loop after this run.
                        if (handler != null && bluetoothScoManager.keepAliveTask != null) {
                            handler.postDelayed(this, 3000L);
                            return;
                        }
                        return;
                    } catch (Exception e) {
                        com.baidu.mapapi.map.f_2.t(e, new StringBuilder("SCO保持活动失败: "), "SystemBluetoothManager");
                        // A failed check still reschedules under the same condition, so one
                        // exception does not end the keep-alive.
                        Handler retryHandler = bluetoothScoManager.keepAliveHandler;
                        if (retryHandler != null && bluetoothScoManager.keepAliveTask != null) {
                            retryHandler.postDelayed(this, 3000L);
                            return;
                        }
                        return;
                    }
                }
                return;
        }
    }
}
