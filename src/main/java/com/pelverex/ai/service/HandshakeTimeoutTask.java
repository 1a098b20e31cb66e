/*
 * Runs a deferred step for ScreenEarphoneManager, chosen by mode. Mode 0 is a handshake timeout
 * check: if the owner has not yet reported device info, it logs which of client id and MAC
 * arrived. When a deviceCallback is set, it then posts a DispatchRunnable2 to that callback's
 * activity on the UI thread. Any other mode sends the MAC request command 0x10.
 */
package com.pelverex.ai.service;

import android.util.Log;

import com.pelverex.ai.ConnectDeviceActivity;
import com.pelverex.ai.DeviceActivity;
import com.pelverex.ai.DeviceSelectActivity;
import com.pelverex.ai.DispatchRunnable2;

import sytafen.retrofit2.MultiCallbackHolder;

public final class HandshakeTimeoutTask implements Runnable {
    public final int mode;    public final ScreenEarphoneManager owner;

    public HandshakeTimeoutTask(final ScreenEarphoneManager owner, final int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (mode) {
            default:
                 owner.sendCommand("请求 mac", (byte) 0x10);
                return;
            case 0:
                // Once info is reported this does nothing, so a timeout firing after a completed
                // handshake has no effect.
                if (!owner.infoReported) {
                    Log.w("ScreenEarphoneMgr", "握手超时: clientIdReceived=" + owner.clientIdReceived
                            + ", macReceived=" + owner.macReceived);
                    final MultiCallbackHolder cb = owner.deviceCallback;
                    if (cb != null) {
                        // cb.a selects the activity. A value of 20 casts cb.c to
                        // ConnectDeviceActivity with code 11, and 21 casts it to DeviceActivity
                        // with code 12. Any other value casts it to DeviceSelectActivity with code
                        // 14.
                        switch (cb.a) {
                            case 20:
                                Log.e("ConnectDeviceActivity", "带屏耳机握手失败: 带屏耳机握手超时（未收到 clientid 或 mac）");
                                ((ConnectDeviceActivity) cb.c).runOnUiThread(new DispatchRunnable2(cb, 11));
                                return;
                            case 21:
                                Log.e("DeviceActivity", "带屏耳机握手失败: 带屏耳机握手超时（未收到 clientid 或 mac）");
                                ((DeviceActivity) cb.c).runOnUiThread(new DispatchRunnable2(cb, 12));
                                return;
                            default:
                                Log.e("DeviceSelectActivity", "带屏耳机握手失败: 带屏耳机握手超时（未收到 clientid 或 mac）");
                                ((DeviceSelectActivity) cb.c).runOnUiThread(new DispatchRunnable2(cb, 14));
                                return;
                        }
                    }
                }
        }
    }
}
