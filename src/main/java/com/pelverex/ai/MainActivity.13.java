/*
 * Builds binary request packets for a Bluetooth LE device and hands each one, wrapped in a
 * BleCommand with a command code and a readable label, to addCommandToQueue instead of writing it
 * directly. Most senders first fetch the write characteristic from App only to confirm a link
 * exists, and return without queuing when it is null. Fixed one-byte-payload packets are assembled
 * by hand in a ByteBuffer, while plain requests are delegated to HexUtil builders. Every packet
 * draws from the shared sequence counter through getSequenceNumber. The voice-triggered entry
 * points and the audio decoding switches move work onto the main looper and update shared flags.
 */
package com.pelverex.ai;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import androidx.appcompat.app.AppCompatActivity;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.HexUtil;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import text.StringConcat;
import com.pelverex.ai.LogHelper;

/**
 * 主Activity
 */
public class MainActivity extends AppCompatActivity {

    // WiFi AP信息回调
    private ResultCallback mWifiApInfoCallback;

    // 序列号计数器
    private int sequenceNumber = 0;

    // WiFi恢复相关
    private boolean mNeedRestoreWifi = false;

    // 控制发送命令的Handler
    private final Handler commandHandler = new Handler(Looper.getMainLooper());

    // 文件传输相关
    private byte mCurrentTransferFileHandle = 0; // 当前传输文件的句柄
    /**
     * Written only when a non-zero handle is sent, so a later transfer started with handle 0
     * leaves the previous real handle here.
     */
    private byte mLastValidTransferFileHandle = 0; // 最后一次有效的文件传输句柄

    // 音频处理相关
    private boolean isAudioDecodingActive = false;

    /**
     * Queues command 0x0806 carrying one prompt byte. Packet layout: 0xA5 header, 2-byte length,
     * 2-byte command, type 1 (request), sequence byte, 2-byte data length 1, the prompt byte, then
     * a 2-byte checksum.
     */
    public void sendAiRealTimeVoiceDialogPrompt(int promptType) {
        BluetoothGattCharacteristic writeCharacteristic = App.getInstance().getWriteCharacteristic();
        if (writeCharacteristic == null) {
            Log.w("MainActivity", "蓝牙未连接，无法发送AI实时语音对话提示");
            return;
        }

        // 验证提示类型
        if (promptType < 0 || promptType > 2) {
            // The accepted range is 0 to 2 inclusive. Out-of-range values are logged and nothing
            // is queued or numbered.
            Log.w("MainActivity", "无效的提示类型: " + promptType);
            return;
        }

        // Fetched only after both guards pass, so rejected calls never draw a sequence number. The
        // value is later cast to byte, so only its low eight bits are sent.
        int seqNum = getSequenceNumber();

        // 构建0x0806命令包
        // 格式: 0xA5(1) + 长度(2) + 命令码(2) + 类型(1) + 序列号(1) + 数据长度(2) + 提示类型(1) + 校验和(2) = 12字节
        ByteBuffer buffer = ByteBuffer.allocate(12);
        // Every multi-byte field is little-endian, so command 0x0806 goes out as the bytes 06 08
        // and the length 7 as 07 00.
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // 包头
        buffer.put((byte) 0xA5);

        // 长度 = 命令码(2) + 类型(1) + 序列号(1) + 数据长度(2) + 数据(1) = 7字节
        short bodyLength = 7;
        // The length counts only the bytes between the length field and the checksum. Here that is
        // 7, and the whole packet is 1 + 2 + 7 + 2 = 12 bytes, which exactly fills the buffer.
        buffer.putShort(bodyLength);

        // 命令码
        buffer.putShort((short) 0x0806);

        // 类型：请求
        buffer.put((byte) 1);

        // 序列号
        buffer.put((byte) seqNum);

        // 数据长度
        buffer.putShort((short) 1);

        // 提示类型
        buffer.put((byte) promptType);

        // 计算校验和（从0开始到校验和字段之前）
        byte[] dataForChecksum = new byte[10]; // 从位置0到位置9
        // Bytes 0 to 9 cover the header, the length field and the prompt byte, so the checksum
        // protects the whole packet. It must be taken after the last data put; taken earlier, it
        // would miss fields.
        System.arraycopy(buffer.array(), 0, dataForChecksum, 0, 10);
        short checksum = HexUtil.calculateChecksum(dataForChecksum);

        // 校验和
        buffer.putShort(checksum);

        // After the checksum the position equals the capacity of 12, so the backing array is
        // exactly the finished packet with no unused tail.
        byte[] finalData = buffer.array();
        Log.d("ProtocolHelper", LogHelper.formatWithPrefix(promptType, "构建AI实时语音对话提示请求包(0x0806), 提示类型: ", ": ").append(HexUtil.bytesToHex(finalData)).toString());

        String promptName = getAiRealTimeVoiceDialogPromptName(promptType);
        // The label names the prompt through getAiRealTimeVoiceDialogPromptName and travels with
        // the packet in the BleCommand alongside the command code.
        addCommandToQueue(new BleCommand(0x0806, StringConcat.concat("AI实时语音对话提示: ", promptName), finalData));
    }

