/*
 * Runs one of two follow-ups for a device session whose host is a DeviceSelectActivity. Id 0
 * announces that the analyzer is connected and navigates to the urine analyzer page; any other id
 * shows a toast saying the reconnection failed. Both casts throw if the host is another type.
 */
package com.pelverex.ai;

import android.widget.Toast;

import com.pelverex.ai.service.TtsDeviceSession;

public final class DeviceConnectRunnable2 implements Runnable {
    public final int id;
    public final TtsDeviceSession session;

    public DeviceConnectRunnable2(TtsDeviceSession deviceconnection, int i) {
        this.id = i;
        this.session = deviceconnection;
    }

    @Override
    public final void run() {
        switch (this.id) {
            case 0:
                DeviceSelectActivity ui = (DeviceSelectActivity) this.session.host;
                Toast.makeText(ui, "AI体检智诊仪已连接", Toast.LENGTH_SHORT).show();
                ui.navigateToUrineAnalyzerActivity();
                break;
            default:
                Toast.makeText((DeviceSelectActivity) this.session.host, "重连失败，请确保设备已开启", Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
