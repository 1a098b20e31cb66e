/*
 * Debug-only logging for BLE scan callbacks. logScanResult turns each result into one Logcat line
 * and updates static counters. logFilteredResult logs a rejected result with its reason and leaves
 * the counters alone. The counters and address set are plain static fields with no locking, so
 * they stay consistent only when calls come from one thread.
 */
package com.pelverex.ai.util;

import android.bluetooth.BluetoothDevice;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashSet;

/**
 * **调试用 BLE 扫描探针**：把扫描回调里每个设备的地址、名字、RSSI、时间差和原始广告字节打印到 Logcat，
 * 便于排查目标设备是否被扫到。
 *
 * <p>Logcat 过滤：`tag:ScanProbe`
 */
public abstract class BleScanProbe {
    private static final String TAG = "ScanProbe";

    /** 疑似 AI 设备（广告含 0297df / 0397df）的计数 */
    public static int aiMatchCount;
    /** 收到的扫描结果次数 */
    public static int scanCount;
    /**
     * The HashSet's size counts distinct addresses; every unreadable address is stored under the
     * single key "??".
     */
    public static final HashSet<String> seenAddresses = new HashSet<>();
    /** 扫描开始时间（elapsedRealtime）；为 0 时日志中的 t 记为 0 */
    public static long scanStartTime;

    /**
     * 把系统扫描器回调里每个设备的原始广告数据打印出来。
     * <p>日志含设备地址、系统名、广告名、RSSI 与十六进制广告载荷（可匹配 0397df/0297df 标志）。
     *
     * @param device      系统 BluetoothDevice
     * @param rssi        广告包 RSSI，单位 dBm
     * @param scanRecord  系统传回的整个广告载荷字节
     * @param callbackType ScanCallback.CALLBACK_TYPE_*
     */
    public static void logScanResult(BluetoothDevice device, int rssi, byte[] scanRecord, int callbackType) {
        if (device == null) return;
        scanCount++;
        String addr = "??";
        // getAddress and getName can throw SecurityException without the Bluetooth permission; the
        // address then falls back to "??" and the name to null, which logs as "-".
        try {
            String a = device.getAddress(); if (a != null) addr = a;
        } catch (SecurityException ignored) { }
        seenAddresses.add(addr);

        String sysName = null;
        try { sysName = device.getName(); } catch (SecurityException e) { sysName = null; }
        String advName = null;
        if (scanRecord!=null && scanRecord.length > 0) { advName = AppUtils.parseAdvertisedName(scanRecord); }
        else { advName = null; }

        // 十六进制编码广告载荷
        String hex;
        if (scanRecord == null || scanRecord.length == 0) { hex = ""; }
        else {
            // Each byte becomes two lowercase hex digits from its high and low nibble; masking
            // handles negative bytes. For example, (byte)0xDF (−33) gives "df".
            StringBuilder sb = new StringBuilder(scanRecord.length * 2);
            for (byte b : scanRecord) {
                sb.append(Character.forDigit((b >> 4) & 0xF, 16));
                sb.append(Character.forDigit(b & 0xF, 16));
            }
            hex = sb.toString();
        }

        // The match runs over the lowercase hex of the whole payload, anywhere in the string.
        boolean maybeAi = hex.contains("0297df") || hex.contains("0397df");
        if (maybeAi) aiMatchCount++;

        // scanStartTime must come from elapsedRealtime, the same clock as here; while it is 0,
        // every line reports t=0.
        long dt = scanStartTime != 0 ? (SystemClock.elapsedRealtime() - scanStartTime) : 0;
        Log.i(TAG, "BLE"
                + " t=" + dt + "ms"
                + " " + addr
                + " rssi=" + rssi
                + " cb=" + callbackType
                + " sys=" + (sysName == null ? "-" : sysName) 
                + " adv=" + (advName == null ? "-" : advName) 
                + " len=" + (scanRecord != null ? scanRecord.length : 0) 
                + (maybeAi ? " AI?":"")
                + " hex=" + hex
        );
    }

    /**
     * 记录一个被过滤掉的扫描结果及原因。
     *
     * @param reason 排除原因的显示字符串
     */
    public static void logFilteredResult(int rssi, String addr, String advName, String reason) {
        // Logged at debug level, and the scan counters are not changed.
        Log.d(TAG, "FILTER " + reason + " " + (addr == null ? "??" : addr)
                + " rssi=" + rssi + " name=" + (advName == null ? "-" : advName)
        );
    }

}
