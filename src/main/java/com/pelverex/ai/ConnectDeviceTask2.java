/*
 * Reports the outcome of a device reconnect on the ConnectDeviceActivity held as the
 * TtsDeviceSession's host. Code 0 is success and opens the urine analyzer screen; any other code is
 * failure. Both paths first clear the reconnecting flag and dismiss the loading dialog, so neither
 * outcome leaves the reconnect state set.
 */
package com.pelverex.ai;

import android.widget.Toast;

import com.pelverex.ai.service.TtsDeviceSession;

public final class ConnectDeviceTask2 implements Runnable {
    public final int action;
    public final TtsDeviceSession holder;

    public ConnectDeviceTask2(TtsDeviceSession connectionState, int i) {
        this.action = i;
        this.holder = connectionState;
    }

    @Override
    public final void run() {
        int i = this.action;
        TtsDeviceSession connectionState = this.holder;
        switch (i) {
            case 0:
                // host is cast to ConnectDeviceActivity, so the state must belong to that
                // activity. Toast duration 0 is LENGTH_SHORT.
                ConnectDeviceActivity connectDeviceActivity = (ConnectDeviceActivity) connectionState.host;
                connectDeviceActivity.reconnecting = false;
                connectDeviceActivity.dismissLoadingDialog();
                Toast.makeText(connectDeviceActivity, "AI体检智诊仪已连接", Toast.LENGTH_SHORT).show();
                connectDeviceActivity.navigateToUrineAnalyzerActivity();
                return;
            default:
                ConnectDeviceActivity connectDeviceActivity2 = (ConnectDeviceActivity) connectionState.host;
                connectDeviceActivity2.reconnecting = false;
                connectDeviceActivity2.dismissLoadingDialog();
                Toast.makeText(connectDeviceActivity2, "重连失败，请确保设备已开启", Toast.LENGTH_SHORT).show();
                return;
        }
    }
}
