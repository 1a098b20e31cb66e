/*
 * Declares a vertical-or-horizontal layout view whose class body is only data: public static
 * string tables, a static delay array, and per-instance state fields. All tables and fields are
 * public, so any code holding the class or an instance can read and overwrite them directly. The
 * static finals without initializers here, and every final instance field, are set elsewhere in
 * the class before use. Two main-looper handlers and a set of callback objects give later code a
 * fixed place to schedule work and keep its state.
 */
package com.pelverex.ai.view;

import app.dispatch2.TaggedHolder;
import app.receiver.DispatchingReceiver;
import app.wake.support.VisualFallbackRouter;
import app.wake.support.VisualMemory;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.pelverex.ai.DispatchingCallback;
import com.pelverex.ai.service.CallbackDispatcher3;
import com.pelverex.ai.service.ScreenRecorder;

/**
 * Marked final, so no subclass can add or override members. Its state is shared through public
 * fields rather than accessors, and nothing here guards changes to it.
 */
public final class VoiceCommandView extends LinearLayout {

    /**
     * Five entries, so an index into this table is valid only from 0 to 4. The array reference is
     * final but its elements can still be reassigned by any caller.
     */
    public static final String[] modeLabels = new String[] {
            "\u81ea\u52a8\u6a21\u5f0f",
            "\u773c\u4fdd\u5065\u64cd",
            "\u6d3b\u529b\u6a21\u5f0f",
            "\u62a4\u773c\u6a21\u5f0f",
            "\u9707\u52a8\u5173\u95ed"
    };

    /**
     * Four entries, valid indexes 0 to 3, one fewer than the table above, so the same index cannot
     * always be used for both.
     */
    public static final String[] tempLabels = new String[] {
            "\u70ed\u6577\u6a21\u5f0f",
            "\u51b7\u6577\u6a21\u5f0f",
            "\u51b7\u70ed\u6a21\u5f0f",
            "\u51b7\u70ed\u5173\u95ed"
    };

    /**
     * Eleven entries. Each is written as escaped code points, so the source stays ASCII-only.
     */
    public static final String[] wakeWords = new String[] {
            "\u5c0f\u8dc3\u5c0f\u8dc3","\u5c0f\u8d8a\u5c0f\u8d8a","\u5c0f\u827a\u5c0f\u827a",
            "\u5c0f\u7389\u5c0f\u7389","\u5c0f\u6613\u5c0f\u6613","\u5c0f\u4e00\u5c0f\u4e00",
            "\u5c0f\u53f6\u5c0f\u53f6","\u5c0f\u6708\u5c0f\u6708","\u5c0f\u8c6b\u5c0f\u8c6b",
            "\u5c0f\u96e8\u5c0f\u96e8","\u5c0f\u60a6\u5c0f\u60a6"
    };

    public static final String[] whatIsQueries = new String[] {
            "\u662f\u4ec0\u4e48","\u8fd9\u662f\u4ec0\u4e48","\u8fd9\u4e2a\u662f\u4ec0\u4e48",
            "\u8fd9\u662f\u5565","\u8fd9\u4e2a\u662f\u5565","\u662f\u4ec0\u4e48\u4e1c\u897f"
    };

    public static final String[] HOW_TO_WORDS = new String[] {
            "\u600e\u4e48\u505a","\u600e\u4e48\u505a\u7684","\u600e\u4e48\u64cd\u4f5c","\u5982\u4f55\u505a"
    };

    /**
     * Seventeen entries. Any code that scans it for a hit costs time in proportion to this length.
     */
    public static final String[] photoCommands = new String[] {
            "\u62cd\u7167","\u62cd\u5f20\u7167","\u62cd\u4e2a\u7167","\u5f00\u59cb\u62cd\u7167",
            "\u5e2e\u6211\u62cd\u7167","\u62cd\u4e00\u5f20","\u62cd\u4e00\u4e0b",
            "\u6392\u7167","\u6392\u4e0a","\u6392\u5f20","\u6d3e\u7167","\u6d3e\u4e0a",
            "\u76d8\u7167","\u76d8\u8089","\u76d8\u4e0a","\u5224\u7167","\u5224\u8089"
    };

