/*
 * Polls every 150 ms until the Bluetooth SCO audio route is ready, then runs routeAction once
 * through runAndClearPending. scoReadyTime and eyepieceSwitchTime hold the elapsed-realtime ms
 * when SCO output first appeared and when the communication device was first seen as Bluetooth; 0
 * means not yet.
 */
package com.pelverex.ai.service;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

public final class ScoRouteCheckTask implements Runnable {
    public final BluetoothScoManager bluetoothManager;
    public final Handler handler;
    public final Runnable routeAction;
    public long eyepieceSwitchTime;
    public int retryCount;
    public long scoReadyTime;

    public ScoRouteCheckTask(BluetoothScoManager bluetoothManager,
                      Runnable routeAction,
                      Handler handler) {
        this.bluetoothManager = bluetoothManager;
        this.routeAction = routeAction;
        this.handler = handler;
        this.retryCount = 0;
        this.scoReadyTime = 0;
        this.eyepieceSwitchTime = 0;
    }

    @Override
    public void run() {
        long now = SystemClock.elapsedRealtime();
        if (scoReadyTime == 0 && bluetoothManager.isScoOutputAvailable()) {
            scoReadyTime = now;
        }

        // The device switch is only looked for once SCO output has been seen.
        if (eyepieceSwitchTime == 0 && scoReadyTime != 0) {
            if (Boolean.TRUE.equals(bluetoothManager.isCommunicationDeviceBluetooth())) {
                eyepieceSwitchTime = now;
                Log.i("SystemBluetoothManager",
                        "通话音频已切到眼镜，再等 150ms 后播报");
            }
        }

        // Normal exit, 150 ms after the switch is seen. For example, SCO ready at 300 ms and the
        // switch seen at 450 ms run the action at the 600 ms poll.
        if (eyepieceSwitchTime != 0
                && now - eyepieceSwitchTime >= 150L) {
            bluetoothManager.runAndClearPending(routeAction);
            return;
        }

        // Fallback when SCO is up but the switch is never confirmed within 800 ms.
        if (scoReadyTime != 0
                && now - scoReadyTime >= 800L) {
            Log.w("SystemBluetoothManager", "未能确认通话路由已切到眼镜（距SCO就绪 "
                    + (now - scoReadyTime) + "ms, 当前="
                    + BluetoothScoManager.describeCommunicationDevice(bluetoothManager)
                    + "），兜底照常播报");
            bluetoothManager.runAndClearPending(routeAction);
            return;
        }

        // Each earlier run reposts once, so the 13th run, 12 × 150 = 1800 ms after the first,
        // gives up and still runs the action.
        if (retryCount >= 12) {
            Log.w("SystemBluetoothManager", "等待SCO音频链路超时(1800ms, scoUp="
                    + (scoReadyTime != 0)
                    + ")，本次播报回落手机音频");
            bluetoothManager.runAndClearPending(routeAction);
            return;
        }

        retryCount++;
        handler.postDelayed(this, 150L);
    }
}
