/*
 * Serializes BLE commands through one static queue, so only one write is in flight at a time. Each
 * command builder checks the write characteristic, takes a sequence number from nextSequence,
 * builds a packet with HexUtil or by hand, and calls enqueue. enqueue filters commands during a
 * file import, inserts them at the front or the back, bumps CheckoutQueueManager's count and calls
 * sendNext when idle. sendNext takes one command, arms a fallback task and writes it. The queue
 * only advances when sendNext is called again, and recoverStuckSend resets a stalled 正在发送 flag.
 */
package com.pelverex.ai.service;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.pelverex.ai.AlbumActivity;

import app.audio.ui.FileFragment;
import com.pelverex.ai.LogHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

// 蓝牙 - 命令发送器基类，队列管理

public abstract class BleCommandSender implements BleCallback {

    private static final String TAG = "SendHelper";
    /**
     * Delay for the fallback task armed by each sendNext; each sendNext removes and re-posts it,
     * so only one is ever pending.
     */
    private static final long SEND_TIMEOUT_MS = 3000;

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final LinkedList<BleCommand> commandQueue = new LinkedList<>();
    /**
     * True from the moment sendNext takes a command until the queue drains, the connection check
     * fails, or recoverStuckSend runs; enqueue reads it to decide whether to start sending.
     */
    public static boolean 正在发送 = false;
    /**
     * Kept within 0..255 so that it fits the single sequence byte that sendStopUpload writes with
     * a (byte) cast.
     */
    public static int sequence = 0;
    public static long sendStartTime = 0;

    public static AlbumActivity activity;

    /** 当前正在发送的命令 */
    public static BleCommand currentCommand;

    /**
     * Posted by sendNext with a delay of SEND_TIMEOUT_MS and removed at the start of sendNext and
     * in recoverStuckSend.
     */
    public static final androidx.emoji2.text.SendTimeoutRunnable 发送超时兜底任务 = new androidx.emoji2.text.SendTimeoutRunnable(1);

    /** 返回当前序号，超过 255 后回到 0 */
    public static int nextSequence() {
        // Returns the value from before the increment, so a call while at 255 returns 255 and
        // leaves 0 for the next call.
        int current = sequence;
        if (++sequence > 255) {
            sequence = 0;
        }
        return current;
    }

    /**
     * Only checks that the write characteristic exists; sendNext checks the connection state again
     * before it actually writes.
     */
    public static boolean checkWriteReady() {
        if (App.getInstance().getWriteCharacteristic() == null) {
            if (activity != null) {
                Toast.makeText(activity, "蓝牙未连接", Toast.LENGTH_SHORT).show();
            }
            return false;
        }
        return true;
    }

    public static void sendNext() {
        // Cancels the previous command's fallback first, so it cannot fire while the next command
        // is being written.
        mainHandler.removeCallbacks(发送超时兜底任务);

        // An empty queue ends the sending state and resets CheckoutQueueManager, so its queue
        // count goes back to zero.
        if (commandQueue.isEmpty()) {
            正在发送 = false;
            currentCommand = null;
            Log.d(TAG, "命令队列为空，发送完成");
            // 队列完成，自动关闭指示器
            CheckoutQueueManager.getInstance().clearQueue();
            return;
        }

        正在发送 = true;
        // The command is removed before the connection check, so on failure it is dropped together
        // with the rest of the queue.
        BleCommand command = commandQueue.poll();
        currentCommand = command;

        BleConnectionManager connectionManager = App.getInstance().getBleConnectionManager();
        BluetoothGattCharacteristic writeCharacteristic = App.getInstance().getWriteCharacteristic();

        // If any part is missing or not ready, the whole queue is cleared instead of retried, and
        // no fallback is armed.
        if (connectionManager == null || !connectionManager.refreshConnectionState() || !connectionManager.isReady() || writeCharacteristic == null) {
            commandQueue.clear();
            正在发送 = false;
            currentCommand = null;
            if (activity != null) {
                Toast.makeText(activity, "蓝牙连接已断开", Toast.LENGTH_SHORT).show();
            }
            CheckoutQueueManager.getInstance().clearQueue();
            return;
        }

        // The start time is recorded and the fallback armed before the write, so the timer also
        // covers a write that never completes.
        sendStartTime = System.currentTimeMillis();
        mainHandler.postDelayed(发送超时兜底任务, SEND_TIMEOUT_MS);
        connectionManager.writeCharacteristic(writeCharacteristic, command.payload);
        Log.d(TAG, "发送队列中的命令: " + command.description + " -> " + HexUtil.toHexString(command.payload));
    }

