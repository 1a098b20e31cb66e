/*
 * Watches deviceLink notifications for the one BLE device whose MAC was given. It turns the link
 * process into a connected or disconnected flag and posts it with the device to the main thread as
 * ThreadedTask code 7.
 */
package com.pelverex.ai.service;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.melnovel.melnovel.core.abstracts.Device;
import com.melnovel.melnovel.core.enums.DeviceProcess;
import com.melnovel.melnovel.core.enums.NotifyType;
import com.melnovel.melnovel.core.interfaces.NotifyInterface;
import com.melnovel.melnovel.core.models.NotifyResp;
import com.melnovel.melnovel.protocols.ble.BleDevice;
import com.pelverex.ai.ThreadedTask;

import util.StringBuilders;

/**
 * 设备连接状态监听器
 * 职责：监听蓝牙设备连接状态变化(deviceLink)，将目标设备的连接/断开结果转到主线程处理
 */
public final class DeviceLinkListener implements NotifyInterface {
    public final UrineAnalyzerManager manager;
    /**
     * The target MAC is compared with equals, so case and format must match the device's getMac
     * exactly.
     */
    public final String mac; public DeviceLinkListener(String m, UrineAnalyzerManager mgr) { this.manager = mgr; this.mac = m; } @Override public final NotifyType getType() { return NotifyType.deviceLink; }
    @Override
    public final void message(NotifyResp resp) {
        if (resp.data == null) return;
        NotifyResp.BleLink bleLink = (NotifyResp.BleLink) resp.data;
        Device device = bleLink.device;
        // Links for devices that are not BleDevice are ignored.
        if (!(device instanceof BleDevice)) return;
        BleDevice dev = (BleDevice) device;
        String s;
        try {
            // A null or different MAC, or a failure reading it, ends handling with no post.
            String mac = dev.getMac(); if (mac == null) return; if (!mac.equals(this.mac)) return; s = "unknown";
        } catch (Exception e) { com.baidu.mapapi.map.f_2.t(e, new StringBuilder("比较设备地址失败: "), "UrineAnalyzerManager"); return; }
        // If the process is null or its text cannot be read, s stays "unknown" and the device is
        // treated as disconnected.
        try { DeviceProcess dp = bleLink.process; if (dp != null) s = dp.toString(); } catch (Exception e) { com.baidu.mapapi.map.f_2.t(e, new StringBuilder("获取连接状态失败: "), "UrineAnalyzerManager"); }
        // For example, a process text containing "linked" or "rwIsOk" gives true, and any other
        // text gives false.
        boolean conn = s.contains("linked") || s.contains("rwIsOk");
        Log.d("UrineAnalyzerManager", StringBuilders.concat("设备连接状态变化: process=", s, " (").append(conn ? "已连接" : "已断开").append(")").toString());
        new Handler(Looper.getMainLooper()).post(new ThreadedTask(this, conn, dev, 7));
    }

}
