/*
 * Talks to an earphone over BLE using a framed byte protocol. initCharacteristics must run first
 * after service discovery: it finds the write and notify characteristics under SERVICE_UUID and
 * enables notification. requestEarphoneInfo then clears the name and MAC state, posts a timeout on
 * the main-thread handler and sends the name query. Each notified frame goes to onDataReceived,
 * which checks the 0x8888 header and the response flag, fills deviceName or deviceMac, and calls
 * notifyIfReady. Once both values have arrived, notifyIfReady cancels the timeout and hands them
 * to the activity held by connectRequest on its UI thread.
 */
package com.pelverex.ai.service;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pelverex.ai.ConnectDeviceActivity;
import com.pelverex.ai.DeviceActivity;
import com.pelverex.ai.MultiTaskRunnable;

import app.dispatch2.MultiCallback;
import logging.LogHelper;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

/**
 * AI 耳机设备管理器：封装 AI 耳机专有的 BLE 通信逻辑。
 *
 * <p>协议格式：</p>
 * <pre>
 * 帧头:       0x8888 (2字节)
 * 功能类型:    1字节
 * 请求/响应:   1字节 (0x01=请求, 0x02=响应)
 * 数据长度:   1字节
 * 数据内容:    N字节
 * </pre>
 *
 * <p>支持的命令：</p>
 * <ul>
 *   <li>0x10 - 获取耳机名称 (主动请求)</li>
 *   <li>0x0E - 获取耳机 MAC (响应)</li>
 * </ul>
 */
public final class AiEarphoneDeviceManager {

    public static final UUID SERVICE_UUID =
            UUID.fromString("0000DF97-0000-1000-8000-00805F9B34FB");
    public static final UUID WRITE_CHARACTERISTIC_UUID =
            UUID.fromString("0000DF98-0000-1000-8000-00805F9B34FB");
    public static final UUID NOTIFY_CHARACTERISTIC_UUID =
            UUID.fromString("0000DF99-0000-1000-8000-00805F9B34FB");

    /**
     * Supplies the connection check, the characteristic writes and the notification enabling used
     * by sendBytes and initCharacteristics.
     */
    public final BleConnectionManager bleClient;
    /**
     * Set only by initCharacteristics; while writeCharacteristic is null, sendBytes drops every
     * frame.
     */
    public BluetoothGattCharacteristic writeCharacteristic;
    public BluetoothGattCharacteristic notifyCharacteristic;
    /**
     * Bound to the main looper, so the timeout task and the delayed follow-up task both run on the
     * main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Receiver of the result: kind 21 routes delivery to ConnectDeviceActivity and any other kind
     * to DeviceActivity, primary must hold the BluetoothDevice, and secondary must be that
     * activity.
     */
    public MultiCallback connectRequest;
    /**
     * Pending timeout posted by requestEarphoneInfo, kept so notifyIfReady and a newer request can
     * remove it from handler.
     */
    public EarphoneQueryTask timeoutTask;

    public String deviceName;
    public String deviceMac;
    /**
     * Both flags are reset to false by requestEarphoneInfo and set true only after a response
     * parses successfully; notifyIfReady needs both flags plus non-null values.
     */
    public boolean nameReceived = false;
    public boolean macReceived = false;

    public AiEarphoneDeviceManager(BleConnectionManager client) {
        this.bleClient = client;
    }

