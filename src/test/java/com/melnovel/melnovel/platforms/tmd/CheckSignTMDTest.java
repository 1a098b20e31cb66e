package com.melnovel.melnovel.platforms.tmd;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** tmd frames (AA 55 length ...) end with the 16-bit sum of the bytes after the header, high byte first. */
public class CheckSignTMDTest {

    @Test
    public void theSumLeavesOutTheThreeHeaderBytes() {
        byte[] frame = {(byte) 0xAA, 0x55, 0x05, 0x01, 0x02};
        assertArrayEquals(new byte[]{(byte) 0xAA, 0x55, 0x05, 0x01, 0x02, 0x00, 0x03},
                new CheckSignTMD().sign(frame));
    }

    @Test
    public void bytesCountUnsignedAndTheSumCarriesIntoTheHighByte() {
        byte[] frame = {(byte) 0xAA, 0x55, 0x05, (byte) 0xF0, 0x10, (byte) 0xFF};
        assertArrayEquals(new byte[]{(byte) 0xAA, 0x55, 0x05, (byte) 0xF0, 0x10, (byte) 0xFF, 0x01, (byte) 0xFF},
                new CheckSignTMD().sign(frame));
    }
}
