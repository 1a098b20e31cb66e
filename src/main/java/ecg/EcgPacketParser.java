/*
 * Rebuilds device frames one byte at a time. parseByte moves a state machine held in step through
 * the start byte, command, little-endian sequence number and length, state byte, payload, checksum
 * and end byte. It returns a MessageBean only on the byte that closes a frame ending in 93 whose
 * table-driven CRC matches, and null on every other call. All partial-frame data lives in instance
 * fields and the shared 4-byte buffer, so one instance must be fed the bytes of a single stream in
 * order; no synchronization is done here.
 */
package ecg;

import kotlin.jvm.internal.Intrinsics;
import app.protocol.MessageBean;
import crc.SyncMetrics;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class EcgPacketParser {
    // 用于拼装 int / short 字段的临时缓冲区
    public final ByteBuffer buffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
    /**
     * Current state: 0 start byte, 1 command, 2 sequence, 4 length, 6 state byte, 7 payload, 8
     * checksum, 9 end byte; no other value is ever assigned.
     */
    public int step;
    public byte cmd;
    public int seq;
    /**
     * Whole frame length in bytes, including the 12 bytes of start, command, sequence, length,
     * state, checksum and end, so the payload holds msgLength - 12 bytes.
     */
    public short msgLength;
    /**
     * Payload bytes still expected in step 7; counts down to 0.
     */
    public int remaining;
    public int payloadIndex;
    public byte msgState;
    public byte[] payload;
    public short checksum;
    public final int minMessageLength = 12;

    static {
        new EcgPacketParser();
    }

    public EcgPacketParser() {
    }

    /**
     * Takes one byte and returns a verified MessageBean only on the byte that completes a frame; a
     * frame can only begin while limit is 0.
     */
    public final MessageBean parseByte(byte singleByte, int limit) {
        int next;
        switch (this.step) {
            case 0:
                // Any other byte while idle is discarded, which lets the parser find the next
                // frame start after a bad frame.
                if (singleByte != 91 || limit != 0) {
                    return null;
                }
                next = 1;
                this.step = next;
                return null;
            case 1:

                this.step = 2;
                // Rewinding makes the four sequence bytes land at positions 0 to 3 of the scratch
                // buffer.
                this.buffer.rewind();
                this.cmd = singleByte;
                return null;
            case 2:

                this.buffer.put(singleByte);
                if (this.buffer.position() == 4) {
                    this.buffer.rewind();
                    // Read little-endian, so bytes 01 00 00 00 give seq 1.
                    this.seq = this.buffer.getInt();
                    this.buffer.rewind();
                    this.step = 4;
                }
                return null;
            case 4:

                this.buffer.put(singleByte);
                if (this.buffer.position() == 2) {
                    this.buffer.rewind();
                    this.msgLength = this.buffer.getShort();
                    this.buffer.rewind();
                    next = 6;

                    this.step = next;
                    return null;
                }
                return null;
            case 6:
                this.msgState = singleByte;
                short length = this.msgLength;
                int minLength = this.minMessageLength;
                // msgLength is a signed short, so a length field above 32767 reads as negative and
                // is dropped here like any value under 12.
                if (length < minLength) {
                    //解析失败，解析下一个报文头
                    this.step = 0;
                    return null;
                } else if (length == minLength) {
                    // Exactly 12 means no payload; payload stays null and the checksum bytes come
                    // next.
                    this.payload = null;
                    this.step = 8;
                    return null;
                } else {
                    // For example, msgLength 20 leaves 8 payload bytes to collect in step 7.
                    this.remaining = length - minLength;
                    this.payload = new byte[this.remaining];
                    this.payloadIndex = 0;
                    this.step = 7;
                }
                return null;

            case 7:

                this.remaining--;
                byte[] bytes = this.payload;
                Intrinsics.checkNotNull(bytes);
                int pos = this.payloadIndex;
                this.payloadIndex = pos + 1;
                bytes[pos] = singleByte;
                if (this.remaining == 0) {
                    this.step = 8;
                }
                return null;

            case 8:

                this.buffer.put(singleByte);
                if (this.buffer.position() == 2) {
                    this.buffer.rewind();
                    // The checksum is read little-endian from the two bytes just collected.
                    short value = this.buffer.getShort();
                    this.checksum = value;
                    this.step = 9;
                    return null;
                } else {
                    return null;
                }
            case 9:

                // Resetting first means the next byte is treated as a possible start byte,
                // whatever this frame's outcome.
                this.step = 0;
                if (singleByte != 93) {
                    return null;
                }
                MessageBean MsgBean = new MessageBean();
                MsgBean.checksum = this.checksum;
                MsgBean.cmd = this.cmd;
                MsgBean.msgLength = this.msgLength;
                MsgBean.payload = this.payload;
                MsgBean.seq = this.seq;
                MsgBean.state = this.msgState;

                // Rebuilds the frame from the start byte through the payload so the CRC can run
                // over it; data ends up msgLength - 3 bytes long.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                baos.write(91);
                baos.write(MsgBean.cmd);

                try {
                    ByteBuffer bb = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
                    bb.putInt(MsgBean.seq);
                    byte[] array = bb.array();
                    Intrinsics.checkNotNullExpressionValue(array, "bb.array()");
                    baos.write(array);
                    baos.write(MessageBean.shortToBytes(MsgBean.msgLength));
                    baos.write(MsgBean.state);
                    byte[] payloadBytes = MsgBean.payload;
                    if (payloadBytes != null) {
                        baos.write(payloadBytes);
                    }
                    byte[] data = baos.toByteArray();

                    Intrinsics.checkNotNullExpressionValue(data, "bat.toByteArray()");
                    // With msgLength 12 the CRC covers data[1] to data[8], which are the command,
                    // four sequence bytes, two length bytes and the state byte; the pre-increment
                    // skips the start byte at data[0].
                    int count = 0;
                    int len = MsgBean.msgLength - 4; // 计算要计算校验和的数据长度
                    int i = 0;
                    byte crcH = 0; // 初始化CRC高位
                    byte crcL = 0; // 初始化CRC低位
                    // 从报文头之后的字节开始计算
                    while (count < len) {
                        int index = (crcH ^ data[++i]) & 0xff; // 计算查表索引
                        crcH = (byte) (crcL ^ SyncMetrics.lowTable[index]); // 计算CRC高位
                        crcL = (byte) SyncMetrics.highTable[index]; // 计算CRC低位
                        count++;
                    }
                    int checksum = ((crcL & 0xff) << 8) | (crcH & 0xff); // 计算校验和
                    if (MsgBean.checksum != (short) checksum) { // 判断校验和是否与消息头中的校验和相同
                        return null;

                    }
                } catch (Throwable ignored) {
                    // Any failure while rebuilding or hashing drops the frame, the same as a
                    // checksum mismatch.
                    return null;
                }
                return MsgBean;


        }
        return null;

    }

}