    /**
     * Twelve entries, with the ASCII token listed once in upper case and once in lower case as
     * separate strings.
     */
    public static final String[] liveStreamCommands = new String[] {
            "\u76f4\u64ad","\u5f00\u76f4\u64ad","\u5f00\u542f\u76f4\u64ad",
            "VLC","vlc","\u505c\u6b62\u76f4\u64ad","\u7ed3\u675f\u76f4\u64ad",
            "\u5173\u95ed\u76f4\u64ad","\u62cd\u89c6\u9891","\u62cd\u9970\u54c1",
            "\u62cd\u6444\u9891","\u62cd\u6444\u89c6\u9891"
    };

    public static final String[] RECORD_WORDS = new String[] {
            "\u5f00\u59cb\u5f55\u97f3","\u505c\u6b62\u5f55\u97f3","\u7ed3\u675f\u5f55\u97f3"
    };

    public static final String[] IMAGE_WORDS = new String[] {
            "\u667a\u80fd\u56fe\u50cf\u8bc6\u522b","\u56fe\u50cf\u8bc6\u522b"
    };

    /**
     * A shared zero-length table. A loop over it runs no iterations, so a lookup against it finds
     * no match.
     */
    public static final String[] EMPTY_WORDS = new String[0];

    public static final String[] powerOnCommands = new String[] {
            "\u5f00\u673a","\u5f00\u53ca","\u5f00\u6025","\u5f00\u9e21","\u5f00\u5409",
            "\u5f00\u8bb0","\u5f00\u51e0","\u5f00\u673a\u4e86","\u62a4\u773c\u4eea\u5f00\u673a",
            "\u7761\u773c\u4eea\u5f00\u673a","\u62a4\u773c\u4eea\u6253\u5f00","\u62a4\u773c\u4eea\u5f00\u542f",
            "\u62a4\u773c\u4eea\u542f\u52a8","\u62a4\u773c\u4eea\u901a\u7535","\u6253\u5f00\u62a4\u773c\u4eea",
            "\u5f00\u542f\u62a4\u773c\u4eea","\u542f\u52a8\u62a4\u773c\u4eea","\u5f00\u62a4\u773c\u4eea",
            "\u6253\u5f00\u7535\u6e90","\u901a\u7535"
    };

    public static final String[] powerOffCommands = new String[] {
            "\u5173\u673a","\u5173\u53ca","\u5173\u6025","\u5173\u9e21","\u5173\u5409",
            "\u5173\u8bb0","\u5173\u51e0","\u5173\u673a\u4e86","\u62a4\u773c\u4eea\u5173\u673a",
            "\u7761\u773c\u4eea\u5173\u673a","\u62a4\u773c\u4eea\u5173\u95ed","\u62a4\u773c\u4eea\u505c\u673a",
            "\u62a4\u773c\u4eea\u65ad\u7535","\u5173\u95ed\u62a4\u773c\u4eea","\u5173\u6389\u62a4\u773c\u4eea",
            "\u5173\u62a4\u773c\u4eea","\u5173\u95ed\u7535\u6e90"
    };

    /**
     * These static finals have no initializer on their declaration, so Java requires each to be
     * assigned exactly once during class initialization. Reading one before that assignment would
     * see null.
     */
    public static final String[] EYE_WORDS;
    public static final String[] EYE_EXCLUSIVE_WORDS;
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
    public static final String[] CANDIDATE_WORDS;
    public static final String[] EYE_MODE_KEYWORDS;
    public static final String[] EYE_TEMP_KEYWORDS;
    public static final String[] AUDIO_STOP_WORDS;
    /**
     * Holds primitive longs, so no element can be null. The array shape is fixed once the array is
     * created, though its values can be changed.
     */
    public static final long[] captureDelays;

