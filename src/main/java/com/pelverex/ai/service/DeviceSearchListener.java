/*
 * Takes each scan result for the urine analyzer manager and logs every device's model and MAC.
 * When a model matches and the manager has a callback, it posts that device to the main thread
 * with CallbackDispatcher code 29.
 */
package com.pelverex.ai.service;

import android.os.Handler;
import android.os.Looper;

import com.melnovel.melnovel.core.enums.NotifyType;
import com.melnovel.melnovel.core.interfaces.NotifyInterface;
import com.melnovel.melnovel.core.models.NotifyResp;
import com.melnovel.melnovel.protocols.ble.BleDevice;

import java.util.List;

/**
 * 设备扫描监听器
 * 职责：监听蓝牙设备扫描结果(searchDevices)，识别并过滤尿液分析仪设备
 *
 * 工作流程：
 * 通过设备名称（model字段）匹配已知的尿液分析仪型号，
 * 匹配到后在主线程分发该设备
 */
public final class DeviceSearchListener implements NotifyInterface
{
    /**
     * Holds the owning manager, and getType subscribes it only to searchDevices notifications.
     */
    public final UrineAnalyzerManager manager; public DeviceSearchListener(UrineAnalyzerManager m) { this.manager = m; } @Override public final NotifyType getType() { return NotifyType.searchDevices; }

    @Override
    public final void message(NotifyResp resp) {
        // A notification with no data is ignored; otherwise the data is taken to be a List of
        // BleDevice.
        if (resp.data == null) return;
        List<BleDevice> devices = (List<BleDevice>) resp.data;
        android.util.Log.d("UrineAnalyzerManager", "扫描到 " + devices.size() + " 个设备");
        for (BleDevice device : devices) {
            UrineAnalyzerManager outer = manager;
                String model = null;
                String mac = "Unknown";
                // Read failures are swallowed, so the model stays null (and the device is skipped)
                // and the MAC is logged as "Unknown".
                try { model = device.getModel(); } catch (Exception ignored) {}
                try { mac = device.getMac(); } catch (Exception ignored) {}
                androidx.recyclerview.widget.TextHelpers.o("发现设备: model=", model, ", mac=", mac, "UrineAnalyzerManager");

                // startsWith("Y") already covers models that begin with Y911 or Y9. The contains
                // checks add models such as "AY9" or "XD8" that have those markers elsewhere in
                // the name.
                if (model != null && (model.contains("Y911") || model.contains("D8") || model.contains("Y9") || model.startsWith("Y"))) {
                    androidx.recyclerview.widget.TextHelpers.o("匹配到尿液分析仪设备: ", model, " - ", mac, "UrineAnalyzerManager");
                    // Each matching device gets its own posted dispatch, and nothing is posted
                    // while the manager's callback is null.
                    if (outer.callback != null) {
                        new Handler(Looper.getMainLooper()).post(new CallbackDispatcher(this, 29, device));
                    }
                }
        }
    }
}
