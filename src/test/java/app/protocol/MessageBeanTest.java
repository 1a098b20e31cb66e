/*
 * Recomputes the frame checksum with a separate bitwise CRC-16, then checks it and every field's
 * position in MessageBean.toByteArray, with and without a payload.
 */
package app.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The command frame: markers, little-endian seq and length, payload, CRC-16 (poly 0xA001) low byte first. */
public class MessageBeanTest {

    /** Bitwise CRC-16 with reflected polynomial 0xA001 and initial value 0 (the frame's checksum, table-free). */
    private static int crc16(byte[] data, int from, int to) {
        int crc = 0;
        for (int i = from; i < to; i++) {
            // Each byte is XORed into the low end, then eight right shifts apply the reflected
            // polynomial whenever the bit shifted out is 1.
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    @Test
    public void frameWithPayloadHasLayoutAndChecksumOverEverythingAfterStartMarker() {
        byte[] payload = {0x11, 0x22, 0x33};
        byte[] frame = new MessageBean((byte) 0x0A, 0x01020304, payload, (byte) 2).toByteArray();

        // 15 bytes: '[', command, 4 sequence bytes, 2 length bytes, the byte 2, 3 payload bytes, 2
        // CRC bytes, then ']'; the length field holds the whole frame length.
        assertEquals(15, frame.length);
        assertEquals('[', frame[0]);
        assertEquals(0x0A, frame[1]);
        assertArrayEquals(new byte[] {0x04, 0x03, 0x02, 0x01}, java.util.Arrays.copyOfRange(frame, 2, 6));
        assertArrayEquals(new byte[] {15, 0}, java.util.Arrays.copyOfRange(frame, 6, 8));
        assertEquals(2, frame[8]);
        assertArrayEquals(payload, java.util.Arrays.copyOfRange(frame, 9, 12));
        // CRC over indexes 1 to 11: everything after '[' up to the end of the payload, without the
        // checksum or ']'.
        int crc = crc16(frame, 1, 12);
        assertEquals("checksum low byte", (byte) crc, frame[12]);
        assertEquals("checksum high byte", (byte) (crc >>> 8), frame[13]);
        assertEquals(']', frame[14]);
    }

    @Test
    public void frameWithoutPayloadIsTwelveBytes() {
        MessageBean bean = new MessageBean((byte) 0x7F, 1, null, (byte) 0);
        byte[] frame = bean.toByteArray();

        // 15 − 3 payload bytes = 12, and the length field reads 12.
        assertEquals(12, frame.length);
        assertArrayEquals(new byte[] {12, 0}, java.util.Arrays.copyOfRange(frame, 6, 8));
        int crc = crc16(frame, 1, 9);
        // The bean also keeps the CRC in its checksum field, as a short.
        assertEquals((short) crc, bean.checksum);
        assertArrayEquals(new byte[] {(byte) crc, (byte) (crc >>> 8), ']'}, java.util.Arrays.copyOfRange(frame, 9, 12));
    }
}