    /**
     * Same 12-byte layout as the prompt packet, with command 0x0A02 and a function-code byte whose
     * accepted range is 0 to 5 inclusive.
     */
    public void sendBleAudioControl(int functionCode) {
        BluetoothGattCharacteristic writeCharacteristic = App.getInstance().getWriteCharacteristic();
        if (writeCharacteristic == null) {
            Log.w("MainActivity", "蓝牙未连接，无法发送BLE音频控制");
            return;
        }

        // 验证功能码
        if (functionCode < 0 || functionCode > 5) {
            Log.w("MainActivity", "无效的功能码: " + functionCode);
            return;
        }

        int seqNum = getSequenceNumber();

        // 构建0x0A02命令包
        // 格式: 0xA5(1) + 长度(2) + 命令码(2) + 类型(1) + 序列号(1) + 数据长度(2) + 功能码(1) + 校验和(2) = 12字节
        ByteBuffer buffer = ByteBuffer.allocate(12);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // 包头
        buffer.put((byte) 0xA5);

        // 长度 = 命令码(2) + 类型(1) + 序列号(1) + 数据长度(2) + 数据(1) = 7字节
        short bodyLength = 7;
        buffer.putShort(bodyLength);

        // 命令码
        buffer.putShort((short) 0x0A02);

        // 类型：请求
        buffer.put((byte) 1);

        // 序列号
        buffer.put((byte) seqNum);

        // 数据长度
        buffer.putShort((short) 1);

        // 功能码
        buffer.put((byte) functionCode);

        // 计算校验和（从0开始到校验和字段之前）
        byte[] dataForChecksum = new byte[10]; // 从位置0到位置9
        System.arraycopy(buffer.array(), 0, dataForChecksum, 0, 10);
        // The checksum again covers bytes 0 to 9, so the function code at index 9 is included.
        short checksum = HexUtil.calculateChecksum(dataForChecksum);

        // 校验和
        buffer.putShort(checksum);

        byte[] finalData = buffer.array();
        Log.d("ProtocolHelper", LogHelper.formatWithPrefix(functionCode, "构建BLE音频控制请求包(0x0A02), 功能码: ", ": ").append(HexUtil.bytesToHex(finalData)).toString());

        String functionName = getBleAudioFunctionName(functionCode);
        // The label comes from getBleAudioFunctionName for the same code that was written into the
        // packet.
        addCommandToQueue(new BleCommand(0x0A02, StringConcat.concat("BLE音频控制: ", functionName), finalData));
    }

    public void sendGameMode(boolean enable) {
        BluetoothGattCharacteristic writeCharacteristic = App.getInstance().getWriteCharacteristic();
        if (writeCharacteristic == null) {
            Log.w("MainActivity", "蓝牙未连接，无法切换游戏模式");
            return;
        }

        // HexUtil.buildSimpleRequest takes only the command code and a sequence number, so the
        // packet carries no payload.
        byte[] bleData = HexUtil.buildSimpleRequest(0x0402, getSequenceNumber());
        addCommandToQueue(new BleCommand(0x0402, "游戏模式", bleData));
    }

