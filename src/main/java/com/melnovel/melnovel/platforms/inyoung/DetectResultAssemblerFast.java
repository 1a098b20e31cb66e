/*
 * Rebuilds one result payload from a series of frames into a buffer that is sized once from the
 * first frame. init must run before append accepts anything. Each frame adds its bytes from index
 * 9 up to its last two bytes, cut to fit the space left, and finished becomes true once the
 * declared length is reached.
 */
package com.melnovel.melnovel.platforms.inyoung;

/**
 * 检测结果组装器, 预分配内存保存检测数据
 */
public final class DetectResultAssemblerFast {
    private byte[] payload;
    private int expectedLength = -1;
    private int received = 0;
    private boolean finished = false;

    // 初始化预分配内存
    public void init(byte[] frame) {
        // Frames under 14 bytes are rejected; indexes 7 and 8 hold the length little-endian, e.g.
        // 0x10 then 0x02 gives 0x0210 = 528.
        if (frame == null || frame.length < 14) {
            throw new IllegalArgumentException("Invalid 83 frame");
        }

        // 解析数据长度 (bytes 7-8)
        this.expectedLength = (frame[7] & 0xFF) | ((frame[8] & 0xFF) << 8);

        // 预分配内存
        this.payload = new byte[this.expectedLength];
        this.received = 0;
        this.finished = false;

        // 添加第一块数据
        append(frame);
    }

    // 追加一帧的数据块 (第一帧与后续数据帧同样), 未初始化时返回 false
    public boolean append(byte[] frame) {
        // Before any init there is no buffer, so data frames are refused.
        if (payload == null) {
            return false;
        }
        // The frame minus 9 leading and 2 trailing bytes; e.g. a 20-byte frame gives 9 data bytes,
        // at indexes 9 to 17.
        int chunkSize = frame.length - 11;
        if (chunkSize > 0) {
            // Clamped to the space left, so surplus bytes in the last frame are dropped; e.g. with
            // 5 bytes left and 9 offered, 5 are copied.
            int toCopy = Math.max(0, Math.min(chunkSize, expectedLength - received));
            System.arraycopy(frame, 9, payload, received, toCopy);
            received += toCopy;
        }
        if (received >= expectedLength) {
            finished = true;
        }
        return true;
    }

    public boolean isFinished() {
        return finished;
    }

    public byte[] getPayload() {
        // 返回原始数组引用，避免复制
        return payload;
    }
}