    /**
     * 检查是否所有信息都已获取完成
     */
    public final void notifyIfReady() {
        // Does nothing until both replies are in, so it can be called after every frame. The flags
        // stay true afterwards, so any later valid name or MAC frame delivers again.
        if (nameReceived && macReceived && deviceName != null && deviceMac != null) {
            // 取消超时任务
            if (timeoutTask != null) {
                handler.removeCallbacks(timeoutTask);
                // Cleared so the finished query leaves no pending timeout reference behind.
                timeoutTask = null;
            }
            LogHelper.logAppended(new StringBuilder("耳机信息获取完成: name=").append(deviceName).append(", mac="), deviceMac, "AiEarphoneDeviceManager");
            // Notify via the appropriate activity
            MultiCallback req = connectRequest;
            if (req != null) {
                // The runnable receives these values directly, so a later request that clears the
                // fields does not change what is delivered.
                final String name = deviceName;
                final String mac = deviceMac;
                switch (req.kind) {
                    case 21: {
                        Log.d("ConnectDeviceActivity", "耳机信息就绪: name=" + name + ", mac=" + mac);
                        // secondary is cast to the activity that matches this kind; an object of
                        // another type would throw ClassCastException.
                        MultiTaskRunnable bm = new MultiTaskRunnable(req, name, mac, (BluetoothDevice)req.primary, 2);
                        ((ConnectDeviceActivity)req.secondary).runOnUiThread(bm);
                        break;
                    }
                    default: {
                        Log.d("DeviceActivity", "耳机信息就绪: name=" + name + ", mac=" + mac);
                        MultiTaskRunnable bm = new MultiTaskRunnable(req, name, mac, (BluetoothDevice)req.primary, 5);
                        ((DeviceActivity)req.secondary).runOnUiThread(bm);
                        break;
                    }
                }
            }
        }
    }

    // ================================================================
    // 协议解析
    // ================================================================

