/*
 * Receives Bluetooth profile proxy connect and disconnect events for BluetoothScoManager. One
 * class serves two profiles: kind 0 handles A2DP, and any other kind handles Headset. It stores
 * the proxy in, or clears it from, the matching manager field. Events for any other profile ID are
 * ignored, so one listener never touches the other profile's field.
 */
package com.pelverex.ai.service;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

public final class BluetoothProfileListener implements BluetoothProfile.ServiceListener {
    // 0：A2DP；其他：Headset
    public final int kind;
    public final BluetoothScoManager manager;

    public BluetoothProfileListener(BluetoothScoManager bluetoothScoManager, int kind) {
        this.kind = kind;
        this.manager = bluetoothScoManager;
    }

    @Override // android.bluetooth.BluetoothProfile.ServiceListener
    public final void onServiceConnected(int i, BluetoothProfile bluetoothProfile) {
        switch (this.kind) {
            case 0:
                // Profile ID 2 is BluetoothProfile.A2DP, so this cast is only reached for that
                // proxy type.
                if (i == 2) {
                    this.manager.a2dpProxy = (BluetoothA2dp) bluetoothProfile;
                    Log.d("SystemBluetoothManager", "A2DP Profile连接成功");
                    break;
                }
                break;
            default:
                // Profile ID 1 is BluetoothProfile.HEADSET.
                if (i == 1) {
                    this.manager.headsetProxy = (BluetoothHeadset) bluetoothProfile;
                    Log.d("SystemBluetoothManager", "Headset Profile连接成功");
                    break;
                }
                break;
        }
    }

    @Override // android.bluetooth.BluetoothProfile.ServiceListener
    public final void onServiceDisconnected(int i) {
        switch (this.kind) {
            case 0:
                if (i == 2) {
                    this.manager.a2dpProxy = null;
                    Log.d("SystemBluetoothManager", "A2DP Profile连接断开");
                    break;
                }
                break;
            default:
                if (i == 1) {
                    this.manager.headsetProxy = null;
                    Log.d("SystemBluetoothManager", "Headset Profile连接断开");
                    break;
                }
                break;
        }
    }
}
