/*
 * Finishes a reconnect attempt on the ConnectDeviceActivity held as host by the TtsDeviceSession.
 * Action 0 handles success and every other value handles failure. Both paths first clear
 * reconnecting and dismiss the loading dialog, and only success goes on to open the urine analyzer
 * screen.
 */
package com.pelverex.ai;

import android.widget.Toast;

import com.pelverex.ai.service.TtsDeviceSession;

public final class DeviceConnectTask implements Runnable {
    public final int action;
    public final TtsDeviceSession session;

    public DeviceConnectTask(TtsDeviceSession ttsDeviceSession, int i) {
        this.action = i;
        this.session = ttsDeviceSession;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0:
                // host must be a ConnectDeviceActivity, or the cast throws.
                ConnectDeviceActivity connectDeviceActivity = (ConnectDeviceActivity) this.session.host;
                connectDeviceActivity.reconnecting = false;
                connectDeviceActivity.dismissLoadingDialog();
                Toast.makeText(connectDeviceActivity, "AI体检智诊仪已连接", Toast.LENGTH_SHORT).show();
                connectDeviceActivity.navigateToUrineAnalyzerActivity();
                return;
            default:
                ConnectDeviceActivity connectDeviceActivity2 = (ConnectDeviceActivity) this.session.host;
                connectDeviceActivity2.reconnecting = false;
                connectDeviceActivity2.dismissLoadingDialog();
                Toast.makeText(connectDeviceActivity2, "重连失败，请确保设备已开启", Toast.LENGTH_SHORT).show();
                return;
        }
    }
}
