package com.melnovel.melnovel.core.tools;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The CRC-16 presets against the published check values of their named standards (CRC over the
 * ASCII text "123456789"); the xm and ecg frame checks rest on them.
 */
public class Crc16CalculatorTest {

    private static final byte[] CHECK = "123456789".getBytes(StandardCharsets.US_ASCII);

    @Test
    public void modbusGivesTheStandardCheckValue() {
        assertEquals(0x4B37, Crc16Calculator.calculate(CHECK, CrcModel.MODBUS));
    }

    @Test
    public void xmodemGivesTheStandardCheckValue() {
        assertEquals(0x31C3, Crc16Calculator.calculate(CHECK, CrcModel.XMODEM));
    }

    @Test
    public void ibmGivesTheStandardCheckValue() {
        assertEquals(0xBB3D, Crc16Calculator.calculate(CHECK, CrcModel.IBM));
    }
}