    public void sendGetBatteryLevel() {
        BluetoothGattCharacteristic writeCharacteristic = App.getInstance().getWriteCharacteristic();
        if (writeCharacteristic == null) {
            Log.w("MainActivity", "蓝牙未连接，无法获取电量");
            return;
        }

        // 使用简单请求构建方法
        byte[] bleData = HexUtil.buildSimpleRequest(0x0101, getSequenceNumber());
        // The code passed to BleCommand matches the one inside the packet, so the queue entry and
        // the bytes stay consistent.
        addCommandToQueue(new BleCommand(0x0101, "获取电量", bleData));
    }

    public void sendGetDeviceName() {
        BluetoothGattCharacteristic writeCharacteristic = App.getInstance().getWriteCharacteristic();
        if (writeCharacteristic == null) {
            Log.w("MainActivity", "蓝牙未连接，无法获取设备名称");
            return;
        }

        // 使用简单请求构建方法
        byte[] bleData = HexUtil.buildSimpleRequest(0x0006, getSequenceNumber());
        addCommandToQueue(new BleCommand(0x0006, "获取设备名称", bleData));
    }

    public void sendGetProductInfo() {
        BluetoothGattCharacteristic writeCharacteristic = App.getInstance().getWriteCharacteristic();
        if (writeCharacteristic == null) {
            Log.w("MainActivity", "蓝牙未连接，无法获取产品信息");
            return;
        }

        // 使用简单请求构建方法
        byte[] bleData = HexUtil.buildSimpleRequest(0x0001, getSequenceNumber());
        addCommandToQueue(new BleCommand(0x0001, "获取产品信息", bleData));
    }

    public void sendGetProductModel() {
        BluetoothGattCharacteristic writeCharacteristic = App.getInstance().getWriteCharacteristic();
        // This guard and the one in sendGetVersionInfo return without a log line, so a request
        // dropped while disconnected leaves no trace.
        if (writeCharacteristic == null) return;

        byte[] bleData = HexUtil.buildSimpleRequest(0x0002, getSequenceNumber());
        addCommandToQueue(new BleCommand(0x0002, "获取产品型号", bleData));
    }

    public void sendGetVersionInfo() {
        BluetoothGattCharacteristic writeCharacteristic = App.getInstance().getWriteCharacteristic();
        if (writeCharacteristic == null) return;

        byte[] bleData = HexUtil.buildSimpleRequest(0x0003, getSequenceNumber());
        addCommandToQueue(new BleCommand(0x0003, "获取版本号", bleData));
    }

    public void sendGetWifiApPassword() {
        BluetoothGattCharacteristic writeCharacteristic = App.getInstance().getWriteCharacteristic();
        if (writeCharacteristic == null) {
            Log.w("MainActivity", "蓝牙未连接，无法获取AP密码");
            return;
        }

        byte[] bleData = HexUtil.buildSimpleRequest(0x090D, getSequenceNumber());
        addCommandToQueue(new BleCommand(0x090D, "获取AP密码", bleData));
    }

    public void sendGetWifiApSsid() {
        BluetoothGattCharacteristic writeCharacteristic = App.getInstance().getWriteCharacteristic();
        if (writeCharacteristic == null) {
            Log.w("MainActivity", "蓝牙未连接，无法获取AP SSID");
            return;
        }

        byte[] bleData = HexUtil.buildSimpleRequest(0x090C, getSequenceNumber());
        addCommandToQueue(new BleCommand(0x090C, "获取AP SSID", bleData));
    }

    public void sendNoiseControl(int mode) {
        BluetoothGattCharacteristic writeCharacteristic = App.getInstance().getWriteCharacteristic();
        if (writeCharacteristic == null) {
            Log.w("MainActivity", "蓝牙未连接，无法发送降噪控制");
            return;
        }

        // 构建mode数据
        byte[] modeData = new byte[1];
        // The cast keeps only the low eight bits of mode. For example, 258 is sent as 2 and -1 as
        // 0xFF.
        modeData[0] = (byte) mode;

        // 使用payload构建方法
        byte[] bleData = HexUtil.buildPayloadRequest(0x0202, getSequenceNumber(), modeData);
        // HexUtil.buildPayloadRequest wraps the one-byte modeData. The label records the mode
        // value as passed in, before the cast.
        addCommandToQueue(new BleCommand(0x0202, LogHelper.formatWithSuffix(mode, "降噪控制(mode=", ")"), bleData));
    }