    public static void deleteDeviceFile(String fileName) {
        if (!checkWriteReady()) return;
        // Blank or whitespace-only names are rejected; the name is sent as UTF-8 bytes in the
        // 0x0E02 payload.
        if (fileName == null || fileName.trim().isEmpty()) {
            Log.w(TAG, "删除设备文件失败：文件名为空");
            return;
        }
        byte[] nameBytes = fileName.getBytes(StandardCharsets.UTF_8);
        byte[] payload = HexUtil.buildWithPayload(0x0E02, nextSequence(), nameBytes);
        enqueue(new BleCommand(0x0E02, "删除设备文件: " + fileName, payload), false);
    }

    public static void queryWifiApi() {
        if (!checkWriteReady()) return;
        byte[] payload = HexUtil.buildSimpleCommand(0x090E, nextSequence());
        enqueue(new BleCommand(0x090E, "获取WiFi操作API", payload), false);
    }

    public static void startImageRecognition() {
        if (!checkWriteReady()) return;
        // 先设置图像识别图片获取方式
        if (checkWriteReady()) {
            // Two commands are queued at the back, each with its own sequence number: the mode
            // setting (0x0907, mode 1) goes first, then the capture (0x0906).
            byte[] setPayload = HexUtil.buildWithPayload(0x0907, nextSequence(), new byte[]{1});
            enqueue(new BleCommand(0x0907, "图像识别获取图片方式设置(方式=1)", setPayload), false);
        }
        // 再发送拍照命令
        byte[] payload = HexUtil.buildSimpleCommand(0x0906, nextSequence());
        enqueue(new BleCommand(0x0906, "图像识别拍照开始", payload), false);
    }

    public static void queryUnimportedCount() {
        // 文件传输进行中不发送获取未导入文件个数
        if (App.getInstance().isBleFileTransferInProgress()) {
            // While a file transfer is running, the query is skipped entirely rather than queued
            // for later.
            Log.d(TAG, "文件传输进行中，跳过获取未导入文件个数(0x0916)");
            return;
        }
        if (!checkWriteReady()) return;
        byte[] payload = HexUtil.buildSimpleCommand(0x0916, nextSequence());
        enqueue(new BleCommand(0x0916, "获取未导入文件个数", payload), false);
    }

    public static void sendCameraShutter() {
        if (!checkWriteReady()) return;
        byte[] payload = HexUtil.buildCameraCommand(nextSequence(), 8);
        if (payload != null) {
            // Put at the front, so it goes ahead of waiting commands but still after the one being
            // written; a null packet only shows a toast.
            enqueue(new BleCommand(0x0D01, "设备控制: 拍照", payload), true);
        } else {
            if (activity != null) Toast.makeText(activity, "构建拍照控制命令失败", Toast.LENGTH_SHORT).show();
        }
    }