    /**
     * Float fields start at 0.0f until code assigns them.
     */
    public float baseScore;
    public float lastTouchY;
    public ScreenRecorder recognizer;
    /**
     * Boolean flags declared without an initializer start false, the same as the ones given an
     * explicit false here.
     */
    public boolean dragging = false;
    public boolean cameraBusy = false;
    /**
     * Begins at 0. Meanings of other values are not fixed by any constant in this class.
     */
    public int audioState = 0;
    public boolean busy = false;
    /**
     * Starts at 1 rather than the default 0, so a fresh instance already carries a non-zero mode.
     */
    public int captureMode = 1;
    public boolean ttsReady = false;
    /**
     * Both handlers are bound to the main looper, so anything posted through either runs on the UI
     * thread, in order. Keeping two lets one set of pending work be cleared without touching the
     * other.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Handler delayHandler = new Handler(Looper.getMainLooper());
    public boolean isPendingReturnToIdle = false;
    public boolean audioFlag;
    public float dragOffset;
    public boolean isMuted;
    public boolean visualMode;
    public long lastCommandTime;
    public boolean sessionActive;
    public boolean restartPending;
    /**
     * Final with no initializer, so every constructor must assign it exactly once. Unlike the two
     * handlers above, its looper is chosen there.
     */
    public final Handler workHandler;
    public ViewListener listener;
    public boolean listenerAttached;
    /**
     * Each callback field is final and has no initializer, so constructors must create all of
     * them. Holding fixed instances lets the same object be posted to a handler and later removed
     * by reference.
     */
    public final DispatchingCallback listenTimeoutCallback;
    public final DispatchingCallback restartListenCallback;
    public final DispatchingCallback hideHintCallback;
    public final DispatchingCallback resetStatusCallback;
    public final DispatchingCallback wakeTimeoutCallback;
    public final DispatchingCallback commandTimeoutCallback;
    public final DispatchingCallback speakDoneCallback;
    public final DispatchingCallback captureCallback;
    public final DispatchingCallback captureDoneCallback;
    public final DispatchingCallback recordStartCallback;
    public final DispatchingCallback recordStopCallback;
    public final DispatchingCallback liveStartCallback;
    public final DispatchingCallback liveStopCallback;
    public final DispatchingCallback powerOnCallback;
    public final DispatchingCallback powerOffCallback;
    public final DispatchingCallback modeSwitchCallback;
    public final DispatchingCallback tempSwitchCallback;
    public final DispatchingCallback idleCallback;
    public final DispatchingCallback retryCallback;
    public final DispatchingCallback errorCallback;
    public final DispatchingCallback connectCallback;
    public final DispatchingCallback disconnectCallback;
    public final DispatchingCallback playbackDoneCallback;
    public final DispatchingCallback imageResultCallback;
    public final DispatchingCallback refreshCallback;
    public long lastWakeTime;
    public long lastSpeakTime;
    public String pendingUtterance;
    public String lastReply;
    public boolean replyPending;
    public MediaPlayer mediaPlayer;
    /**
     * Volatile makes a write from one thread visible to reads on another. It does not make
     * compound updates such as count++ atomic.
     */
    public volatile boolean recording;
    public volatile boolean streaming;
    /**
     * Being volatile ints, these counters can lose increments if two threads update them at once
     * without other locking.
     */
    public volatile int retryCount;
    public volatile int errorCount;
    public String lastCommand;
    /**
     * Paired with the timestamp below. Both stay at their defaults, null and 0, until a task is
     * recorded.
     */
    public PendingTask pendingTask;
    public long pendingTaskTime;
    public String customPrompt;
    public boolean hasCustomPrompt;
    /**
     * These final references are fixed per instance and must be set by every constructor. Later
     * code may change the objects' contents but cannot replace them.
     */
    public final TaggedHolder holder;
    public final Context context;
    public final TextView statusText;
    public final Button actionButton;
    public final TextView hintText;
    public final TextView hintText2;
    /**
     * Not final and starts null. Any use has to allow for it being absent or replaced.
     */
    public TextToSpeech tts;
    public final DispatchingReceiver receiver;
    public final VisualFallbackRouter router;
    public final VisualMemory memory;
    public final CallbackDispatcher3 audioController2;
}
