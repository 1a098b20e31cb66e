/*
 * Runnable for the BLE connection manager, with kind choosing the job. Kind 0 requests the MTU.
 * Kind 1 tells listeners about a connection and the default tells them about a disconnection. Kind
 * 2 makes an automatic reconnect. Kind 3 retries a timed-out MTU request. Kind 4 clears the
 * wifiSwitching guard. Kind 5 runs service discovery with a bounded number of attempts. When those
 * attempts are used up it calls reconnect, but only if autoReconnect is on and fewer than 5
 * reconnects have been made.
 */
package com.pelverex.ai.service;

import android.util.Log;

import timeout.WriteTimeoutTask;

public final class BleConnectionTask
implements Runnable {
    public final int kind;
    public final BleConnectionManager connectionManager;
    public BleConnectionTask(BleConnectionManager connectionManager, int kind) {
        this.kind = kind;
        this.connectionManager = connectionManager;
    }

    public void run() {
        switch (kind) {
            case 0: {
                connectionManager.requestMtu();
                return;
            }
            case 1: {
                for (BleCallback bleCallback : connectionManager.listeners) {
                    bleCallback.onConnected();
                }
                return;
            }
            case 2: {
                if (connectionManager.connected || connectionManager.manuallyDisconnected || connectionManager.device == null) return;
                ConnectionDiagnostics.step("via", "\u81ea\u52a8\u91cd\u8fde\u53d1\u8d77 connect()");
                // The call is marked automatic for the duration of connect(). The finally block
                // clears the mark even if connect throws.
                connectionManager.autoReconnectCall = true;
                try {
                    connectionManager.connect(connectionManager.device);
                    return;
                }
                finally {
                    connectionManager.autoReconnectCall = false;
                }
            }
            case 3: {
                // An MTU retry is skipped once discovery is in progress, or when the link or GATT
                // is gone.
                if (connectionManager.discoveryInProgress || !connectionManager.connected || connectionManager.gatt == null) return;
                Log.w("BLEConnectionManager", "MTU\u8bf7\u6c42\u8d85\u65f6\uff0c\u5c1d\u8bd5\u91cd\u8bd5");
                connectionManager.requestMtu();
                return;
            }
            case 4: {
                connectionManager.wifiSwitching = false;
                Log.d("BLEConnectionManager", "WiFi\u5207\u6362\u4fdd\u62a4\u5df2\u81ea\u52a8\u89e3\u9664");
                return;
            }
            case 5: {
                if (connectionManager.gatt == null || !connectionManager.connected) {
                    Log.w("BLEConnectionManager", "GATT\u672a\u8fde\u63a5\uff0c\u65e0\u6cd5\u53d1\u73b0\u670d\u52a1");
                    return;
                }
                if (connectionManager.servicesDiscovered) {
                    Log.d("BLEConnectionManager", "\u670d\u52a1\u5df2\u53d1\u73b0\uff0c\u8df3\u8fc7\u91cd\u590d discoverServices");
                    return;
                }
                // discoverFallbackDone is true while a discoverServices request is outstanding,
                // which blocks duplicate requests.
                if (connectionManager.discoverFallbackDone) {
                    Log.d("BLEConnectionManager", "\u670d\u52a1\u53d1\u73b0\u8fdb\u884c\u4e2d\uff0c\u8df3\u8fc7\u91cd\u590d\u8bf7\u6c42");
                    return;
                }
                // Devices where isHuaweiOrHonor() is true get 3 attempts and a 500 ms retry delay.
                // All others get 2 attempts and 250 ms.
                boolean huaweiDevice = BleConnectionManager.isHuaweiOrHonor();
                int maxAttempts = 2;
                if (huaweiDevice) {
                    maxAttempts = 3;
                }
                long retryDelay = BleConnectionManager.isHuaweiOrHonor() ? 500L : 250L;
                // Example on a device where isHuaweiOrHonor() is false: the first two runs raise
                // the count to 1 and 2. A third run sees 2 >= 2 and gives up.
                if (connectionManager.serviceRetryCount >= maxAttempts) {
                    Log.w("BLEConnectionManager", "\u670d\u52a1\u53d1\u73b0\u5df2\u8fbe\u6700\u5927\u5c1d\u8bd5\u6b21\u6570(" + maxAttempts + ")\uff0c\u51c6\u5907\u91cd\u8fde");
                    connectionManager.notifyError("\u670d\u52a1\u53d1\u73b0\u5931\u8d25\uff0c\u6b63\u5728\u91cd\u8fde...");
                    if (!connectionManager.autoReconnect || connectionManager.reconnectAttempts >= 5) return;
                    connectionManager.reconnect();
                    return;
                }
                // The attempt is counted before discoverServices is called, so a failed start
                // still uses up an attempt.
                ++connectionManager.serviceRetryCount;
                connectionManager.discoverFallbackDone = true;
                Log.d("BLEConnectionManager", "\u5f00\u59cb\u670d\u52a1\u53d1\u73b0\uff0c\u7b2c" + connectionManager.serviceRetryCount + "\u6b21");
                try {
                    boolean started = connectionManager.gatt.discoverServices();
                    if (!started) {
                        // The flag is reset so that the retry scheduled below is not blocked by
                        // the in-progress guard.
                        connectionManager.discoverFallbackDone = false;
                        Log.e("BLEConnectionManager", "\u670d\u52a1\u53d1\u73b0\u542f\u52a8\u5931\u8d25");
                        // For example, a first failure leaves the count at 1, which is below 2, so
                        // another attempt is scheduled after retryDelay.
                        if (connectionManager.serviceRetryCount < maxAttempts) {
                            connectionManager.scheduleCallbackTimeout(retryDelay);
                            return;
                        }
                        connectionManager.notifyError("\u670d\u52a1\u53d1\u73b0\u542f\u52a8\u5931\u8d25");
                        if (!connectionManager.autoReconnect || connectionManager.reconnectAttempts >= 5) return;
                        Log.w("BLEConnectionManager", "\u670d\u52a1\u53d1\u73b0\u542f\u52a8\u5931\u8d25\u4e14\u8fbe\u5230\u4e0a\u9650\uff0c\u5c1d\u8bd5\u91cd\u8fde");
                        connectionManager.reconnect();
                        return;
                    }
                    Log.d("BLEConnectionManager", "\u670d\u52a1\u53d1\u73b0\u8bf7\u6c42\u5df2\u53d1\u9001");
                    // Any earlier timeout is cancelled before writeTimeoutTask is replaced, so
                    // only one timeout is pending at a time.
                    connectionManager.cancelWriteTimeout();
                    // The discovery timeout is 8000 ms when isHuaweiOrHonor() is true and 5000 ms
                    // otherwise. It is passed to WriteTimeoutTask together with the attempt limit
                    // and retry delay.
                    long timeout = BleConnectionManager.isHuaweiOrHonor() ? 8000L : 5000L;
                    maxAttempts = BleConnectionManager.isHuaweiOrHonor() ? 3 : 2;
                    long timeoutRetryDelay = BleConnectionManager.isHuaweiOrHonor() ? 500L : 250L;
                    connectionManager.writeTimeoutTask = new WriteTimeoutTask(connectionManager, maxAttempts, timeout, timeoutRetryDelay, 1);
                    connectionManager.mainHandler.postDelayed((Runnable)connectionManager.writeTimeoutTask, timeout);
                    return;
                }
                catch (SecurityException e) {
                    connectionManager.discoverFallbackDone = false;
                    Log.e("BLEConnectionManager", "\u53d1\u73b0\u670d\u52a1\u65f6\u65e0\u6743\u9650: " + e.getMessage());
                    connectionManager.notifyError("\u53d1\u73b0\u670d\u52a1\u65f6\u65e0\u6743\u9650");
                    return;
                }
            }

            default: {
                for (BleCallback bleCallback : connectionManager.listeners) {
                    bleCallback.onDisconnected();
                }
                return;
            }
        }
    }
}
