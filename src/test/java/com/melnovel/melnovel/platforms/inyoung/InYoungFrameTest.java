package com.melnovel.melnovel.platforms.inyoung;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * The Inyoung body composition scale's frame: AA AA AA AA 00, a data type byte, the payload length
 * (2 bytes, low first), the payload, then a 2-byte CRC.
 */
public class InYoungFrameTest {

    @Test
    public void signWrapsACommandInTheHeaderWithItsLength() {
        byte[] signed = new CheckSignInYoung().sign(new byte[]{0x11, 0x22});
        assertEquals(8 + 2 + 2, signed.length);
        assertArrayEquals(new byte[]{(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, 0x00, 0x03, 0x02, 0x00, 0x11, 0x22},
                Arrays.copyOf(signed, 10));
    }

    @Test
    public void theDataTypeDependsOnTheCommandLength() {
        assertEquals(0x10, new CheckSignInYoung().sign(new byte[0])[5]);
        assertEquals(0x03, new CheckSignInYoung().sign(new byte[4])[5]);
        assertEquals(0x01, new CheckSignInYoung().sign(new byte[5])[5]);
    }

    @Test
    public void aResultFrameHoldingTheWholeLengthFinishesTheAssembly() {
        // header, length 4 (low first), payload 7 8 9 10, two CRC bytes
        byte[] frame = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, 0, 0x01, 4, 0, 7, 8, 9, 10, 0x55, 0x66};
        DetectResultAssemblerFast assembler = new DetectResultAssemblerFast();
        assembler.init(frame);
        assertTrue(assembler.isFinished());
        assertArrayEquals(new byte[]{7, 8, 9, 10}, assembler.getPayload());
    }

    @Test
    public void aResultFrameShorterThanItsLengthIsNotFinished() {
        byte[] frame = new byte[14];
        frame[6] = 0x00;
        frame[7] = 0x01; // 256 bytes expected
        DetectResultAssemblerFast assembler = new DetectResultAssemblerFast();
        assembler.init(frame);
        assertFalse(assembler.isFinished());
    }

    @Test(expected = IllegalArgumentException.class)
    public void aResultFrameTooShortForItsHeaderIsRejected() {
        new DetectResultAssemblerFast().init(new byte[13]);
    }
}
