/*
 * Speaks AI advice text aloud, one chunk at a time. submitText strips Markdown and drops repeats
 * of text already playing. enqueueText splits the text into chunks that replace the queue, and
 * speakNext takes the next chunk and speaks it through the system TextToSpeech when useSystemTts
 * is set, otherwise through the shared TtsDeviceSession. Each chunk gets a fresh utterance id, and
 * the queue only advances when onUtteranceDone is called with that id. The queue, the speaking
 * flag, the current id and the requested text are guarded by lock, while engine calls happen
 * outside it.
 */
package com.pelverex.ai.service;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;

import com.pelverex.ai.ActionHandler;
import com.pelverex.ai.DispatchRunnable;

import androidx.appcompat.app.BaseActivity;
import androidx.recyclerview.widget.TextHelpers;

import java.io.File;
import java.util.ArrayList;

public final class AiAdviceSpeechHelper {
    public TtsDeviceSession azureTts;
    public final Context context;
    public MediaPlayer mediaPlayer;
    public TextToSpeech tts;
    public File tempFile;
    public final Object lock = new Object();
    /**
     * Holds the chunks not yet spoken; it is only read and written under lock.
     */
    public final ArrayList queue = new ArrayList();
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Chooses the engine in speakNext; it starts false, so chunks go to TtsDeviceSession until
     * something sets it.
     */
    public volatile boolean useSystemTts = false;
    public volatile DispatchRunnable timeoutTask;
    public volatile boolean ttsActive = false;
    public volatile boolean speechEnabled = true;
    public boolean speaking = false;
    public String lastText = "";
    public String lastRequestedText = "";
    public String currentUtteranceId = "";
    /**
     * Bumped whenever the queue is replaced or stopped and embedded in each utterance id, so ids
     * from an older batch differ from newer ones.
     */
    public int utteranceSerial = 0;
    public volatile boolean needsResume = false;
    public volatile boolean azureFallback = false;

    public AiAdviceSpeechHelper(BaseActivity activity) {
        Context applicationContext = activity.getApplicationContext();
        this.context = applicationContext;
        this.tts = new TextToSpeech(applicationContext, new TtsInitListener(this));
    }

    public void cancelTimeout() {
        DispatchRunnable task = this.timeoutTask;
        if (task != null) {
            this.handler.removeCallbacks(task);
            this.timeoutTask = null;
        }
    }

    public void onUtteranceDone(String str) {
        synchronized (this.lock) {
            // A callback for any id other than the current one, such as a late completion after
            // stopSpeaking, is ignored so it cannot skip a chunk.
            if (TextUtils.isEmpty(str) || !str.equals(this.currentUtteranceId)) {
                return;
            }
            this.currentUtteranceId = "";
            this.speaking = false;
        }
        // speakNext runs after the lock is released, so engine calls are never made while holding
        // it.
        speakNext();
    }

    public boolean isCurrentUtterance(String str) {
        boolean equals;
        synchronized (this.lock) {
            equals = (TextUtils.isEmpty(str) || !str.equals(this.currentUtteranceId)) ? false : true;
        }
        return equals;
    }

    public void clearLastText() {
        synchronized (this.lock) {
            // Forgetting the last request lets the same text be spoken again even while it is
            // still queued or playing.
            this.lastRequestedText = "";
        }
    }

    public void release() {
        // After release, tts is null, so enqueueText ignores new text and speakNext no longer
        // speaks.
        stopSpeaking();
        if (this.tts != null) {
            try {
                this.tts.shutdown();
            } catch (Exception e6) {
                TextHelpers.m(e6, new StringBuilder("shutdown tts failed: "), "AiAdviceSpeechHelper");
            }
            this.tts = null;
        }
    }

    /** Splits the text into sentence-based chunks of at most 900 characters and queues them for speaking. */
    public void enqueueText(String str) {
        // Does nothing once release has cleared tts, or for empty text.
        if (this.tts != null && !TextUtils.isEmpty(str)) {
            ArrayList arrayList = new ArrayList();
            if (!TextUtils.isEmpty(str)) {
                // The lookbehind splits after each sentence mark and keeps the mark, so "A。B！"
                // becomes "A。" and "B！".
                String[] split = str.split("(?<=[。！？；;!?])");
                StringBuilder sb = new StringBuilder();
                for (String str2 : split) {
                    if (str2 == null) {
                        str2 = "";
                    }
                    String trim = str2.trim();
                    if (!trim.isEmpty()) {
                        // Worked example: with 400 characters buffered and a 2000-character
                        // sentence, the buffer is flushed, two 900-character pieces are queued,
                        // and the remaining 200 characters start the next buffer.
                        if (sb.length() + trim.length() > 900) {
                            if (sb.length() > 0) {
                                arrayList.add(sb.toString());
                                sb.setLength(0);
                            }
                            while (trim.length() > 900) {
                                arrayList.add(trim.substring(0, 900));
                                trim = trim.substring(900);
                            }
                        }
                        if (sb.length() > 0) {
                            sb.append(' ');
                        }
                        sb.append(trim);
                    }
                }
                if (sb.length() > 0) {
                    arrayList.add(sb.toString());
                }
            }
            if (!arrayList.isEmpty()) {
                synchronized (this.lock) {
                    // New text replaces whatever was pending rather than being appended, and
                    // clearing the current id makes any in-flight completion stale.
                    this.queue.clear();
                    this.queue.addAll(arrayList);
                    this.currentUtteranceId = "";
                    this.speaking = false;
                    this.utteranceSerial++;
                }
                speakNext();
            }
        }
    }

