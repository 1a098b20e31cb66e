/*
 * Drives a Bluetooth LE voice recorder: it finds the recorder's service and characteristics,
 * builds outgoing command frames, parses command-channel replies and writes audio file packets to
 * disk. onServicesDiscovered must succeed first, because it stores the write characteristic that
 * sendCommand needs and registers a BleEventForwarder on the connection. onResponse decodes each
 * reply by command id and passes results to the RecorderCallback. onFileData checks two checksums,
 * appends in-order audio and tracks the next expected address. The public download fields are
 * shared with RecorderRetryTask and SkipPacketTask instances, which are posted on the main looper
 * after a stop, a gap or 10 s without packets; release unregisters the forwarder and resets that
 * state.
 */
package com.pelverex.ai.service;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.media.MediaScannerConnection;
import android.util.Log;

import com.pelverex.ai.ActivityTask;
import com.pelverex.ai.RecorderActivity;
import com.pelverex.ai.RecordingProgressTask;
import com.pelverex.ai.RecorderCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import tasks.ValueRunnable;

/**
 * 录音笔设备通信管理器
 * 负责命令构建、通知帧解析、文件下载协调
 */
public final class RecorderDeviceManager {
    private static final String TAG = "RecorderDeviceManager";

    /**
     * onServicesDiscovered compares against these identifiers. The file-data characteristic only
     * gets notifications enabled and is never kept in a field.
     */
    public static final UUID SERVICE_UUID =
            UUID.fromString("f055200a-2323-4545-6767-8989fffefdfc");
    public static final UUID WRITE_CHAR_UUID =
            UUID.fromString("f255202a-2323-4545-6767-8989fffefdfc");
    public static final UUID NOTIFY_CHAR_UUID =
            UUID.fromString("f355203a-2323-4545-6767-8989fffefdfc");
    public static final UUID FILE_CHAR_UUID =
            UUID.fromString("f455204a-2323-4545-6767-8989fffefdfc");

    /**
     * sendCommand starts every outgoing frame with these two bytes. onResponse rejects any
     * command-channel frame that does not start with RESP_HEADER. File-data packets carry their
     * own header, which onFileData checks.
     */
    public static final byte[] CMD_HEADER = {(byte) 0x55, (byte) 0xAA};
    public static final byte[] RESP_HEADER = {(byte) 0xAA, (byte) 0x55};

    public final BleConnectionManager bleConnection;
    /**
     * Every use is null-checked, and release clears it, so replies that arrive after release are
     * only logged.
     */
    public RecorderCallback listener;

    /**
     * sendCommand logs and drops commands while this is null, which holds before a successful
     * onServicesDiscovered and after release.
     */
    public BluetoothGattCharacteristic writeCharacteristic;
    public BluetoothGattCharacteristic notifyCharacteristic;

    // BLE 事件转发器（用于接收连接管理器的回调）
    public BleEventForwarder bleNotifyCallback;

    // 下载状态
    public boolean downloading = false;
    /**
     * Passed to the completion and failure callbacks and to the progress tasks; per-packet
     * progress is skipped while it is null.
     */
    public String fileName;
    /**
     * A download finishes when receivedOffset reaches this value; with zero, the first in-order
     * packet already ends the download.
     */
    public long fileSize;
    /**
     * Address of the next byte expected. Packets with a lower address are dropped as duplicates,
     * and a higher address counts as a gap.
     */
    public long receivedOffset;
    public File outputFile;
    /**
     * saveFileData returns false while this is null, so an in-order packet then reports a save
     * error to the listener.
     */
    public FileOutputStream fileOutputStream;

    // 重传标志：发送停止指令后置为 true，等待重传开始
    public boolean retransmitPending = false;
    /**
     * Address recorded when a stop is sent for retransmission, kept for the delayed
     * RecorderRetryTask.
     */
    public long retransmitOffset = 0;

    // 下载日志
    public FileWriter logWriter;
    /**
     * Start time for the average speed logged at completion; lastSpeedTime and lastSpeedOffset
     * mark the last one-second speed sample.
     */
    public long downloadStartTime;
    public long lastSpeedTime;
    public long lastSpeedOffset;
    /**
     * Never reset in this class, so the every-hundredth-packet log count carries over between
     * downloads.
     */
    public int packetCount = 0;  // 数据包计数

    // 文件列表
    public final ArrayList fileList = new ArrayList();

    // 重试计数
    public int retryCount = 0;

    // 超时检测
    public final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
    /** 超时检测 Runnable（上次创建的 Runnable，方便最终释放前 removeCallbacks） */
    public RecorderRetryTask timeoutTask;
    /** 接收超时时间（毫秒） */
    private static final long RECEIVE_TIMEOUT_MS = 10000;

    /**
     * Only stores the connection; commands are dropped until onServicesDiscovered has found the
     * write characteristic.
     */
    public RecorderDeviceManager(BleConnectionManager connection) {
        this.bleConnection = connection;
    }

