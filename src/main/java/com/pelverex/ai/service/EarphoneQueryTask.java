/*
 * Runnable posted for an AiEarphoneDeviceManager, with kind choosing one of two jobs. Kind 0
 * reports an earphone info timeout to the manager's connectRequest; any other kind writes a fixed
 * request to the earphone through manager.sendBytes.
 */
package com.pelverex.ai.service;

import android.util.Log;

import app.dispatch2.MultiCallback;

import com.pelverex.ai.DispatchRunnable2;
import com.pelverex.ai.ConnectDeviceActivity;
import com.pelverex.ai.DeviceActivity;

public final class EarphoneQueryTask implements Runnable {
    public final int kind;
    public final AiEarphoneDeviceManager manager;

    public EarphoneQueryTask(AiEarphoneDeviceManager aiEarphoneDeviceManager, int i) {
        this.kind = i;
        this.manager = aiEarphoneDeviceManager;
    }

    @Override
    public final void run() {
        AiEarphoneDeviceManager manager = this.manager;
        switch (this.kind) {
            case 0: {
                // Earphone info query timed out: notify the owning screen on its UI thread
                Log.w("AiEarphoneDeviceManager", "查询耳机信息超时");
                MultiCallback callback = manager.connectRequest;
                if (callback != null) {
                    // The callback's kind decides the owner's type: 21 means a
                    // ConnectDeviceActivity and anything else is cast to DeviceActivity. The
                    // matching DispatchRunnable2 then runs on that activity's UI thread; with no
                    // infoCallback the timeout is only logged.
                    switch (callback.kind) {
                        case 21:
                            Log.e("ConnectDeviceActivity", "查询耳机信息错误: 获取耳机信息超时");
                            ((ConnectDeviceActivity) callback.secondary).runOnUiThread(new DispatchRunnable2(callback, 10));
                            break;
                        default:
                            Log.e("DeviceActivity", "查询耳机信息错误: 获取耳机信息超时");
                            ((DeviceActivity) callback.secondary).runOnUiThread(new DispatchRunnable2(callback, 13));
                            break;
                    }
                }
                return;
            }
            default: {
                // Command that asks the earphone for its MAC address
                byte[] bs = {-120, -120, 14, 1, 0};
                Log.d("AiEarphoneDeviceManager", "请求耳机MAC: " + HexUtil.bytesToHex(bs));
                // Every run with a non-zero kind sends the same five bytes.
                manager.sendBytes(bs);
                return;
            }
        }
    }
}
