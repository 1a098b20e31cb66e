/*
 * Watches one local synthesis-to-file job by its utterance id. If the job succeeds and the WAV
 * holds audio, the file goes to playWavFile. An empty or missing file, or an engine error, deletes
 * any file and runs the fallback instead. The finished array is shared with the caller's timeout
 * task: whichever of onDone, onError and the timeout acts first wins, and later ones see
 * finished[0] set. Each path here also removes the pending timeout from the handler.
 */
package com.pelverex.ai.view;

import android.os.Handler;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import com.pelverex.ai.CallbackRunnable;

import java.io.File;

public final class LocalTtsListener extends UtteranceProgressListener {
    public final boolean[] finished;
    public final Handler handler;
    public final Runnable fallback;
    public final VoiceCommandView owner;
    public final String replyText;
    public final CallbackRunnable timeoutTask;
    public final String utteranceId;
    public final File wavFile;

    public LocalTtsListener(VoiceCommandView owner, String utteranceId, boolean[] finished, Handler handler, CallbackRunnable timeoutTask, File wavFile, String replyText, Runnable fallback) {
        this.owner = owner;
        this.utteranceId = utteranceId;
        this.finished = finished;
        this.handler = handler;
        this.timeoutTask = timeoutTask;
        this.wavFile = wavFile;
        this.replyText = replyText;
        this.fallback = fallback;
    }

    @Override
    public final void onDone(String id) {
        // Callbacks for other utterances on the same engine are ignored.
        if (this.utteranceId.equals(id)) {
            boolean[] done = this.finished;
            if (!done[0]) {
                done[0] = true;
                this.handler.removeCallbacks(this.timeoutTask);
                File file = this.wavFile;
                // A file of 44 bytes or less holds no audio beyond the WAV header
                if (file.exists() && file.length() > 44) {
                    Log.d("DraggableComponent", "本地TTS合成完成，播放WAV到设备端");
                    this.owner.playWavFile(file, this.replyText);
                } else {
                    Log.w("DraggableComponent", "本地TTS合成结果为空，回退Azure");
                    if (file.exists()) {
                        file.delete();
                    }
                    // In TtsWakeTask the fallback is a mode 0 or mode 2 task, which speaks the
                    // same reply through Azure.
                    this.fallback.run();
                }
            }
        }
    }

    @Override
    public final void onError(String id) {
        if (this.utteranceId.equals(id)) {
            boolean[] done = this.finished;
            if (!done[0]) {
                done[0] = true;
                this.handler.removeCallbacks(this.timeoutTask);
                Log.w("DraggableComponent", "本地TTS合成失败，回退Azure");
                File file = this.wavFile;
                if (file.exists()) {
                    file.delete();
                }
                this.fallback.run();
            }
        }
    }

    @Override
    public final void onStart(String id) {
    }
}
