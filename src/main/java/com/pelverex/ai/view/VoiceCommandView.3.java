/*
 * Implements a floating voice-command panel that inflates its layout and builds one fuzzy matcher
 * per fixed keyword array. It also starts text-to-speech, registers a receiver for recognition
 * broadcasts and shows the wake guard's state in its status text. Static helpers decide whether
 * recognized text is a command: they try an exact pinyin comparison against a keyword array first,
 * then a fuzzy search whose threshold is stricter for one category marker. Other helpers check
 * audio outputs for Bluetooth SCO or A2DP devices, force the speaker route and branch on the
 * equipment kind reported by App. Most fields are public mutable state, shared with the handlers,
 * runnables and listeners that receive this view in their constructors.
 */
package com.pelverex.ai.view;

import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import app.dispatch2.TaggedHolder;
import app.receiver.DispatchingReceiver;
import app.wake.support.VisualFallbackRouter;
import app.wake.support.VisualMemory;
import com.pelverex.ai.DispatchingCallback;
import com.pelverex.ai.R;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.BluetoothScoManager;
import com.pelverex.ai.service.MatchCandidate;
import com.pelverex.ai.service.PhotoCompleteListener;
import com.pelverex.ai.service.VoiceWakeGuard;
import java.util.Arrays;
import java.util.List;
import listeners.ViewClickHandler;
import util.StringBuilders;

public final class VoiceCommandView extends LinearLayout {
    public static final String[] HOW_TO_WORDS = new String[]{"怎么做", "怎么做的", "怎么操作", "如何做"};
    public static final String[] RECORD_WORDS = new String[]{"开始录音", "停止录音", "结束录音"};
    public static final String[] IMAGE_WORDS = new String[]{"智能图像识别", "图像识别"};
    public static final String[] EYE_WORDS;
    public static final String[] BUCKET_WORDS;
    public static final String[] errorReplies;
    public static final String[] confirmReplies;
    public static final String[] cancelWords;
    public static final String[] nextGearKeywords;
    public static final String[] powerOnKeywords;
    public static final String[] powerOffKeywords;
    public static final String[] uvOnKeywords;
    public static final String[] uvOffKeywords;
    public static final String[] liveStartKeywords;
    public static final String[] liveStopKeywords;
    public static final String[] START_AUDIO_WORDS;
    public static final String[] STOP_AUDIO_WORDS;
    public static final String[] WAKE_KEYWORDS;
    public static final String[] CONTROL_WORDS;
    public static final String[] CONTROL_ALT_WORDS;
    public static final String[] EYE_TEMP_KEYWORDS;
    public static final String[] AUDIO_STOP_WORDS;
    public static final long[] captureDelays;
    public float baseScore;
    public float lastTouchY;
    public boolean dragging = false;
    public boolean cameraBusy = false;
    /**
     * Set true once the recognition receiver is registered in the constructor, so registration
     * happens at most once per instance.
     */
    public boolean busy = false;
    /**
     * Starts at 1; enterVisualModeAfterRecognition switches it to 2.
     */
    public int captureMode = 1;
    public boolean ttsReady = false;
    /**
     * Both handlers post to the main looper, so their callbacks run on the UI thread alongside
     * view updates.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Handler delayHandler = new Handler(Looper.getMainLooper());
    public boolean audioFlag;
    public float lastLevel;
    public boolean isMuted;
    public boolean commandArmed;
    public long lastActionTime;
    public boolean visualMode;
    public boolean awaitingCommand;
    public final Handler timeoutHandler;
    public VoiceStateTask deferredAction;
    public boolean hasCustomPrompt;
    public final DispatchingCallback faceController;
    public final DispatchingCallback eyeCareController;
    public final DispatchingCallback howToMatcher;
    public final DispatchingCallback photoMatcher;
    public final DispatchingCallback temperatureController;
    public final DispatchingCallback audioMatcher;
    public final DispatchingCallback activityController;
    public final DispatchingCallback eyeMatcher;
    public final DispatchingCallback bucketMatcher;
    public final DispatchingCallback gear1Matcher;
    public final DispatchingCallback displayController;
    public final DispatchingCallback cancelMatcher;
    public final DispatchingCallback nextGearMatcher;
    public final DispatchingCallback cameraController;
    public final DispatchingCallback audioController;
    public final DispatchingCallback batteryController;
    public final DispatchingCallback recognizePref;
    public final DispatchingCallback clockController;
    public final DispatchingCallback alertController;
    public final DispatchingCallback reminderController;
    public final DispatchingCallback eyeCommandRules;
    public final DispatchingCallback echoPref;
    public final DispatchingCallback azurePref;
    public final DispatchingCallback audioStopMatcher;
    public final DispatchingCallback audioStopWordsMatcher;
    public long startTime;
    public long lastEventTime;
    public String lastRecognizedText;
    public String pendingText;
    public boolean audioPlaying;
    public MediaPlayer mediaPlayer;
    /**
     * These audio fields are volatile so a write made on one thread is seen by reads on another
     * without extra locking.
     */
    public volatile boolean audioActive;
    public volatile boolean audioStopRequested;
    /**
     * Saved audio mode and volume both start at -1 until something stores a real value.
     */
    public volatile int savedAudioMode;
    public volatile int savedVolume;
    public String pendingCommand;
    public ViewRunnable pendingRunnable;
    public long lastPromptTime;
    public String lastReply;
    public boolean replyPending;
    public final DispatchingReceiver voiceLogger;
    public final Context context;
    public final TextView statusText;
    public final Button actionButton;
    public final TextView hintText;
    public final TextView hintText2;
    public TextToSpeech tts;
    public final TaggedHolder decisionAgent;
    public final VisualMemory memory;
    public final VisualFallbackRouter bleAudioCallback;
    public final PhotoCompleteListener audioController2;

