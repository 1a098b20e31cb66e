/*
 * Fixed ring of 48000 16-bit samples, filled from little-endian PCM bytes; when full, it
 * overwrites the oldest samples and keeps counting every sample written.
 */
package com.pelverex.ai.service;

public final class PcmRingBuffer {
    public final short[] samples;
    public final int capacity;
    public volatile int writeIndex = 0;
    public volatile int totalSamples = 0;

    public PcmRingBuffer() {
        this.capacity = 16000 * 3;
        this.samples = new short[capacity];
    }

    public synchronized void writePcm(int bytesRead, byte[] buffer) {
        if (bytesRead <= 0) return;

        // A trailing odd byte is dropped; bytesRead must not exceed buffer.length.
        int count = bytesRead / 2;
        int idx = writeIndex;
        for (int i = 0; i < count; i++) {
            // 16 位小端 PCM
            short sample = (short) ((buffer[i * 2] & 0xFF) | (buffer[i * 2 + 1] << 8));
            samples[idx] = sample;
            idx++;
            // Wraps around: with writeIndex 47999 and two samples, they land at 47999 and 0, and
            // writeIndex becomes 1.
            if (idx >= capacity) idx = 0;
        }
        writeIndex = idx;
        totalSamples += count;
    }
}