    /**
     *  0x0E (MAC 响应): [8888 | 0E | 02 | 08 | status | mode | MAC(6)]
     * @param data 接收到的字节数组
     */
    public final void onDataReceived(byte[] data) {
        // All five header bytes must be present before any index below is read: two header bytes,
        // then command, direction and length.
        if (data == null || data.length < 5) {
            android.util.Log.w("AiEarphoneDeviceManager", "收到数据太短，忽略，长度=" + (data != null ? data.length : 0));
            return;
        }

        // 检查帧头 0x8888
        if (data[0] != (byte) 0x88 || data[1] != (byte) 0x88) {
            android.util.Log.d("AiEarphoneDeviceManager", "非 AI 耳机协议数据，忽略");
            return;
        }

        // Byte 2 is the command, byte 3 the direction and byte 4 the payload length. Masking with
        // 0xFF reads it unsigned, so a length byte of 0xC8 gives 200 rather than -56.
        byte cmd = data[2];
        byte reqRes = data[3];
        int payloadLen = data[4] & 0xFF;

        // 只处理响应包 (reqRes == 0x02)
        if (reqRes != 0x02) {
            LogHelper.logValue(reqRes, "非响应包，忽略: direction=", "AiEarphoneDeviceManager");
            return;
        }

        Log.d("AiEarphoneDeviceManager", "收到响应: cmd=0x" + String.format("%02X", cmd) + ", payloadLen=" + payloadLen);

        // 打印原始字节
        {
            // Logs the whole frame as lowercase hex, two digits per byte; for example, bytes 0x88
            // 0x0E become "880e".
            StringBuilder sb = new StringBuilder("← 通知原始字节(").append(data.length).append("): ");
            // 转为十六进制
            StringBuilder hex = new StringBuilder(data.length * 2);
            for (byte b : data) {
                int v = b & 0xFF;
                hex.append(Character.forDigit((v >> 4) & 0xF, 16));
                hex.append(Character.forDigit(v & 0xF, 16));
            }
            sb.append(hex.toString());
            android.util.Log.d("AiEarphoneDeviceManager", sb.toString());
        }

        // 提取 Payload
        byte[] payload = new byte[payloadLen];
        // payload is always payloadLen long and is filled only when the frame holds every declared
        // byte; a shorter frame is ignored.
        if (data.length >= 5 + payloadLen) {
            System.arraycopy(data, 5, payload, 0, payloadLen);
        } else {
            android.util.Log.w("AiEarphoneDeviceManager", "数据长度不足，忽略: 长度=" + data.length + ", payloadLen=" + payloadLen);
            return;
        }

        // Casting to int keeps 0x10 and 0x0E positive, so they match the case labels directly.
        switch ((int) cmd) {
            case 0x10:
                // 0x10 名称响应: [8888 | 10 | 02 | len | status | 名称(N字节)]
                if (payloadLen < 1) {
                    Log.e("AiEarphoneDeviceManager", "名称响应数据为空");
                    return;
                }
                // payload[0] is the status. Only status 0x00 with at least one name byte counts,
                // so payloadLen 1 with status 0 goes to the failure branch and nameReceived stays
                // false.
                byte resultCode = payload[0];
                if (resultCode == 0x00 && payloadLen > 1) {
                    byte[] nameBytes = new byte[payloadLen - 1];
                    System.arraycopy(payload, 1, nameBytes, 0, nameBytes.length);
                    try {
                        // The name bytes follow the status byte. For example, payloadLen 5 gives 4
                        // name bytes, decoded as UTF-8 and trimmed of surrounding whitespace.
                        deviceName = new String(nameBytes, StandardCharsets.UTF_8).trim();
                    } catch (Exception e) {
                        deviceName = new String(nameBytes).trim();
                    }
                    // 标记名称已获取
                    nameReceived = true;
                    Log.d("AiEarphoneDeviceManager", "获取耳机名称: " + deviceName + " (payload=" + payloadLen + " 名称取 " + nameBytes.length + " 字节)");
                    MultiCallback req2 = connectRequest;
                    if (req2 != null) {
                        final String name = deviceName;
                        switch (req2.kind) {
                            case 21:
                                LogHelper.logConcat("收到耳机名称: ", name, "ConnectDeviceActivity");
                                break;
                            default:
                                LogHelper.logConcat("收到耳机名称: ", name, "DeviceActivity");
                                break;
                        }
                    }
                } else {
                    Log.e("AiEarphoneDeviceManager", "获取耳机名称失败: resultCode=" + (int) resultCode);
                }
                // 检查是否所有信息都已获取完成
                notifyIfReady();
                break;

            case 0x0E:
                // 0x0E MAC 响应: [8888 | 0E | 02 | 08 | status | mode | MAC(6)]
                if (payloadLen < 1) {
                    Log.e("AiEarphoneDeviceManager", "MAC 响应数据为空");
                    return;
                }
                byte resultCode2 = payload[0];
                // Needs status 0x00 and at least 8 payload bytes: the status, a mode byte, then
                // six MAC bytes. Anything shorter logs a failure and leaves macReceived false.
                if (resultCode2 == 0x00 && payloadLen >= 8) {
                    // payload[1] = 模式标识，payload[2-7] = MAC 地址
                    byte[] macBytes = new byte[6];
                    // Copies payload[2..7] in frame order, so bytes 12 34 56 78 9A BC become
                    // "12:34:56:78:9A:BC".
                    System.arraycopy(payload, 2, macBytes, 0, 6);
                    StringBuilder sb = new StringBuilder();
                    for (int j = 0; j < 6; j++) {
                        if (j > 0) sb.append(":");
                        sb.append(String.format("%02X", macBytes[j] & 0xFF));
                    }
                    deviceMac = sb.toString();
                    // 标记MAC已获取
                    macReceived = true;
                    LogHelper.logAppended(new StringBuilder("获取耳机MAC: "), deviceMac, "AiEarphoneDeviceManager");
                    MultiCallback req3 = connectRequest;
                    if (req3 != null) {
                        final String mac = deviceMac;
                        switch (req3.kind) {
                            case 21:
                                LogHelper.logConcat("收到耳机MAC: ", mac, "ConnectDeviceActivity");
                                break;
                            default:
                                LogHelper.logConcat("收到耳机MAC: ", mac, "DeviceActivity");
                                break;
                        }
                    }
                } else {
                    Log.e("AiEarphoneDeviceManager", "获取耳机MAC失败: resultCode=" + (int) resultCode2 + ", payloadLen=" + payloadLen);
                }
                // 检查是否所有信息都已获取完成
                notifyIfReady();
                break;

            default:
                android.util.Log.d("AiEarphoneDeviceManager", "未知命令响应: 0x" + String.format("%02X", cmd));
                break;
        }
    }

    // ================================================================
    // 初始化（仓库初始化）
    // ================================================================

