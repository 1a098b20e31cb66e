/*
 * Posts a Bluetooth status refresh to SpeakDoubleActivity through holder.activity. Every kind,
 * including values outside the four constants, ends in the same refreshBluetoothStatus call. The
 * kind therefore only tells the call sites apart and never changes what runs, so a new caller
 * needs no new case unless it should do something else.
 */
package com.pelverex.ai;

/**
 * SpeakDoubleActivity 的 Runnable 收拢类，各动作均刷新蓝牙状态。
 */
public final class SpeakDoubleRunnable2 implements Runnable {
    static final int ACTION_REFRESH_BLUETOOTH = 0;
    static final int ACTION_REFRESH_BLUETOOTH_STATUS = 1;
    static final int ACTION_REFRESH_BLUETOOTH_STATUS2 = 2;
    static final int ACTION_REFRESH_BLUETOOTH_STATUS3 = 3;
    public final int kind;
    /**
     * holder.activity must be set by the time run is called, since every branch dereferences it.
     */
    public final SpeakDoubleHolder holder;

    public SpeakDoubleRunnable2(SpeakDoubleHolder holder, int kind) {
        this.holder = holder;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case ACTION_REFRESH_BLUETOOTH:
                holder.activity.refreshBluetoothStatus();
                break;
            case ACTION_REFRESH_BLUETOOTH_STATUS:
                holder.activity.refreshBluetoothStatus();
                break;
            case ACTION_REFRESH_BLUETOOTH_STATUS2:
                holder.activity.refreshBluetoothStatus();
                break;
            case ACTION_REFRESH_BLUETOOTH_STATUS3:
                holder.activity.refreshBluetoothStatus();
                break;
            default:
                holder.activity.refreshBluetoothStatus();
                break;
        }
    }
}
