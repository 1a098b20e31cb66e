/*
 * Drives the download of stored non-ECG and ECG packets from a device over BLE, reacting to each
 * MessageBean delivered through update. The first message triggers a data query; the answer
 * (command 18, or command 33 with state 100) supplies the two packet counts, creates the stores
 * and progress, and leads to a start request. Command 38 packets are filed into nonEcgData or
 * ecgRecord, and progress is reported through bleHandler's listener. Command 36 triggers
 * handleResend, which asks for up to 40 missing indices at a time. restoreFromLocal resumes from
 * counts saved in preferences. The shared fields only hold up while update calls arrive one at a
 * time.
 */
package ecg;

import android.os.Message;
import android.util.Log;

import ble.BleCommandHandler;
import event.EventHub;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import app.protocol.MessageBean;
import stats.EcgProgress;
import sync.SyncMetrics;
import sync.SyncPrefs;
import L4.ConnectTimeoutTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public final class EcgSyncHandler implements Observer {

    /**
     * Serial number; its prefix picks the form of the first data query.
     */
    public String sn;
    public BleCommandHandler bleHandler;
    /**
     * Non-ECG packet store, created once the non-ECG count is known; a null value also means no
     * count has been received yet.
     */
    public AutoScrollTask nonEcgData;
    public EcgProgress progress;
    public EcgRecord ecgRecord;
    /**
     * Set when the device answers the query with command 33 and state 100.
     */
    public boolean hasData;
    /**
     * Every notification is ignored while this is false.
     */
    public boolean enabled;
    /**
     * True while a data query is outstanding, so the query is not sent again on each incoming
     * message.
     */
    public boolean checking;

    /**
     * 解析设备返回的seq，得到非心电与心电数据包数量并初始化
     *
     * @param Header 设备返回的seq
     */
    public final boolean initFromHeader(int Header) {
        // Bits 16 to 29 give the non-ECG count, and bits 31 and 30 add 131072 and 65536 to the low
        // 16 bits for the ECG count; for example 0x40050010 gives 5 non-ECG and 65552 ECG packets.
        int noEcgLength = (Header & 0x3fff0000) >> 16;
        int high = 0;
        if ((Header & 0x80000000) != 0) {
            high += 2;
        }
        if ((Header & 0x40000000) != 0) {
            high++;
        }
        int EcgLength = high * 65536 + (Header & 0xffff);
        Log.i("tag_ble", "接收：开始接收历史，**********************************************************  非心电seq总数: " + noEcgLength + " 心电seq总数: " + EcgLength + " ********************************************************** ");
        // A zero count ends the session: onDone gets null and this handler stops observing the
        // EventHub notifier.
        if (noEcgLength == 0 || EcgLength == 0) {
            Log.e("tag_ble", "心电数据为空或过短");
            if (this.bleHandler != null) {
                this.bleHandler.onDone(null);
            }
            BleDataDispatcher listener = EventHub.getInstance();
            EventHub.getInstance().notifier.deleteObserver(this);
            return false;
        }
        // Existing stores are kept when a header repeats, so received bits from the current
        // session survive; unlike the command 18 path, load is not called here.
        if (this.nonEcgData == null || this.ecgRecord == null || this.progress == null) {
            Log.i("tag_ble", "init>> noEcgLength =  " + noEcgLength + " EcgLength = " + EcgLength);
            this.progress = new EcgProgress(noEcgLength + EcgLength);
            this.nonEcgData = new AutoScrollTask(noEcgLength);
            SyncMetrics.record(noEcgLength, EcgLength);
            this.ecgRecord = new EcgRecord(EcgLength, this);
        }
        return true;
    }

    /**
     * 重发补传
     *
     * @param rsPkts 补传请求，state 为 0 时补传非心电，否则补传心电
     */
    public final void handleResend(MessageBean rsPkts) {

        byte state = rsPkts.state;
        if (state == 0) {
            // 非心电补传
            Log.i("tag_ble", "发送：补传历史丢失的seq: " + rsPkts.seq + "，状态: 补传非心电");
            AutoScrollTask autoScrollTask = this.nonEcgData;
            autoScrollTask.getClass();
            ArrayList list = new ArrayList();
            // Once complete is set, no indices are collected and a request with a count of zero is
            // still sent below.
            if (!autoScrollTask.complete) {
                int index = 0;
                while (true) {
                    if (index >= autoScrollTask.total) {
                        break;
                    }
                    if (!autoScrollTask.received.getBit(index)) {
                        list.add(Integer.valueOf(index));
                        // At most 40 indices go in one request, which also keeps the count within
                        // its single leading byte.
                        if (list.size() >= 40) {
                            break;
                        }
                    }
                    index++;
                }
                // No missing index means every non-ECG packet arrived: the block buffer and then
                // the separately held last packet are written to the task's file, and complete is
                // set only after both writes succeed.
                if (list.size() == 0) {
                    // 全部收齐，写入本地文件
                    FileOutputStream fos = null;
                    try {
                        File file = autoScrollTask.file();
                        fos = new FileOutputStream(file);
                        if (autoScrollTask.buffer != null) {
                            fos.write(autoScrollTask.buffer);
                        }
                        if (autoScrollTask.tail != null) {
                            fos.write(autoScrollTask.tail);
                        }
                        autoScrollTask.complete = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // On a write failure no request is sent and complete stays false, so the
                        // next call repeats the write.
                        return;
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            // For example, missing indices 3 and 7 give 9 bytes: count 02, then 03 00 00 00 and 07
            // 00 00 00.
            int NosEcgNums2 = list.size();
            // 创建一个新的ByteBuffer对象，缓冲区长度为发送的数据包数量的4倍加1
            ByteBuffer bb = ByteBuffer.allocate(NosEcgNums2 * 4 + 1).order(ByteOrder.LITTLE_ENDIAN);

            bb.put((byte) NosEcgNums2);
            // 遍历发送数据包列表
            for (int i = 0; i < NosEcgNums2; i++) {
                Object item = list.get(i);
                Intrinsics.checkNotNullExpressionValue(item, "list[i]");
                bb.putInt(((Number) item).intValue());
            }
            byte[] array = bb.array();
            Intrinsics.checkNotNullExpressionValue(array, "bb.array()");
            // Sent as command 36 with state 0, the same state value that selects the non-ECG
            // branch on arrival.
            byte[] byteArray = new MessageBean((byte) 36, 0, array, (byte) 0).toByteArray();
            // 发送数据
            this.bleHandler.send(byteArray);
            return;
        }
        // 心电补传
        if (this.ecgRecord == null) {
            // With no record in memory, one is rebuilt from the saved ECG count and loaded; a
            // saved count of 0 leaves it null.
            int EcgLength = SyncPrefs.prefs.getInt("EcgLength", 0);
            if (EcgLength != 0) {
                this.ecgRecord = new EcgRecord(EcgLength, this);
                EcgRecord EcgRsd = this.ecgRecord;
                EcgRsd.load();
            }
        }
        Log.i("tag_ble", "发送：补传历史丢失的seq: " + rsPkts.seq + "，状态: 补传心电");

        EcgRecord EcgRsd = this.ecgRecord;
        EcgRsd.getClass();
        // 存放丢包的seq值
        ArrayList list = new ArrayList();
        // 遍历EcgRecord对象中的接收数组
        for (int index2 = 0; index2 < EcgRsd.count; index2++) {
            if (!EcgRsd.received.getBit(index2)) {
                list.add(Integer.valueOf(index2));
                if (list.size() >= 40) {
                    break;
                }
            }
        }
        // 如果list的大小为0且EcgRecord对象的resending属性为false
        if (list.size() == 0 && !EcgRsd.resending) {
            // The resending flag ensures the ConnectTimeoutTask thread starts once per record,
            // even though every later call with nothing missing reaches this point again.
            EcgRsd.resending = true;
            // 创建一个新的线程对象，并使用ConnectTimeoutTask进行任务处理
            Thread thread = new Thread(new ConnectTimeoutTask(EcgRsd, 8));
            // 启动线程
            thread.start();
        }
        // 创建一个新的ByteBuffer对象，缓冲区长度为发送的数据包数量的4倍加1
        ByteBuffer bsb2 = ByteBuffer.allocate(list.size() * 4 + 1).order(ByteOrder.LITTLE_ENDIAN);
        // 将发送数据包的计数值放入缓冲区
        bsb2.put((byte) list.size());
        // 遍历发送数据包列表
        for (int index3 = 0; index3 < list.size(); index3++) {
            // 获取当前索引对应的数据包序列号
            Object item = list.get(index3);
            Intrinsics.checkNotNullExpressionValue(item, "list[i]");
            // 将数据包序列号放入缓冲区
            bsb2.putInt(((Number) item).intValue());
        }
        // 将缓冲区转换为字节数组
        byte[] array = bsb2.array();
        Intrinsics.checkNotNullExpressionValue(array, "bb.array()");
        // State 1 marks this as the ECG resend request.
        byte[] byteArray = new MessageBean((byte) 36, 0, array, (byte) 1).toByteArray();
        this.bleHandler.send(byteArray);

    }

    /**
     * 从本地读取数据
     */
    public final void restoreFromLocal() {

        // 从保存的数据中获取非心电数据长度
        int NoEcgLength = SyncPrefs.prefs.getInt("NoEcgLength", 0);
        Log.i("tag_ble", "saveInit>> noEcgLength =  " + NoEcgLength);
        BleCommandHandler BleHandler = this.bleHandler;

        // With no saved session, a start request (command 33, seq 0, state 4) goes out only if the
        // device has already reported data; otherwise nothing is sent.
        if (NoEcgLength == 0) {
            if (this.hasData) {
                Log.i("tag_ble", "发送：接收数据指令");
                // 创建一个新的ByteBuffer对象，并设置字节顺序为小端字节序
                ByteBuffer bsb = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
                // 将当前时间戳（秒）放入缓冲区
                bsb.putInt((int) (System.currentTimeMillis() / 1000));
                // 创建一个新的MessageBean对象，设置消息类型、序号、数据和状态
                byte[] bytes = new MessageBean((byte) 33, 0, bsb.array(), (byte) 4).toByteArray();
                // 发送数据
                BleHandler.send(bytes);
                return;
            }
            return;
        }
        this.nonEcgData = new AutoScrollTask(NoEcgLength);
        // 如果非心电文件不存在或长度为0，则从头请求数据
        if (!this.nonEcgData.file().exists() || this.nonEcgData.file().length() == 0) {
            Log.i("tag_ble", "发送：接收数据指令");
            // 创建一个新的ByteBuffer对象，并设置字节顺序为小端字节序
            ByteBuffer bsb2 = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
            // 将当前时间戳（秒）放入缓冲区
            bsb2.putInt((int) (System.currentTimeMillis() / 1000));
            // 创建一个新的MessageBean对象，设置消息类型、序号、数据和状态
            byte[] bytes2 = new MessageBean((byte) 33, 0, bsb2.array(), (byte) 4).toByteArray();
            // 发送数据
            BleHandler.send(bytes2);
            return;
        }
        // 从保存的数据中获取心电数据包数量
        int EcgLength = SyncPrefs.prefs.getInt("EcgLength", 0);
        Log.i("tag_ble", "saveInit>> EcgLength =  " + EcgLength);
        // A saved non-ECG count without an ECG count ends the sync: metrics are recorded as zero
        // and onDone gets null.
        if (EcgLength == 0) {
            SyncMetrics.record(0, 0);
            BleHandler.onDone(null);
            return;
        }
        this.progress = new EcgProgress(NoEcgLength + EcgLength);
        this.ecgRecord = new EcgRecord(EcgLength, this);
        if (this.nonEcgData.file().exists()) {
            this.ecgRecord.load();
        }
        EcgProgress progress = this.progress;
        if (progress != null) {
            EcgRecord ecgRecord = this.ecgRecord;
            // Progress resumes from the packets already counted as received in both stores.
            progress.done = ecgRecord.receivedCount + this.nonEcgData.receivedCount;
        }
        // If the last stored ECG index is the final one, for example lastIndex 999 of 1000, no
        // transfer is requested; a synthetic state-1 bean goes straight to the ECG gap scan.
        if (this.ecgRecord.lastIndex + 1 == EcgLength) {
            MessageBean MsgRsd = new MessageBean();
            MsgRsd.state = 1;
            handleResend(MsgRsd);
            return;
        }
        Log.i("tag_ble", "发送：接收数据指令");
        // Otherwise the transfer resumes at the next index, for example lastIndex 499 requests seq
        // 500.
        int index = this.ecgRecord.lastIndex + 1;
        ByteBuffer bb = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt((int) (System.currentTimeMillis() / 1000));
        byte[] byteArray = new MessageBean((byte) 33, index, bb.array(), (byte) 4).toByteArray();
        BleHandler.send(byteArray);
    }

    /**
     * 处理设备消息，仅处理 what 为 0 的 Message
     *
     * @param observable
     * @param obj        携带 MessageBean 的 Message
     */
    @Override
    public final void update(Observable observable, Object obj) {
        if (!this.enabled) {
            return;
        }
        // The cast assumes every notification carries an android.os.Message.
        Message type = (Message) obj;

        if (type.what == 0) {
            // 尚未查询过设备数据时，发送检查指令
            if (!this.hasData && this.nonEcgData == null && !this.checking) {
                this.checking = true;
                Log.i("tag_ble", "发送：检查设备有无数据指令");
                BleCommandHandler BleHandler = this.bleHandler;
                String serial = this.sn;

                Intrinsics.checkNotNullParameter(serial, "sn");
                byte[] query;
                // Serial numbers starting with TA get a bare command 18 query; others get command
                // 33 with seq -1, the current Unix time in seconds and state 100.
                if (StringsKt.startsWith(serial, "TA", false)) {
                    // 创建一个新的MessageBean对象，设置消息类型、序号、数据和状态
                    query = new MessageBean((byte) 18, 0, null, (byte) 0).toByteArray();
                } else {
                    // 创建一个新的ByteBuffer对象，并设置字节顺序为小端字节序
                    ByteBuffer timeBuffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
                    // 将当前时间戳（秒）放入缓冲区
                    timeBuffer.putInt((int) (System.currentTimeMillis() / 1000));
                    // 创建一个新的MessageBean对象，设置消息类型、序号、数据和状态
                    query = new MessageBean((byte) 33, -1, timeBuffer.array(), (byte) 100).toByteArray();
                }
                BleHandler.send(query);
            }

            MessageBean recData = (MessageBean) type.obj;

            if (recData.cmd == 18) {
                // 处理 0x12 消息
                // 跳过前18字节，随后依次为非心电与心电数据长度
                int noEcgLength;
                int ecgLength;
                ByteBuffer payloadBuffer = ByteBuffer.wrap(recData.payload).order(ByteOrder.LITTLE_ENDIAN);

                // A payload shorter than 26 bytes makes ByteBuffer throw BufferUnderflowException,
                // because 18 bytes are skipped before the two 4-byte counts.
                payloadBuffer.get(new byte[18]);
                noEcgLength = payloadBuffer.getInt();
                ecgLength = payloadBuffer.getInt();

                Log.e("tag_ble", "0x12 noEcgLength = " + noEcgLength + " ecgLength = " + ecgLength);
                // Zero counts end the session exactly as initFromHeader does.
                if (noEcgLength == 0 || ecgLength == 0) {


                    Log.e("tag_ble", "心电数据为空或过短");
                    BleCommandHandler BleHandler4 = this.bleHandler;
                    if (BleHandler4 != null) {
                        BleHandler4.onDone(null);
                    }
                    BleDataDispatcher listener = EventHub.getInstance();
                    EventHub.getInstance().notifier.deleteObserver(this);

                    return;
                }

                // This path always replaces the stores and loads any saved ECG record before
                // asking for data from seq 0.
                this.progress = new EcgProgress(noEcgLength + ecgLength);

                // 有心电数据
                this.nonEcgData = new AutoScrollTask(noEcgLength);
                // 记录心电数据数量
                SyncMetrics.record(noEcgLength, ecgLength);
                // 创建一个新的EcgRecord对象
                this.ecgRecord = new EcgRecord(ecgLength, this);
                EcgRecord ecgRecord = this.ecgRecord;
                ecgRecord.load();
                if (this.checking) {
                    this.checking = false;
                }
                Log.i("tag_ble", "发送：接收数据指令");

                BleCommandHandler BleHandler3 = this.bleHandler;
                // 创建一个新的ByteBuffer对象，并设置字节顺序为小端字节序
                // 将当前时间戳（秒）放入缓冲区
                ByteBuffer timeBuffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) (System.currentTimeMillis() / 1000));
                // 创建一个新的MessageBean对象，设置消息类型、序号、数据和状态

                byte[] request = new MessageBean((byte) 33, 0, timeBuffer.array(), (byte) 4).toByteArray();
                BleHandler3.send(request);
                return;
            }

            // 处理 0x21 消息
            if (recData.cmd == 33) {

                // State 100 answers the data query, and state 4 answers a start request and
                // carries the packed counts in seq; other states are ignored.
                if (recData.state != 100) {
                    if (recData.state != 4) {
                        return;
                    }
                    initFromHeader(recData.seq);
                    return;
                }
                this.hasData = true;
                if (this.checking) {
                    this.checking = false;
                }
                int headerCheck = recData.seq;
                // A seq of -1 in the query answer means the session resumes from locally saved
                // counts instead of a header.
                if (headerCheck == -1) {
                    restoreFromLocal();
                    return;
                }
                // The start request is sent only when the header decoded to non-zero counts.
                if (initFromHeader(headerCheck)) {
                    Log.i("tag_ble", "发送：接收数据指令");
                    ByteBuffer timeBuffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
                    timeBuffer.putInt((int) (System.currentTimeMillis() / 1000));
                    byte[] request = new MessageBean((byte) 33, 0, timeBuffer.array(), (byte) 4).toByteArray();
                    this.bleHandler.send(request);
                    return;
                }
                return;
            }
            // 处理 0x24 消息
            if (recData.cmd == 36) {
                handleResend(recData);
                return;
            }
            // 处理 0x26 消息
            if (recData.cmd != 38) {
                return;
            }
            // State 1 carries an ECG packet and state 0 a non-ECG packet; any other state, or an
            // ECG packet with no record, is ignored.
            if (recData.state != 0) {
                if (recData.state != 1 || this.ecgRecord == null) {
                    return;
                }
                int i = recData.seq;
                EcgRecord ecdRecord = this.ecgRecord;
                if (i < 0 || i >= ecdRecord.count) {
                    return;
                }


                // 将数据存储到EcgRecord中，并写入数据到sink
                synchronized (ecdRecord) {
                    // Both calls run while holding the record's monitor, so other code that locks
                    // the same record sees the store and the sink write together.
                    ecdRecord.store(i, recData);
                    ecdRecord.sink.write(recData);
                }

                Log.i("tag_ble", "接收：24小时心电数据, 状态: 心电数据， seq: " + recData.seq);
                EcgProgress progress2 = this.progress;
                if (progress2 == null) {
                    return;
                }
                // ECG progress counts every non-ECG packet as received, plus the distinct ECG
                // packets the record holds.
                int sum = this.nonEcgData.total + this.ecgRecord.receivedCount;
                progress2.setReceived(sum);
                Log.e("TAG", " +index " + this.progress.done + "noEcgmax = " + this.nonEcgData.total + " size = " + this.ecgRecord.receivedCount + " max = " + this.progress.total + "seq = " + recData.seq);
                progress2.describe();
                EcgProgress progress3 = this.progress;
                long lastReported = progress3.lastReported;
                long received = progress3.received;
                // Reporting is throttled: it goes ahead only when received has changed since the
                // last report, or when done has reached total.
                if (lastReported != received) {
                    progress3.lastReported = received;
                } else if (progress3.done != progress3.total) {
                    return;
                }
            } else {
                int seq = recData.seq;
                byte[] payload = recData.payload;
                AutoScrollTask buffer = this.nonEcgData;
                if (buffer == null) {
                    return;
                }
                if (seq < 0 || seq >= buffer.total) {
                    return;
                }
                // After complete is set, packets are no longer stored but are still logged and
                // reported.
                if (!buffer.complete) {
                    // Every non-ECG packet but the last is copied into the block buffer at seq *
                    // 150; for example, seq 10 with a 150-byte payload fills bytes 1500 to 1649,
                    // and the long cast keeps the bound check from overflowing.
                    if (seq < buffer.total - 1) {
                        if (payload == null || buffer.buffer == null
                                || (long) seq * 150 + payload.length > buffer.buffer.length) {
                            return;
                        }
                        System.arraycopy(payload, 0, buffer.buffer, seq * 150, payload.length);
                    } else {
                        // The last packet is kept whole as tail, so its length need not be 150.
                        buffer.tail = payload;
                    }
                    // The bit guards the counter, so a duplicate packet overwrites its data
                    // without being counted twice.
                    if (!buffer.received.getBit(seq)) {
                        buffer.received.setBit(seq);
                        buffer.receivedCount++;
                    }
                }
                Log.i("tag_ble", "接收：24小时非心电数据, 状态: 非心电数据，  seq: " + recData.seq);
                EcgProgress progress = this.progress;
                if (progress == null) {
                    return;
                }
                progress.setReceived(this.nonEcgData.receivedCount);
                progress.describe();
                EcgProgress progress4 = this.progress;
                long lastReported = progress4.lastReported;
                long received = progress4.received;
                if (lastReported != received) {
                    progress4.lastReported = received;
                } else if (progress4.done != progress4.total) {
                    return;
                }
            }

            BleCommandHandler BleCommand = this.bleHandler;
            if (BleCommand == null) {
                return;
            }

            int index = recData.seq;

            // For example, done 150 of total 600 gives 25.00%; String.format uses the default
            // locale, so the decimal separator may vary.
            String percent = String.format("%.2f", (double) (this.progress.done * 100.0f / this.progress.total)).concat("%");
            String detail = this.progress.describe();
            EcgProgress ecgProgress = this.progress;
            BleCommand.listener.onReceiving(index, percent, detail, ecgProgress.done, ecgProgress.total);

        }
    }


}
