/*
 * Turns recognized speech into device actions for an on-screen voice view. Utterances are matched
 * against keyword tables both as raw text and as pinyin, competing matches are ranked, and
 * repeated commands are dropped. The resulting actions include image recognition, playing
 * synthesized audio from a temp file, screen recording, eye massager modes and Bluetooth SCO
 * routing. The matching helpers are static and hold no state. The command checks pass them the raw
 * text together with its pinyin form from toPinyin. Per-view state, such as the last command, the
 * recording flag and the one-shot custom prompt, lives in fields that the static entry points read
 * and reset through the view they receive.
 */
package com.pelverex.ai.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.pelverex.ai.DispatchingCallback;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.ChannelManager;
import com.pelverex.ai.service.AzureImageClient;
import com.pelverex.ai.service.CallbackDispatcher3;
import com.pelverex.ai.service.EyeMassagerCommander;
import com.pelverex.ai.service.HybridSpeechRecognitionManager;
import com.pelverex.ai.service.ScreenRecorder;
import com.pelverex.ai.service.SpeechRecognitionService;
import com.pelverex.ai.service.VoiceWakeForegroundService;
import logging.AppLogger;
import app.speech.RecognitionManager;
import app.ecg.VoiceprintTemplate;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public final class VoiceCommandView extends LinearLayout {
    public static final String[] COMMAND_KEYWORDS;
    public static final String[] CONTROL_WORDS;
    public static final String[] CONTROL_ALT_WORDS;
    public static final String[] CANDIDATE_WORDS;
    public static final String[] EYE_MODE_KEYWORDS;
    public static final String[] EYE_TEMP_KEYWORDS;
    /**
     * Read and written only by isDuplicateCommand here, together with lastCommandMillis: the most
     * recently accepted command and the wall-clock time it was accepted.
     */
    public String lastCommand;
    public long lastCommandMillis;
    public TextToSpeech tts;
    public boolean ttsReady = false;
    /**
     * Checked by playAzureTtsAudio before any file is written, so audio that arrives after the
     * flag is set is discarded; volatile makes a write from any thread visible to readers at once.
     */
    public volatile boolean userStopped;
    public volatile boolean forceA2dp;
    public final Handler delayHandler = new Handler(Looper.getMainLooper());
    public MediaPlayer mediaPlayer;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final TextView hintText;
    public boolean cameraBusy = false;
    public int audioState = 0;
    public boolean dragging = false;
    public boolean isPendingReturnToIdle = false;
    public float baseScore;
    /**
     * Holds the ScreenRecorder singleton, fetched lazily on the first toggleRecording call.
     */
    public ScreenRecorder recognizer;
    /**
     * In this code it tracks whether a screen recording is running: toggleRecording sets it true
     * on start and false on stop, and its other branches only report the current state.
     */
    public boolean isMuted;
    public final TextView hintText2;
    /**
     * One-shot prompt override: recognizeImage uses it when non-empty and then clears it, so the
     * next recognition falls back to the default prompt.
     */
    public String customPrompt;
    public boolean hasCustomPrompt;
    public boolean eyeOn;
    public final CallbackDispatcher3 audioController2;
    public final DispatchingCallback audioStopMatcher;
    public final DispatchingCallback echoPref;
    public final DispatchingCallback eyeCommandRules;
    public final DispatchingCallback reminderController;
    public final DispatchingCallback clockController;
    public final DispatchingCallback displayController;
    public final DispatchingCallback gear1Matcher;
    public final DispatchingCallback bucketMatcher;
    public final DispatchingCallback photoMatcher;
    public final DispatchingCallback eyeCareController;
    public float lastLevel;
    public boolean visualMode;
    public long lastActionTime;
    public String currentState;
    public VoiceStateTask deferredAction;
    public final Context context;

    /**
     * Without an engine no utterance-progress callback would ever fire, so pending text is flushed
     * immediately rather than waiting for speech to finish.
     */
    private void setupReturnToIdleListener(String utteranceId) {
        if (this.tts != null) {
            this.tts.setOnUtteranceProgressListener(new RecognitionTtsListener(this, utteranceId));
        } else {
            Log.w("DraggableComponent", "TTS\u672a\u521d\u59cb\u5316\uff0c\u76f4\u63a5\u89e6\u53d1returnToIdle(" + this.currentState + ")");
            flushPendingText();
        }
    }

    /**
     * Builds the prompt from customPrompt or the default, resets the view's hint and eyeOn state,
     * speaks a waiting message, then starts the asynchronous request; RecognitionManager receives
     * the view, image and final prompt to handle the result.
     */
    public static void recognizeImage(VoiceCommandView view, String image) {
        String prompt;
        if (view.context == null) {
            Log.e("DraggableComponent", "appContext\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u6267\u884c\u56fe\u50cf\u8bc6\u522b");
            view.speakTts("\u8bc6\u522b\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5");
            return;
        }
        String basePrompt = (view.customPrompt == null || view.customPrompt.isEmpty()) ? "\u8be6\u7ec6\u63cf\u8ff0\u8fd9\u5f20\u56fe\u7247" : view.customPrompt;
        if (view.customPrompt != null && !view.customPrompt.isEmpty()) {
            AppLogger.logAppended(new StringBuilder("\u4f7f\u7528\u81ea\u5b9a\u4e49\u63d0\u793a\u8bcd: "), view.customPrompt, "DraggableComponent");
        }
        // Visual mode or a custom prompt selects the suffix that asks for a JSON object with
        // object_name, category and description; otherwise a plain-text suffix is appended to the
        // same base prompt.
        if (view.visualMode || view.hasCustomPrompt) {
            prompt = com.baidu.mapapi.map.f_2.j(basePrompt, "\n\n\u8bf7\u4ee5JSON\u683c\u5f0f\u8fd4\u56de\u8bc6\u522b\u7ed3\u679c\uff0c\u4e0d\u8981\u8fd4\u56de\u5176\u4ed6\u5185\u5bb9\uff0c\u4e0d\u8981\u7528markdown\u4ee3\u7801\u5757\u5305\u88f9\uff1a\n{\"object_name\":\"\u753b\u9762\u4e2d\u4e3b\u8981\u7269\u4f53\u7684\u540d\u79f0\",\"category\":\"\u7269\u4f53\u7c7b\u522b\uff08\u5982\u690d\u7269/\u7535\u5b50\u4ea7\u54c1/\u5bb6\u5177\u7b49\uff09\",\"description\":\"\u7528\u4e00\u53e5\u81ea\u7136\u53e3\u8bed\u63cf\u8ff0\u753b\u9762\uff0c\u9002\u5408\u8bed\u97f3\u6717\u8bfb\"}");
        } else {
            prompt = com.baidu.mapapi.map.f_2.j(basePrompt, "\uff0c\u8fd4\u56de\u7ed3\u679c\u4e0d\u8981\u8fd4\u56de\u661f\u53f7\u7b49\u7279\u6b8a\u7b26\u53f7\uff0c\u8981\u53ef\u4ee5\u65e5\u5e38\u8bfb\u51fa\u6765\u7684");
        }
        // Cleared only after the prompt is built, so the override applies to exactly one
        // recognition.
        view.customPrompt = null;
        view.hintText2.setText("\u8bc6\u522b\u4e2d\uff0c\u8bf7\u7a0d\u5019...");
        view.hintText2.invalidate();
        view.eyeOn = false;
        view.speakText("\u667a\u80fd\u56fe\u50cf\u8bc6\u522b\u4e2d\uff0c\u8bf7\u7a0d\u7b49\u4e09\u5341\u79d2");
        new AzureImageClient().recognizeImage(image, prompt, new RecognitionManager(view, image, 0, prompt));
    }

    public static void playAzureTtsAudio(VoiceCommandView view, byte[] audio, String text) {
        // 44 bytes is the size of a bare WAV header
        if (audio.length > 44) {
            // Checked before stopPlayback, so a user stop also leaves the current player untouched
            // and writes no file.
            if (view.userStopped) {
                Log.d("DraggableComponent", "\u64ad\u62a5\u5df2\u88ab\u7528\u6237\u505c\u6b62\uff0c\u8df3\u8fc7Azure TTS\u97f3\u9891\u64ad\u653e");
                return;
            }
            // Stops any earlier playback first so two clips never overlap.
            view.stopPlayback();
            File tempFile = null;
            try {
                // The temp file goes to the cache directory with a .wav suffix and is handed to
                // playWavFile along with the text.
                tempFile = File.createTempFile("azure_tts_", ".wav", view.getContext().getCacheDir());
                FileOutputStream outputStream = new FileOutputStream(tempFile);
                outputStream.write(audio);
                outputStream.close();
            } catch (Exception e) {
                com.baidu.mapapi.map.f_2.t(e, new StringBuilder("\u5199\u5165Azure TTS\u4e34\u65f6\u6587\u4ef6\u5931\u8d25: "), "DraggableComponent");
                // On a write failure the partial file is removed and nothing is played.
                if (tempFile != null && tempFile.exists()) {
                    tempFile.delete();
                }
                return;
            }
            view.playWavFile(tempFile, text);
        }
        else {
            Log.e("DraggableComponent", "Azure TTS\u97f3\u9891\u6570\u636e\u65e0\u6548");
        }
    }

    /**
     * Returns false only when a loaded template scores the recent audio below 0.55. Each missing
     * precondition allows the request, as does any exception: no registration flag, no active
     * engine, too little audio or no template.
     */
    public static boolean checkVoiceprintMatch(VoiceCommandView view) {
        SpeechRecognitionService voskEngine;
        boolean passed = true;
        try {
            SharedPreferences sharedPreferences = view.getContext().getSharedPreferences("voiceprint", Context.MODE_PRIVATE);
            if (!sharedPreferences.getBoolean("voiceprint_registered", false)) {
                return true;
            }
            HybridSpeechRecognitionManager recognitionManager = VoiceWakeForegroundService.sharedRecognizer;
            // An engine counts as active only if the shared recognizer exists, currentEngine is 2,
            // voskEngine is non-null and its recognitionActive flag is set.
            SpeechRecognitionService activeEngine = (recognitionManager == null || recognitionManager.currentEngine != 2 || recognitionManager.voskEngine == null || !recognitionManager.voskEngine.recognitionActive.get()) ? null : recognitionManager.voskEngine;
            if (activeEngine != null) {
                voskEngine = activeEngine;
            } else {
                Log.w("DraggableComponent", "[Vosk\u58f0\u7eb9] Vosk\u670d\u52a1\u672a\u8fd0\u884c\uff0c\u964d\u7ea7\u653e\u884c");
                return true;
            }
            short[] recentAudio = voskEngine.getRecentAudio();
            // Fewer than 16000 samples skips verification; for example, 12000 samples returns true
            // without scoring.
            if (recentAudio.length < 16000) {
                Log.w("DraggableComponent", "[Vosk\u58f0\u7eb9] \u97f3\u9891\u4e0d\u8db3\uff0c\u964d\u7ea7\u653e\u884c: " + recentAudio.length);
                return true;
            }
            VoiceprintTemplate template = VoiceprintTemplate.load(view.getContext());
            if (template == null) {
                Log.w("DraggableComponent", "[Vosk\u58f0\u7eb9] \u6a21\u677f\u52a0\u8f7d\u5931\u8d25\uff0c\u964d\u7ea7\u653e\u884c");
                return true;
            }
            float score = template.verify(recentAudio);
            // Worked example: a score of 0.54 rejects, while 0.55 or higher passes because the
            // comparison is strict.
            if (score < 0.55f) {
                passed = false;
            }
            Log.i("DraggableComponent", String.format("[Vosk\u58f0\u7eb9] score=%.3f threshold=%.2f \u2192 %s", Float.valueOf(score), Float.valueOf(0.55f), passed ? "\u901a\u8fc7\u2192\u5207Azure" : "\u62d2\u7edd\u2192\u4fdd\u6301Vosk"));
            return passed;
        } catch (Exception e) {
            com.baidu.mapapi.map.f_2.t(e, new StringBuilder("[Vosk\u58f0\u7eb9] \u5f02\u5e38\uff0c\u964d\u7ea7\u653e\u884c: "), "DraggableComponent");
            return true;
        }
    }

    /**
     * Maps the mode index to the second argument of sendCommand(2, x): 0 gives 2, 1 gives 1, 2
     * gives 3, and any other value, such as -1 or 5, gives 0.
     */
    public static void setEyeMassagerMode(EyeMassagerCommander manager, int mode) {
        switch (mode) {
            case 0:
                manager.sendCommand(2, 2);
                break;
            case 1:
                manager.sendCommand(2, 1);
                break;
            case 2:
                manager.sendCommand(2, 3);
                break;
            default:
                manager.sendCommand(2, 0);
                break;
        }
    }

    private EyeMassagerCommander getEyeMassagerManager() {
        EyeMassagerCommander deviceManager = App.getInstance().getEyeMassagerDeviceManager();
        if (deviceManager != null) {
            return deviceManager;
        }
        return null;
    }

    private SharedPreferences getEyeMassagerPrefs() {
        return getContext().getSharedPreferences("eye_massager_voice_state", 0);
    }

    /**
     * Reads from the private eye_massager_voice_state preferences; when never saved, the mode
     * index defaults to 0 and the temperature index to 3.
     */
    private int getSavedEyeModeIndex() {
        return getEyeMassagerPrefs().getInt("eye_mode_index", 0);
    }

    private int getSavedEyeTempIndex() {
        return getEyeMassagerPrefs().getInt("eye_temp_index", 3);
    }

    // Returns 4 when the first result is preferred, 5 when the second is, 1 when neither is.
    public static int compareCommandPriority(String text, String pinyin, CommandResult first, CommandResult second) {
        // Keyword membership decides first: a hit only in CANDIDATE_WORDS favours the first
        // result, and a hit only in EYE_MODE_KEYWORDS favours the second.
        boolean inCandidates = containsAnyPinyin(text, pinyin, CANDIDATE_WORDS);
        boolean inEyeModes = containsAnyPinyin(text, pinyin, EYE_MODE_KEYWORDS);
        boolean anyKeyword = inCandidates || inEyeModes;
        if (inCandidates && !inEyeModes) {
            return 4;
        }
        if (inEyeModes && !inCandidates) {
            return 5;
        }
        // Reached when both tables hit or neither does; exactness then breaks the tie.
        if (first.exact && !second.exact) {
            return 4;
        }
        if (second.exact && !first.exact) {
            return 5;
        }
        if (anyKeyword) {
            // Needs a margin of at least 0.08. For example, 0.70 against 0.60 returns 4. 0.65
            // against 0.60 falls through and returns 4 only if either result matched, since ties
            // go to the first.
            if (first.score >= second.score + 0.08f) {
                return 4;
            }
            if (second.score >= first.score + 0.08f) {
                return 5;
            }
            if (first.matched || second.matched) {
                return first.score >= second.score ? 4 : 5;
            }
        }
        // With no keyword hit and equal exactness, scores are ignored entirely and 1 is returned.
        return 1;
    }

    /**
     * Plain substring test; null or empty text is false, and empty keywords are skipped because
     * every string contains the empty string.
     */
    public static boolean containsAny(String text, String... keywords) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        for (String keyword : keywords) {
            if (keyword != null && !keyword.isEmpty() && text.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    // Matches each keyword against the raw text, or its pinyin against the pinyin text.
    public static boolean containsAnyPinyin(String text, String pinyin, String... keywords) {
        // The raw text is checked first; the keyword's pinyin is computed freshly on every call,
        // so long tables cost one conversion per keyword.
        if (keywords == null) {
            return false;
        }
        for (String keyword : keywords) {
            if (keyword != null && !keyword.isEmpty()) {
                if (text != null && text.contains(keyword)) {
                    return true;
                }
                if (pinyin != null && !pinyin.isEmpty()) {
                    String keywordPinyin = toPinyin(keyword);
                    // An empty conversion, from a failed or non-Chinese-free keyword, is skipped
                    // so it cannot match every pinyin string.
                    if (keywordPinyin != null && !keywordPinyin.isEmpty() && pinyin.contains(keywordPinyin)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Switches to communication mode and turns off the speakerphone before starting SCO. SCO is
     * started only when it is not already on. Any exception is logged and swallowed, leaving the
     * audio route as it was.
     */
    public static void enableBluetoothSco(AudioManager audioManager) {
        try {
            if (audioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
            audioManager.setSpeakerphoneOn(false);
            if (!audioManager.isBluetoothScoOn()) {
                audioManager.startBluetoothSco();
                audioManager.setBluetoothScoOn(true);
                Log.d("DraggableComponent", "TTS SCO\uff1a\u7ecfAudioManager\u76f4\u63a5\u5efa\u7acb");
            }
        } catch (Exception e) {
            androidx.recyclerview.widget.r_2.m(e, new StringBuilder("\u76f4\u63a5\u5efa\u7acbTTS SCO\u5931\u8d25: "), "DraggableComponent");
        }
    }

    // Converts Chinese characters to pinyin and keeps all other characters as they are.
    public static String toPinyin(String text) {
        // Null or empty input and a format exception both yield an empty string, which
        // containsAnyPinyin treats as no match.
        if (text != null && !text.isEmpty()) {
            try {
                DispatchingCallback format = new DispatchingCallback((byte) 0, 21);
                format.secondary = q5.a_2.d;
                format.primary = q5.a_2.g;
                StringBuilder sb = new StringBuilder();
                for (char c : text.toCharArray()) {
                    // Tests one character at a time against the U+4E00 to U+9FA5 range; a
                    // character whose lookup returns no readings is dropped, and only the first
                    // reading of a polyphonic character is kept.
                    if (Character.toString(c).matches("[\\u4E00-\\u9FA5]+")) {
                        String[] readings = p5.b_2.a(c, format);
                        if (readings.length > 0) {
                            sb.append(readings[0]);
                        }
                    } else {
                        sb.append(c);
                    }
                }
                return sb.toString();
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                Log.e("DraggableComponent", "\u62fc\u97f3\u8f6c\u6362\u5931\u8d25: " + e.getMessage());
                return "";
            }
        }
        return "";
    }

    // Returns the trimmed text after the first wake keyword found, or null.
    public static String extractAfterKeyword(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        // Scans the first 11 WAKE_KEYWORDS in table order, and the first keyword found wins, even
        // if a later keyword appears earlier in the text.
        String[] keywords = WAKE_KEYWORDS;
        int index = 0;
        String keyword;
        int position;
        while (true) {
            if (index >= 11) {
                keyword = null;
                position = -1;
                break;
            }
            keyword = keywords[index];
            position = text.indexOf(keyword);
            if (position != -1) {
                break;
            }
            index++;
        }
        if (position == -1) {
            return null;
        }
        // Worked example: for text "abcXYZ go" and keyword "XYZ", position 3 gives substring(6), "
        // go", which is trimmed to "go"; nothing after the keyword returns null.
        String remainder = text.substring(keyword.length() + position);
        if (remainder == null || remainder.trim().isEmpty()) {
            return null;
        }
        return remainder.trim();
    }

    /**
     * With stop true it ends a running recording, or only reports that none is running; with stop
     * false it starts one unless a recording is already running.
     */
    public final void toggleRecording(boolean stop) {
        if (this.recognizer == null) {
            this.recognizer = ScreenRecorder.getInstance(getContext());
        }
        if (stop) {
            if (this.isMuted) {
                this.recognizer.stopRecording();
                this.isMuted = false;
                this.hintText2.setText("\u5df2\u505c\u6b62\u5f55\u50cf");
                speakVisualFeedback("\u5f55\u50cf\u5df2\u505c\u6b62");
                Log.d("DraggableComponent", "\u505c\u6b62\u8bbe\u5907\u5f55\u50cf");
            } else {
                this.hintText2.setText("\u5f53\u524d\u6ca1\u6709\u5f55\u50cf");
                speakVisualFeedback("\u5f53\u524d\u6ca1\u6709\u5f55\u50cf");
            }
        } else if (!this.isMuted) {
            // The file name stamps the local time to the second, so two starts within the same
            // second target the same path.
            String fileName = "record_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".mp4";
            String path = getContext().getExternalFilesDir("records").getAbsolutePath() + "/" + fileName;
            ScreenRecorder recorder = this.recognizer;
            // The callback is assigned before startRecording so it is in place for any events
            // raised during start-up.
            recorder.callback = new ChannelManager(this, 6);
            recorder.startRecording(path);
            this.isMuted = true;
            this.hintText2.setText("\u6b63\u5728\u5f55\u50cf...");
            speakVisualFeedback("\u5f00\u59cb\u5f55\u50cf");
            AppLogger.logAppended(new StringBuilder("\u5f00\u59cb\u8bbe\u5907\u5f55\u50cf: "), path, "DraggableComponent");
        } else {
            this.hintText2.setText("\u6b63\u5728\u5f55\u50cf\u4e2d");
            speakVisualFeedback("\u6b63\u5728\u5f55\u50cf\u4e2d");
        }
    }

    /**
     * Returns true only for the same non-null command within interval milliseconds of the last
     * accepted one. A duplicate does not refresh the timestamp. With interval 2000 and "x"
     * accepted at 1000, it is ignored at 2500 and accepted again at 3000.
     */
    public final boolean isDuplicateCommand(long interval, String command) {
        long now = System.currentTimeMillis();
        if (command == null || !command.equals(this.lastCommand) || now - this.lastCommandMillis >= interval) {
            this.lastCommand = command;
            this.lastCommandMillis = now;
            return false;
        }
        Log.d("DraggableComponent", "\u91cd\u590d\u8bed\u97f3\u547d\u4ee4\u5df2\u5ffd\u7565: " + command);
        return true;
    }

    /**
     * Any stop command vetoes first, so an utterance naming both stopping and the live phrase is
     * never a start.
     */
    public final boolean isLiveStartCommand(String text, String pinyin) {
        if ((text == null || text.isEmpty()) && (pinyin == null || pinyin.isEmpty()) || matchesStopCommand(text, pinyin)) {
            return false;
        }
        // Matching on pinyin lets homophone misrecognitions of the phrase still count.
        if (pinyin == null || !pinyin.contains(toPinyin("\u76f4\u64ad"))) {
            return false;
        }
        if (containsAny(pinyin, toPinyin("\u5f00\u59cb\u76f4\u64ad"), toPinyin("\u5f00\u542f\u76f4\u64ad"), toPinyin("\u5f00\u76f4\u64ad"), toPinyin("\u76f4\u64ad"))) {
            return true;
        }
        return fuzzyMatch(text, this.clockController, "\u5f00\u59cb\u76f4\u64ad");
    }

    /**
     * Order matters: an explicit stop phrase wins, then a start phrase vetoes, then a hit in
     * CONTROL_WORDS without one in CONTROL_ALT_WORDS vetoes, and only then does fuzzy matching
     * decide.
     */
    public final boolean isStopRecordCommand(String text, String pinyin) {
        if ((text == null || text.isEmpty()) && (pinyin == null || pinyin.isEmpty())) {
            return false;
        }
        if (containsAny(pinyin, toPinyin("\u505c\u6b62\u5f55\u97f3"), toPinyin("\u7ed3\u675f\u5f55\u97f3"), toPinyin("\u5173\u95ed\u5f55\u97f3"), toPinyin("\u505c\u6b62\u97f3\u9891"), toPinyin("\u5173\u95ed\u97f3\u9891"))) {
            return true;
        }
        if (containsAny(pinyin, toPinyin("\u5f00\u59cb\u5f55\u97f3"))) {
            return false;
        }
        boolean inControlWords = containsAnyPinyin(text, pinyin, CONTROL_WORDS);
        boolean inControlAltWords = containsAnyPinyin(text, pinyin, CONTROL_ALT_WORDS);
        if (inControlWords && !inControlAltWords) {
            return false;
        }
        return fuzzyMatch(text, this.reminderController, "\u505c\u6b62\u5f55\u97f3");
    }
}
