/*
 * Service-discovery timeout for a BleConnectionManager, posted by BleConnectionTask kind 1 after a
 * discoverServices request. When it fires and the services are still missing, the in-flight flag
 * is cleared and discovery is tried again after retryDelay, until maxAttempts is used up; then the
 * error is reported and the link reconnected.
 */
package timeout;

import android.util.Log;

import com.pelverex.ai.service.BleConnectionManager;

public final class WriteTimeoutTask implements Runnable {
    public final int kind;
    public final BleConnectionManager manager;
    public final int maxAttempts;
    public final long timeout;
    public final long retryDelay;

    public WriteTimeoutTask(BleConnectionManager manager, int maxAttempts, long timeout, long retryDelay, int kind) {
        this.kind = kind;
        this.manager = manager;
        this.maxAttempts = maxAttempts;
        this.timeout = timeout;
        this.retryDelay = retryDelay;
    }

    @Override
    public final void run() {
        BleConnectionManager manager = this.manager;
        manager.writeTimeoutTask = null;
        // Services found or link gone in the meantime: nothing to do.
        if (manager.servicesDiscovered || manager.gatt == null || !manager.connected) {
            return;
        }
        Log.w("BLEConnectionManager", "服务发现超时(" + this.timeout + "ms)，第" + manager.serviceRetryCount + "次");
        manager.discoverFallbackDone = false;
        if (manager.serviceRetryCount < this.maxAttempts) {
            manager.scheduleCallbackTimeout(this.retryDelay);
            return;
        }
        manager.notifyError("服务发现超时，正在重连...");
        if (!manager.autoReconnect || manager.reconnectAttempts >= 5) return;
        manager.reconnect();
    }
}
