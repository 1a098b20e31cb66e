/*
 * Builds ECG frames byte by byte with frame() and feeds each one to EcgPacketParser, checking the
 * MessageBean returned at the final byte. Valid frames give their fields, and a frame with no
 * payload gives a null payload. A broken checksum, a missing end marker, a length below the
 * framing size, or a start marker away from index 0 gives no bean. Some cases reuse one parser
 * across frames, so state left by one frame must not leak into the next.
 */
package ecg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.melnovel.melnovel.core.tools.Crc16Calculator;
import com.melnovel.melnovel.core.tools.CrcModel;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

import app.protocol.MessageBean;

/**
 * The ECG recorder's frame: 0x5B, cmd, seq (4 bytes LE), total length (2 bytes LE), state, payload,
 * CRC-16/ARC of cmd..payload (2 bytes LE), 0x5D. Bytes are fed as BleDataDispatcher feeds a chunk:
 * with their index in the chunk.
 */
public class EcgPacketParserTest {

    /**
     * Varargs ints let payload bytes be written as plain numbers; each is narrowed to a byte.
     */
    private static byte[] frame(int cmd, int seq, int state, int... body) {
        byte[] payload = new byte[body.length];
        for (int i = 0; i < body.length; i++) payload[i] = (byte) body[i];
        // The framing takes 12 bytes: start 1, cmd 1, seq 4, length 2, state 1, CRC 2 and end 1.
        // Three payload bytes give 15.
        int length = 12 + payload.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x5B);
        out.write(cmd);
        // write(int) keeps only the low 8 bits, so shifting by 0, 8, 16 and 24 emits seq least
        // significant byte first.
        for (int i = 0; i < 4; i++) out.write(seq >> (8 * i));
        out.write(length);
        out.write(length >> 8);
        out.write(state);
        out.write(payload, 0, payload.length);
        byte[] head = out.toByteArray();
        // Starting the copy at index 1 leaves the 0x5B start marker out of the CRC.
        int crc = Crc16Calculator.calculate(Arrays.copyOfRange(head, 1, head.length), CrcModel.IBM);
        // The CRC goes out low byte first, then the high byte, then the end marker.
        out.write(crc);
        out.write(crc >> 8);
        out.write(0x5D);
        return out.toByteArray();
    }

    /** Feeds one chunk; returns the bean of its last byte, as BleDataDispatcher does. */
    private static MessageBean feed(EcgPacketParser parser, byte[] chunk) {
        MessageBean bean = null;
        for (int i = 0; i < chunk.length; i++) {
            // The index restarts at 0 for each chunk, so a frame's 0x5B must be the first byte of
            // a chunk to be recognized.
            bean = parser.parseByte(chunk[i], i);
        }
        return bean;
    }

    @Test
    public void aCompleteFrameGivesItsFields() {
        MessageBean bean = feed(new EcgPacketParser(), frame(0x23, 0x01020304, 1, 0xAA, 0x55, 7));
        assertNotNull(bean);
        assertEquals(0x23, bean.cmd);
        assertEquals(0x01020304, bean.seq);
        // 12 framing bytes plus 3 payload bytes.
        assertEquals(15, bean.msgLength);
        assertEquals(1, bean.state);
        assertArrayEquals(new byte[]{(byte) 0xAA, 0x55, 7}, bean.payload);
    }

    @Test
    public void aFrameWithoutPayloadIsAccepted() {
        MessageBean bean = feed(new EcgPacketParser(), frame(0x10, 9, 0));
        assertNotNull(bean);
        assertEquals(12, bean.msgLength);
        assertEquals(9, bean.seq);
    }

    @Test
    public void aFrameWithoutPayloadAfterOneWithPayloadHasNoPayload() {
        EcgPacketParser parser = new EcgPacketParser();
        // After a frame that carried 3 payload bytes, the next frame has none, and its payload
        // must be null rather than the earlier bytes.
        assertNotNull(feed(parser, frame(0x26, 1, 0, 1, 2, 3)));
        MessageBean bean = feed(parser, frame(0x24, 2, 0));
        assertNotNull(bean);
        assertNull(bean.payload);
    }

    @Test
    public void aWrongChecksumDropsTheFrameAndTheNextOneParses() {
        EcgPacketParser parser = new EcgPacketParser();
        byte[] bad = frame(0x10, 1, 0, 1, 2);
        // length - 3 is the CRC's low byte, ahead of the high byte and 0x5D. Flipping one bit
        // there fails the check, and the same parser then accepts a good frame.
        bad[bad.length - 3] ^= 0x01;
        assertNull(feed(parser, bad));
        assertNotNull(feed(parser, frame(0x10, 2, 0, 1, 2)));
    }

    @Test
    public void aFrameWithoutTheEndMarkerIsDropped() {
        byte[] frame = frame(0x10, 1, 0, 1);
        // The last byte no longer holds 0x5D.
        frame[frame.length - 1] = 0x00;
        assertNull(feed(new EcgPacketParser(), frame));
    }

    @Test
    public void aLengthBelowTheFramingSizeResetsTheParser() {
        EcgPacketParser parser = new EcgPacketParser();
        byte[] frame = frame(0x10, 1, 0);
        // Index 6 is the length's low byte, and 11 is one below the 12 framing bytes. Nine bytes
        // are fed, through the state byte, and the parser must be back at step 0.
        frame[6] = 11;
        assertNull(feed(parser, Arrays.copyOf(frame, 9)));
        assertEquals(0, parser.step);
    }

    @Test
    public void aStartMarkerInsideAChunkDoesNotStartAFrame() {
        EcgPacketParser parser = new EcgPacketParser();
        // 0x5B at chunk index 3 is not the start of a chunk, so the parser stays at step 0.
        parser.parseByte((byte) 0x5B, 3);
        assertEquals(0, parser.step);
    }
}
