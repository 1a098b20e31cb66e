/*
 * Polls BluetoothScoManager until SCO output is available and the communication device is
 * Bluetooth, then runs the callback to start recording. It re-posts itself on the given handler
 * every 150 ms. Once the deadline passes it runs the callback anyway, on the current route.
 */
package com.pelverex.ai.service;

import android.os.Handler;
import android.util.Log;

/** 等待SCO输出路由生效，就绪后回调启动录音；超时也回调 */
public final class RecordingRouteWaiter implements Runnable {
    public final BluetoothScoManager manager;
    public final DismissClickListener callback;
    /**
     * An absolute SystemClock.elapsedRealtime() time in milliseconds, set by the caller.
     */
    public final long deadline;
    public final Handler handler;

    public RecordingRouteWaiter(BluetoothScoManager manager, DismissClickListener callback, long deadline, Handler handler) {
        this.manager = manager;
        this.callback = callback;
        this.deadline = deadline;
        this.handler = handler;
    }

    @Override
    public final void run() {
        // A null answer from isCommunicationDeviceBluetooth counts as not ready.
        boolean ready = manager.isScoOutputAvailable() && Boolean.TRUE.equals(manager.isCommunicationDeviceBluetooth());
        if (ready) {
            Log.i("SystemBluetoothManager", "录音SCO路由已就绪，启动录音");
            callback.run();
        } else if (android.os.SystemClock.elapsedRealtime() >= deadline) {
            Log.w("SystemBluetoothManager", "等待录音SCO路由超时(2s)，按当前路由启动录音");
            callback.run();
        } else {
            // The task stops posting itself once the callback has run, so the callback runs
            // exactly once.
            handler.postDelayed(this, 150L);
        }
    }
}
