/*
 * The format fields read from a WAV file's 44-byte header: sample rate, bits per sample, channel
 * count and the size of the data chunk in bytes.
 */
package app.media;

public final class WavFormatInfo {
    public int sampleRate;
    public int bitsPerSample;
    public int channels;
    public int dataSize;
}