    public static void enqueue(BleCommand command, boolean front) {
        // 导入进行中，只放行导入相关指令
        FileFragment fileFragment = App.getInstance().getActiveFileFragment();
        // While the active FileFragment's import runs, only codes accepted by isFileCommand pass;
        // the rest are logged, dropped and not counted.
        if (fileFragment != null && fileFragment.importInProgress) {
            if (!isFileCommand(command.code)) {
                Log.w(TAG, "导入进行中，忽略非导入指令: " + command.description + " (ID=0x" + String.format("%04X", command.code) + ")");
                return;
            }
        }
        if (front) {
            // Front insertion uses addFirst, so several priority commands added in a row are sent
            // newest-first.
            commandQueue.addFirst(command);
            Log.d(TAG, "添加优先命令到队首: " + command.description + " (ID=0x" + String.format("%04X", command.code) + ")");
        } else {
            commandQueue.add(command);
            Log.d(TAG, "添加命令到队列: " + command.description + " (ID=0x" + String.format("%04X", command.code) + ")");
        }

        // 队列状态管理器：命令加入队列
        CheckoutQueueManager queueManager = CheckoutQueueManager.getInstance();
        // Counted for every accepted command; the count is reset by clearQueue when sendNext finds
        // the queue empty or the connection lost.
        queueManager.count++;
        StringBuilder statusLog = new StringBuilder("命令添加到队列，当前队列大小: ");
        LogHelper.appendAndLog(queueManager.count, "QueueStatusManager", statusLog);
        Iterator iterator = ((HashSet) queueManager.payload).iterator();
        if (iterator.hasNext()) {
            throw LogHelper.unexpectedElement(iterator);
        }
        ((Handler) queueManager.target).post(new DialogDismissTask(queueManager, 0));

        // Starts sending only when idle; otherwise the command waits until a later sendNext call
        // reaches it.
        if (!正在发送) sendNext();
    }

    public static void sendStopUpload(byte 文件Handle) {
        if (!checkWriteReady()) return;
        int seq = nextSequence();
        // Layout, little-endian: header 0xA5, length 7, command 0x0C05, 0x01, sequence, data
        // length 1 and the handle make 10 bytes, then a 2-byte CRC gives 12. Length 7 is
        // 2+1+1+2+1, the bytes after the length field up to the handle.
        ByteBuffer buffer = ByteBuffer.allocate(12);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) 0xA5);
        buffer.putShort((short) 7); // len
        buffer.putShort((short) 0x0C05);
        buffer.put((byte) 0x01);
        buffer.put((byte) seq);
        buffer.putShort((short) 0x0001); // 数据长度1
        buffer.put(文件Handle); // 数据字节

        byte[] temp = new byte[10];
        System.arraycopy(buffer.array(), 0, temp, 0, 10);
        // The CRC is taken over a copy of only the first 10 bytes, because array() returns the
        // full 12-byte backing array whose last two bytes are still zero.
        short crc = HexUtil.crc16(temp);
        buffer.putShort(crc);

        byte[] payload = buffer.array();
        Log.d("ProtocolHelper", "构建终止上传请求包(0x0C05), 文件句柄=" + 文件Handle + ": " + HexUtil.toHexString(payload));
        enqueue(new BleCommand(0x0C05, "终止文件上传", payload), false);
    }

    public static void startFileFetch(byte 文件Handle) {
        if (!checkWriteReady()) return;
        byte[] payload = HexUtil.buildFetchCommand(文件Handle, nextSequence());
        enqueue(new BleCommand(0x0C01, "开始获取文件", payload), false);
    }

    /** 发送状态卡死时复位，并继续发送队列中剩余命令 */
    public static void recoverStuckSend(String reason) {
        // Does nothing when not sending. The command that was current is not sent again; sending
        // resumes with the next queued command, or the queue manager is reset if the queue is
        // empty.
        if (!正在发送) return;
        Log.w(TAG, "检测到发送状态卡死，执行自恢复: reason=" + reason + ", queueSize=" + commandQueue.size());
        mainHandler.removeCallbacks(发送超时兜底任务);
        正在发送 = false;
        currentCommand = null;
        // 队列完成时强制清零队列重置
        if (commandQueue.isEmpty()) {
            CheckoutQueueManager.getInstance().clearQueue();
        } else {
            sendNext();
        }
    }

    /** 判断是否为导入相关指令（导入进行中允许通过的指令白名单）*/
    public static boolean isFileCommand(int code) {
        // Whitelist that enqueue uses to decide which commands may still be queued while an import
        // is in progress.
        return code == 0x0C01   // 开始获取文件
            || code == 0x0C04
            || code == 0x0C05   // 终止文件上传
            || code == 0x0E02   // 删除设备文件
            || code == 0x0E03
            || code == 0x0911
            || code == 0x0909
            || code == 0x090B
            || code == 0x090C
            || code == 0x090D
            || code == 0x090E   // 获取WiFi操作API
            || code == 0x0916   // 获取未导入文件个数
            || code == 0x0906;  // 图像识别拍照开始
    }
}