    @android.annotation.SuppressLint("SetTextI18n")
    public VoiceCommandView(App app) {
        super(app);
        new Handler(Looper.getMainLooper());
        audioFlag = false;
        lastLevel = 0.0F;
        isMuted = false;
        commandArmed = false;
        lastActionTime = 0L;
        visualMode = false;
        awaitingCommand = false;
        timeoutHandler = new Handler(Looper.getMainLooper());
        deferredAction = null;
        hasCustomPrompt = false;
        // Each matcher wraps one keyword array as a list; the match helpers below call fuzzySearch
        // on these to score recognized text.
        faceController = new DispatchingCallback(Arrays.asList(wakeWords));
        eyeCareController = new DispatchingCallback(Arrays.asList(whatIsQueries));
        howToMatcher = new DispatchingCallback(Arrays.asList(HOW_TO_WORDS));
        photoMatcher = new DispatchingCallback(Arrays.asList(photoCommands));
        temperatureController = new DispatchingCallback(Arrays.asList(liveStreamCommands));
        audioMatcher = new DispatchingCallback(Arrays.asList(RECORD_WORDS));
        activityController = new DispatchingCallback(Arrays.asList(IMAGE_WORDS));
        eyeMatcher = new DispatchingCallback(Arrays.asList(EYE_WORDS));
        bucketMatcher = new DispatchingCallback(Arrays.asList(BUCKET_WORDS));
        gear1Matcher = new DispatchingCallback(Arrays.asList(errorReplies));
        displayController = new DispatchingCallback(Arrays.asList(confirmReplies));
        cancelMatcher = new DispatchingCallback(Arrays.asList(cancelWords));
        nextGearMatcher = new DispatchingCallback(Arrays.asList(nextGearKeywords));
        cameraController = new DispatchingCallback(Arrays.asList(powerOnKeywords));
        audioController = new DispatchingCallback(Arrays.asList(powerOffKeywords));
        batteryController = new DispatchingCallback(Arrays.asList(uvOnKeywords));
        recognizePref = new DispatchingCallback(Arrays.asList(uvOffKeywords));
        clockController = new DispatchingCallback(Arrays.asList(liveStartKeywords));
        alertController = new DispatchingCallback(Arrays.asList(liveStopKeywords));
        new DispatchingCallback(Arrays.asList(START_AUDIO_WORDS));
        reminderController = new DispatchingCallback(Arrays.asList(STOP_AUDIO_WORDS));
        eyeCommandRules = new DispatchingCallback(Arrays.asList(WAKE_KEYWORDS));
        echoPref = new DispatchingCallback(Arrays.asList(CONTROL_WORDS));
        azurePref = new DispatchingCallback(Arrays.asList(CONTROL_ALT_WORDS));
        audioStopMatcher = new DispatchingCallback(Arrays.asList(EYE_TEMP_KEYWORDS));
        audioStopWordsMatcher = new DispatchingCallback(Arrays.asList(AUDIO_STOP_WORDS));
        startTime = 0L;
        lastEventTime = 0L;
        lastRecognizedText = "";
        pendingText = null;
        audioPlaying = false;
        mediaPlayer = null;
        audioActive = false;
        audioStopRequested = false;
        savedAudioMode = -1;
        savedVolume = -1;
        pendingCommand = null;
        pendingRunnable = null;
        lastPromptTime = 0L;
        lastReply = "";
        replyPending = false;
        // Receiver tagged 12 that is registered below for the recognition-event action; the tag
        // selects its dispatch behaviour.
        voiceLogger = new DispatchingReceiver(this, 12);
        context = app.getApplicationContext();

        // Inflating with attachToRoot true adds the layout as children of this LinearLayout, which
        // is why the findViewById calls right after can resolve the four views.
        LayoutInflater.from(app).inflate(R.layout.float_voice_layout, this, true);
        statusText  = findViewById(R.id.status_text);
        actionButton= findViewById(R.id.action_button);
        hintText    = findViewById(R.id.hint_text);
        hintText2    = findViewById(R.id.hint_text2);

        // The click listener gets this view plus the tag 6, which selects what the shared handler
        // class does on click.
        actionButton.setOnClickListener(new ViewClickHandler(this, 6));

        // TextToSpeech initializes asynchronously; TtsInitListener receives the init result later,
        // and ttsReady stays false until something sets it.
        tts = new TextToSpeech(getContext(), new TtsInitListener(this));

        decisionAgent = new TaggedHolder(getContext(), 11);

        // The memory record starts with storedAt and rounds at zero and is handed to the fallback
        // router, so both share one instance.
        VisualMemory visualMemory = new VisualMemory();
        visualMemory.storedAt = 0L;
        visualMemory.rounds = 0;
        memory = visualMemory;

        bleAudioCallback = new VisualFallbackRouter(memory);

        // Registration and status setup run inside one try, so any failure only changes the status
        // text and does not abort construction.
        try {
            // On a fresh instance busy is still false here, so a null context is the only thing
            // that skips registration.
            if (!busy && context != null) {
                IntentFilter filter = new IntentFilter("com.pelverex.ai.action.voice.RECOGNITION_EVENT");
                // From API 33 the exported flag is passed explicitly; RECEIVER_NOT_EXPORTED limits
                // delivery to broadcasts sent from within the app.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(voiceLogger, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.registerReceiver(voiceLogger, filter);
                }
                busy = true;
            }

            // evaluateAndApply runs before recognitionStarted is read, so the status text reflects
            // the guard's state after this evaluation.
            VoiceWakeGuard wakeGuard = VoiceWakeGuard.getInstance();
            wakeGuard.evaluateAndApply();

            if (wakeGuard.recognitionStarted) {
                statusText.setText("实时语音识别中...");
            } else {
                statusText.setText("等待蓝牙连接...");
            }
            actionButton.setText("识别中");
            Log.d("DraggableComponent", "语音前台服务初始化成功");

        } catch (Exception e) {
            // Logs the exception with a message prefix under the view's log tag, then shows the
            // failure text; the delayed runnable below is still posted.
            com.baidu.mapapi.map.f_2.t(e, new StringBuilder("语音前台服务初始化失败: "), "DraggableComponent");
            statusText.setText("语音服务初始化失败");
        }

