/*
 * Builds a command frame as bytes: a start marker, the command, a little-endian sequence number
 * and length, a state byte, an optional payload, a table-driven checksum and an end marker.
 * msgLength is the size of the whole frame and is fixed in the constructor from the payload size.
 */
package app.protocol;

import checks.Checks;
import crc.SyncMetrics;
import logging.AppLogger;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class MessageBean implements Serializable {
    public byte[] payload;
    public byte state;
    public short msgLength;
    public short checksum;
    public int seq;
    public byte cmd;

    public MessageBean(byte cmd, int seq, byte[] payload, byte state) {
        this.cmd = cmd;
        this.seq = seq;
        this.payload = payload;
        // Twelve bytes of framing surround the payload: the marker, cmd, a 4-byte seq, a 2-byte
        // length, state, a 2-byte checksum and the end marker. A 3-byte payload gives 15, and a
        // null payload gives 12.
        this.msgLength = (short) ((payload != null ? payload.length : 0) + 12);
        this.state = state;
    }

    public static byte[] shortToBytes(short s) {
        ByteBuffer allocate = ByteBuffer.allocate(2);
        allocate.order(ByteOrder.LITTLE_ENDIAN);
        allocate.putShort(s);
        byte[] array = allocate.array();
        Checks.checkNotNullExpressionValue(array, "bb.array()");
        return array;
    }

    public final byte[] toByteArray() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(this.msgLength);
        byteArrayOutputStream.write(91);
        byteArrayOutputStream.write(this.cmd);
        try {
            int seqValue = this.seq;
            ByteBuffer allocate = ByteBuffer.allocate(4);
            allocate.order(ByteOrder.LITTLE_ENDIAN);
            allocate.putInt(seqValue);
            byte[] array = allocate.array();
            Checks.checkNotNullExpressionValue(array, "bb.array()");
            byteArrayOutputStream.write(array);
            byteArrayOutputStream.write(shortToBytes(this.msgLength));
            byteArrayOutputStream.write(this.state);
            byte[] body = this.payload;
            if (body != null) {
                byteArrayOutputStream.write(body);
            }
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            Checks.checkNotNullExpressionValue(byteArray, "bat.toByteArray()");
            // table-driven checksum over everything after the start marker
            int length = this.msgLength - 4;
            int crcLow = 0;
            int crcHigh = 0;
            for (int index = 0; index < length; index++) {
                int tableIndex = (crcLow ^ byteArray[index + 1]) & 255;
                crcLow = crcHigh ^ SyncMetrics.lowTable[tableIndex];
                crcHigh = SyncMetrics.highTable[tableIndex];
            }
            // The high byte comes from crcHigh and the low byte from crcLow. shortToBytes then
            // writes the low byte first.
            this.checksum = (short) (((crcHigh & 255) << 8) | (crcLow & 255));
            byteArrayOutputStream.write(shortToBytes(this.checksum));
            byteArrayOutputStream.write(93);
            byteArrayOutputStream.toByteArray();
        } catch (Throwable unused) {
        }
        // If any write in the try block throws, the bytes written up to that point are returned.
        byte[] byteArray2 = byteArrayOutputStream.toByteArray();
        Checks.checkNotNullExpressionValue(byteArray2, "bat.toByteArray()");
        return byteArray2;
    }

    public final String toString() {
        return AppLogger.appendWithSuffix(new StringBuilder("MessageBean [cmd=").append((int) this.cmd).append(", seq=").append(this.seq).append(", msgLength=").append((int) this.msgLength).append(", state=").append((int) this.state).append(", checksum="), this.checksum, ']');
    }

    public MessageBean() {
    }
}
