/*
 * The non-ECG part of a record being synced: total packets of 150 bytes (the last one, tail, may
 * be shorter), which of them arrived, and the file they are written to once all are in.
 */
package ecg;

import java.io.File;

import sync.SyncMetrics;

public final class AutoScrollTask {
    public final int total;
    public final LongBitSet received;
    public int receivedCount;
    public boolean complete;
    public byte[] buffer;
    public byte[] tail;

    public AutoScrollTask(int total) {
        this.total = total;
        this.received = new LongBitSet(total);
        this.buffer = new byte[Math.max(total - 1, 0) * 150];
    }

    /** 非心电数据文件 */
    public final File file() {
        return new File(SyncMetrics.cacheDir, "NoEcgData");
    }
}
