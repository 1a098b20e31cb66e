/*
 * Main-thread callbacks for BluetoothScoManager, chosen by kind. Kind 0 ends invitation protection
 * on timeout and kind 1 retries SCO. Kinds 2 to 4 forward the ready, permission-error and
 * connected events to the manager's callback. The default kind restores audio once protection has
 * ended.
 */
package com.pelverex.ai.service;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

public final class BluetoothCallbackTask implements Runnable {
    public final int kind;
    public final BluetoothScoManager manager;

    public BluetoothCallbackTask(BluetoothScoManager bluetoothScoManager, int i) {
        this.kind = i;
        this.manager = bluetoothScoManager;
    }

    public BluetoothCallbackTask(BluetoothScoManager bluetoothScoManager, BluetoothDevice device, int i) {
        this.kind = i;
        this.manager = bluetoothScoManager;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                BluetoothScoManager bluetoothScoManager = this.manager;
                Log.w("SystemBluetoothManager", "邀请过渡保护超时，自动关闭保护");
                // Clears the protection flag whether or not it is still set.
                bluetoothScoManager.setInvitationProtection(false);
                return;
            }
            case 1: {
                BluetoothScoManager bluetoothScoManager = this.manager;
                // Retries requestSco with the recorded reason only if SCO was requested and still has not
                // come up.
                if (!bluetoothScoManager.audioConnected && bluetoothScoManager.scoRequested) {
                    bluetoothScoManager.requestSco(bluetoothScoManager.scoRequestReason);
                    return;
                }
                return;
            }
            case 2: {
                ConnectionCallback connectionCallback = this.manager.callback;
                // Kinds 2 to 4 do nothing when no callback is registered.
                if (connectionCallback != null) {
                    connectionCallback.onReady();
                    return;
                }
                return;
            }
            case 3: {
                ConnectionCallback connectionCallback = this.manager.callback;
                if (connectionCallback != null) {
                    connectionCallback.onError("蓝牙权限不足");
                    return;
                }
                return;
            }
            case 4: {
                ConnectionCallback connectionCallback = this.manager.callback;
                if (connectionCallback != null) {
                    connectionCallback.onConnected3();
                    return;
                }
                return;
            }
            default: {
                BluetoothScoManager bluetoothScoManager = this.manager;
                // Acts only once protection is off and a previous address is known. A device whose
                // audio profile is still connected gets a gentle SCO restore; otherwise a full
                // automatic reconnect starts.
                if (!bluetoothScoManager.invitationProtection && bluetoothScoManager.lastAddress != null) {
                    Log.i("SystemBluetoothManager", "邀请过渡保护已结束，尝试恢复音频连接");
                    if (bluetoothScoManager.connectedDevice != null && bluetoothScoManager.audioProfileConnected) {
                        bluetoothScoManager.gentleScoRestore();
                        return;
                    } else {
                        bluetoothScoManager.triggerAutoReconnect();
                        return;
                    }
                }
                return;
            }
        }
    }
}
