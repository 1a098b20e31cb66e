/*
 * Receives device-data notifications from the BLE SDK and hands them to UrineAnalyzerManager. It
 * pulls the step name, the parsed data and the raw bytes out of the payload, caches result maps on
 * the manager, and relays all three to the manager's callback on the main thread. Notifications
 * whose data is null are ignored entirely.
 */
package com.pelverex.ai.service;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.melnovel.melnovel.core.enums.CmdType;
import com.melnovel.melnovel.core.enums.NotifyType;
import com.melnovel.melnovel.core.interfaces.NotifyInterface;
import com.melnovel.melnovel.core.models.NotifyResp;
import com.pelverex.ai.MultiTaskRunnable;
import com.baidu.mapapi.map.f_2;

import java.util.HashMap;

import logging.LogHelper;

public final class DeviceDataNotifier implements NotifyInterface {
    public final UrineAnalyzerManager manager;

    public DeviceDataNotifier(UrineAnalyzerManager urineAnalyzerManager) {
        this.manager = urineAnalyzerManager;
    }

    @Override
    public final NotifyType getType() {
        return NotifyType.deviceData;
    }

    @Override
    public final void message(NotifyResp notifyResp) {
        String str;
        Object d;
        byte[] raw;
        Object obj = notifyResp.data;
        if (obj != null) {
            NotifyResp.BleNotifyData bleNotifyData = (NotifyResp.BleNotifyData) obj;
            // Each field is read in its own try block, so one failing read falls back to "unknown"
            // or null without losing the others.
            try {
                CmdType step = bleNotifyData.step;
                str = step != null ? step.name() : "unknown";
            } catch (Exception e6) {
                StringBuilder sb = new StringBuilder("获取步骤名称失败: ");
                f_2.t(e6, sb, "UrineAnalyzerManager");
                str = "unknown";
            }
            try {
                d = bleNotifyData.data;
            } catch (Exception e7) {
                StringBuilder sb2 = new StringBuilder("解析数据失败: ");
                f_2.t(e7, sb2, "UrineAnalyzerManager");
                d = null;
            }
            try {
                raw = bleNotifyData.raw;
            } catch (Exception e8) {
                StringBuilder sb3 = new StringBuilder("获取原始数据失败: ");
                f_2.t(e8, sb3, "UrineAnalyzerManager");
                raw = null;
            }
            String str2 = str;
            LogHelper.w("收到设备数据 - 步骤: ", str2, "UrineAnalyzerManager");
            // Only map payloads whose step name contains "result" in any case are cached; for
            // example, a step named X_RESULT lowercases to x_result and matches. The time of
            // caching is stored alongside the map.
            if ((d instanceof HashMap) && str2 != null && str2.toLowerCase().contains("result")) {
                this.manager.cachedResults = (HashMap) d;
                this.manager.cacheTime = System.currentTimeMillis();
                Log.d("UrineAnalyzerManager", "已缓存检测结果(step=" + str2 + ")，用于丢失后自动重投");
            }
            if (this.manager.callback != null) {
                // The callback is checked here on the notifying thread, and a new main-looper
                // Handler is created for every message that passes.
                new Handler(Looper.getMainLooper()).post(new MultiTaskRunnable(this, str2, d, raw, 22));
            }
        }
    }
}
