/*
 * Checks the xm meter's CheckSignXm signer and DecodeCmdXm decoder against hand-built frames. Each
 * test fills a zeroed frame with a few leading bytes, decodes it, then checks the command type the
 * decoder records and the map it reports. The command byte selects result, pressure or
 * acknowledgement handling. A result frame with a nonzero byte 14 becomes an error, and one a byte
 * too short is not reported.
 */
package com.melnovel.melnovel.platforms.xm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.melnovel.melnovel.core.enums.CmdType;
import com.melnovel.melnovel.core.interfaces.DecodeInterface;

import java.util.HashMap;

import org.junit.Test;

/**
 * The xm (WBP) blood pressure meter: outgoing frames carry a CRC-16/MODBUS high byte first; an
 * incoming frame's command sits at byte 2, pressures are 16-bit big-endian, the result's error code
 * at byte 14.
 */
public class XmBloodPressureProtocolTest {

    /**
     * Returns the map passed to onDecoded, or null when decode reports nothing; the short-frame
     * test relies on that null.
     */
    private static HashMap decode(DecodeCmdXm decoder) {
        HashMap[] out = new HashMap[1];
        decoder.decode(new DecodeInterface() {
            @Override
            public void onDecoded(Object data) {
                out[0] = (HashMap) data;
            }
        });
        return out[0];
    }

    /**
     * Builds a zero-filled frame of the given length that starts with head. Every byte past head,
     * the CRC positions included, stays zero.
     */
    private static byte[] frame(int length, int... head) {
        byte[] frame = new byte[length];
        for (int i = 0; i < head.length; i++) frame[i] = (byte) head[i];
        return frame;
    }

    @Test
    public void signAppendsTheModbusCrcOfTheFrame() {
        // The Modbus reference request 01 03 00 00 00 0A has the CRC 0xCDC5.
        byte[] request = {0x01, 0x03, 0x00, 0x00, 0x00, 0x0A};
        // The CRC is appended high byte first: CD, then C5.
        assertArrayEquals(new byte[]{0x01, 0x03, 0x00, 0x00, 0x00, 0x0A, (byte) 0xCD, (byte) 0xC5},
                new CheckSignXm().sign(request));
    }

    @Test
    public void aResultFrameGivesSystolicAndDiastolic() {
        // Command 48 is a result. Systolic is 00 87 = 135 and diastolic is 01 02 = 258, both read
        // big-endian.
        DecodeCmdXm decoder = new DecodeCmdXm(frame(15, 0x5A, 0x0F, 48, 0x00, 135, 0x01, 0x02));
        HashMap map = decode(decoder);
        assertEquals(CmdType.result, decoder.cmdType);
        assertEquals("135", map.get("systolic"));
        assertEquals("258", map.get("diastolic"));
        assertEquals("14", map.get("checkCode"));
    }

    @Test
    public void aResultFrameWithAnErrorCodeGivesTheMeterMessage() {
        byte[] frame = frame(15, 0x5A, 0x0F, 48, 0, 120, 0, 80);
        // A nonzero byte 14 turns the result into an error. Code 2 maps to the meter's air-leak
        // message, and no pressures are reported.
        frame[14] = 2;
        DecodeCmdXm decoder = new DecodeCmdXm(frame);
        HashMap map = decode(decoder);
        assertEquals(CmdType.error, decoder.cmdType);
        assertEquals("2", map.get("code"));
        assertEquals("漏气，可能是阀门或气路中漏气", map.get("desc"));
        assertNull(map.get("systolic"));
    }

    @Test
    public void anUnknownErrorCodeGivesTheNotFoundEntry() {
        byte[] frame = frame(15, 0x5A, 0x0F, 48);
        // 0xC8 has no entry of its own, so the reported code is 0xE1 = 225, the not-found entry.
        frame[14] = (byte) 0xC8;
        HashMap map = decode(new DecodeCmdXm(frame));
        assertEquals(String.valueOf(0xE1), map.get("code"));
    }

    @Test
    public void aShortResultFrameIsNotReported() {
        // A 14-byte result frame ends before byte 14, so nothing is reported.
        assertNull(decode(new DecodeCmdXm(frame(14, 0x5A, 0x0E, 48, 0, 120, 0, 80))));
    }

    @Test
    public void aPressureFrameGivesTheCuffPressureDuringMeasuring() {
        // Command 80 carries the cuff pressure 01 04 = 260, with byte 5 reported as heart, under a
        // countDown step.
        DecodeCmdXm decoder = new DecodeCmdXm(frame(6, 0x5A, 0x06, 80, 0x01, 0x04, 1));
        HashMap map = decode(decoder);
        assertEquals(CmdType.countDown, decoder.cmdType);
        assertEquals("260", map.get("press"));
        assertEquals("1", map.get("heart"));
    }

    @Test
    public void anAcknowledgementFrameIsReportedAsAnAck() {
        // Command 42 is decoded as an acknowledgement.
        DecodeCmdXm decoder = new DecodeCmdXm(frame(4, 0x5A, 0x04, 42));
        HashMap map = decode(decoder);
        assertEquals(CmdType.ack, decoder.cmdType);
        assertEquals("14", map.get("checkCode"));
    }
}
