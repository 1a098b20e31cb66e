/*
 * Writes a short stereo recording to a temporary file through start, writeSamples and stop. It
 * then reads the bytes back and checks the 44-byte little-endian RIFF header field by field. The
 * size fields depend on the samples written, so they are only checked after stop. writeSamples
 * fails without a prior start, and a second start while writing is rejected.
 */
package com.pelverex.ai.service;

import com.pelverex.ai.jobs.AppRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The WAV header written at stop from the frame count, channels and rate. */
@RunWith(AppRunner.class)
public class WavFileWriterTest {
    /**
     * Files made here are removed after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void headerDescribesTheStereoDataWritten() throws Exception {
        File out = folder.newFile("a.wav");
        WavFileWriter writer = new WavFileWriter();
        // Channels and rate are set as fields before start.
        writer.channels = 2;
        writer.sampleRate = 16000;
        assertTrue(writer.start(out));
        assertFalse("a second start while writing fails", writer.start(folder.newFile("b.wav")));
        // 320 zero shorts are 160 stereo frames; with the 2 frames that follow, that makes 162
        // frames, 324 samples and 648 data bytes.
        writer.writeSamples(new short[320]);
        writer.writeSamples(new short[]{1, -2, 3, 4}); // 2 stereo frames
        writer.stop();

        byte[] bytes = Files.readAllBytes(out.toPath());
        // 44 header bytes plus 324 samples of 2 bytes each gives 692.
        assertEquals(44 + 324 * 2, bytes.length);
        ByteBuffer h = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(bytes, 0, 4, StandardCharsets.US_ASCII));
        // The RIFF size is the file length minus 8: 692 - 8 = 684, which is 648 data bytes plus
        // 36.
        assertEquals(162 * 4 + 36, h.getInt(4));
        assertEquals("WAVE", new String(bytes, 8, 4, StandardCharsets.US_ASCII));
        assertEquals(1, h.getShort(20));          // PCM
        assertEquals(2, h.getShort(22));          // channels
        assertEquals(16000, h.getInt(24));        // sample rate
        // 16000 samples per second times 2 channels times 2 bytes is 64000.
        assertEquals(16000 * 2 * 2, h.getInt(28)); // byte rate
        assertEquals(4, h.getShort(32));          // block align
        assertEquals(16, h.getShort(34));         // bits per sample
        assertEquals("data", new String(bytes, 36, 4, StandardCharsets.US_ASCII));
        assertEquals(162 * 4, h.getInt(40));      // data length: frames x channels x 2
        // The 320 leading zeros fill 640 bytes, so -2, the second sample of the next call, starts
        // 2 bytes later at offset 686.
        assertEquals(-2, h.getShort(44 + 640 + 2)); // samples little-endian after the header
    }

    @Test
    public void writingBeforeStartFails() {
        WavFileWriter writer = new WavFileWriter();
        writer.channels = 1;
        // Without a started file, writeSamples returns false.
        assertFalse(writer.writeSamples(new short[]{1}));
    }
}
