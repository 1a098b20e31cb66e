/*
 * Writes 16-bit PCM samples into a WAV file. start reserves a zeroed 44-byte header. writeSamples
 * appends the samples little-endian and counts frames. stop seeks back, writes the real header
 * from the final counts and closes the file. channels and sampleRate are public fields and must be
 * set before start, since they feed the frame count and the header.
 */
package com.pelverex.ai.service;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import util.Closeables;

public final class WavFileWriter {
    public int channels;
    public FileOutputStream outputStream;
    /**
     * Counts frames, one sample per channel, not individual shorts.
     */
    public int sampleCount;
    public int sampleRate;
    public boolean writing;

    /**
     * Fails while a file is already open; otherwise it opens the output and resets the frame
     * count.
     */
    public final boolean start(File output) {
        if (this.writing) {
            Log.w("WavFileWriter", "Already writing to a file");
            return false;
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(output);
            this.outputStream = fos;
            // Reserve space for the header, written on stop
            fos.write(new byte[44]);
            this.writing = true;
            this.sampleCount = 0;
            Log.i("WavFileWriter", "Started writing WAV file: " + output.getAbsolutePath() + " (" + this.sampleRate + "Hz, " + this.channels + "ch)");
            return true;
        } catch (IOException e) {
            Log.e("WavFileWriter", "Failed to start writing WAV file", e);
            if (fos != null) {
                Closeables.closeQuietly(fos);
                this.outputStream = null;
            }
            return false;
        }
    }

    public final void stop() {
        if (this.writing && this.outputStream != null) {
            try {
                // The header must be written before close because it needs the open stream to seek
                // back to byte 0.
                writeHeader();
                this.outputStream.close();
                this.outputStream = null;
                this.writing = false;
                Log.i("WavFileWriter", "Finished writing WAV file with " + this.sampleCount + " samples");
                return;
            } catch (IOException e) {
                Log.e("WavFileWriter", "Failed to stop writing WAV file", e);
                Closeables.closeQuietly(this.outputStream);
                this.outputStream = null;
                this.writing = false;
                return;
            }
        }
        Log.e("WavFileWriter", "Not writing to any file");
    }

    public final void writeHeader() throws IOException {
        if (this.outputStream == null) {
            return;
        }
        int sampleCount = this.sampleCount;
        int channelCount = this.channels;
        // For example, 16000 mono frames give 32000 data bytes, a byte rate of 32000 at 16000 Hz,
        // and a RIFF size of 32036.
        int dataLength = sampleCount * channelCount * 2;
        int rate = this.sampleRate;
        int dataRate = rate * channelCount * 2;
        ByteBuffer header = ByteBuffer.allocate(44);
        header.order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes());
        // The RIFF size counts everything after its own 8 bytes: the 36 remaining header bytes
        // plus the data.
        header.putInt(dataLength + 36);
        header.put("WAVE".getBytes());
        header.put("fmt ".getBytes());
        header.putInt(16);
        header.putShort((short) 1);
        header.putShort((short) channelCount);
        header.putInt(rate);
        header.putInt(dataRate);
        header.putShort((short) (channelCount * 2));
        header.putShort((short) 16);
        header.put("data".getBytes());
        header.putInt(dataLength);
        // Seeking to 0 makes the real header overwrite the 44 zero bytes that start reserved.
        this.outputStream.getChannel().position(0L);
        this.outputStream.write(header.array());
    }

    public final boolean writeSamples(short[] samples) {
        if (!this.writing || this.outputStream == null) {
            Log.e("WavFileWriter", "Not writing to any file");
            return false;
        }
        // An empty array writes nothing but still counts as success.
        if (samples.length <= 0) {
            Log.w("WavFileWriter", "No PCM data to write");
            return true;
        }
        try {
            byte[] data = new byte[samples.length * 2];
            ByteBuffer buffer = ByteBuffer.wrap(data);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            for (short sample : samples) {
                buffer.putShort(sample);
            }
            this.outputStream.write(data);
            // channels must be nonzero or the division throws. Integer division counts whole
            // frames, so 320 shorts in stereo add 160 frames, and a trailing partial frame is not
            // counted.
            this.sampleCount += samples.length / this.channels;
            return true;
        } catch (IOException e) {
            Log.e("WavFileWriter", "Failed to write PCM data", e);
            return false;
        }
    }
}
