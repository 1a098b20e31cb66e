/*
 * Posted 200 ms after a packet arrived beyond the expected offset: the packet was already stored at
 * the end of the file, so the bytes before it are given up and the gap is logged with the offset
 * the manager has reached since.
 */
package com.pelverex.ai.service;

import android.util.Log;

public final class SkipPacketTask implements Runnable {
    public final RecorderDeviceManager manager;
    public final long fileAddress;
    public final long missedSize;

    public SkipPacketTask(RecorderDeviceManager manager, long fileAddress, long missedSize) {
        this.manager = manager;
        this.fileAddress = fileAddress;
        this.missedSize = missedSize;
    }

    @Override
    public final void run() {
        Log.w("RecorderDeviceManager", "跳过丢失数据: 地址 " + (fileAddress - missedSize) + " 起 " + missedSize
                + " 字节，当前偏移: " + manager.receivedOffset);
    }
}