    public void sendRealTimeVideoRequest() {
        BluetoothGattCharacteristic writeCharacteristic = App.getInstance().getWriteCharacteristic();
        if (writeCharacteristic == null) {
            Log.w("MainActivity", "蓝牙未连接，无法发送实时视频请求");
            return;
        }

        // 使用简单请求构建方法
        byte[] bleData = HexUtil.buildSimpleRequest(0x0908, getSequenceNumber());
        addCommandToQueue(new BleCommand(0x0908, "实时视频请求", bleData));
    }

    /**
     * Builds command 0x0902 with a variable-length payload holding the UTF-8 bytes of the
     * password. Null or empty input is rejected before any packet work.
     */
    public void sendSetWifiPassword(String password) {
        BluetoothGattCharacteristic writeCharacteristic = App.getInstance().getWriteCharacteristic();
        if (writeCharacteristic == null) {
            Log.w("MainActivity", "蓝牙未连接，无法设置WIFI密码");
            return;
        }

        if (password == null || password.isEmpty()) {
            Log.w("MainActivity", "密码不能为空");
            return;
        }

        // The sequence number is fetched before the build is attempted, so it is taken even if the
        // build below fails.
        int currentSeq = getSequenceNumber(); // 获取序列号
        byte[] finalData = null;

        // 验证密码有效性
        if (password.isEmpty()) {
            Log.e("ProtocolHelper", "设置WIFI密码失败：密码为空");
        } else {
            try {
                // The payload length is the UTF-8 byte count, not the character count. A character
                // outside ASCII adds two to four bytes.
                byte[] passwordBytes = password.getBytes("UTF-8");
                int passwordLength = passwordBytes.length;

                // 构建完整数据包
                int totalLength = 9 + passwordLength; // 固定部分(9字节) + 密码数据
                // For the 3-byte password "abc", totalLength is 9 + 3 = 12 and the buffer holds 14
                // bytes, two more for the checksum.
                ByteBuffer buffer = ByteBuffer.allocate(totalLength + 2); // 额外2字节存放校验和
                buffer.order(ByteOrder.LITTLE_ENDIAN);

                // 包头
                buffer.put((byte) 0xA5);

                // 长度 = 命令码(2) + 类型(1) + 序列号(1) + 数据长度(2) + 数据
                short bodyLength = (short) (passwordLength + 6);
                // The body is the 6 fixed bytes after the length field plus the payload. "abc"
                // gives 9, which is 14 minus the header, the length field and the checksum.
                buffer.putShort(bodyLength);

                // 命令码
                buffer.putShort((short) 0x0902);

                // 类型：请求
                buffer.put((byte) 1);

                // 序列号
                buffer.put((byte) currentSeq);

                // 数据长度
                buffer.putShort((short) passwordLength);

                // 写入密码数据
                buffer.put(passwordBytes);

                // 计算校验和（从0开始到校验和字段之前）
                byte[] dataForChecksum = new byte[totalLength];
                // The checksum covers all totalLength bytes, from the header through the last
                // password byte.
                System.arraycopy(buffer.array(), 0, dataForChecksum, 0, totalLength);
                short checksum = HexUtil.calculateChecksum(dataForChecksum);

                // 校验和
                buffer.putShort(checksum);

                // The buffer is completely filled at this point, so the array is exactly
                // totalLength + 2 bytes long.
                finalData = buffer.array();
                Log.d("ProtocolHelper", "构建设置WIFI密码请求包(0x0902), 密码长度: " + passwordLength);
            } catch (Exception e) {
                // Any exception while encoding or writing leaves finalData null, and the else
                // branch below then reports the failure instead of queuing anything.
                com.baidu.mapapi.map.f_2.t(e, new StringBuilder("构建设置WIFI密码请求包异常: "), "ProtocolHelper");
            }
        }

        // 使用完整的数据包
        if (finalData != null) {
            // The queued label contains the password text as given.
            addCommandToQueue(new BleCommand(0x0902, "设置WIFI密码: " + password, finalData));
        } else {
            Log.e("MainActivity", "构建密码数据包失败");
        }
    }

