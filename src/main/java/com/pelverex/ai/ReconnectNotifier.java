/*
 * Runnable that reports a failed reconnection to DeviceActivity; mode 0 is the failure message and
 * any other value is the error message. Both paths stay silent once the scan callback has set
 * deviceFound, so a late report cannot undo a found device. Otherwise they clear connecting,
 * dismiss the waiting dialog and show a toast carrying reason.
 */
package com.pelverex.ai;

import android.widget.Toast;

public final class ReconnectNotifier implements Runnable {

    public final int               mode;
    public final DeviceScanCallback2 connection;
    public final String            reason;

    public ReconnectNotifier(DeviceScanCallback2 ctx, String failure, int mode) {
        this.mode = mode;
        this.connection = ctx;
        this.reason = failure;
    }

    @Override
    public final void run() {
        switch(mode){
            case 0:

        DeviceScanCallback2 connection1 = this.connection;
        if (connection1.deviceFound) return;
        DeviceActivity me = connection1.activity;
        me.connecting = false;
        me.dismissWaitingDialog();
        Toast.makeText(me, "重连失败: " + reason, Toast.LENGTH_LONG).show();
        break;
            default:

        DeviceScanCallback2 holder1 = this.connection;
        if (holder1.deviceFound) return;
        DeviceActivity me1 = holder1.activity;
        // The error path also needs connecting to still be true. If the failure path or another
        // caller already reset it, no second dismissal or toast follows.
        if (!me1.connecting) return;
        me1.connecting = false;
        me1.dismissWaitingDialog();
        Toast.makeText(me1, "重连错误: " + reason, Toast.LENGTH_SHORT).show();
        break;

        }
    }
}
