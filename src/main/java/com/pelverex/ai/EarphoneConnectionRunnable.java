/*
 * Two polling loops for AIEarphoneActivity, chosen by action code. Action 0 checks every 2 seconds
 * whether the AI earphone is ready, and shows a disconnect dialog once when a ready earphone stops
 * being ready. Any other action polls every 500 ms for a classic Bluetooth connection and opens a
 * guide dialog after 10 seconds without one. Both loops repost the same instance on the activity's
 * handler. They share the activity's audioReady, checkDone, pollTask and lastPollTime fields.
 */
package com.pelverex.ai;

import android.util.Log;
import android.widget.Toast;

import com.pelverex.ai.service.App;
import com.pelverex.ai.service.AiEarphoneDeviceManager;
import com.pelverex.ai.service.BluetoothScoManager;
import com.pelverex.ai.util.AppUtils;

public final class EarphoneConnectionRunnable implements Runnable {
    public final int action;
    public final AIEarphoneActivity activity;

    public EarphoneConnectionRunnable(AIEarphoneActivity aIEarphoneActivity, int i) {
        this.action = i;
        this.activity = aIEarphoneActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        AIEarphoneActivity aIEarphoneActivity = this.activity;
        switch (this.action) {
            case 0:
                // periodic check: warn once when a previously ready earphone drops
                boolean isAiEarphoneReady = AppUtils.isAiEarphoneReady(App.getInstance().getSystemBluetoothManager());
                // audioReady records that the earphone was ready at least once, and checkDone
                // stops the dialog from repeating. The dialog therefore appears only on a change
                // from ready to not ready, and only once until the earphone is ready again.
                if (aIEarphoneActivity.audioReady && !isAiEarphoneReady && !aIEarphoneActivity.checkDone) {
                    aIEarphoneActivity.checkDone = true;
                    AppUtils.showDisconnectedDialog(aIEarphoneActivity, "AI耳机");
                }
                if (isAiEarphoneReady) {
                    aIEarphoneActivity.audioReady = true;
                    aIEarphoneActivity.checkDone = false;
                }
                // This branch reposts itself unconditionally, so the loop ends only when the
                // runnable is removed from the handler.
                aIEarphoneActivity.handler.postDelayed(this, 2000L);
                return;
            default:
                // polls for the classic Bluetooth reconnect, showing a guide after 10 s
                if (!aIEarphoneActivity.isFinishing() && !aIEarphoneActivity.isDestroyed()) {
                    int i = AIEarphoneActivity.REQUEST_CODE_INTERCOM_PERMISSION;
                    String str = null;
                    if (aIEarphoneActivity.isEarphoneConnected()) {
                        // pollTask is set to null on both exits, connected and timed out, to mark
                        // that no poll is pending.
                        aIEarphoneActivity.pollTask = null;
                        aIEarphoneActivity.refreshConnectionState();
                        Toast.makeText(aIEarphoneActivity, "经典蓝牙已连接", Toast.LENGTH_SHORT).show();
                    } else if (System.currentTimeMillis() - aIEarphoneActivity.lastPollTime >= 10000) {
                        Log.w("AIEarphoneActivity", "经典蓝牙重连超时，展示引导弹窗: " + aIEarphoneActivity.earphoneMac);
                        aIEarphoneActivity.pollTask = null;
                        if (!aIEarphoneActivity.isFinishing() && !aIEarphoneActivity.isDestroyed()) {
                            BluetoothScoManager systemBluetoothManager = App.getInstance().getSystemBluetoothManager();
                            // z is true only when the manager and the MAC are both present and
                            // hasNoAudioProfile returns true for that MAC.
                            boolean z = systemBluetoothManager != null && (aIEarphoneActivity.earphoneMac != null && systemBluetoothManager.hasNoAudioProfile(aIEarphoneActivity.earphoneMac));
                            androidx.appcompat.app.AlertDialog dialog = aIEarphoneActivity.dialog;
                            AiEarphoneDeviceManager aiEarphoneDeviceManager = App.getInstance().getAiEarphoneDeviceManager();
                            if (aiEarphoneDeviceManager != null) {
                                String rawDeviceName = aiEarphoneDeviceManager.deviceName;
                                // A blank or whitespace-only device name counts as no name, so
                                // null is passed on.
                                if (rawDeviceName != null && !rawDeviceName.trim().isEmpty()) {
                                    str = rawDeviceName.trim();
                                }
                            }
                            // The same name fills both name arguments, and the current dialog is
                            // passed in. The returned dialog replaces it only when non-null.
                            androidx.appcompat.app.AlertDialog showClassicBluetoothGuide = AppUtils.showClassicBluetoothGuide(aIEarphoneActivity, dialog, str, str, z, new DeviceEventDispatcher(aIEarphoneActivity, 1));
                            if (showClassicBluetoothGuide != null) {
                                aIEarphoneActivity.dialog = showClassicBluetoothGuide;
                            }
                        }
                    } else {
                        aIEarphoneActivity.handler.postDelayed(this, 500L);
                    }
                }
                return;
        }
    }
}
