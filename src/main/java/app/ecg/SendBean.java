/*
 * Describes one queued command, ordered by priority and arrival serial, and splits its payload
 * into chunks for sending.
 */
package app.ecg;

import listener.ResponseListener;

public final class SendBean implements Comparable {
    /**
     * This shared counter gives each bean a rising serial starting at 1, which breaks ties between
     * equal priorities.
     */
    public static int nextSerial = 1;
    public int command;
    public boolean sent;
    public int maxRetries = 16;

    public byte[] payload;
    public final int priority;
    public final ResponseListener callback;
    public int groupType;
    public long timestamp;

    public final int serial;
    public int offset = 0;

    /**
     * Resetting offset makes nextChunk start again from the beginning of the new payload.
     */
    public final void setPayload(int command, byte[] payload) {
        this.command = command;
        this.payload = payload;
        this.offset = 0;
    }

    public SendBean(int priority, ResponseListener callback, byte[] data) {
        this.payload = data;
        this.priority = priority;
        this.callback = callback;
        this.serial = nextSerial++;
        sent = false;
    }

    public final byte[] nextChunk() {

        int rem = payload.length - offset;
        // The payload is handed out in pieces of at most 0x186A0 bytes, with offset advancing by
        // each piece.
        if (rem > 0x186A0) {
            byte[] chunk = new byte[0x186A0];
            System.arraycopy(payload, offset, chunk, 0, 0x186A0);
            offset = offset + 0x186A0;
            return chunk;
        }
        // An empty payload still yields one chunk. The first call returns an empty array and sets
        // offset to 1, and the next call returns null.
        if (payload.length <= offset) {
            if ((payload.length != 0) || (offset != 0)) {
                return null;
            }
            offset = 1;//如果0就永远弹不出来了
            return new byte[0];
        }
        byte[] chunk = offset == 0 ? payload : java.util.Arrays.copyOfRange(payload, offset, payload.length);
        offset = offset + rem;
        return chunk;
    }


    @Override
    public final int compareTo(Object otherObj) {
        SendBean other = (SendBean) otherObj;
        // 比较优先级：priority大的优先
        if (this.priority != other.priority) {
            // Higher priority sorts first, so priority 2 comes before 1. Within equal priority,
            // the lower serial sorts first, giving first-in-first-out order.
            return other.priority - this.priority; // 大的在前
        }
        // 相同优先级，比较序列号：序列号小的在前
        return this.serial - other.serial;
    }

    @Override
    public final String toString() {
        // For example, command 0x0A01, priority 2, serial 7 and groupType 1 format as
        // 0A01-2-0007-0001.
        return String.format("%04X-%d-%04d-%04X", command, priority, serial, groupType);
    }

}