    /**
     * 处理服务发现
     */
    public final boolean onServicesDiscovered(List<BluetoothGattService> services) {
        // Only the service with SERVICE_UUID is inspected. Notifications are enabled on both
        // notifying characteristics as they are found, and success needs both the write and the
        // notify characteristic.
        for (BluetoothGattService service : services) {
            if (service.getUuid().equals(SERVICE_UUID)) {
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    UUID uuid = c.getUuid();
                    if (uuid.equals(WRITE_CHAR_UUID)) {
                        writeCharacteristic = c;
                        Log.d(TAG, "找到写入特征值");
                    } else if (uuid.equals(NOTIFY_CHAR_UUID)) {
                        notifyCharacteristic = c;
                        Log.d(TAG, "找到通知特征值");
                        // 启用通知
                        bleConnection.enableNotification(c);
                    } else if (uuid.equals(FILE_CHAR_UUID)) {
                        Log.d(TAG, "找到文件数据传输特征值");
                        bleConnection.enableNotification(c);
                    }
                }
                if (writeCharacteristic != null && notifyCharacteristic != null) {
                    Log.d(TAG, "录音笔设备初始化成功");

                    // 添加 BLE 事件转发器
                    if (bleNotifyCallback != null) {
                        // The previous forwarder is removed first so that repeated discovery never
                        // leaves two forwarders registered on the connection.
                        bleConnection.removeListener(bleNotifyCallback);
                    }
                    bleNotifyCallback = new BleEventForwarder(this, 1);
                    bleConnection.addListener(bleNotifyCallback);

                    return true;
                }
            }
        }
        // Reached when no matching service held both required characteristics; any characteristic
        // already found stays stored.
        Log.e(TAG, "录音笔设备初始化失败");
        return false;
    }

    // ==================== 命令构建与发送 ====================

    public final void sendCommand(byte cmdId, byte[] data) {
        if (writeCharacteristic == null) {
            Log.e(TAG, "写入特征值未初始化");
            return;
        }

        // Frame layout is header, length byte, command id, then payload. For example, cmdId 0x0E
        // with no data gives 55 AA 01 0E, and a 14-byte payload gives length byte 15 in an 18-byte
        // frame.
        int dataLen = (data != null) ? data.length : 0;
        byte[] bleData = new byte[4 + dataLen];
        bleData[0] = CMD_HEADER[0];
        bleData[1] = CMD_HEADER[1];
        // The cast keeps only the low 8 bits of the length; the callers in this class send at most
        // 18 payload bytes.
        bleData[2] = (byte) (dataLen + 1);  // 长度包括指令字节
        bleData[3] = cmdId;

        if (data != null && data.length > 0) {
            System.arraycopy(data, 0, bleData, 4, data.length);
        }

        Log.d(TAG, "构建命令: " + HexUtil.toHex(bleData));
        // No reply is awaited here; replies are parsed separately by onResponse.
        bleConnection.writeCharacteristic(writeCharacteristic, bleData);
    }

    // ==================== 通知回调处理 ====================

    /**
     * 处理指令通道响应数据
     */
    public final void onResponse(byte[] data) {
        // The shortest accepted frame is the two header bytes, the length byte and a command id.
        if (data == null || data.length < 4) {
            Log.e(TAG, "响应数据格式错误");
            return;
        }
        
        // 检查帧头
        if (data[0] != RESP_HEADER[0] || data[1] != RESP_HEADER[1]) {
            Log.e(TAG, "无效的设备数据包头");
            return;
        }
        
        // The length byte counts the command id plus payload, so the frame needs at least 3 +
        // length bytes. For example, AA 55 02 0E 50 has length 2, passes with 5 bytes and yields
        // the one-byte payload 0x50, read below as battery 80.
        int length = data[2] & 0xFF;
        if (data.length < 3 + length) {
            Log.e(TAG, "数据长度不匹配");
            return;
        }
        
        int cmdId = data[3] & 0xFF;
        // The payload starts right after the command id; any bytes beyond 3 + length are ignored.
        byte[] ret = new byte[length - 1];
        if (ret.length > 0) {
            System.arraycopy(data, 4, ret, 0, ret.length);
        }
        
        Log.d(TAG, "收到设备响应，指令: 0x" + String.format("%02X", cmdId)
                + ", 数据: " + HexUtil.toHex(ret));
        
        // Each case decodes the payload of one command id. Multi-byte numbers in replies are read
        // big-endian, most significant byte first.
        switch (cmdId) {
            case 0x01:  // 设备SN号响应
                String sn = new String(ret);
                Log.d(TAG, "设备SN号: " + sn);
                break;

            case 0x02:  // 时间同步响应
                Log.d(TAG, "设备时间同步成功");
                break;

            case 0x12:  // 设备版本号响应
                String version = new String(ret);
                Log.d(TAG, "设备版本号: " + version);
                break;

            case 0x0E:  // 电量响应
                if (ret.length > 0) {
                    int battery = ret[0] & 0xFF;
                    Log.d(TAG, "设备电量: " + battery + "%");
                    if (listener != null) {
                        // The listener kind only selects which ValueRunnable code is posted to the
                        // UI thread; the battery value is the same in both cases.
                        switch (listener.kind) {
                            case 0:
                                listener.activity.runOnUiThread(new ValueRunnable(battery, 16, listener));
                                break;
                            default:
                                listener.activity.runOnUiThread(new ValueRunnable(battery, 17, listener));
                                break;
                        }
                    }
                }
                break;

            case 0x0C:  // 总内存
                Log.d(TAG, "=== 收到总内存响应(0x0C) === data长度=" + ret.length + " hex=" + HexUtil.toHex(ret));
                if (ret.length >= 4) {
                    // Four big-endian bytes give a size in megabytes, which is then scaled to
                    // bytes with long math. For example, 00 00 10 00 is 4096 MB, reported as
                    // 4294967296 bytes.
                    long totalMB = ((ret[0] & 0xFFL) << 24) | ((ret[1] & 0xFFL) << 16) |
                                  ((ret[2] & 0xFFL) << 8) | (ret[3] & 0xFFL);
                    long totalSize = totalMB * 1024 * 1024;
                    Log.d(TAG, "设备总内存: " + totalMB + " MB (" + String.format("%.1f", totalMB / 1024.0) + " GB)");
                    if (listener != null) {
                        listener.onTotalReady(totalSize);
                    }
                }
                break;

            case 0x0B:  // 内存信息（总共与剩余）
                Log.d(TAG, "=== 收到内存响应(0x0B) === data长度=" + ret.length + " hex=" + HexUtil.toHex(ret));
                if (ret.length >= 8) {
                    // Both values arrive as four big-endian bytes. Only the total goes to the
                    // listener; the free value is just logged.
                    long totalBytes = ((ret[0] & 0xFFL) << 24) | ((ret[1] & 0xFFL) << 16) |
                                     ((ret[2] & 0xFFL) << 8) | (ret[3] & 0xFFL);
                    long freeBytes = ((ret[4] & 0xFFL) << 24) | ((ret[5] & 0xFFL) << 16) |
                                    ((ret[6] & 0xFFL) << 8) | (ret[7] & 0xFFL);
                    Log.d(TAG, "设备内存 - 总共: " + totalBytes + " 字节, 剩余: " + freeBytes + " 字节");
                    if (listener != null) {
                        listener.onTotalReady(totalBytes);
                    }
                }
                break;

            case 0x0D:  // 非内存数据（不处理，控制台打印用于调试）
                Log.d(TAG, "收到0x0D响应(非内存数据): hex=" + HexUtil.toHex(ret));
                break;

            case 0x0F:  // 录音状态响应
                if (ret.length > 0) {
                    // A status byte of 1 sets isRecording and 2 sets isPaused. The listener only
                    // receives isRecording, so a paused state arrives as false.
                    boolean isRecording = ret[0] == 1;
                    boolean isPaused = ret[0] == 2;
                    // ret.length equals length - 1, so length - 2 covers every payload byte after
                    // the status byte.
                    String currentFileName = ret.length > 1 ? new String(ret, 1, length - 2) : "";
                    Log.d(TAG, "录音状态: " + (isRecording ? "录音中" : isPaused ? "暂停" : "未录音")
                            + ", 文件名: " + currentFileName);

                    if (listener != null) {
                        listener.onRecordingStateChanged(currentFileName, isRecording);
                    }
                }
                break;

            case 0x04:  // 录音结束
                // This case requires 18 bytes, the same name-plus-size layout as 0x05, but reads
                // only the 14-byte name. It calls the activity directly instead of a listener
                // method.
                if (ret.length >= 18) {
                    String recordingFileName = new String(ret, 0, 14).trim();
                    Log.d(TAG, "录音结束，文件名: " + recordingFileName);
                    if (listener != null) {
                        Log.d("RecorderActivity", "设备确认录音结束(0x04): " + recordingFileName);
                        listener.activity.onRecordingStopped(recordingFileName);
                    }
                }
                break;

            case 0x03:  // 录音开始
                // The whole payload is taken as the name, decoded with the platform default
                // charset.
                String startedFileName = new String(ret);
                Log.d(TAG, "录音开始，文件名: " + startedFileName);
                if (listener != null) {
                    listener.onRecordingStateChanged(startedFileName, true);
                }
                break;

            case 0x05:  // 设备音频文件
                if (ret.length >= 18) {
                    // Payload layout is a 14-byte name followed by a big-endian four-byte size.
                    String recordingFileName = new String(ret, 0, 14).trim();
                    long fileSize = ((ret[14] & 0xFFL) << 24) | ((ret[15] & 0xFFL) << 16) |
                                   ((ret[16] & 0xFFL) << 8) | (ret[17] & 0xFFL);
                    Log.d(TAG, "收到录音文件: " + recordingFileName + ", 大小: " + fileSize + " 字节");

                    // 文件名为 yyyyMMddHHmmss 时转换为可读格式
                    String formattedName = recordingFileName;
                    // A 14-character name is split as yyyyMMddHHmmss into "yyyy-MM-dd  HH:mm:ss",
                    // with two spaces before the time. The characters are not checked to be
                    // digits, so any 14 characters are split the same way.
                    if (recordingFileName != null && recordingFileName.length() >= 14) {
                        try {
                            String year = recordingFileName.substring(0, 4);
                            String month = recordingFileName.substring(4, 6);
                            String day = recordingFileName.substring(6, 8);
                            String hour = recordingFileName.substring(8, 10);
                            String min = recordingFileName.substring(10, 12);
                            String sec = recordingFileName.substring(12, 14);
                            // 返回YYYY-MM-DD  HH:MM:SS格式（两个空格）
                            formattedName = year + "-" + month + "-" + day + "  " + hour + ":" + min + ":" + sec;
                        } catch (Exception e) {
                            Log.e(TAG, "格式化文件名时间失败: " + e.getMessage());
                            // 如果格式化失败，使用原始文件名
                        }
                    }

                    // The size text uses B, KB or MB depending on thresholds. For example, 1536
                    // bytes gives "1.5 KB" and 3145728 gives "3.0 MB".
                    String sizeStr = fileSize < 1024 ? (fileSize + " B") :
                            (fileSize < 1024 * 1024 ? String.format("%.1f KB", fileSize / 1024.0) :
                                    String.format("%.1f MB", fileSize / (1024.0 * 1024.0)));
                    String fileInfo = formattedName + " (" + sizeStr + ")";
                    // Entries arrive one reply each and collect until 0x06. The contains check
                    // drops a repeat of the same formatted name and size, and the lock guards
                    // against the copy taken in the 0x06 case.
                    synchronized (fileList) {
                        if (!fileList.contains(fileInfo)) {
                            fileList.add(fileInfo);
                        }
                    }
                } else {
                    Log.e(TAG, "文件列表数据格式错误，长度: " + ret.length);
                }
                break;

            case 0x06:  // 传输结束
                Log.d(TAG, "文件列表传输结束");
                if (listener != null) {
                    // The list is copied and cleared under the lock so the next listing starts
                    // empty; sorting and posting to the UI happen outside the lock.
                    ArrayList fileListCopy;
                    synchronized (fileList) {
                        fileListCopy = new ArrayList(fileList);
                        fileList.clear();
                    }
                    // Both branches sort the same way and differ only in the ActivityTask code
                    // they pass.
                    switch (listener.kind) {
                        case 0: {
                            RecorderActivity activity = listener.activity;
                            List displayList = RecorderActivity.filterDeleted(activity, new ArrayList(fileListCopy));
                            activity.runOnUiThread(new ActivityTask(listener, 22, displayList));
                            break;
                        }
                        default: {
                            RecorderActivity activity = listener.activity;
                            List displayList = RecorderActivity.filterDeleted(activity, new ArrayList(fileListCopy));
                            activity.runOnUiThread(new ActivityTask(listener, 23, displayList));
                            break;
                        }
                    }
                }
                break;

            case 0x0A:  // 删除文件
                // Replies 0x0A and 0xFC both carry the trimmed file name as the whole payload,
                // reported with a success or failure flag.
                String deletedFileName = ret.length > 0 ? new String(ret).trim() : "";
                Log.d(TAG, "文件删除成功: " + deletedFileName);
                if (listener != null) {
                    listener.onDeleteResult(deletedFileName, true);
                }
                break;

            case 0xFC:  // 删除文件失败
                String failedFileName = ret.length > 0 ? new String(ret).trim() : "";
                Log.e(TAG, "文件删除失败: " + failedFileName);
                if (listener != null) {
                    listener.onDeleteResult(failedFileName, false);
                }
                break;

            case 0x07:  // 文件数据（用于获取已录音文件同步信息的确认）
                Log.d(TAG, "收到文件数据同步响应");
                // Newer payloads add a big-endian size after the 14-byte name. A payload of 14 to
                // 17 bytes is treated as name only and reports size 0, and shorter payloads are
                // ignored.
                if (ret.length >= 18) {  // 14字节文件名 + 4字节大小
                    String currentFileName = new String(ret, 0, 14).trim();
                    long fileSize = ((ret[14] & 0xFFL) << 24) | ((ret[15] & 0xFFL) << 16) |
                                   ((ret[16] & 0xFFL) << 8) | (ret[17] & 0xFFL);
                    Log.d(TAG, "文件数据同步确认，文件名: " + currentFileName + ", 文件大小: " + fileSize + " 字节");
                    // The exact size the device reports ends the download; the list's rounded text
                    // (22,500 bytes shows as 22.0 KB, read back as 22,528) would never be reached.
                    if (fileSize > 0) this.fileSize = fileSize;
                    if (listener != null) {
                        listener.onFileProgress(fileSize, currentFileName);
                    }
                } else if (ret.length >= 14) {  // 兼容旧协议，只有文件名
                    String currentFileName = new String(ret, 0, 14).trim();
                    Log.d(TAG, "文件数据同步确认（旧协议），文件名: " + currentFileName);
                    if (listener != null) {
                        listener.onFileProgress(0, currentFileName);
                    }
                }
                break;

            case 0x09:  // 停止命令响应
                Log.d(TAG, "收到停止成功响应，当前传输已停止");
                // With retransmitPending set, this stop came from onChecksumError or
                // requestRetransmit and the delayed retry task carries on. Otherwise the reply
                // ends an active download.
                if (retransmitPending) {
                    // 设备已确认停止，等待重传流程开始
                    Log.d(TAG, "设备已确认停止，等待重传开始");
                } else if (downloading) {
                    // 非重传场景：停止下载并保存已接收部分
                    cancelTimeout();
                    Log.d(TAG, "文件下载停止，已接收: " + receivedOffset + " / " + fileSize + " 字节");
                    closeOutputStream();
                    closeLogWriter();
                    
                    // The partial file is kept, media-scanned and reported through
                    // onDownloadComplete if any bytes were written. With nothing received, no
                    // callback fires.
                    if (outputFile != null && outputFile.exists() && receivedOffset > 0) {
                        Log.d(TAG, "文件已保存到: " + outputFile.getAbsolutePath() + ", 文件大小: " + outputFile.length() + " 字节");
                        App app = App.getInstance();
                        if (app != null) {
                            MediaScannerConnection.scanFile(app,
                                    new String[]{outputFile.getAbsolutePath()}, new String[]{"audio/sbc"}, null);
                        }
                        if (listener != null) {
                            listener.onDownloadComplete(fileName);
                        }
                    }
                    // Cleared after the callbacks; from then on onFileData ignores any late
                    // packets.
                    downloading = false;
                }
                break;

            default:
                Log.w(TAG, "未处理的指令响应: 0x" + String.format("%02X", cmdId)
                        + ", 数据长度=" + ret.length + ", hex=" + HexUtil.toHex(ret));
                break;
        }
    }

    // ==================== 文件下载 ====================

    /**
     * 处理录音文件数据
     */
    public final void onFileData(byte[] data) {
        // Ten header bytes precede any audio, so a shorter packet is dropped outright without a
        // retransmit.
        if (data == null || data.length < 10) {
            Log.e(TAG, "文件数据包长度不足，无法解析");
            return;
        }

        // 检查下载状态
        if (!downloading) {
            Log.w(TAG, "未在下载状态，忽略文件数据包");
            return;
        }

        // 检查包头（0x52 0x58）
        int header1 = data[0] & 0xFF;
        int header2 = data[1] & 0xFF;
        if (header1 != 0x52 || header2 != 0x58) {
            Log.e(TAG, "文件数据包头错误，期望0x52 0x58，实际: " + String.format("%02X %02X", header1, header2));
            return;
        }

        // 解析包信息
        // data[0-1] = 0x52 0x58
        // data[2-5] = 地址（4字节）
        // data[6] = 包长度
        // data[7] = 包头校验
        // data[8-9] = 数据校验
        // data[10+] = 音频数据
        long fileAddress = ((data[2] & 0xFFL) << 24) | ((data[3] & 0xFFL) << 16) |
                          ((data[4] & 0xFFL) << 8) | (data[5] & 0xFFL);
        // The big-endian address says where this packet's audio belongs in the file. The single
        // size byte limits audio to 255 bytes per packet.
        int packageSize = data[6] & 0xFF;
        
        // 期望的包头校验值与数据校验值
        int expectHeadCheck = data[7] & 0xFF;
        int dataCheck1 = data[8] & 0xFF;
        int dataCheck2 = data[9] & 0xFF;

        // 计算包头校验和 = 字节0-6累加值后取低8位
        int headerCheckSum = 0;
        // The header checksum is the low 8 bits of the sum of bytes 0 to 6. For example, 52 58 00
        // 00 01 00 80 sums to 299, so the expected byte is 0x2B.
        for (int i = 0; i < 7; i++) {  // 字节0-6
            headerCheckSum += (data[i] & 0xFF);
        }
        headerCheckSum = headerCheckSum & 0xFF;

        if (headerCheckSum != expectHeadCheck) {
            Log.e(TAG, "包头校验失败，期望: 0x" + String.format("%02X", expectHeadCheck) +
                  ", 实际: 0x" + String.format("%02X", headerCheckSum));
            // 包头校验失败，进入重传流程
            onChecksumError(fileAddress);
            return;
        }

        // 提取音频数据：data[10]开始
        int dataLength = packageSize;
        // If the notification is shorter than the size byte claims, only the bytes present are
        // used, and the data checksum then decides whether they are accepted.
        int dataAvailable = data.length - 10;
        if (dataLength > dataAvailable) {
            dataLength = dataAvailable;
        }
        byte[] audioData = new byte[dataLength];
        System.arraycopy(data, 10, audioData, 0, dataLength);

        // 计算数据校验和 = 累加值后取低16位，高字节在前
        int dataCheckSum = 0;
        // The data checksum is the byte sum kept to 16 bits, compared with bytes 8 and 9 read high
        // byte first. For example, 200 bytes of 0xFF sum to 51000, expected as C7 38.
        for (int i = 0; i < audioData.length; i++) {
            dataCheckSum += (audioData[i] & 0xFF);
        }
        dataCheckSum = dataCheckSum & 0xFFFF;
        int expectDataCheck = (dataCheck1 << 8) | dataCheck2;

        if (dataCheckSum != expectDataCheck) {
            Log.e(TAG, "数据校验失败，期望: 0x" + String.format("%04X", expectDataCheck) +
                  ", 实际: 0x" + String.format("%04X", dataCheckSum));
            // 数据校验失败，进入重传流程
            onChecksumError(fileAddress);
            return;
        }

        // 每100个数据包打印一次校验成功日志
        if (packetCount++ % 100 == 0) {
            Log.d(TAG, "文件数据包校验通过 - 地址: " + fileAddress +
                  ", 包长: " + packageSize + ", 音频数据长度: " + dataLength + " 字节");
        }

        // Order is checked against receivedOffset: a lower address is a duplicate, an equal one is
        // in order, and a higher one means bytes were skipped.
        if (fileAddress < receivedOffset) {
            // 忽略重复/乱序数据包
            Log.d(TAG, "忽略重复/乱序数据包，fileAddress: " + fileAddress + ", 当前偏移: " + receivedOffset);
            return;
        } else if (fileAddress > receivedOffset) {
            // 丢包：存储当前包后延迟处理丢失部分
            long missedSize = fileAddress - receivedOffset;

            // 第一步：存储当前数据包
            StringBuilder dropMsg = new StringBuilder("丢包: 期望");
            dropMsg.append(receivedOffset);
            dropMsg.append(", 实际");
            dropMsg.append(fileAddress);
            dropMsg.append(", 丢失");
            dropMsg.append(missedSize);
            dropMsg.append("字节，先存当前包");
            Log.w(TAG, dropMsg.toString());
            // The packet is appended at the stream's current end, not at fileAddress, and
            // receivedOffset jumps past it. For example, expecting 1000 and getting 128 bytes at
            // 1200 sets receivedOffset to 1328 and records 200 missed bytes. If the write fails,
            // the offset stays put and no error is reported.
            if (saveFileData(audioData)) {
                receivedOffset = fileAddress + dataLength;
            }

            // 第二步：延迟处理丢失部分
            new android.os.Handler(android.os.Looper.getMainLooper())
                    .postDelayed(new SkipPacketTask(this, fileAddress, missedSize), 200);
            // 重置重试计数
            retryCount = 0;
            // 重置超时
            cancelTimeout();
            // This branch rearms the receive timeout itself because it returns before the shared
            // timeout, progress and completion steps below. A gap packet that reaches fileSize
            // therefore does not finish the download here.
            if (downloading) {
                timeoutTask = new RecorderRetryTask(this, 2);
                handler.postDelayed(timeoutTask, RECEIVE_TIMEOUT_MS);
            }
            return;
        } else {
            // 按顺序存储
            if (saveFileData(audioData)) {
                receivedOffset = fileAddress + dataLength;
            } else {
                Log.e(TAG, "文件数据保存失败");
                if (listener != null) {
                    listener.onTranscribeError("文件数据保存失败");
                }
                return;
            }
        }

        // 计算下载速度（每秒更新）
        long now = System.currentTimeMillis();
        // Speed is sampled at most once a second. For example, 30720 bytes over 1500 ms gives
        // 20480 B/s, logged as 20 KB/s. Between samples, the rate since the last sample is passed
        // on instead.
        long elapsed = now - lastSpeedTime;
        long speed;
        if (elapsed >= 1000) {
            long bytesInterval = receivedOffset - lastSpeedOffset;
            speed = bytesInterval * 1000 / elapsed;  // 字节/秒

            // Progress is an integer percent: 51200 of 204800 bytes gives 25, and a zero fileSize
            // gives 0.
            int progress = fileSize > 0 ? (int) (receivedOffset * 100 / fileSize) : 0;
            long speedKB = speed / 1024;
            writeLog(speedKB + "KB/s " + progress + "% " + (receivedOffset / 1024) + "/" + (fileSize / 1024) + "KB");
            lastSpeedOffset = receivedOffset;
            lastSpeedTime = now;
        } else if (lastSpeedTime > 0) {
            long bytesSinceLast = receivedOffset - lastSpeedOffset;
            speed = bytesSinceLast * 1000 / Math.max(1, elapsed);
        } else {
            speed = 0;
        }

        // 更新进度（每次收到数据包都更新）
        if (listener != null && fileName != null) {
            final String finalFileName = fileName;
            // Kind 0 gets no per-packet progress. Other kinds reset the activity's retry counter
            // and receive the audio bytes and speed on the UI thread, except for empty packets.
            switch (listener.kind) {
                case 0:
                    break;
                default:
                    if (audioData.length == 0) {
                        break;
                    }
                    RecorderActivity activity = listener.activity;
                    activity.downloadRetryCount = 0;
                    activity.runOnUiThread(new RecordingProgressTask(listener, finalFileName, audioData, speed, 0));
                    break;
            }
        }

        // 重置重试计数
        retryCount = 0;
        // 重置超时
        cancelTimeout();
        // Each accepted packet cancels the previous timeout and arms a fresh one, so
        // RecorderRetryTask with 2 runs only after RECEIVE_TIMEOUT_MS without a valid packet.
        if (downloading) {
            timeoutTask = new RecorderRetryTask(this, 2);
            handler.postDelayed(timeoutTask, RECEIVE_TIMEOUT_MS);
        }

        // 检查是否传输完成
        if (receivedOffset >= fileSize) {
            // The download completes once the offset reaches the declared size. The average speed
            // uses the declared size, so 204800 bytes in 10000 ms gives 20.0 KB/s.
            long totalMs = System.currentTimeMillis() - downloadStartTime;
            double avgSpeedKB = (fileSize * 1000.0) / totalMs / 1024;
            Log.d(TAG, "文件下载完成: " + fileName + ", 耗时: " + (totalMs / 1000) + "秒, 平均速度: " + String.format("%.1f", avgSpeedKB) + "KB/s");
            writeLog("✅下载完成 耗时" + (totalMs / 1000) + "秒 平均" + String.format("%.1f", avgSpeedKB) + "KB/s");
            closeLogWriter();

            // 停止下载
            downloading = false;
            // downloading is cleared first so packets still in flight are ignored. The stream is
            // then synced and closed before the media scanner and the completion callback see the
            // file.
            cancelTimeout();
            closeOutputStream();
            
            if (outputFile != null && outputFile.exists()) {
                Log.d(TAG, "文件已保存到: " + outputFile.getAbsolutePath() + ", 文件大小: " + outputFile.length() + " 字节");
                App app = App.getInstance();
                if (app != null) {
                    MediaScannerConnection.scanFile(app,
                            new String[]{outputFile.getAbsolutePath()}, new String[]{"audio/sbc"}, null);
                }
            }

            if (listener != null) {
                listener.onDownloadComplete(fileName);
            }
        }
    }

    /**
     * 包头校验错误处理
     */
    public final void onChecksumError(long fileAddress) {

        // 1. 发送停止命令
        Log.e(TAG, "文件数据包校验错误，地址: " + fileAddress + ", 开始重传流程");
        // Sends the stop command and sets retransmitPending so the 0x09 reply does not end the
        // download, then records the bad packet's address. The retry task runs a second later on
        // its own handler and is not tracked by timeoutTask, so cancelTimeout does not remove it.
        sendCommand((byte) 0x08, null);  // 0x08 = 停止上传录音文件
        Log.d(TAG, "发送停止文件上传指令，准备重传");
        retransmitPending = true;
        retransmitOffset = fileAddress;

        // 2. 延迟后请求重传
        final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
        handler.postDelayed(new RecorderRetryTask(this, 0), 1000);
    }
    
    /**
     * 请求文件数据（重传）
     */
    public final void requestFileData(long offset, String fileName) {
        // The payload is a 14-byte name, cut or zero-padded to 14, followed by the offset in four
        // bytes, low byte first. For example, offset 0x012345 is sent as 45 23 01 00, and bits
        // above 32 are dropped.
        byte[] data = new byte[18];
        byte[] nameBytes = fileName.getBytes();
        System.arraycopy(nameBytes, 0, data, 0, Math.min(nameBytes.length, 14));
        data[14] = (byte) (offset & 0xFF);
        data[15] = (byte) ((offset >> 8) & 0xFF);
        data[16] = (byte) ((offset >> 16) & 0xFF);
        data[17] = (byte) ((offset >> 24) & 0xFF);

        sendCommand((byte) 0x07, data);  // 0x07 = 获取录音文件
        Log.d(TAG, "发送获取文件数据指令，文件名: " + fileName + ", 偏移量: " + offset + " 字节");
    }

    /**
     * 请求重传丢包
     */
    public final void requestRetransmit(long offset) {
        // Runs the same stop-then-retry sequence as onChecksumError; the only difference is the
        // argument passed to RecorderRetryTask.
        Log.w(TAG, "请求丢包重传，起始偏移: " + offset);
        // 停止当前传输后再请求重传
        sendCommand((byte) 0x08, null);
        // 设置重传标志与起始偏移
        retransmitPending = true;
        retransmitOffset = offset;
        
        // 延迟后请求重传
        final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
        handler.postDelayed(new RecorderRetryTask(this, 1), 1000);
    }
    
    /**
     * 停止下载并通知失败
     */
    public final void onDownloadFailed(String reason) {
        // The downloading guard turns a repeated failure, or a failure after completion, into a
        // no-op.
        if (!downloading) return;
        
        Log.e(TAG, "文件下载失败: " + reason + "，文件: " + fileName + "，已接收: " + receivedOffset + " / " + fileSize);

        // State is cleared and both writers closed before the partial file is deleted. Unlike the
        // 0x09 path, partial data is discarded here.
        downloading = false;
        retransmitPending = false;
        cancelTimeout();
        closeOutputStream();
        closeLogWriter();
        
        // 删除未完成的文件
        if (outputFile != null && outputFile.exists()) {
            boolean deleted = outputFile.delete();
            Log.d(TAG, "删除未完成的文件: " + outputFile.getAbsolutePath() + "，结果: " + deleted);
        }
        
        // 向设备发送停止上传指令
        try {
            // The stop goes out after local cleanup, and the try keeps an exception on the write
            // path from skipping the failure callback.
            sendCommand((byte) 0x08, null);
        } catch (Exception e) {
            Log.e(TAG, "发送停止上传指令失败: " + e.getMessage());
        }
        
        if (listener != null) {
            // Both kinds call handleDownloadFailed; other kinds first reset the activity's retry
            // counter.
            switch (listener.kind) {
                case 0:
                    RecorderActivity.onDownloadFailed(listener.activity, fileName, reason);
                    break;
                default: {
                    RecorderActivity activity = listener.activity;
                    activity.downloadRetryCount = 0;
                    RecorderActivity.onDownloadFailed(activity, fileName, reason);
                    break;
                }
            }
        }
    }
    
    /**
     * 保存录音文件数据
     */
    public final boolean saveFileData(byte[] data) {
        // Returns true only when a stream is open and the write succeeds; a write exception is
        // logged and becomes false.
        try {
            if (fileOutputStream != null) {
                fileOutputStream.write(data);
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "文件数据保存异常: " + e.getMessage());
        }
        return false;
    }

    /**
     * 取消超时检测
     */
    public final void cancelTimeout() {
        // Only the most recently armed timeout is tracked, so this removes just that one and
        // leaves tasks posted on other handlers running.
        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
            timeoutTask = null;
        }
    }

    /**
     * 关闭文件输出流
     */
    public final void closeOutputStream() {
        try {
            if (fileOutputStream != null) {
                // flush and then getFD().sync() force the bytes to storage before close, so the
                // following media scan and callbacks see the full length. Close runs even if
                // flush or sync throws; if close itself throws, the field keeps its reference.
                try {
                    fileOutputStream.flush();
                    fileOutputStream.getFD().sync();
                } finally {
                    fileOutputStream.close();
                    fileOutputStream = null;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "关闭文件输出流异常: " + e.getMessage());
        }
    }

    // ==================== 日志处理 ====================

    /**
     * 关闭日志写入器
     */
    public final void closeLogWriter() {
        try {
            if (logWriter != null) {
                // Errors on close are swallowed, and in that case the field stays set.
                logWriter.close();
                logWriter = null;
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * 写入日志（带时间戳）
     */
    public final void writeLog(String message) {
        // 输出到 Logcat 并写入日志文件
        Log.d(TAG, message);
        try {
            if (logWriter != null) {
                // A new formatter is built on every call, so no formatter instance is shared. Each
                // line is flushed so the log file stays current even if it is never closed.
                java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("HH:mm:ss.SSS");
                String timestamp = sdf.format(new java.util.Date());
                logWriter.write(timestamp + " " + message + "\n");
                logWriter.flush();
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * 发送删除文件指令
     *
     * @param fileName 文件名
     */
    public final void deleteFile(String fileName) {
        // 检查文件名非空
        if (fileName == null || fileName.isEmpty()) {
            Log.e(TAG, "文件名不能为空");
            return;
        }

        // 构建删除文件指令数据：14字节文件名
        byte[] data = new byte[14];
        // The name is encoded with the platform default charset and cut or zero-padded to 14
        // bytes, giving an 18-byte frame with length byte 15. The result comes back as reply 0x0A
        // or 0xFC.
        byte[] nameBytes = fileName.getBytes();
        // 文件名从data[0]开始，长度最多14字节
        System.arraycopy(nameBytes, 0, data, 0, Math.min(nameBytes.length, 14));

        // 发送指令 0x0A = 删除文件
        Log.d(TAG, "发送删除文件指令，文件名: " + fileName);
        sendCommand((byte) 0x0A, data);
    }

    // ==================== 状态管理 ====================

    /**
     * 释放资源
     */
    public final void release() {
        Log.d(TAG, ">>> RecorderDeviceManager.release() 开始清理 <<<");
        
        // 移除 BLE 事件转发器
        if (bleNotifyCallback != null && bleConnection != null) {
            // The forwarder is removed first so that no notification reaches the manager while its
            // state is torn down.
            bleConnection.removeListener(bleNotifyCallback);
            bleNotifyCallback = null;
        }
        
        // The timeout is cancelled and the flags cleared before the stream closes, so a late
        // onFileData returns early. Retry and skip tasks posted on other handlers are not
        // cancelled here.
        cancelTimeout();
        downloading = false;
        retransmitPending = false;
        closeOutputStream();
        closeLogWriter();
        outputFile = null;
        writeCharacteristic = null;
        notifyCharacteristic = null;
        synchronized (fileList) {
            fileList.clear();
        }
        fileName = null;
        fileSize = 0;
        receivedOffset = 0;
        // With the listener cleared, replies parsed after release are only logged.
        listener = null;

        Log.d(TAG, "<<< RecorderDeviceManager.release() 清理完成 <<<");
    }
}
