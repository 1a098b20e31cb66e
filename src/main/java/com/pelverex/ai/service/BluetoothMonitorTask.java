/*
 * Runnable for the Bluetooth SCO manager, with kind choosing one of four jobs. Kind 0 is a
 * self-repeating 5-second connection monitor. Kind 1 makes one auto-reconnect attempt to
 * lastAddress. Kind 2 releases SCO after TTS playback. Any other kind expires a preheat lease. All
 * of these are skipped while the manager's compatibility mode is active, except the lease expiry.
 */
package com.pelverex.ai.service;

import android.util.Log;

public final class BluetoothMonitorTask implements Runnable {
    public final int kind;
    public final BluetoothScoManager manager;

    public BluetoothMonitorTask(BluetoothScoManager manager, int kind) {
        this.kind = kind;
        this.manager = manager;
    }

    public void run() {
        switch (kind) {
            case 0: {
                if (!manager.isCompatModeActive() && manager.audioConnected && manager.connectedDevice != null) {
                    // SCO audio having dropped while scoConnected is still true is passed to
                    // onScoStateChanged with state 0.
                    if (!manager.audioManager.isBluetoothScoOn()) {
                        Log.w("SystemBluetoothManager", "\u8fde\u63a5\u76d1\u63a7\u68c0\u6d4b\u5230SCO\u97f3\u9891\u65ad\u5f00\uff0c\u5c1d\u8bd5\u91cd\u65b0\u8fde\u63a5");
                        BluetoothScoManager.handleScoAudioState(manager, 0);
                    }
                    // connectedDevice is read again here instead of reusing the earlier check, so
                    // any change made by the SCO handling above is seen.
                    if (manager.connectedDevice != null) {
                        String address = manager.connectedDevice.getAddress();
                        if (address != null && !manager.isAddressConnectedByProfile(address)) {
                            Log.w("SystemBluetoothManager", "\u8fde\u63a5\u76d1\u63a7\u68c0\u6d4b\u5230Profile\u65ad\u5f00\uff0c\u89e6\u53d1\u91cd\u8fde");
                            // Clearing scoConnected means later monitor passes skip this branch
                            // until a reconnect sets it again.
                            manager.audioProfileConnected = false;
                            manager.audioConnected = false;
                            manager.handleAudioDisconnect();
                        }
                    }
                }
                // The task reposts itself. Setting monitorHandler or monitorTask to null ends the
                // loop after the current pass.
                if (manager.monitorHandler != null && manager.monitorTask != null) {
                    manager.monitorHandler.postDelayed((Runnable)this, 5000L);
                }
                break;
            }

            case 1: {
                if (manager.isCompatModeActive()) {
                    Log.d("SystemBluetoothManager", "\u517c\u5bb9\u6a21\u5f0f\u751f\u6548\uff0c\u8df3\u8fc7\u81ea\u52a8\u91cd\u8fde\uff0creason=" + manager.describeCompatReasons());
                    break;
                }
                if (manager.lastAddress == null || manager.audioConnected) break;
                AppLogger.LogHelper.appendAndLog(new StringBuilder().append("\u68c0\u6d4b\u5230\u8bbe\u5907\u672a\u8fde\u63a5\uff0c\u5c1d\u8bd5\u81ea\u52a8\u91cd\u8fde: "), manager.lastAddress, "SystemBluetoothManager");
                // The attempt is logged before the pairing check, so a log entry does not prove
                // that connectDevice was called.
                if (!manager.isPairedAddress(manager.lastAddress)) break;
                manager.connectDevice(manager.lastAddress);
                break;
            }

            case 2: {
                // Skips release when SCO was requested again, compatibility mode is on, or SCO is
                // already off.
                if (manager.audioManager == null || manager.scoRequested || manager.isCompatModeActive() || !manager.audioManager.isBluetoothScoOn()) break;
                manager.audioManager.stopBluetoothSco();
                manager.audioManager.setBluetoothScoOn(false);
                // Mode 0 is AudioManager.MODE_NORMAL.
                manager.audioManager.setMode(0);
                Log.d("SystemBluetoothManager", "TTS\u64ad\u62a5\u7ed3\u675f\uff0cSCO\u5df2\u91ca\u653e\u5e76\u6062\u590dMODE_NORMAL");
                break;
            }

            default: {
                AppLogger.LogHelper.appendAndLog(new StringBuilder().append("SCO\u9884\u70ed\u79df\u7ea6\u5230\u671f\u4ecd\u672a\u64ad\u62a5\uff0c\u91ca\u653e\uff0creason="), manager.preheatReason, "SystemBluetoothManager");
                // The lease fields are cleared before releasePreheatedSco runs, so a new preheat
                // can start afterwards.
                manager.preheatTask = null;
                manager.preheatReason = null;
                manager.cancelScoPreheat();
            }
        }
    }
}