    /**
     * Same construction as the password request, but with command 0x0901 and the UTF-8 bytes of
     * the SSID as payload. "abc" again yields a 14-byte packet with body length 9.
     */
    public void sendSetWifiSsid(String ssid) {
        BluetoothGattCharacteristic writeCharacteristic = App.getInstance().getWriteCharacteristic();
        if (writeCharacteristic == null) {
            Log.w("MainActivity", "蓝牙未连接，无法设置WIFI SSID");
            return;
        }

        if (ssid == null || ssid.isEmpty()) {
            Log.w("MainActivity", "SSID不能为空");
            return;
        }

        int currentSeq = getSequenceNumber(); // 获取序列号
        byte[] finalData = null;

        // 验证SSID有效性
        if (ssid.isEmpty()) {
            Log.e("ProtocolHelper", "设置WIFI SSID失败：SSID为空");
        } else {
            try {
                // The SSID length field is the encoded byte count, so multi-byte characters are
                // counted by their UTF-8 size.
                byte[] ssidBytes = ssid.getBytes("UTF-8");
                int ssidLength = ssidBytes.length;

                // 构建完整数据包
                int totalLength = 9 + ssidLength; // 固定部分(9字节) + SSID数据
                ByteBuffer buffer = ByteBuffer.allocate(totalLength + 2); // 额外2字节存放校验和
                buffer.order(ByteOrder.LITTLE_ENDIAN);

                // 包头
                buffer.put((byte) 0xA5);

                // 长度 = 命令码(2) + 类型(1) + 序列号(1) + 数据长度(2) + 数据
                short bodyLength = (short) (ssidLength + 6);
                buffer.putShort(bodyLength);

                // 命令码
                buffer.putShort((short) 0x0901);

                // 类型：请求
                buffer.put((byte) 1);

                // 序列号
                buffer.put((byte) currentSeq);

                // 数据长度
                buffer.putShort((short) ssidLength);

                // 写入SSID数据
                buffer.put(ssidBytes);

                // 计算校验和（从0开始到校验和字段之前）
                byte[] dataForChecksum = new byte[totalLength];
                System.arraycopy(buffer.array(), 0, dataForChecksum, 0, totalLength);
                short checksum = HexUtil.calculateChecksum(dataForChecksum);

                // 校验和
                buffer.putShort(checksum);

                finalData = buffer.array();
                // Unlike the password request, this log line prints the SSID and the full packet
                // in hex.
                Log.d("ProtocolHelper", "构建设置WIFI SSID请求包(0x0901), SSID: " + ssid + ": " + HexUtil.bytesToHex(finalData));
            } catch (Exception e) {
                com.baidu.mapapi.map.f_2.t(e, new StringBuilder("构建设置WIFI SSID请求包异常: "), "ProtocolHelper");
            }
        }

        // 使用完整的数据包
        if (finalData != null) {
            // Only a fully built packet reaches the queue. A failed build falls to the error log
            // below.
            addCommandToQueue(new BleCommand(0x0901, "设置WIFI SSID: " + ssid, finalData));
        } else {
            Log.e("MainActivity", "构建SSID数据包失败");
        }
    }

    /**
     * Records the handle, marks the BLE file transfer active, then queues command 0x0C01. It does
     * not check the write characteristic first, so the state changes and the queuing happen
     * whether or not a link exists.
     */
    public void sendStartGetFile(byte fileHandle) {
        LogHelper.logFileHandle(fileHandle, "发送开始获取文件命令，文件句柄: ", "MainActivity");
        // The current handle is overwritten on every call, including with 0.
        mCurrentTransferFileHandle = fileHandle;
        if (fileHandle != 0) {
            mLastValidTransferFileHandle = fileHandle;
        }
        // The transfer is marked active before the request is queued, so the state is already set
        // when the command is queued.
        setBleFileTransferActive(true, "send_start_get_file");

        // 使用工具类构建文件句柄请求包
        byte[] data = HexUtil.buildFileRequest(fileHandle, getSequenceNumber());

        // HexUtil.buildFileRequest supplies the packet from the handle and a fresh sequence
        // number.
        addCommandToQueue(new BleCommand(0x0C01, "开始获取文件", data));
    }

