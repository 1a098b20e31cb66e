package com.melnovel.melnovel.platforms.inyoung;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelverex.ai.jobs.AppRunner;

import com.melnovel.melnovel.Melnovel;
import com.melnovel.melnovel.core.enums.CmdType;
import com.melnovel.melnovel.core.interfaces.DecodeInterface;

import java.io.FileInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The Inyoung body composition scale's frames. Sent: AA AA AA AA 00, a data type byte, the payload
 * length (2 bytes, low first), the payload, then a 2-byte CRC. Received: the command at byte 6, the
 * length after it (low first), the payload from byte 9, then the CRC.
 */
@RunWith(AppRunner.class)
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
        // header, command 83, length 4 (low first), payload 7 8 9 10, two CRC bytes
        byte[] frame = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, 0, 0x01, (byte) 0x83, 4, 0, 7, 8, 9, 10, 0x55, 0x66};
        DetectResultAssemblerFast assembler = new DetectResultAssemblerFast();
        assembler.init(frame);
        assertTrue(assembler.isFinished());
        assertArrayEquals(new byte[]{7, 8, 9, 10}, assembler.getPayload());
    }

    @Test
    public void aResultFrameShorterThanItsLengthIsNotFinished() {
        byte[] frame = new byte[14];
        frame[6] = (byte) 0x83;
        frame[7] = 0x00;
        frame[8] = 0x01; // 256 bytes expected
        DetectResultAssemblerFast assembler = new DetectResultAssemblerFast();
        assembler.init(frame);
        assertFalse(assembler.isFinished());
    }

    @Test(expected = IllegalArgumentException.class)
    public void aResultFrameTooShortForItsHeaderIsRejected() {
        new DetectResultAssemblerFast().init(new byte[13]);
    }

    /** A frame of the scale: header, type 01, the command, a length (low first), the chunk, two CRC bytes. */
    private static byte[] scaleFrame(int command, int length, byte[] chunk) {
        byte[] frame = new byte[11 + chunk.length];
        frame[0] = frame[1] = frame[2] = frame[3] = (byte) 0xAA;
        frame[5] = 0x01;
        frame[6] = (byte) command;
        frame[7] = (byte) length;
        frame[8] = (byte) (length >> 8);
        System.arraycopy(chunk, 0, frame, 9, chunk.length);
        return frame;
    }

    /**
     * One measurement's upload: the 83 frame announces 150 bytes and carries the first 100, a data
     * frame the rest. Gives the bytes of the zipped file that the result names.
     */
    private static byte[] upload(DecodeInYoung decoder, byte[] result) throws Exception {
        decoder.alpha(scaleFrame(0x83, 150, Arrays.copyOf(result, 100)), new DecodeInterface() {
            @Override
            public void onDecoded(Object data) {
            }
        });
        HashMap[] out = new HashMap[1];
        CountDownLatch reported = new CountDownLatch(1);
        decoder.alpha(scaleFrame(31, 50, Arrays.copyOfRange(result, 100, 150)), new DecodeInterface() {
            @Override
            public void onDecoded(Object data) {
                out[0] = (HashMap) data;
                reported.countDown();
            }
        });
        assertTrue(reported.await(5, TimeUnit.SECONDS));
        assertEquals(CmdType.result, decoder.cmdType);
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream((String) out[0].get("filePath")))) {
            zip.getNextEntry();
            return zip.readAllBytes();
        }
    }

    private static byte[] result(int first) {
        byte[] result = new byte[150];
        for (int i = 0; i < result.length; i++) result[i] = (byte) (first + i);
        return result;
    }

    @Test
    public void aResultLongerThanOneFrameIsSavedWholeFromTheFollowingDataFrames() throws Exception {
        Melnovel.getSingle().context = RuntimeEnvironment.getApplication();
        assertArrayEquals(result(0), upload(new DecodeInYoung(), result(0)));
    }

    @Test
    public void aSecondMeasurementIsSavedWithoutTheFirst() throws Exception {
        Melnovel.getSingle().context = RuntimeEnvironment.getApplication();
        DecodeInYoung decoder = new DecodeInYoung();
        upload(decoder, result(0));
        assertArrayEquals(result(7), upload(decoder, result(7)));
    }
}
