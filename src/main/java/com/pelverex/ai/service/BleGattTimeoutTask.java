/*
 * Timeout runnable for BleConnectionManager whose behaviour depends on mode: 0 handles a
 * connection attempt that has not finished, and any other value releases a GATT operation that
 * never completed. timeoutMillis is used only in log and diagnostic text.
 */
package com.pelverex.ai.service;

import android.util.Log;

import util.StringUtil;

public final class BleGattTimeoutTask implements Runnable {
    public final int mode;

    public final BleConnectionManager bleManager;
    public final long timeoutMillis;

    public BleGattTimeoutTask(BleConnectionManager bleManager, long timeoutMillis, int mode) {
        this.mode = mode;
        this.bleManager = bleManager;
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public void run() {
        switch (this.mode) {
            case 0 -> {
                // Nothing to do if the connection succeeded or gatt was already torn down.
                if (bleManager.connected || bleManager.gatt == null) {
                    return;
                }

                Log.w("BLEConnectionManager", "连接超时(" + timeoutMillis
                        + "ms)，尝试重连");
                ConnectionDiagnostics.step("gatt.timeout.fire",
                        StringUtil.buildWithNumber(timeoutMillis,
                                "超时 ",
                                "ms，retry=")
                                .append(bleManager.reconnectAttempts).toString());
                bleManager.notifyError("连接超时");
                // Up to 5 reconnects while autoReconnect is on; otherwise the attempt is abandoned
                // and reported as a failure.
                if (bleManager.autoReconnect && bleManager.reconnectAttempts < 5) {
                    bleManager.reconnect();
                } else {
                    bleManager.connecting = false;
                    bleManager.disconnect();
                    bleManager.handleFailure("连接失败，已达到最大重连次数");
                }
            }
            default -> {
                // The check and the clear happen under queueLock, so an operation that finished
                // just before the timeout fired is not released twice; processQueue runs after the
                // lock is released.
                synchronized (bleManager.queueLock) {
                    if (!bleManager.operationInProgress) {
                        return;
                    }

                    Log.w("BLEConnectionManager", "GATT操作超时("
                            + timeoutMillis + "ms)，强制释放操作锁并继续后续队列");
                    bleManager.operationInProgress = false;
                }
                bleManager.processQueue();
            }
        }
    }
}