    /**
     * Queues command 0x090A using the same 12-byte layout, with a data byte of 1 to start the
     * preview or 0 to end it.
     */
    public void sendVideoPreviewControl(boolean isStart) {
        BluetoothGattCharacteristic writeCharacteristic = App.getInstance().getWriteCharacteristic();
        if (writeCharacteristic == null) {
            Log.w("MainActivity", "蓝牙未连接，无法控制视频预览");
            return;
        }

        int seqNum = getSequenceNumber();

        // 构建0x090A命令包
        // 格式: 0xA5(1) + 长度(2) + 命令码(2) + 类型(1) + 序列号(1) + 数据长度(2) + 数据(1) + 校验和(2) = 12字节
        ByteBuffer buffer = ByteBuffer.allocate(12);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // 包头
        buffer.put((byte) 0xA5);

        // 长度 = 命令码(2) + 类型(1) + 序列号(1) + 数据长度(2) + 数据(1) = 7字节
        short bodyLength = 7;
        buffer.putShort(bodyLength);

        // 命令码
        buffer.putShort((short) 0x090A);

        // 类型：请求
        buffer.put((byte) 1);

        // 序列号
        buffer.put((byte) seqNum);

        // 数据长度
        buffer.putShort((short) 1);

        // 数据：01=开始，00=结束
        buffer.put((byte) (isStart ? 1 : 0));

        // 计算校验和（从0开始到校验和字段之前）
        byte[] dataForChecksum = new byte[10]; // 从位置0到位置9
        System.arraycopy(buffer.array(), 0, dataForChecksum, 0, 10);
        short checksum = HexUtil.calculateChecksum(dataForChecksum);

        // 校验和
        buffer.putShort(checksum);

        byte[] finalData = buffer.array();
        Log.d("ProtocolHelper", LogHelper.formatWithPrefix(isStart ? 1 : 0, "构建视频预览控制请求包(0x090A), 操作: ", ": ").append(HexUtil.bytesToHex(finalData)).toString());

        // The label reflects the same flag that chose the data byte.
        addCommandToQueue(new BleCommand(0x090A, (isStart ? "开始视频预览" : "结束视频预览"), finalData));
    }

    /**
     * Command 0x090B, 12 bytes, with a data byte of 1 to open the AP and 0 to close it. The
     * checksum covers bytes 0 to 9, as in the other fixed packets.
     */
    public void sendWifiApControl(boolean enable) {
        BluetoothGattCharacteristic writeCharacteristic = App.getInstance().getWriteCharacteristic();
        if (writeCharacteristic == null) {
            Log.w("MainActivity", "蓝牙未连接，无法控制WIFI AP");
            return;
        }

        int seqNum = getSequenceNumber();

        // 构建0x090B命令包
        // 格式: 0xA5(1) + 长度(2) + 命令码(2) + 类型(1) + 序列号(1) + 数据长度(2) + 数据(1) + 校验和(2) = 12字节
        ByteBuffer buffer = ByteBuffer.allocate(12);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // 包头
        buffer.put((byte) 0xA5);

        // 长度 = 命令码(2) + 类型(1) + 序列号(1) + 数据长度(2) + 数据(1) = 7字节
        short bodyLength = 7;
        buffer.putShort(bodyLength);

        // 命令码
        buffer.putShort((short) 0x090B);

        // 类型：请求
        buffer.put((byte) 1);

        // 序列号
        buffer.put((byte) seqNum);

        // 数据长度
        buffer.putShort((short) 1);

        // 数据：01=打开，00=关闭
        buffer.put((byte) (enable ? 1 : 0));

        // 计算校验和（从0开始到校验和字段之前）
        byte[] dataForChecksum = new byte[10]; // 从位置0到位置9
        System.arraycopy(buffer.array(), 0, dataForChecksum, 0, 10);
        short checksum = HexUtil.calculateChecksum(dataForChecksum);

        // 校验和
        buffer.putShort(checksum);

        byte[] finalData = buffer.array();
        // Logs the action and the complete packet in hex before it is queued.
        Log.d("ProtocolHelper", "构建WIFI AP控制请求包(0x090B), 操作: " + (enable ? "打开" : "关闭") + ": " + HexUtil.bytesToHex(finalData));

        // The queued label names the action, matching the data byte written above.
        addCommandToQueue(new BleCommand(0x090B, (enable ? "打开WIFI AP" : "关闭WIFI AP"), finalData));
    }

