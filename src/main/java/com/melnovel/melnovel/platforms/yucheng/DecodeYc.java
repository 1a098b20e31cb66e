/*
 * Decodes notification frames from a connected band and turns them into listener callbacks and app
 * notifications. onReceive checks each frame's 4-byte header against the notification size and
 * joins split frames through the packet handler's raw buffer. It cancels the write queue's timeout
 * when a reply answers the pending command, then dispatches by frame type. Simple types go to
 * PacketHandler methods, while history (type 5) and collected-data (type 7) transfers are
 * assembled here across many notifications in the handler's shared lists and checked with CRC16
 * before acknowledgement frames are sent back. All decoding state lives in PacketHandler fields so
 * it survives between notifications, and each transfer's frames must arrive in order: start or
 * summary, then data blocks, then the closing frame. The class's own listener callbacks convert
 * finished results into NotifyResp events published through Notify.
 */
package com.melnovel.melnovel.platforms.yucheng;

import app.dispatch.TaskDispatcher;
import ecg.EcgDataParser;
import app.ecg.SendBean;
import util.EventHub;
import app.ble2.GattWriteQueue;
import app.callbacks.ValueMapper;
import text.TextTruncator;
import listener.RealEcgListener;
import listener.RealDataListener;
import listener.ResponseListener;
import device.DeviceConnection;
import device.data.PacketHandler;
import device.data.RecorderHolder;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import androidx.recyclerview.widget.TextHelpers;

import com.google.gson.Gson;
import com.melnovel.melnovel.Notify;
import com.melnovel.melnovel.Melnovel;
import com.melnovel.melnovel.core.enums.CmdType;
import com.melnovel.melnovel.core.enums.NotifyType;
import com.melnovel.melnovel.core.models.ErrorObj;
import com.melnovel.melnovel.core.models.NotifyResp;
import com.melnovel.melnovel.core.tools.CoreConfig;
import com.melnovel.melnovel.protocols.ble.BleDevice;
import com.yucheng.ycbtsdk.bean.AIDataBean;

import android.support.v4.media.session.b_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * One shared decoder that also implements the three listener interfaces, so parsed results handed
 * to it become NotifyResp events tagged with its device field.
 */
public class DecodeYc implements ResponseListener, RealEcgListener, RealDataListener {
    /**
     * Overwritten on every onReceive call and read by the notification callbacks, so with several
     * devices a result carries whichever device sent the latest notification.
     */
    public BleDevice device;

    public static final DecodeYc INSTANCE = new DecodeYc();

    /**
     * Private so that INSTANCE stays the only decoder, which makes the device field shared by
     * every connection.
     */
    private DecodeYc() {
    }

    /**
     * Treats the value as hundredths and formats two decimals: 3657 gives "36.57". String.format
     * uses the default locale, so the decimal mark can differ. A null argument throws on
     * intValue().
     */
    public static String formatTwo(Integer integer) {
        return String.format("%.2f", Double.valueOf(integer.intValue() / 100.0d));
    }

