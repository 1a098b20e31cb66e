/*
 * Turns the system broadcast of a Bluetooth state change into a bleState notification. The
 * notification goes to the Notify singleton with BleState.on or BleState.off as its value.
 */
package com.melnovel.melnovel.core.receivers;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melnovel.melnovel.Notify;
import com.melnovel.melnovel.core.enums.BleState;
import com.melnovel.melnovel.core.enums.NotifyType;
import com.melnovel.melnovel.core.models.NotifyResp;

/**
 * 监听手机蓝牙开关, 打开或关闭时发出 bleState 通知
 */
public final class BleStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored.
        if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            return;
        }
        // A missing extra gives ERROR; that value, and the turning-on and turning-off states, send
        // nothing, so only finished changes are reported.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        if (state == BluetoothAdapter.STATE_ON) {
            Notify.getSingle().onNext(new NotifyResp(NotifyType.bleState, BleState.on));
        } else if (state == BluetoothAdapter.STATE_OFF) {
            Notify.getSingle().onNext(new NotifyResp(NotifyType.bleState, BleState.off));
        }
    }
}
