/*
 * Capture thread body of SpeechRecognitionService: reads 16 kHz mono PCM from its AudioRecord while
 * captureActive holds, keeps it in the ring buffer for getRecentAudio, and feeds it to the sherpa
 * stream. Partial and final texts reach the result listener on the main thread.
 */
package components;

import android.media.AudioRecord;
import android.util.Log;

import com.k2fsa.sherpa.onnx.OnlineRecognizer;
import com.k2fsa.sherpa.onnx.OnlineStream;
import com.pelverex.ai.service.SpeechRecognitionService;
import com.pelverex.ai.service.TranslationCallbackTask;

import java.util.Arrays;

/**
 * A capture thread runs this task. The loop ends when captureActive is cleared, the thread is
 * interrupted, audioRecord is null, a read returns an error code, or an exception is thrown.
 */
public final class CaptureTask implements Runnable {
    public final SpeechRecognitionService owner;
    public final int kind;

    public CaptureTask(SpeechRecognitionService owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void run() {
        // One read fills at most sampleBuffer, i.e. 2048 samples of 16 bit.
        byte[] buffer = new byte[owner.sampleBuffer.length * 2];
        String lastPartial = "";
        try {
            while (owner.captureActive.get() && !Thread.currentThread().isInterrupted()) {
                AudioRecord record = owner.audioRecord;
                if (record == null) break;
                int bytesRead = record.read(buffer, 0, buffer.length);
                if (bytesRead < 0) {
                    Log.e("SpeechRecognitionService", "录音读取失败: " + bytesRead);
                    break;
                }
                // A zero-byte read has nothing to store or decode, so the loop polls again.
                if (bytesRead == 0) continue;

                // The raw bytes go to the ring buffer before conversion, so getRecentAudio sees
                // every byte read, including audio the recognizer skips when it is not set.
                owner.audioBuffer.writePcm(bytesRead, buffer);
                // Integer division drops an odd trailing byte from the sample count.
                int count = bytesRead / 2;
                for (int i = 0; i < count; i++) {
                    // This is little-endian 16-bit: the low byte is masked to stop sign extension,
                    // and the high byte carries the sign. For example, bytes 0x00,0x80 give
                    // -32768, which maps to -1.0f, and 0xFF,0x7F give 32767, which maps to about
                    // 0.99997f.
                    short sample = (short) ((buffer[i * 2] & 0xFF) | (buffer[i * 2 + 1] << 8));
                    owner.sampleBuffer[i] = sample / 32768.0f;
                }
                owner.sampleCount += count;

                String text;
                boolean endpoint;
                synchronized (owner.stateLock) {
                    OnlineRecognizer recognizer = owner.recognizer;
                    OnlineStream stream = owner.recognizerStream;
                    // A continue inside the block releases the lock. The samples already counted
                    // and buffered are simply not fed to the recognizer.
                    if (recognizer == null || stream == null) continue;
                    // Only the first count samples are copied. The rest of sampleBuffer still
                    // holds values from earlier, longer reads.
                    stream.acceptWaveform(Arrays.copyOf(owner.sampleBuffer, count), 16000);
                    // Decoding runs until the stream has no ready frames, so the result reflects
                    // all audio accepted so far.
                    while (recognizer.isReady(stream)) {
                        recognizer.decode(stream);
                    }
                    text = recognizer.getResult(stream).getText();
                    endpoint = recognizer.isEndpoint(stream);
                    // After an endpoint the stream is reset, so the next result text starts from
                    // the new utterance.
                    if (endpoint) {
                        recognizer.reset(stream);
                    }
                }
                text = text == null ? "" : text.trim();

                if (endpoint) {
                    // 端点：整句结果，下一句从空的部分结果开始
                    if (!text.isEmpty()) {
                        owner.resultCount++;
                        if (owner.resultListener != null) {
                            // Kind 1 marks a final sentence and kind 2 a partial one. Both are
                            // posted, so the listener runs on the main thread.
                            owner.mainHandler.post(new TranslationCallbackTask(owner, text, 1));
                        }
                    }
                    owner.lastSampleCount = owner.sampleCount;
                    lastPartial = "";
                } else if (!text.isEmpty() && !text.equals(lastPartial)) {
                    lastPartial = text;
                    if (owner.resultListener != null) {
                        owner.mainHandler.post(new TranslationCallbackTask(owner, text, 2));
                    }
                }
            }
        } catch (Exception e) {
            Log.e("SpeechRecognitionService", "识别线程异常: " + e.getMessage());
        }
    }
}
