/*
 * Format fields parsed from a canonical 44-byte WAV header, as AudioPlayer reads them for its
 * streaming fallback.
 */
package wav;

public final class WavHeader {
    public final int audioFormat;
    public final int channels;
    public final int sampleRate;
    public final int bitsPerSample;
    public final int blockAlign;
    public final int dataSize;

    public WavHeader(int audioFormat, int channels, int sampleRate, int bitsPerSample, int blockAlign, int dataSize) {
        this.audioFormat = audioFormat;
        this.channels = channels;
        this.sampleRate = sampleRate;
        this.bitsPerSample = bitsPerSample;
        this.blockAlign = blockAlign;
        this.dataSize = dataSize;
    }
}
