/*
 * Checks ByteTool's framing helpers and number codecs on small hand-worked arrays. The cases cover
 * cutting a buffer into fixed-size packets, splitting a stream at a byte prefix, reading floats in
 * both byte orders, and reading and packing 16-bit values.
 */
package com.melnovel.melnovel.core.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

/** Cutting of byte streams into frames and the number layouts the device protocols use. */
public class ByteToolTest {

    /**
     * A one-byte prefix shared by the splitWithPrefix cases.
     */
    private static final byte P = (byte) 0xA5;

    @Test
    public void splitWithLengthCutsAWriteIntoPacketsOfAtMostTheGivenSize() {
        byte[] data = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        // Ten bytes in packets of four give 4 + 4 + 2; the last packet is left short, not padded.
        List<byte[]> packs = ByteTool.splitWithLength(data, 4);
        assertEquals(3, packs.size());
        assertArrayEquals(new byte[]{0, 1, 2, 3}, packs.get(0));
        assertArrayEquals(new byte[]{4, 5, 6, 7}, packs.get(1));
        assertArrayEquals(new byte[]{8, 9}, packs.get(2));
    }

    @Test(expected = IllegalArgumentException.class)
    public void splitWithLengthRejectsAPacketSizeOfZero() {
        ByteTool.splitWithLength(new byte[]{1}, 0);
    }

    @Test
    public void splitWithPrefixStartsANewChunkAtEachPrefix() {
        List<byte[]> chunks = ByteTool.splitWithPrefix(new byte[]{P, 1, P, 2}, new byte[]{P});
        assertEquals(3, chunks.size());
        assertArrayEquals(new byte[]{P}, chunks.get(0));
        assertArrayEquals(new byte[]{P, 1}, chunks.get(1));
        assertArrayEquals(new byte[]{P, 2}, chunks.get(2));
    }

    @Test
    public void splitWithPrefixMatchesAllBytesOfALongerPrefix() {
        byte[] prefix = {P, 0x5A};
        // A lone P without the following 0x5A is no match, so "P 8" and the trailing P stay inside
        // the chunks.
        List<byte[]> chunks = ByteTool.splitWithPrefix(new byte[]{7, P, 8, P, 0x5A, 9, P}, prefix);
        assertEquals(2, chunks.size());
        assertArrayEquals(new byte[]{P, 0x5A, 7, P, 8}, chunks.get(0));
        assertArrayEquals(new byte[]{P, 0x5A, 9, P}, chunks.get(1));
    }

    @Test
    public void bytes2FloatReadsBothByteOrders() {
        // 3F 80 00 00 is the IEEE 754 single-precision pattern of 1.0. Big-endian reads it as
        // stored, and little-endian needs the bytes reversed.
        assertEquals(1.0f, ByteTool.bytes2Float(new byte[]{0x3F, (byte) 0x80, 0, 0}, true), 0f);
        assertEquals(1.0f, ByteTool.bytes2Float(new byte[]{0, 0, (byte) 0x80, 0x3F}, false), 0f);
        // Starting at offset 1 skips the 9 and reads 00 00 20 C0 little-endian, which is
        // 0xC0200000 = -2.5.
        assertEquals(-2.5f, ByteTool.bytes2Float(new byte[]{9, 0, 0, 0x20, (byte) 0xC0}, 1, false), 0f);
    }

    @Test
    public void bytes2FloatGivesZeroWhenFewerThanFourBytesRemain() {
        // Three bytes, or three left after offset 1, are too few for a float, so 0 is returned
        // instead of an exception.
        assertEquals(0f, ByteTool.bytes2Float(new byte[]{0x3F, (byte) 0x80, 0}, true), 0f);
        assertEquals(0f, ByteTool.bytes2Float(new byte[]{0, 0x3F, (byte) 0x80, 0}, 1, true), 0f);
    }

    @Test
    public void highLowReadsTwoUnsignedBytesHighFirst() {
        // 0x01 * 256 + 0x2C = 300. Each byte counts as unsigned, so 0xFF is 255 and the pair gives
        // 65535.
        assertEquals(300, (int) ByteTool.highLow((byte) 0x01, (byte) 0x2C));
        assertEquals(65535, (int) ByteTool.highLow((byte) 0xFF, (byte) 0xFF));
    }

    @Test
    public void int2BytesKeepsTheLow16BitsInEitherOrder() {
        assertArrayEquals(new byte[]{0x01, 0x2C}, ByteTool.int2Bytes(300, true));
        assertArrayEquals(new byte[]{0x2C, 0x01}, ByteTool.int2Bytes(300, false));
        // 65536 + 300 loses bit 16 and packs the same as 300, so higher bits are dropped without
        // error.
        assertArrayEquals(new byte[]{0x01, 0x2C}, ByteTool.int2Bytes(65536 + 300, true));
    }
}
