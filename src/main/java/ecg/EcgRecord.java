/*
 * The ECG part of a record being synced: count packets, which of them arrived (received,
 * receivedCount, lastIndex the highest seq stored), and the sink that appends each packet as a
 * MessageBean object to the record file that EcgRecorder reads back. load restores what an
 * interrupted sync already wrote, then reopens the sink over it.
 */
package ecg;

import android.util.Log;

import app.protocol.MessageBean;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import sync.SyncMetrics;

/**
 * Tracks which ECG packets of a record have arrived and keeps them in an object-stream file. store
 * marks a seq in the bitset, counts it only the first time and raises lastIndex to the highest seq
 * seen. load replays a file's packets through store, then reopens the file, which empties it, and
 * writes the kept packets back so that later writes follow them in one stream.
 */
public final class EcgRecord {
    public final int count;
    public final EcgSyncHandler owner;
    public final LongBitSet received;
    public int receivedCount;
    /**
     * Stays -1 until the first packet is stored.
     */
    public int lastIndex = -1;
    public boolean resending;
    public final Sink sink = new Sink();

    public EcgRecord(int count, EcgSyncHandler owner) {
        this.count = count;
        this.owner = owner;
        this.received = new LongBitSet(count);
    }

    /** 心电数据文件 */
    public final File file() {
        return new File(SyncMetrics.cacheDir, "EcgData");
    }

    /** 记录收到的包 */
    public final void store(int seq, MessageBean bean) {
        // A repeated seq is not counted again: storing seq 3 twice leaves receivedCount at 1.
        if (!received.getBit(seq)) {
            received.setBit(seq);
            receivedCount++;
        }
        if (seq > lastIndex) {
            lastIndex = seq;
        }
    }

    /** 读取已保存的包, 再从头写回, 之后收到的包接着写入 */
    public final void load() {
        List<MessageBean> saved = new ArrayList<>();
        File file = file();
        if (file.exists() && file.length() > 0) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                // The loop ends on EOFException at the end of the stream; any other read error is
                // logged and the packets read so far are still kept.
                while (true) {
                    MessageBean bean = (MessageBean) in.readObject();
                    // Packets whose seq falls outside 0..count-1 are dropped, both from memory and
                    // from the rewritten file.
                    if (bean.seq >= 0 && bean.seq < count) {
                        saved.add(bean);
                        store(bean.seq, bean);
                    }
                }
            } catch (EOFException end) {
                // 读完
            } catch (IOException | ClassNotFoundException e) {
                Log.e("tag_ble", "读取心电数据失败: " + e.getMessage());
            }
        }
        // Packets are read fully before reopening, because opening truncates the file. Writing
        // them back through one new stream keeps a single stream header, so one ObjectInputStream
        // can read the whole file later.
        sink.open(file);
        for (MessageBean bean : saved) {
            sink.write(bean);
        }
    }

    /** 心电数据写入 */
    public static final class Sink {
        private ObjectOutputStream out;

        /**
         * Methods are synchronized so objects from different threads never interleave in the
         * stream; any previous stream is closed first.
         */
        public final synchronized void open(File file) {
            close();
            try {
                out = new ObjectOutputStream(new FileOutputStream(file));
            } catch (IOException e) {
                // After a failed open out stays null, so writes are dropped until the next
                // successful open.
                Log.e("tag_ble", "打开心电数据文件失败: " + e.getMessage());
            }
        }

        public final synchronized void write(MessageBean bean) {
            if (out == null) {
                return;
            }
            try {
                out.writeObject(bean);
                // Flushing after each object leaves every written packet in the file even if close
                // never runs.
                out.flush();
            } catch (IOException e) {
                Log.e("tag_ble", "写入心电数据失败: " + e.getMessage());
            }
        }

        public final synchronized void close() {
            if (out == null) {
                return;
            }
            try {
                out.close();
            } catch (IOException ignored) {
            }
            // Cleared even when close fails, so later writes are no-ops and a second close does
            // nothing.
            out = null;
        }
    }
}