        // Uses View.postDelayed, so the runnable tagged 8 runs about 2 seconds later on the UI
        // thread, once the view is attached.
        postDelayed(new ViewRunnable(this, 8), 2000L);

        // Registers a listener tagged 8 on the App singleton as its photo-complete callback, tying
        // photo completion back to this view.
        audioController2 = new PhotoCompleteListener(this, 8);
        App.getInstance().setPhotoCompleteCallback(audioController2);
    }

    /**
     * Returns immediately on a null manager. Otherwise it switches to normal mode, enables the
     * speakerphone, and tears down SCO only when SCO is currently on. Any exception is logged and
     * swallowed, so callers never see a routing failure.
     */
    public static void forceSpeakerRoute(AudioManager am) {
        if (am == null) return;
        try {
            am.setMode(AudioManager.MODE_NORMAL);
            am.setSpeakerphoneOn(true);
            if (am.isBluetoothScoOn()) {
                am.setBluetoothScoOn(false);
                am.stopBluetoothSco();
            }
        } catch (Exception e) {
            androidx.recyclerview.widget.r_2.m(e, new StringBuilder("扬声器路由设置失败: "), "DraggableComponent");
        }
    }

    /**
     * Joins candidates with "; ", each written as text(score%,ed=..,q=..,w=..), with the score
     * rounded to a whole percent. For example, a score of 0.834 with edit distance 1 gives
     * "A(83%,ed=1,q=..,w=..)". An empty list yields an empty string, and every element must be a
     * MatchCandidate or the cast throws.
     */
    public static String describeCandidates(List list) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            MatchCandidate candidate = (MatchCandidate) list.get(i);
            if (i > 0) {
                builder.append("; ");
            }
            builder.append(candidate.text);
            builder.append("(");
            builder.append(Math.round(candidate.score * 100.0F));
            builder.append("%,ed=");
            builder.append(candidate.editDistance);
            builder.append(",q=");
            builder.append(candidate.quality);
            builder.append(",w=");
            builder.append(candidate.weight);
            builder.append(")");
        }
        return builder.toString();
    }

    /**
     * The comparison is case-insensitive through toLowerCase, so "IMG.JPEG" gives image/jpeg. Any
     * other or missing extension falls back to image/png, and a null path throws.
     */
    public static String imageMimeType(String path) {
        String ext = path.toLowerCase();
        if (ext.endsWith(".jpg") || ext.endsWith(".jpeg")) return "image/jpeg";
        if (ext.endsWith(".webp")) return "image/webp";
        if (ext.endsWith(".gif")) return "image/gif";
        if (ext.endsWith(".bmp")) return "image/bmp";
        return "image/png";
    }

    /**
     * Returns true only if some output device is Bluetooth A2DP; an exception during the scan is
     * logged and treated as false.
     */
    public static boolean hasA2dpDevice(AudioManager am) {
        try {
            AudioDeviceInfo[] outputs = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo device : outputs) {
                if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                    return true;
                }
            }
        } catch (Exception e) {
            androidx.recyclerview.widget.r_2.m(e, new StringBuilder("检查A2DP音频设备失败: "), "DraggableComponent");
        }
        return false;
    }

    /**
     * Accepts either Bluetooth SCO or A2DP outputs, so it is true whenever hasA2dpDevice is;
     * hasScoHardware below checks SCO alone.
     */
    public static boolean hasScoDevice(AudioManager am) {
        try {
            AudioDeviceInfo[] outputs = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo device : outputs) {
                int type = device.getType();
                if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                        || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                    return true;
                }
            }
        } catch (Exception e) {
            androidx.recyclerview.widget.r_2.m(e, new StringBuilder("检查SCO音频设备失败: "), "DraggableComponent");
        }
        return false;
    }

    /**
     * Returns false for null or empty text or a null matcher. Otherwise it fuzzy-searches the text
     * and logs the candidates when any pass. categoryDescription must be non-null because it is
     * read unguarded for the threshold choice.
     */
    public static boolean matchPinyinCandidates(String spokenText, DispatchingCallback matcher, String categoryDescription) {
        if (spokenText == null || spokenText.isEmpty() || matcher == null) {
            return false;
        }

        // A description containing the fixed marker uses the stricter 0.72 cutoff; every other
        // category uses 0.62, which is logged as 62%.
        float threshold = categoryDescription.contains("\u5524\u9192") ? 0.72f : 0.62f;
        List<MatchCandidate> results = matcher.fuzzySearch(spokenText, threshold);
        if (results == null || results.isEmpty()) {
            return false;
        }

        Log.d("DraggableComponent",
                StringBuilders.concat("\u62fc\u97f3\u7b7e\u540d\u5019\u9009[", categoryDescription, "][\u9608\u503c=")
                        .append(Math.round(threshold * 100f)).append("%]: ")
                        .append(describeCandidates(results)).toString());
        return true;
    }

    /**
     * True only when an output device is of type Bluetooth SCO; exceptions are logged and give
     * false.
     */
    public static boolean hasScoHardware(AudioManager am) {
        try {
            AudioDeviceInfo[] outputs = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo device : outputs) {
                if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    return true;
                }
            }
        } catch (Exception e) {
            androidx.recyclerview.widget.r_2.m(e, new StringBuilder("检查SCO硬件连接失败: "), "DraggableComponent");
        }
        return false;
    }

    /**
     * 判断设备类型是否不为 1/2/8
     */
    public static boolean isNotKindOneTwoEight() {
        // Reads App.getInstance() without a null check, so App must already exist when this is
        // called.
        int kind = App.getInstance().getEquipmentKind();
        return kind != 1 && kind != 2 && kind != 8;
    }

    /**
     * 判断设备类型是否为 1/2/8
     */
    public static boolean isKindOneTwoEight() {
        // A missing App instance counts as not kind 1, 2 or 8, so the method returns false.
        App app = App.getInstance();
        if (app == null) {
            return false;
        }
        int kind = app.getEquipmentKind();
        return kind == 1 || kind == 2 || kind == 8;
    }

    /**
     * 判断设备类型是否为 3/6
     */
    public static boolean isKindThreeOrSix() {
        App app = App.getInstance();
        if (app == null) {
            return false;
        }
        int kind = app.getEquipmentKind();
        return kind == 6 || kind == 3;
    }

    /**
     * 判断当前指令是否属于“开始录音”类命令。
     */
    public static boolean isStartRecordCommand(String rawText, String pinyinText) {
        // Rejects only when both texts are null or empty; the actual match then uses pinyinText
        // alone, so rawText only affects this early exit.
        if ((rawText == null || rawText.isEmpty())
                && (pinyinText == null || pinyinText.isEmpty())) {
            return false;
        }
        return containsAny(pinyinText, toPinyin("开始录音"));
    }

    /**
     * Chooses 0.72 or 0.62 from the category marker, exactly as matchPinyinCandidates does, and
     * delegates to the threshold variant.
     */
    public static CommandResult matchCommand(String rawText, String normalizedText, String[] commands, DispatchingCallback matcher, String categoryDescription) {
        return matchCommandWithThreshold(rawText, normalizedText, commands, matcher, categoryDescription,
                categoryDescription.contains("\u5524\u9192") ? 0.72f : 0.62f);
    }

    /**
     * An exact pinyin hit wins first and returns flags (true, true, false) with score 1.0. Only
     * when that fails is rawText fuzzy-searched, and a hit returns (true, false, true) with the
     * first candidate's score. Empty text or a null matcher gives the all-false result with score
     * 0.
     */
    public static CommandResult matchCommandWithThreshold(String rawText, String normalizedText, String[] commands, DispatchingCallback matcher, String categoryDescription, float threshold) {
        if (matchesAnyPinyin(rawText, normalizedText, commands)) {
            return new CommandResult(true, true, false, 1.0f);
        }

        if (rawText == null || rawText.isEmpty() || matcher == null) {
            return new CommandResult(false, false, false, 0f);
        }

        List<MatchCandidate> results = matcher.fuzzySearch(rawText, threshold);
        if (results != null && !results.isEmpty()) {
            Log.d("DraggableComponent",
                    StringBuilders.concat("\u62fc\u97f3\u7b7e\u540d\u5019\u9009[", categoryDescription, "][\u9608\u503c=")
                            .append(Math.round(threshold * 100f)).append("%]: ")
                            .append(describeCandidates(results)).toString());
            // The reported score is whichever candidate fuzzySearch places first in its list.
            return new CommandResult(true, false, true, results.get(0).score);
        }

        return new CommandResult(false, false, false, 0f);
    }

    /**
     * An exact pinyin hit on commands accepts the text immediately. If the text matches a
     * CONTROL_WORDS entry without also matching a CONTROL_ALT_WORDS entry, it is rejected before
     * any fuzzy search. Otherwise, for example when it matches both or neither,
     * matchPinyinCandidates decides.
     */
    public static boolean matchesControlCommand(String rawText, String normalizedText, String[] commands, DispatchingCallback matcher, String categoryDescription) {
        if (matchesAnyPinyin(rawText, normalizedText, commands)) {
            return true;
        }

        boolean containsBaseCmd = matchesAnyPinyin(rawText, normalizedText, CONTROL_WORDS);
        boolean containsAltCmd = matchesAnyPinyin(rawText, normalizedText, CONTROL_ALT_WORDS);
        if (containsBaseCmd && !containsAltCmd) {
            return false;
        }

        return matchPinyinCandidates(rawText, matcher, categoryDescription);
    }

    /**
     * Kinds 1, 2 and 8 never overlap 3 and 6, so the route refresh happens exactly for kinds 1, 2
     * or 8, and only if the App returns a manager.
     */
    public static void refreshScoRoute() {
        if (!isKindThreeOrSix() && isKindOneTwoEight()) {
            BluetoothScoManager scoManager = App.getInstance().getSystemBluetoothManager();
            if (scoManager != null) {
                scoManager.refreshRoute();
            }
        }
    }

    /**
     * 文本中是否含有唤醒名的常见同音字
     */
    public static boolean containsWakeName(VoiceCommandView view, String text) {
        // text must be non-null; an empty string is false. Otherwise it is true when any of six
        // fixed spellings of the wake name appears anywhere in the text.
        return !text.isEmpty() && (text.contains("小跃") || text.contains("小月") || text.contains("小越")
                || text.contains("小悦") || text.contains("小岳") || text.contains("小粤"));
    }

    /**
     * Sets the mode flags and captureMode 2 first, then calls applyVisualMode(true) and
     * refreshStatusViews. Only after those does it overwrite hintText2 and the status prompt, so
     * these final texts are the ones shown.
     */
    public static void enterVisualModeAfterRecognition(VoiceCommandView view) {
        Log.d("DraggableComponent", "[VisualMode] enterVisualModeAfterRecognition()");
        view.visualMode = true;
        view.hasCustomPrompt = false;
        view.awaitingCommand = false;
        view.captureMode = 2;
        view.applyVisualMode(true);
        view.refreshStatusViews();
        view.hintText2.setText("VisualMode");
        view.hintText2.invalidate();
        view.statusText.setText("说小跃小跃后提问...");
    }
}