    /**
     * 设置需要恢复WiFi的标志
     * @param needRestore 是否需要恢复WiFi连接
     */
    public void setNeedRestoreWifi(boolean needRestore) {
        // This only stores the flag. Nothing in the methods here reads it back.
        this.mNeedRestoreWifi = needRestore;
        Log.d("MainActivity", "设置WiFi恢复标志: " + needRestore);
    }

    /**
     * 设置WiFi AP信息回调
     * @param callback 回调接口
     */
    public void setWifiApInfoCallback(ResultCallback callback) {
        this.mWifiApInfoCallback = callback;
        // The field is assigned before the dispatch call, so that call sees the new callback.
        dispatchWifiApInfoIfReady();
    }

    /**
     * 开始音频解码
     */
    public void startAudioDecoding() {
        // The flag is set before the stream is switched on, so it is already true when
        // setBleAudioStreamActive runs.
        isAudioDecodingActive = true;
        setBleAudioStreamActive(true, "start_decoding");
        Log.d("MainActivity", "开始音频解码，本地接收已开启");
        Log.d("MainActivity_DEBUG", "startAudioDecoding被调用！isAudioDecodingActive设置为" + isAudioDecodingActive);
    }

    public void startAudioRecordingFromVoice() {
        // Work is only posted while the activity is neither finishing nor destroyed. runOnUiThread
        // runs the action at once if already on the UI thread, and otherwise posts it.
        if (!isFinishing() && !isDestroyed()) {
            runOnUiThread(new MainActionRunnable(this, 28));
            return;
        }
        Log.w("MainActivity", "MainActivity已结束，忽略语音触发的录音请求");
    }

    /**
     * Returns the flow's own result on the main thread. From any other thread it returns true as
     * soon as the action is posted, so true there means accepted, not completed.
     */
    public boolean startTakePhotoFromVoice() {
        if (!isFinishing() && !isDestroyed()) {
            // 主线程直接执行，其他线程投递到主线程
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // On the main looper the flow runs synchronously with the source "voice" and false
                // as the second argument.
                return triggerTakePhotoWithVoiceWakeFlow("voice", false);
            }
            // commandHandler is bound to the main looper, so the action runs on the main thread
            // later, behind work already queued there.
            commandHandler.post(new MainActionRunnable(this, 29));
            return true;
        }
        Log.w("MainActivity", "MainActivity已结束，忽略语音触发的拍照请求");
        return false;
    }

    public void startVideoRecordingFromVoice() {
        if (!isFinishing() && !isDestroyed()) {
            // Uses the same lifecycle guard and runOnUiThread path as the voice-triggered
            // recording request.
            runOnUiThread(new MainActionRunnable(this, 16));
            return;
        }
        Log.w("MainActivity", "MainActivity已结束，忽略语音触发的实时录像请求");
    }

    /**
     * 停止音频解码
     */
    public void stopAudioDecoding() {
        // The flag is cleared before the stream is switched off, mirroring the order used in
        // startAudioDecoding.
        isAudioDecodingActive = false;
        setBleAudioStreamActive(false, "stop_decoding");
        Log.d("MainActivity", "停止音频解码，本地接收已关闭");
        Log.d("MainActivity_DEBUG", "stopAudioDecoding被调用！isAudioDecodingActive设置为" + isAudioDecodingActive);
    }

}