    /**
     * 服务发现完成后初始化 Write 和 Notify 特征值。
     *
     * @param services 已发现的 BLE 服务列表
     * @return true=初始化成功
     */
    public final boolean initCharacteristics(List<BluetoothGattService> services) {
        // An empty list fails at once; a null list would throw here.
        if (services.isEmpty()) {
            android.util.Log.e("AiEarphoneDeviceManager", "服务列表为空，初始化失败");
            return false;
        }

        // Both are cleared first, so characteristics from an earlier connection cannot satisfy the
        // checks below.
        writeCharacteristic = null;
        notifyCharacteristic = null;

        for (BluetoothGattService service : services) {
            UUID serviceUuid = service.getUuid();
            android.util.Log.d("AiEarphoneDeviceManager", "扫描服务: " + serviceUuid);

            if (!serviceUuid.equals(SERVICE_UUID)) {
                continue;
            }

            // 遍历该服务下的所有特征值
            List<BluetoothGattCharacteristic> chars = service.getCharacteristics();
            for (BluetoothGattCharacteristic cha : chars) {
                UUID cUuid = cha.getUuid();
                android.util.Log.d("AiEarphoneDeviceManager", "  特征值: " + cUuid + ", properties=" +
                        cha.getProperties());

                if (cUuid.equals(WRITE_CHARACTERISTIC_UUID)) {
                    writeCharacteristic = cha;
                    android.util.Log.d("AiEarphoneDeviceManager", "找到 Write 特征值: DF98");
                } else if (cUuid.equals(NOTIFY_CHARACTERISTIC_UUID)) {
                    notifyCharacteristic = cha;
                    android.util.Log.d("AiEarphoneDeviceManager", "找到 Notify 特征值: DF99");
                }
            }
            // Stops after the first service that matches SERVICE_UUID; any later service with the
            // same UUID is never searched.
            break;
        }

        // Both characteristics are required. Finding only one returns false before App gets the
        // write characteristic or notification is enabled.
        if (writeCharacteristic == null) {
            android.util.Log.e("AiEarphoneDeviceManager", "未找到 Write 特征值 DF98");
            return false;
        }
        if (notifyCharacteristic == null) {
            android.util.Log.e("AiEarphoneDeviceManager", "未找到 Notify 特征值 DF99");
            return false;
        }

        App.getInstance().setWriteCharacteristic(writeCharacteristic);
        bleClient.enableNotification(notifyCharacteristic);

        android.util.Log.d("AiEarphoneDeviceManager", "AI耳机仓初始化成功");
        return true;
    }

    // ================================================================
    // 数据发送
    // ================================================================

    /**
     * 发送字节数组到耳机（写入 Write 特征值）。
     */
    public final void sendBytes(byte[] data) {
        // Both checks drop the frame with only a log entry; the caller gets no failure signal.
        if (writeCharacteristic == null) {
            android.util.Log.e("AiEarphoneDeviceManager", "Write 特征值为空，无法发送");
            return;
        }
        if (!bleClient.isConnected()) {
            android.util.Log.e("AiEarphoneDeviceManager", "BLE 未连接，无法发送");
            return;
        }
        bleClient.writeCharacteristic(writeCharacteristic, data);
    }

    // ================================================================
    // 主动发送命令
    // ================================================================

    /**
     * 主动请求耳机名称 (0x10)。
     */
    public final void requestEarphoneInfo() {
        // 重置标记
        nameReceived = false;
        // Clearing all four fields first means values from an earlier query can never complete
        // this one in notifyIfReady.
        macReceived = false;
        deviceName = null;
        deviceMac = null;
        // 取消旧的超时任务
        if (timeoutTask != null) {
            // Removes a timeout that is still pending, so only the newest request's timeout can
            // fire.
            handler.removeCallbacks(timeoutTask);
        }
        // 设置超时任务：8秒
        timeoutTask = new EarphoneQueryTask(this, 0);
        // The timeout task gets this manager and argument 0; notifyIfReady removes it if both
        // replies arrive in time.
        handler.postDelayed(timeoutTask, 8000);
        // 发送名称请求
        byte[] cmd = {(byte) 0x88, (byte) 0x88, (byte) 0x10, (byte) 0x01, (byte) 0x00};
        // The frame is header 8888, command 0x10, direction 0x01 for a request and length 0, so it
        // carries no payload.
        android.util.Log.d("AiEarphoneDeviceManager", "请求耳机名称: " + HexUtil.toHexString(cmd));
        sendBytes(cmd);
        // 500ms 后执行后续查询任务
        handler.postDelayed(new EarphoneQueryTask(this, 1), 500);
    }


}