    /**
     * Command id of a frame is (type << 8) + key, and the declared length counts the 4 header
     * bytes and the 2 trailer bytes. Results reach the write queue's response listener or the
     * packet handler's dispatch and finish methods, which move the queue to its next command.
     */
    public final void onReceive(BleDevice bleDevice, BluetoothGattCharacteristic characteristic, byte[] data) {
        byte[] packet = data;
        this.device = bleDevice;
        // All decoder state comes from the dispatcher's current DeviceConnection. Its recorder's
        // packet handler holds buffers, counters and block lists. Its write queue holds the
        // pending command's timeout and the listener that receives results.
        TaskDispatcher dispatcher = TaskDispatcher.requireInstance();
        UUID uuid = characteristic.getUuid();
        RecorderHolder recorder = ((DeviceConnection) dispatcher.target).recorder;
        b_2.logDebug("onReceiveData:" + EventHub.toHex(data) + "    uuid:" + uuid);
        PacketHandler packetHandler = (PacketHandler) recorder.packetHandler;
        DeviceConnection deviceConnection = packetHandler.session;
        ResponseListener responseListener = ((GattWriteQueue) deviceConnection.recorder.writeQueue).responseListener;
        if (data == null) {
            return;
        }
        // True while a split frame is being joined; the header then sits in the buffered first
        // piece, not in this notification.
        boolean pending = packetHandler.sessionActive;
        int type;
        int key;
        int offset;
        int length;
        // Frame: type, key, 16-bit little-endian length, body, 2 trailing bytes
        if (!pending) {
            // Four header bytes plus two trailer bytes is the smallest possible frame, so anything
            // shorter is dropped.
            if (data.length < 6) {
                return;
            }
            type = data[0] & 0xff;
            key = data[1] & 0xff;
            // Little-endian: bytes 0x0A 0x00 give 10, bytes 0x00 0x01 give 256.
            length = (data[2] & 0xff) + ((data[3] & 0xff) << 8);
            offset = 4;
        } else {
            // Header fields stay zero here and are read from the joined buffer below.
            length = 0;
            offset = 0;
            key = 0;
            type = 0;
        }
        // A declared length that differs from the notification size means the frame is split,
        // padded or corrupt.
        if (length != data.length) {
            // Frame split over several notifications: join it with the buffered part
            if (!pending && data.length > length) {
                return;
            }
            packetHandler.sessionActive = true;
            b_2.logDebug("BLE datas == " + EventHub.toHex(data) + " 返回长度有问题：cmdlen = " + length + "byteLen == " + data.length);
            byte[] buffered = packetHandler.rawBuffer;
            // The first piece of a split frame is stored as is and decoded only once more bytes
            // arrive.
            if (buffered == null) {
                packetHandler.rawBuffer = data;
                return;
            }
            int joinedLength = buffered.length + data.length;
            byte[] joined = new byte[joinedLength];
            System.arraycopy(buffered, 0, joined, 0, buffered.length);
            System.arraycopy(data, 0, joined, packetHandler.rawBuffer.length, data.length);
            b_2.logDebug("BLE datas == " + EventHub.toHex(joined));
            // Fewer than four joined bytes cannot hold the header yet, so the buffer keeps
            // growing.
            if (joinedLength < 4) {
                packetHandler.rawBuffer = joined;
                return;
            }
            type = joined[0] & 0xff;
            key = joined[1] & 0xff;
            length = (joined[2] & 0xff) + ((joined[3] & 0xff) << 8);
            // Joined bytes exactly match the declared length, so the join ends and the joined
            // frame is decoded.
            if (length == joinedLength) {
                packetHandler.sessionActive = false;
                packetHandler.rawBuffer = null;
                packet = joined;
            } else {
                // A declared length longer than the joined bytes keeps the joined bytes buffered
                // and waits for the next piece without decoding anything.
                if (length > joinedLength) {
                    packetHandler.rawBuffer = joined;
                    return;
                }
                // Otherwise the join ends and decoding continues with the joined bytes; bytes
                // past the declared length are ignored.
                packetHandler.rawBuffer = null;
                packetHandler.sessionActive = false;
                packet = joined;
            }
            offset = 4;
        }
        // Guards the body copy and trailer reads: length must cover header and trailer and fit
        // inside packet.
        if (length < 6 || length > packet.length) {
            return;
        }
        byte crcLow = packet[length - 2];
        byte crcHigh = packet[length - 1];
        // A frame of length 8 has a 2-byte body at offsets 4 and 5, with the trailer at offsets 6
        // and 7.
        int bodyLength = length - 6;
        byte[] body = new byte[bodyLength];
        System.arraycopy(packet, offset, body, 0, bodyLength);
        SendBean currentSendBean = deviceConnection.currentSendBean();
        // Matches the reply to the pending command, e.g. type 7 key 32 gives 1824; a match stops
        // the resend timer and clears the resend count.
        if (currentSendBean != null && currentSendBean.command == (type << 8) + key) {
            GattWriteQueue gattQueue = (GattWriteQueue) packetHandler.session.recorder.writeQueue;
            gattQueue.handler.removeCallbacks(gattQueue.timeoutTask);
            gattQueue.retryCount = 0;
        }
        // A one-byte body with high nibble 0xF is a status reply, except for type 3, whose
        // single-byte bodies are forwarded as data.
        if (3 != type && bodyLength == 1) {
            byte status = body[0];
            // Codes 240 to 250 get no message, leave str null, and fall through to normal dispatch
            // by type.
            if ((status & 0xf0) == 240) {
                int code = status & 0xff;
                String str = null;
                if (code == 251) {
                    str = "不支持的Command ID";
                } else if (code == 252) {
                    str = "不支持的Key";
                } else if (code == 253) {
                    str = "Length错误";
                } else if (code == 254) {
                    str = "Data错误";
                } else if (code == 255) {
                    str = "CRC16校验错误";
                }
                if (str != null) {
                    b_2.logDebug(str);
                    b_2.logDebug("isError--" + ((int) body[0]));
                    // Types 4 and 6 log the error but do not complete the pending command; every
                    // known error code returns here without dispatching.
                    if (type != 4 && type != 6) {
                        GattWriteQueue gattQueue = (GattWriteQueue) packetHandler.session.recorder.writeQueue;
                        gattQueue.handler.removeCallbacks(gattQueue.timeoutTask);
                        gattQueue.retryCount = 0;
                        packetHandler.dispatchDataResponse(body[0], null);
                        packetHandler.finishCommand();
                    }
                    return;
                }
            }
        }
        // Shared list that persists across notifications; a transfer appends blocks to it, and the
        // start frame or summary of each new transfer clears it.
        ArrayList blocks = packetHandler.logEntries;
        switch (type) {
            case 1:
                packetHandler.handleCommandReply(key, responseListener, body);
                break;
            case 2:
                packetHandler.parseDataPacket(key, bodyLength, body, responseListener);
                break;
            case 3:
                packetHandler.forwardRawResponse(key, responseListener, body);
                break;
            case 4:
                packetHandler.sendControlCommand(key, body);
                break;
            // Type 5 history transfers use a start key, a run of data keys, then key 128 as the
            // closing frame with count and CRC.
            case 5:
                switch (key) {
                    case 2:
                    case 4:
                    case 6:
                    case 8:
                    case 9:
                    case 26:
                    case 28:
                    case 30:
                    case 32:
                    case 41:
                    case 43:
                    case 45:
                    case 47:
                    case 51:
                    case 53:
                    case 55:
                    case 57:
                        // Start of a history transfer
                        if (bodyLength > 9) {
                            int historyCount = (body[0] & 0xFF) + ((body[1] & 0xFF) << 8);
                            int packetCount = (body[2] & 0xFF) + ((body[3] & 0xFF) << 8) + ((body[4] & 0xFF) << 16) + ((body[5] & 0xFF) << 24);
                            int byteCount = (body[6] & 0xFF) + ((body[7] & 0xFF) << 8) + ((body[8] & 0xFF) << 16) + ((body[9] & 0xFF) << 24);
                            b_2.logDebug(TextHelpers.f(historyCount, packetCount, "历史条数 ", " 总包数: ", " 总字节数据 ").append(byteCount).toString());
                        } else {
                            // A short start body means there is no history: the listener gets a
                            // null result and the command completes.
                            if (responseListener != null) {
                                try {
                                    responseListener.onDataResponse(0, 0.0f, null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            packetHandler.finishCommand();
                        }
                        // The start key is stored first so the closing frame knows which history
                        // type to parse; the closing frame needs this Integer at index 0.
                        blocks.clear();
                        blocks.add(Integer.valueOf(key));
                        break;
                    case 17:
                    case 19:
                    case 21:
                    case 23:
                    case 24:
                    case 34:
                    case 36:
                    case 38:
                    case 40:
                    case 42:
                    case 44:
                    case 46:
                    case 48:
                    case 49:
                    case 52:
                    case 54:
                    case 56:
                    case 58:
                        // Each data block is stored whole, in arrival order, after the start key.
                        blocks.add(body);
                        break;
                    case 128: {
                        // End of a history transfer: join the blocks and check the CRC16
                        if (bodyLength < 6 || blocks.isEmpty() || !(blocks.get(0) instanceof Integer)) {
                            break;
                        }
                        // Closing body: packet count, byte count and CRC16, each 16-bit
                        // little-endian, so byteCount is at most 65535.
                        int packetCount = (body[0] & 0xFF) + ((body[1] & 0xFF) << 8);
                        int byteCount = (body[2] & 0xFF) + ((body[3] & 0xFF) << 8);
                        int checksum = (body[4] & 0xFF) + ((0xFF & body[5]) << 8);
                        byte[] history = new byte[byteCount];
                        int historyType = (Integer) blocks.get(0);
                        int received = 0;
                        for (int index = 1; index < blocks.size(); index++) {
                            byte[] block = (byte[]) blocks.get(index);
                            // A block that would overflow the announced byte count stops the join,
                            // and later blocks are skipped too.
                            if (block.length > byteCount - received) {
                                break;
                            }
                            System.arraycopy(block, 0, history, received, block.length);
                            received += block.length;
                        }
                        // The CRC covers only the bytes actually copied, so a short transfer is
                        // checked over fewer bytes than the buffer holds and normally fails.
                        int crc16 = EventHub.crc16(received, history);
                        StringBuilder builder = TextHelpers.f(packetCount, byteCount, "历史包数 ", " 字节数据: ", " 校验码 ");
                        TextHelpers.h(checksum, crc16, " 计算出的Crc16 ", " 接收到的长度 ", builder);
                        b_2.logDebug(builder.append(received).toString());
                        if (crc16 == checksum) {
                            // Command 1408 is (5 << 8) + 128, the acknowledgement of the closing
                            // frame; status 0 accepts the transfer.
                            packetHandler.sendPacket(1408, new byte[]{0});
                            HashMap parsed = EcgDataParser.parseBlock(historyType, history);
                            if (responseListener != null) {
                                try {
                                    responseListener.onDataResponse(0, 0.0f, parsed);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            packetHandler.finishCommand();
                            break;
                        }
                        // Status 4 tells the device the CRC did not match; the listener gets a
                        // null result and the command still completes.
                        packetHandler.sendPacket(1408, new byte[]{4});
                        if (responseListener != null) {
                            try {
                                responseListener.onDataResponse(0, 0.0f, null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        packetHandler.finishCommand();
                        break;
                    }
                    case 64:
                    case 65:
                    case 66:
                    case 67:
                    case 68:
                    case 69:
                    case 70:
                    case 71:
                    case 72:
                    case 73:
                    case 74:
                    case 75:
                    case 76:
                    case 77:
                    case 78:
                    case 79:
                    case 80:
                    case 81:
                        // Keys 64 to 81 are treated as simple confirmations: null result, then the
                        // command completes.
                        if (responseListener != null) {
                            try {
                                responseListener.onDataResponse(0, 0.0f, null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        packetHandler.finishCommand();
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                packetHandler.parseHealthPacket(key, responseListener, body);
                break;
            case 7: {
                // Holds type 1/2 collected-data groups that arrive near the end of a transfer, so
                // they can be delivered together when it finishes.
                ArrayList lastBlocks = packetHandler.eventList;
                switch (key) {
                    case 0: {
                        // Key 0 body: collect type, then a 16-bit little-endian record count.
                        if (bodyLength < 3) {
                            break;
                        }
                        int collectType = body[0] & 0xFF;
                        int count = (body[1] & 0xFF) + ((0xFF & body[2]) << 8);
                        b_2.logDebug("类型 " + collectType + " 数目 " + count);
                        if (count <= 0) {
                            if (responseListener != null) {
                                try {
                                    responseListener.onDataResponse(0, 0.0f, null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            packetHandler.finishCommand();
                            break;
                        }
                        // A new summary sync starts: both lists are cleared, the count is kept in
                        // the current SendBean's timestamp field, and the bean is rewritten to
                        // request summary 0 through command 1793, which is (7 << 8) + 1.
                        blocks.clear();
                        lastBlocks.clear();
                        SendBean sendBean = deviceConnection.currentSendBean();
                        sendBean.timestamp = count;
                        sendBean.setPayload(1793, new byte[]{(byte) collectType, 0, 0, 0});
                        packetHandler.sendPending();
                        break;
                    }
                    case 1: {
                        // Key 1 answers one summary request. The map values are cast directly, so
                        // a missing key throws.
                        HashMap summary = EcgDataParser.parseSummary(body);
                        int serialNumber = (Integer) summary.get("collectSN");
                        Integer collectType = (Integer) summary.get("collectType");
                        int collectTypeValue = collectType;
                        long totalLength = (Long) summary.get("collectTotalLen");
                        if (deviceConnection.currentSendBean() == null) {
                            b_2.logDebug("同步数据出错");
                            break;
                        }
                        SendBean sendBean = deviceConnection.currentSendBean();
                        sendBean.maxRetries = (Integer) summary.get("collectDigits");
                        // A zero total length reports code -1 and completes the command.
                        if (totalLength == 0L) {
                            b_2.logDebug("无同步数据");
                            responseListener.onDataResponse(-1, 0.0f, null);
                            packetHandler.finishCommand();
                            break;
                        }
                        int groupType = sendBean.groupType;
                        // For group types other than 4, 6 and 13, the summary only resets the
                        // lists and stores its total length as the expected size for the data
                        // phase.
                        if (groupType != 4 && groupType != 6 && groupType != 13) {
                            b_2.logDebug("mBlockArray.clear()  tCollectTotalLen=" + totalLength);
                            blocks.clear();
                            lastBlocks.clear();
                            sendBean.timestamp = totalLength;
                            break;
                        }
                        if (totalLength > 0L) {
                            blocks.add(summary);
                        }
                        boolean stopRequested = deviceConnection.isStopRequested();
                        // With a count of 3 from key 0, serials 0, 1 and 2 are requested, and
                        // serial 2 (>= 3 - 1) completes the sync; a stop request ends it early
                        // with the summaries gathered so far.
                        if (serialNumber >= sendBean.timestamp - 1L || stopRequested) {
                            b_2.logDebug("类型 " + collectTypeValue + " 概要信息同步完成");
                            if (responseListener != null) {
                                HashMap result = new HashMap<>();
                                // The result goes to the listener under data type 1792, which is
                                // type 7 key 0, together with the list of summaries.
                                TextHelpers.i(0, result, "code", 1792, "dataType");
                                result.put("collectType", collectType);
                                result.put("data", blocks);
                                responseListener.onDataResponse(0, 0.0f, result);
                            }
                            packetHandler.finishCommand();
                            break;
                        }
                        b_2.logDebug(TextTruncator.buildWithNumber(serialNumber, "tSN=", " tTopEle.groupSize=").append(sendBean.timestamp).toString());
                        // The next serial goes little-endian into bytes 1 and 2: serial 5 becomes
                        // 6, sent as {type, 6, 0, 0}.
                        int nextSerial = serialNumber + 1;
                        sendBean.setPayload(1793,
                                new byte[]{(byte) collectTypeValue, (byte) (nextSerial & 0xff), (byte) (nextSerial >> 8 & 0xff), 0});
                        packetHandler.sendPending();
                        break;
                    }
                    case 2: {
                        HashMap parseSummary = EcgDataParser.parseSummary(body);
                        long longValue = (Long) parseSummary.get("collectTotalLen");
                        b_2.logDebug("GetWithTimestamp " + parseSummary);
                        // Key 2 starts a collected-data transfer. collectDigits goes into
                        // maxRetries and the byte total into timestamp, which later checks compare
                        // against.
                        packetHandler.sequenceNumber = 0;
                        if (longValue == 0L) {
                            if (responseListener != null) {
                                try {
                                    responseListener.onDataResponse(1, 0.0f, null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            packetHandler.finishCommand();
                        } else {
                            SendBean sendBean = deviceConnection.currentSendBean();
                            sendBean.maxRetries = (Integer) parseSummary.get("collectDigits");
                            sendBean.timestamp = longValue;
                        }
                        blocks.clear();
                        lastBlocks.clear();
                        // Resets progress state for key 32. lastTimestamp holds confirmed bytes.
                        // retryCount holds the CRC seed, with -1 meaning start fresh. packetLength
                        // holds the last block serial. state counts consecutive CRC failures.
                        packetHandler.lastTimestamp = 0L;
                        packetHandler.retryCount = -1;
                        packetHandler.packetLength = -1;
                        packetHandler.state = 0;
                        break;
                    }
                    case 5: {
                        // Keys 5 and 6 are single-reply queries: parse, dispatch, complete.
                        HashMap parseCollectInfo = EcgDataParser.parseCollectInfo(body);
                        packetHandler.dispatchDataResponse(0, parseCollectInfo);
                        packetHandler.finishCommand();
                        break;
                    }
                    case 6: {
                        HashMap parseSyncInfo = EcgDataParser.parseSyncInfo(body);
                        packetHandler.dispatchDataResponse(0, parseSyncInfo);
                        packetHandler.finishCommand();
                        break;
                    }
                    case 7: {
                        // Key 7 announces a file size. Zero completes at once with code 1, but the
                        // fields below are still reset.
                        int totalSize = (Integer) EcgDataParser.parseTotalSize(body).get("total_size");
                        if (totalSize == 0) {
                            packetHandler.dispatchDataResponse(1, EcgDataParser.parseTotalSize(body));
                            packetHandler.finishCommand();
                        }
                        // The announced size is kept in timeout and must equal the size in the key
                        // 39 closing frame before the file is delivered.
                        packetHandler.timeout = totalSize;
                        packetHandler.sequenceNumber = 0;
                        blocks.clear();
                        lastBlocks.clear();
                        break;
                    }
                    case 16: {
                        if (bodyLength < 2) {
                            break;
                        }
                        // Body byte 1 is a block serial; only the immediately preceding serial is
                        // compared, so an older repeat is still appended.
                        int serial = body[1] & 0xFF;
                        if (packetHandler.packetLength == serial) {
                            b_2.logDebug("出现相同的包序号，已排除");
                            break;
                        }
                        // length - 8 is the body minus its two leading bytes: a 110-byte frame
                        // yields a 102-byte part.
                        byte[] part = new byte[length - 8];
                        System.arraycopy(body, 2, part, 0, part.length);
                        packetHandler.packetLength = serial;
                        blocks.add(part);
                        // Counts blocks in the current group so a rejected group can be removed
                        // from the end of the list.
                        packetHandler.sequenceNumber++;
                        StringBuilder builder = TextTruncator.buildWithNumber(serial, "包序号 ", " Blcok帧数 ");
                        builder.append(packetHandler.sequenceNumber);
                        b_2.logDebug(builder.toString());
                        break;
                    }
                    case 23:
                        // Key 23 file frames are stored whole and joined at key 39.
                        blocks.add(body);
                        packetHandler.sequenceNumber++;
                        b_2.logDebug("File帧数：" + packetHandler.sequenceNumber + " " + blocks.size() + " " + body);
                        break;
                    case 32: {
                        // A body under 3 bytes is the device's reply to a stop. The queue is put
                        // in natural element order and its front frame is sent.
                        if (bodyLength < 3) {
                            b_2.logDebug("设备侧回复 停止ECGPPG历史数据");
                            deviceConnection.currentSendBean().offset = 0;
                            GattWriteQueue gattQueue = (GattWriteQueue) deviceConnection.recorder.writeQueue;
                            b_2.logDebug("stop 排序前 " + gattQueue.queue);
                            Collections.sort(gattQueue.queue);
                            b_2.logDebug("stop 排序后 " + gattQueue.queue);
                            gattQueue.sendFrontFrame();
                            break;
                        }
                        if (bodyLength < 9) {
                            break;
                        }
                        int collectType = body[0] & 0xFF;
                        byte reserved1 = body[1];
                        byte reserved2 = body[2];
                        // Bytes 3 to 6 are the cumulative uploaded byte count, little-endian.
                        // Bytes 7 and 8 are the CRC16, low byte first.
                        int uploadedLength = (body[3] & 0xFF) + ((body[4] & 0xFF) << 8) + ((body[5] & 0xFF) << 16) + ((body[6] & 0xFF) << 24);
                        int receivedCrc = ((body[8] & 0xFF) << 8) + (body[7] & 0xFF);
                        SendBean sendBean = deviceConnection.currentSendBean();
                        if (sendBean == null) {
                            if (responseListener != null) {
                                responseListener.onDataResponse(-1, 0.0f, null);
                            }
                            break;
                        }
                        // A negative count, such as one with the top bit set, or a count beyond
                        // the announced total is ignored with no acknowledgement.
                        if (uploadedLength < 0 || uploadedLength > sendBean.timestamp) {
                            break;
                        }
                        b_2.logDebug(TextHelpers.f(collectType, uploadedLength, "类型 ", " 已上传字节数 ", " 总字节数 ")
                                .append(sendBean.timestamp).append(" CRC16 ").append(receivedCrc).toString());
                        byte[] collected = new byte[uploadedLength];
                        int ackCode;
                        // Types other than 1 and 2 keep every block since the transfer began and
                        // check all uploaded bytes at once.
                        if (collectType != 2 && collectType != 1) {
                            try {
                                b_2.logDebug("已接收包数 " + blocks.size());
                                ackCode = 0;
                                int copied = 0;
                                // An overflowing block sets code 2 but the loop continues, so
                                // smaller later blocks are still copied.
                                for (int index = 0; index < blocks.size(); index++) {
                                    byte[] block = (byte[]) blocks.get(index);
                                    if (uploadedLength < block.length + copied) {
                                        ackCode = 2;
                                    } else {
                                        System.arraycopy(block, 0, collected, copied, block.length);
                                        copied += block.length;
                                    }
                                }
                            } catch (Exception e) {
                                b_2.logDebug("Exception " + e.toString());
                                ackCode = 2;
                            }
                            if (ackCode == 0) {
                                int crc16 = EventHub.crc16(uploadedLength, collected);
                                if (crc16 == receivedCrc) {
                                    ackCode = 0;
                                } else {
                                    ackCode = 3;
                                }
                                b_2.logDebug("计算出CRC16 " + crc16 + " tAckCode " + ackCode);
                            }
                            // A pending stop request overrides the result with code 4, which tells
                            // the device to stop.
                            if (deviceConnection.isStopRequested()) {
                                ackCode = 4;
                            }
                            // Command 1824 is (7 << 8) + 32; the body repeats the collect type,
                            // followed by the code: 0 accepted, 2 size error, 3 CRC error, 4 stop.
                            packetHandler.sendPacket(1824, new byte[]{body[0], (byte) ackCode});
                        } else {
                            // Types 1 and 2 check only the blocks received since the last accepted
                            // group, continuing the CRC from the previous group.
                            long uploaded = uploadedLength;
                            // True when at most 3480 bytes remain; such groups are held back
                            // instead of being reported as progress.
                            boolean nearEnd = sendBean.timestamp - uploaded <= 3480L;
                            try {
                                // Bytes this group should hold: 20000 uploaded after 16520
                                // confirmed means 3480 expected.
                                int expected = (int) (uploaded - packetHandler.lastTimestamp);
                                int blockBytes = 0;
                                for (int index = 0; index < blocks.size(); index++) {
                                    blockBytes += ((byte[]) blocks.get(index)).length;
                                }
                                byte[] blockData = new byte[blockBytes];
                                int copied = 0;
                                ackCode = 0;
                                for (int index = 0; index < blocks.size(); index++) {
                                    byte[] block = (byte[]) blocks.get(index);
                                    // A block that would exceed the expected bytes is skipped and
                                    // the group is marked as a size error.
                                    if (expected >= block.length + copied) {
                                        System.arraycopy(block, 0, blockData, copied, block.length);
                                        copied += block.length;
                                    } else {
                                        b_2.logDebug("tAckCode = 2  数据字节数有误");
                                        ackCode = 2;
                                    }
                                }
                                if (ackCode == 0) {
                                    // CRC16 continued from the value of the last accepted block
                                    int previousCrc = packetHandler.retryCount;
                                    short crc = (short) (previousCrc == -1 ? 65535 : previousCrc);
                                    for (int index = 0; index < blockBytes; index++) {
                                        // Byte-at-a-time CRC-16 with polynomial 0x1021 (CCITT
                                        // form), done in short arithmetic and masked back to 16
                                        // bits for the comparison.
                                        short swapped = (short) ((short) (crc << 8 & 0xff00 | crc >> 8 & 0xff) ^ blockData[index] & 0xff);
                                        short shifted = (short) (swapped ^ (short) (byte) ((swapped & 0xff) >> 4));
                                        short mixed = (short) (shifted ^ shifted << 12);
                                        crc = (short) (mixed ^ (mixed & 0xff) << 5);
                                    }
                                    // On a match the device's CRC becomes the seed for the next
                                    // group and the confirmed byte count moves forward.
                                    if ((crc & 0xffff) == receivedCrc) {
                                        packetHandler.retryCount = receivedCrc;
                                        packetHandler.lastTimestamp = uploaded;
                                        ackCode = 0;
                                    } else {
                                        ackCode = 3;
                                    }
                                    b_2.logDebug("计算出CRC16 " + packetHandler.retryCount + " tAckCode " + ackCode);
                                }
                                if (ackCode != 0) {
                                    // state counts consecutive failed groups; the fifth failure
                                    // aborts with code 4 and reports failure code 1.
                                    packetHandler.state++;
                                    b_2.logDebug("crcFailCount=" + packetHandler.state);
                                    if (packetHandler.state >= 5) {
                                        packetHandler.sendPacket(1824, new byte[]{body[0], (byte) 4});
                                        if (responseListener != null) {
                                            HashMap failure = new HashMap<>();
                                            failure.put("code", 1);
                                            responseListener.onDataResponse(-1, 0.0f, failure);
                                            packetHandler.finishCommand();
                                        }
                                        packetHandler.state = 0;
                                        ackCode = 4;
                                    } else {
                                        packetHandler.sendPacket(1824, new byte[]{body[0], (byte) ackCode});
                                    }
                                } else {
                                    // Success clears the failure count and acknowledges before the
                                    // data is reported.
                                    packetHandler.state = 0;
                                    packetHandler.sendPacket(1824, new byte[]{body[0], (byte) ackCode});
                                    HashMap progressData = new HashMap<>();
                                    // Fraction of confirmed bytes: 6960 of 34800 gives 0.2.
                                    float progress = (float) packetHandler.lastTimestamp / sendBean.timestamp;
                                    progressData.put("progress", progress);
                                    progressData.put("data", blockData);
                                    b_2.logDebug("同步数据进度:" + progress);
                                    if (responseListener != null) {
                                        // When all bytes are confirmed, the held-back groups plus
                                        // this group are joined into one array and delivered with
                                        // code 0.
                                        if (sendBean.timestamp == packetHandler.lastTimestamp) {
                                            progressData.put("code", 0);
                                            lastBlocks.addAll(blocks);
                                            b_2.logDebug("mLastBlockArray.size=" + lastBlocks.size());
                                            byte[] allData;
                                            try {
                                                int totalBytes = 0;
                                                for (int index = 0; index < lastBlocks.size(); index++) {
                                                    totalBytes += ((byte[]) lastBlocks.get(index)).length;
                                                }
                                                allData = new byte[totalBytes];
                                                int position = 0;
                                                for (int index = 0; index < lastBlocks.size(); index++) {
                                                    byte[] block = (byte[]) lastBlocks.get(index);
                                                    System.arraycopy(block, 0, allData, position, block.length);
                                                    position += block.length;
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                allData = null;
                                            }
                                            if (allData != null) {
                                                progressData.put("data", allData);
                                                responseListener.onDataResponse(0, 0.0f, progressData);
                                                packetHandler.finishCommand();
                                            } else {
                                                ackCode = 2;
                                            }
                                        } else if (nearEnd) {
                                            // Near the end, the group is kept for the final
                                            // delivery rather than sent as progress.
                                            lastBlocks.addAll(blocks);
                                            b_2.logDebug("mLastBlockArray.size=" + lastBlocks.size());
                                        } else {
                                            // Earlier groups are reported one by one as progress
                                            // with their own bytes.
                                            responseListener.onDataResponse(0, 0.0f, progressData);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                b_2.logDebug(e.getMessage());
                                e.printStackTrace();
                                packetHandler.sendPacket(1824, new byte[]{body[0], (byte) 4});
                                ackCode = 4;
                            }
                            // The group's blocks have been consumed, so the list and the per-group
                            // count start empty for the next group.
                            blocks.clear();
                            packetHandler.sequenceNumber = 0;
                        }
                        // Reached for types other than 1 and 2, or for types 1 and 2 after a
                        // failure; successful type 1/2 groups were already handled above.
                        if (ackCode != 0 || collectType != 2 && collectType != 1) {
                            // The transfer is complete only when the acknowledged count equals the
                            // announced total; the result is tagged with data type 1794, which is
                            // (7 << 8) + 2.
                            if (ackCode == 0 && sendBean.timestamp == uploadedLength) {
                                HashMap result = new HashMap<>();
                                TextHelpers.i(0, result, "code", collectType, "collectType");
                                TextHelpers.i(sendBean.maxRetries, result, "collectDigits", 1794, "dataType");
                                // Collect type 0 and sample widths of 24, 32 or 48 return the raw
                                // bytes; other cases are reshaped below.
                                if (collectType != 0) {
                                    int digits = sendBean.maxRetries;
                                    if (digits != 24 && digits != 32 && digits != 48) {
                                        if (collectType == 8) {
                                            Log.e("TAG", "tCollectType:::::" + new Gson().toJson(collected));
                                            // Nine bytes give 3 values: values has 3 entries,
                                            // evenValues 2 (indexes 0 and 2) and oddValues 1
                                            // (index 1).
                                            int[] values = new int[(uploadedLength / 3)];
                                            int[] oddValues = new int[((uploadedLength / 3) / 2)];
                                            int[] evenValues = new int[((uploadedLength / 3) + 1) / 2];
                                            int valueIndex = 0;
                                            // Trailing bytes that do not fill a full 3-byte value
                                            // are ignored.
                                            for (int position = 0; position + 2 < uploadedLength; position += 3) {
                                                int value = (collected[position] & 0xFF) + ((collected[position + 1] & 0xFF) << 8) + ((collected[position + 2] & 0xFF) << 16);
                                                values[valueIndex] = value;
                                                if (valueIndex % 2 == 0) {
                                                    evenValues[valueIndex / 2] = value;
                                                } else {
                                                    oddValues[valueIndex / 2] = value;
                                                }
                                                valueIndex++;
                                            }
                                            result.put("data", values);
                                            result.put("tData", evenValues);
                                            result.put("hData", oddValues);
                                        } else {
                                            // Widen 16-bit samples to sign-extended 24-bit samples
                                            int sampleCount = uploadedLength / 2;
                                            byte[] widened = new byte[(sampleCount * 3)];
                                            // Sample bytes 0x34 0x92 become 0x34 0x92 0xFF because
                                            // bit 7 of the high byte is set; 0x34 0x12 become 0x34
                                            // 0x12 0x00.
                                            for (int sample = 0; sample < sampleCount; sample++) {
                                                widened[sample * 3] = collected[sample * 2];
                                                widened[(sample * 3) + 1] = collected[(sample * 2) + 1];
                                                if ((collected[(sample * 2) + 1] & 0x80) == 0) {
                                                    widened[(sample * 3) + 2] = 0;
                                                } else {
                                                    widened[(sample * 3) + 2] = -1;
                                                }
                                            }
                                            result.put("data", widened);
                                        }
                                    } else {
                                        result.put("data", collected);
                                    }
                                } else {
                                    result.put("data", collected);
                                }
                                if (responseListener != null) {
                                    try {
                                        responseListener.onDataResponse(0, 0.0f, result);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                packetHandler.finishCommand();
                            } else if (ackCode > 0) {
                                b_2.logDebug("移除本Block错误的数据前 " + blocks.size());
                                for (int index = 0; index < packetHandler.sequenceNumber; index++) {
                                    blocks.remove(blocks.size() - 1);
                                }
                                b_2.logDebug("移除本Block错误的数据后 " + blocks.size());
                            }
                        }
                        packetHandler.sequenceNumber = 0;
                        break;
                    }
                    case 39: {
                        // Key 39 ends a file transfer and is acknowledged with command 1831, (7 <<
                        // 8) + 39, before checking.
                        packetHandler.sendPacket(1831, new byte[]{0});
                        int size = (Integer) EcgDataParser.parseSizeInfo(body).get("size");
                        // The file is delivered only when the closing size equals the size from
                        // key 7; otherwise the blocks stay and the command stays open.
                        if (size >= 0 && packetHandler.timeout == size) {
                            byte[] fileData = new byte[size];
                            int copied = 0;
                            for (int index = 0; index < blocks.size(); index++) {
                                byte[] block = (byte[]) blocks.get(index);
                                // Blocks that would overflow the size are skipped, so the copy
                                // never writes past the array.
                                if (size >= block.length + copied) {
                                    System.arraycopy(block, 0, fileData, copied, block.length);
                                    copied += block.length;
                                }
                            }
                            HashMap result = new HashMap<>();
                            result.put("data", fileData);
                            packetHandler.dispatchDataResponse(0, result);
                            blocks.clear();
                            lastBlocks.clear();
                            packetHandler.sequenceNumber = 0;
                            packetHandler.finishCommand();
                        }
                        break;
                    }
                    // Keys 48 and 49 confirm that stored data was deleted; null result, then the
                    // command completes.
                    case 48:
                    case 49:
                        b_2.logDebug("删除了 ECG数据接收完成");
                        if (responseListener != null) {
                            try {
                                responseListener.onDataResponse(0, 0.0f, null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        packetHandler.finishCommand();
                        break;
                    default:
                        break;
                }
                break;
            }
            default:
                // Unknown types are parsed the same way as type 2 data packets.
                packetHandler.parseDataPacket(key, bodyLength, body, responseListener);
                break;
        }
    }

    public final void onAIDiagnosisResponse(AIDataBean aiDiagnosis) {
    }

    @Override
    public final void onDataResponse(int code, float rate, HashMap data) {
        if (code != 0) {
            Notify.getSingle().onNext(new NotifyResp(true, "获取成功", NotifyType.deviceData, new NotifyResp.BleNotifyData(this.device, new byte[0], CmdType.error, ((ErrorObj) ErrorYc.errors.getOrDefault(code, ErrorObj.noFound)).toMap())));
        } else if (data == null) {
            Notify.getSingle().onNext(new NotifyResp(true, "获取成功", NotifyType.deviceData, new NotifyResp.BleNotifyData(this.device, new byte[0], CmdType.message, (ErrorObj) ErrorYc.errors.getOrDefault(0, ErrorObj.noFound))));
        } else {
            Notify.getSingle().onNext(new NotifyResp(true, "获取成功", NotifyType.testHistory, new NotifyResp.BleHistoryData(this.device, (List) data.getOrDefault("data", Collections.emptyList()))));
        }
    }

    @Override
    public final void onRealDataResponse(int dataType, HashMap data) {
        // Maps each real-time data type to a payload with its own keys and command type. Null data
        // and unlisted types publish nothing.
        if (data != null) {
            HashMap<String,Object> hashMap = new HashMap<>();
            CmdType cmdType = CmdType.message;
            // 1536 is (6 << 8) + 0; an empty map keeps the message type and sends an empty
            // payload.
            if (dataType == 1536) {
                if (data.size() > 0) {
                    cmdType = CmdType.countDown;
                    hashMap.putAll(data);
                }
            } else if (dataType == 1537) {
                hashMap.put("hrv", (Integer) data.get("heartValue"));
            } else if (dataType == 1541) {
                cmdType = CmdType.countDown;
                List listData = (List) data.get("data");
                hashMap.put("ecgData", String.join(",", (Iterable<? extends CharSequence>) listData.stream().map(new ValueMapper(5)).collect(Collectors.toList())));
            } else if (dataType == 1776) {
                // A null or zero value is not stored, but the notification is still published with
                // an empty payload.
                if (!(data.get("data") == null || ((Float) data.get("data")).floatValue() == 0.0f)) {
                    hashMap.put("hrv", Integer.valueOf(((Float) data.get("data")).intValue()));
                }
            } else if (dataType == 1777) {
                Float rr = (Float) data.get("data");
                hashMap.put("rr", rr);
            } else if (dataType == 1538) {
                cmdType = CmdType.countDown;
                hashMap.put("spoz", (Integer) data.get("bloodOxygenValue"));
            } else if (dataType == 1539) {
                String sbp = data.get("bloodSBP").toString();
                String dbp = data.get("bloodDBP").toString();
                hashMap.put("heartRate", data.get("heartValue").toString());
                hashMap.put("diastolic", dbp);
                hashMap.put("systolic", sbp);
            } else if (dataType == 1546) {
                cmdType = CmdType.countDown;
                // Whole and fraction parts are joined as text: 36 and 5 give "36.5".
                hashMap.put("temp", ((Integer) data.get("tempInteger")).intValue() + "." + ((Integer) data.get("tempFloat")).intValue());
                hashMap.put("checkCode", "241");
                hashMap.put("check", "动态体温");
            } else {
                return;
            }
            Notify.getSingle().onNext(new NotifyResp(true, "获取成功", NotifyType.deviceData, new NotifyResp.BleNotifyData(this.device, new byte[0], cmdType, hashMap)));
        }
    }

    @Override
    public final void onRealECGResponse(int dataType, HashMap data) {
        data.toString();
        int level = CoreConfig.level;
        boolean open = Melnovel.getSingle().logConfig.open;
    }
}
