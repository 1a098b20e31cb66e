/*
 * Posted by RecorderActivity 1.5 s after the recorder connects, so the BLE link is ready before
 * requests go out. A full refresh first asks for battery (0x0E) and memory (0x0B), then the file
 * list (0x05); otherwise only the file list is requested. Replies arrive through the manager's
 * listener.
 */
package app.media2;

import android.util.Log;

import com.pelverex.ai.service.RecorderDeviceManager;

public final class DeferredListRefresh implements Runnable {

    public final boolean full;
    public final RecorderDeviceManager manager;
    public final int kind;

    public DeferredListRefresh(boolean full, RecorderDeviceManager manager, int kind) {
        this.full = full;
        this.manager = manager;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (full) {
            Log.d("RecorderActivity", "请求电量和内存信息");
            manager.sendCommand((byte) 0x0E, null);
            manager.sendCommand((byte) 0x0B, null);
        }
        Log.d("RecorderActivity", "请求录音文件列表");
        manager.sendCommand((byte) 0x05, null);
    }
}
