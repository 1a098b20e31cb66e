/*
 * Format fields parsed from a canonical 44-byte WAV header, as AudioPlayer reads them for its
 * streaming fallback and DispatchRunnable kind 23 uses them to stream the data chunk.
 */
package audio;

public final class WavHeader {
    public final int audioFormat;
    public final int channels;
    public final int sampleRate;
    public final int bitsPerSample;
    /**
     * The header's block align, raised to at least 2 by AudioPlayer; the streaming loop sizes its
     * buffer as this value times 1024 bytes, and never below 4096.
     */
    public final int bufferKb;
    public final int dataSize;

    public WavHeader(int audioFormat, int channels, int sampleRate, int bitsPerSample, int bufferKb, int dataSize) {
        this.audioFormat = audioFormat;
        this.channels = channels;
        this.sampleRate = sampleRate;
        this.bitsPerSample = bitsPerSample;
        this.bufferKb = bufferKb;
        this.dataSize = dataSize;
    }
}
