/*
 * Carries out one deferred Bluetooth step for a BluetoothScoManager, chosen by kind. Kind 0 opens
 * an RFCOMM socket to the device and posts the outcome to the main thread. The other kinds call
 * back into the manager to start audio or to connect. Most of those first check that compat mode
 * is off and that connectedDevice is still this device, so a task queued for a device that has
 * since been replaced or dropped does nothing.
 */
package com.pelverex.ai.service;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public final class BluetoothConnectTask implements Runnable {
    /**
     * Selects the branch in run; any value above 10 falls to the default branch, which behaves
     * like kinds 1, 3 and 10.
     */
    public final int kind;
    public final BluetoothScoManager manager;
    public final BluetoothDevice device;

    public BluetoothConnectTask(BluetoothScoManager manager, BluetoothDevice device, int kind) {
        this.kind = kind;
        this.manager = manager;
        this.device = device;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                BluetoothDevice device = this.device;
                BluetoothScoManager manager = this.manager;
                try {
                    // The socket is stored on the manager before connect so the failure path can
                    // close it; connect blocks until the link is up or fails, so this kind must
                    // not run on the main thread.
                    manager.rfcommSocket = device.createRfcommSocketToServiceRecord(UUID.fromString("48534300-0000-2000-8000-0058494F4E47"));
                    Log.d("SystemBluetoothManager", "开始RFCOMM连接: " + device.getName());
                    manager.rfcommSocket.connect();
                    Log.d("SystemBluetoothManager", "✅ RFCOMM连接成功");
                    // Success posts BluetoothCallbackTask kind 2, which calls the manager's
                    // callback onReady when one is set.
                    new Handler(Looper.getMainLooper()).post(new BluetoothCallbackTask(manager, device, 2));
                } catch (IOException e) {
                    com.baidu.mapapi.map.f_2.s(e, new StringBuilder("RFCOMM连接失败: "), "SystemBluetoothManager");
                    // The half-opened socket is closed and the field cleared; if close itself
                    // throws, only a warning is logged and the field keeps the old socket.
                    BluetoothSocket socket = manager.rfcommSocket;
                    if (socket != null) {
                        try {
                            socket.close();
                            manager.rfcommSocket = null;
                        } catch (IOException closeError) {
                            Log.w("SystemBluetoothManager", "关闭RFCOMM socket失败: " + closeError.getMessage());
                        }
                    }
                    // The IOException is passed to CallbackDispatcher kind 27 on the main thread.
                    new Handler(Looper.getMainLooper()).post(new CallbackDispatcher(manager, 27, e));
                } catch (SecurityException e) {
                    Log.e("SystemBluetoothManager", "RFCOMM连接权限不足: " + e.getMessage());
                    // A permission failure posts BluetoothCallbackTask kind 3, which reports the
                    // permission error through the callback.
                    new Handler(Looper.getMainLooper()).post(new BluetoothCallbackTask(manager, 3));
                }
                return;
            }
            case 1: {
                BluetoothScoManager manager = this.manager;
                if (!manager.isCompatModeActive() && manager.connectedDevice != null && manager.connectedDevice.equals(this.device)) {
                    manager.onAudioConnectionEstablished(this.device);
                }
                return;
            }
            case 2: {
                BluetoothScoManager manager = this.manager;
                if (!manager.isCompatModeActive() && manager.connectedDevice != null && manager.connectedDevice.equals(this.device)) {
                    // Same guard as kind 1, but restores SCO gently instead of restarting the
                    // audio connection.
                    manager.gentleScoRestore();
                }
                return;
            }
            case 3: {
                BluetoothScoManager manager = this.manager;
                if (!manager.isCompatModeActive() && manager.connectedDevice != null && manager.connectedDevice.equals(this.device)) {
                    manager.onAudioConnectionEstablished(this.device);
                }
                return;
            }
            case 4: {
                BluetoothScoManager manager = this.manager;
                // Starts audio only when no SCO link is up and no device is recorded, the opposite
                // of the guards in kinds 1 to 3.
                if (!manager.audioConnected && manager.connectedDevice == null) {
                    Log.d("SystemBluetoothManager", "Profile连接稳定，开始建立SCO音频连接");
                    manager.onAudioConnectionEstablished(this.device);
                }
                return;
            }
            case 5:
                // Kinds 5, 7 and 8 start audio with no compat-mode or device check.
                this.manager.onAudioConnectionEstablished(this.device);
                return;
            case 6:
                // Kinds 6 and 9 ask the manager to connect the device itself.
                this.manager.connectDevice(this.device.getAddress());
                return;
            case 7:
                this.manager.onAudioConnectionEstablished(this.device);
                return;
            case 8:
                this.manager.onAudioConnectionEstablished(this.device);
                return;
            case 9:
                this.manager.connectDevice(this.device.getAddress());
                return;
            case 10: {
                BluetoothScoManager manager = this.manager;
                if (!manager.isCompatModeActive() && manager.connectedDevice != null && manager.connectedDevice.equals(this.device)) {
                    manager.onAudioConnectionEstablished(this.device);
                }
                return;
            }
            default: {
                BluetoothScoManager manager = this.manager;
                if (!manager.isCompatModeActive() && manager.connectedDevice != null && manager.connectedDevice.equals(this.device)) {
                    manager.onAudioConnectionEstablished(this.device);
                }
                return;
            }
        }
    }
}
