/*
 * Speed and pitch processor of the audio chain (ExoPlayer's SonicAudioProcessor, which does the
 * work): the settings and formats are kept in public fields and handed to it on configure; a
 * pendingOutputSampleRate of -1 keeps the input rate.
 */
package audio;

import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.SonicAudioProcessor;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

/**
 * Wraps one SonicAudioProcessor and forwards each AudioProcessor call to it. Speed, pitch and
 * pendingOutputSampleRate reach the wrapped processor only inside configure, so later changes wait
 * for the next configure. configure records the requested and resulting formats as pending, flush
 * makes them current, and reset returns every field to its starting value.
 */
public final class SonicProcessor implements AudioProcessor {
    public float speed = 1.0f;
    public float pitch = 1.0f;
    public AudioFormat pendingInputFormat = AudioFormat.NOT_SET;
    public AudioFormat pendingOutputFormat = AudioFormat.NOT_SET;
    public AudioFormat inputFormat = AudioFormat.NOT_SET;
    public AudioFormat outputFormat = AudioFormat.NOT_SET;
    public ByteBuffer buffer = EMPTY_BUFFER;
    public ShortBuffer shortBuffer = EMPTY_BUFFER.asShortBuffer();
    public ByteBuffer outputBuffer = EMPTY_BUFFER;
    public int pendingOutputSampleRate = -1;

    private final SonicAudioProcessor sonic = new SonicAudioProcessor();

    @Override
    public AudioFormat configure(AudioFormat format) throws UnhandledAudioFormatException {
        // The settings go in before sonic.configure because it derives the output format from
        // them; with -1, 44100 Hz input stays 44100 Hz.
        sonic.setSpeed(speed);
        sonic.setPitch(pitch);
        sonic.setOutputSampleRateHz(pendingOutputSampleRate);
        pendingInputFormat = format;
        // If sonic rejects the format, the exception propagates after pendingInputFormat has
        // changed, while pendingOutputFormat keeps its old value.
        pendingOutputFormat = sonic.configure(format);
        return pendingOutputFormat;
    }

    @Override
    public boolean isActive() {
        return sonic.isActive();
    }

    @Override
    public void queueInput(ByteBuffer inputBuffer) {
        sonic.queueInput(inputBuffer);
    }

    @Override
    public void queueEndOfStream() {
        sonic.queueEndOfStream();
    }

    @Override
    public ByteBuffer getOutput() {
        outputBuffer = sonic.getOutput();
        return outputBuffer;
    }

    @Override
    public boolean isEnded() {
        return sonic.isEnded();
    }

    @Override
    public void flush() {
        // Pending formats take effect only here, alongside sonic's own flush.
        inputFormat = pendingInputFormat;
        outputFormat = pendingOutputFormat;
        sonic.flush();
    }

    @Override
    public void reset() {
        // A later configure runs at normal speed and pitch unless these are set again.
        speed = 1.0f;
        pitch = 1.0f;
        pendingInputFormat = AudioFormat.NOT_SET;
        pendingOutputFormat = AudioFormat.NOT_SET;
        inputFormat = AudioFormat.NOT_SET;
        outputFormat = AudioFormat.NOT_SET;
        buffer = EMPTY_BUFFER;
        shortBuffer = EMPTY_BUFFER.asShortBuffer();
        outputBuffer = EMPTY_BUFFER;
        pendingOutputSampleRate = -1;
        sonic.reset();
    }
}