    /** Strips Markdown formatting from the text and speaks it unless the same text is already being spoken. */
    public void submitText(String str) {
        String str2;
        if (TextUtils.isEmpty(str)) {
            str2 = "";
        } else {
            // Removes code blocks, inline code marks, headings, list bullets and numbers, bold,
            // links and quote marks, then turns line breaks into 。 and collapses repeats; a
            // heading line "## Tip" followed by "- drink water" becomes "Tip。drink water".
            str2 = str.replaceAll("(?s)```.*?```", " ").replaceAll("`([^`]*)`", "$1").replaceAll("(?m)^\\s{0,3}#{1,6}\\s*", "").replaceAll("(?m)^\\s*[-*+•]\\s*", "").replaceAll("(?m)^\\s*\\d+[.)、]\\s*", "").replaceAll("\\*\\*([^*]+)\\*\\*", "$1").replaceAll("__([^_]+)__", "$1").replaceAll("\\[([^]]+)]\\([^)]*\\)", "$1").replaceAll("(?m)^\\s*>\\s*", "").replace('|', ' ').replace('#', ' ').replace('*', ' ').replace('_', ' ').replaceAll("[\\t\\r\\n]+", "。").replaceAll("\\s+", " ").replaceAll("。{2,}", "。").trim();
        }
        if (TextUtils.isEmpty(str2)) {
            return;
        }
        synchronized (this.lock) {
            this.lastText = str2;
            if (!this.speechEnabled) {
                return;
            }
            // Identical text is only ignored while something is playing or queued, so a repeat
            // after playback has finished is spoken again.
            if (str2.equals(this.lastRequestedText) && (this.speaking || !this.queue.isEmpty())) {
                return;
            }
            this.lastRequestedText = str2;
        }
        // When neither engine flag is set, the text is remembered in lastText but not spoken.
        if (this.useSystemTts || this.ttsActive) {
            enqueueText(str2);
        }
    }

    public void speakNext() {
        String str;
        String str2;
        synchronized (this.lock) {
            if (!this.speechEnabled || this.queue.isEmpty()) {
                this.speaking = false;
                this.currentUtteranceId = "";
                return;
            }
            str = (String) this.queue.remove(0);
            // Ids look like ai_advice_3_ followed by the nano time, so each one is unique per
            // chunk even within one batch.
            str2 = "ai_advice_" + this.utteranceSerial + "_" + System.nanoTime();
            this.currentUtteranceId = str2;
            this.speaking = true;
        }
        TextToSpeech textToSpeech = this.tts;
        if (textToSpeech == null) {
            synchronized (this.lock) {
                this.speaking = false;
                this.currentUtteranceId = "";
            }
            return;
        }
        if (!this.useSystemTts) {
            speakWithAzure(str, str2);
            return;
        }
        this.needsResume = false;
        this.azureFallback = false;
        cancelTimeout();
        // The 800 ms DispatchRunnable carrying this id and text is posted before speak is called;
        // cancelTimeout removes it.
        this.timeoutTask = new DispatchRunnable(20, this, str2, str);
        this.handler.postDelayed(this.timeoutTask, 800);
        Bundle bundle = new Bundle();
        // Queue mode 0 flushes anything the engine is still saying; a non-zero result means the
        // request was rejected, so the chunk is sent to TtsDeviceSession instead.
        int speak = textToSpeech.speak(str, 0, bundle, str2);
        if (speak != 0) {
            Log.w("AiAdviceSpeechHelper", "tts speak failed: " + speak + "，切换 Azure TTS");
            cancelTimeout();
            this.azureFallback = true;
            speakWithAzure(str, str2);
        }
    }

    public void speakWithAzure(String str, String str2) {
        cancelTimeout();
        if (this.azureTts == null) {
            // The session is fetched lazily, so if none is available now, a later chunk tries
            // again.
            this.azureTts = TtsDeviceSession.getInstance();
        }
        TtsDeviceSession ttsDeviceSession = this.azureTts;
        if (ttsDeviceSession != null && ttsDeviceSession.connected) {
            ttsDeviceSession.speak(str, "cn", new ActionHandler(this, 3, str2));
            return;
        }
        Log.w("AiAdviceSpeechHelper", "Azure TTS 不可用，跳过本次播报");
        // Treating the chunk as finished advances to the next one, so an unavailable session
        // drains the whole queue through this method, one nested call per chunk.
        onUtteranceDone(str2);
    }

    public void stopSpeaking() {
        synchronized (this.lock) {
            this.queue.clear();
            this.currentUtteranceId = "";
            this.speaking = false;
            // Bumping the serial and clearing the id make completions of the stopped utterance
            // stale.
            this.utteranceSerial++;
        }
        cancelTimeout();
        releasePlayer();
        if (this.tts != null) {
            try {
                this.tts.stop();
            } catch (Exception e6) {
                TextHelpers.m(e6, new StringBuilder("stop tts failed: "), "AiAdviceSpeechHelper");
            }
        }
    }

    public void releasePlayer() {
        if (this.mediaPlayer != null) {
            try {
                // Exceptions from stop and release are swallowed separately, so release still runs
                // when stop fails.
                this.mediaPlayer.stop();
            } catch (Exception unused) {
            }
            try {
                this.mediaPlayer.release();
            } catch (Exception unused2) {
            }
            this.mediaPlayer = null;
        }
        if (this.tempFile != null) {
            try {
                if (this.tempFile.exists()) {
                    this.tempFile.delete();
                }
            } catch (Exception unused3) {
            }
            this.tempFile = null;
        }
    }
}
