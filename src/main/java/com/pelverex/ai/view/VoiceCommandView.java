/*
 * Floating voice-command panel. Its class body opens with data: public static string tables, a
 * static delay array, and per-instance state fields. All tables and fields are public, so any code
 * holding the class or an instance can read and overwrite them directly. The static finals without
 * initializers are set in the static block below them, and every final instance field in the
 * constructor. Two main-looper handlers and a set of callback objects give later code a fixed
 * place to schedule work and keep its state. The sections after the constructor handle speech
 * matching, wake and idle states, TTS routing, and the eye-massager, bucket, photo, video and
 * recording commands.
 */
package com.pelverex.ai.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.ScoReadyWaiter;
import app.audio.ui.BleAudioFragment;
import app.audio.ui.VlcVideoFragment;
import app.dispatch2.TaggedHolder;
import app.ecg.VoiceprintTemplate;
import app.log.DispatchRunnable;
import app.receiver.DispatchingReceiver;
import app.speech.RecognitionManager;
import app.wake.support.DecisionResult;
import app.wake.support.FlagPair;
import app.wake.support.VisualFallbackRouter;
import app.wake.support.VisualMemory;
import app.wake.support.WakeProfile;
import com.pelverex.ai.ActionHandler;
import com.pelverex.ai.AiVoiceEventRunnable;
import com.pelverex.ai.AudioActivity;
import com.pelverex.ai.BucketActivity;
import com.pelverex.ai.CallbackRunnable;
import com.pelverex.ai.DispatchingCallback;
import com.pelverex.ai.EyeMassagerActivity;
import com.pelverex.ai.MainActivity;
import com.pelverex.ai.MultiTaskRunnable;
import com.pelverex.ai.R;
import com.pelverex.ai.VideoActivity;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.ArticleAiService;
import com.pelverex.ai.service.BleCommandSender;
import com.pelverex.ai.service.BluetoothScoManager;
import com.pelverex.ai.service.CallbackDispatcher3;
import com.pelverex.ai.service.ChannelManager;
import com.pelverex.ai.service.DeviceConnectHandler;
import com.pelverex.ai.service.EyeMassagerCommander;
import com.pelverex.ai.service.HumidifierGattHandler;
import com.pelverex.ai.service.HybridSpeechRecognitionManager;
import com.pelverex.ai.service.ImageRecognizer;
import com.pelverex.ai.service.MatchCandidate;
import com.pelverex.ai.service.MultiRoleCallback;
import com.pelverex.ai.service.ScreenRecorder;
import com.pelverex.ai.service.ServiceTask;
import com.pelverex.ai.service.SpeechRecognitionService;
import com.pelverex.ai.service.TaskDispatcher;
import com.pelverex.ai.service.TtsDeviceSession;
import com.pelverex.ai.service.UiDispatchTask;
import com.pelverex.ai.service.VoiceWakeForegroundService;
import com.pelverex.ai.service.VoiceWakeGuard;
import com.pelverex.ai.service.WorkerHolder;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import listeners.ViewClickHandler;
import logging.AppLogger;
import logging.LogHelper;
import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;
import util.StringBuilders;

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

    /*
     * Holds fixed tables of spoken Chinese command phrases, all built once in the static initializer.
     * There is one merged list of massager and other commands, a short massager keyword list, and
     * separate lists for water-device power, UV, gear selection, live streaming, and audio and video
     * recording, plus three delay values. The tables share many phrases (停止 alone is in four of them),
     * so one phrase can belong to several lists. Which list a phrase counts under is decided by the
     * code that reads them, not here.
     */

    static {
        // Massager phrases for cold and hot modes, music on and off, mode switching, and starting
        // or stopping massage. Near-homophone variants such as 热夫 and 冷夫 sit beside the correct
        // terms.
        String[] opWords = {
                "护眼仪", "睡眼仪", "冷热模式", "冷热一起", "冷热都开", "冷热同时", "冷热一块", "冷热都要", "冷和热", "切换冷热", "换冷热", "下一个冷热", "冷热切换", "换个冷热", "冷热关闭", "关闭冷热", "关掉冷热", "关冷热", "冷热关掉", "冷热都关", "不要冷热", "取消冷热", "冷热停", "热敷", "切换热敷模式", "热敷模式", "切到热敷", "热模式", "加热", "热一点", "热夫", "热服", "热乎", "冷敷", "切换冷敷模式", "冷敷模式", "切到冷敷", "冷模式", "制冷", "冷一点", "冷夫", "冷服", "冷乎", "凉一点", "打开音乐", "开启音乐", "播放音乐", "来点音乐", "放音乐", "音乐开启", "音乐打开", "播音乐", "播歌", "放首歌",
                "关闭音乐", "关音乐", "音乐关闭", "音乐关掉", "把音乐关了", "停止音乐", "不要音乐", "别放音乐", "音乐停止", "关掉音乐", "音乐停了", "切换模式", "换个模式", "下一个模式", "下1个模式", "模式切换", "换模式", "切模式", "自动模式", "眼保健操", "活力模式", "护眼模式", "震动关闭", "开始按摩",
                "启动", "按摩", "停止按摩", "停止", "别按了", "停下", "不按了"
        };
        // Merge the massager commands with the other two command lists into one array
        String[][] wordLists = {opWords, powerOnCommands, powerOffCommands};
        // The total is summed first so the merged array is sized exactly once. An empty source
        // adds zero.
        int totalLength = 0;
        for (String[] arr : wordLists) {
            totalLength += arr.length;
        }
        String[] mergedWords = new String[totalLength];
        int destPos = 0;
        // Each source is copied at the running offset. For lengths 3, 2 and 4 the copies start at
        // 0, 3 and 5, and the result holds 9 entries.
        for (String[] arr : wordLists) {
            System.arraycopy(arr, 0, mergedWords, destPos, arr.length);
            destPos += arr.length;
        }
        EYE_WORDS = mergedWords;
        // Short stems such as 音乐 or 模式, which are substrings of many entries in opWords.
        EYE_EXCLUSIVE_WORDS = new String[]{"音乐", "模式", "冷热", "热敷", "冷敷", "按摩", "震动", "护眼仪", "睡眼仪", "眼保健操"};
        // Mixes power, UV and gear phrases. The gear entries here are also repeated in the
        // gear-specific and next-gear tables.
        BUCKET_WORDS = new String[]{
                "水桶", "加湿器", "净水器", "开机", "关机", "打开", "关闭", "开启", "关掉", "启动", "停机", "断电", "打开水桶", "关闭水桶", "打开加湿器", "关闭加湿器", "打开净水器", "关闭净水器", "打开电源", "关闭电源", "UV灯", "紫外灯", "消毒", "杀菌", "灭菌", "打开UV灯", "关闭UV灯", "开启UV灯", "关掉UV灯", "打开紫外灯", "关闭紫外灯", "开启紫外灯", "关掉紫外灯", "打开消毒", "关闭消毒", "开启消毒", "关掉消毒",
                "一档", "二档", "三档", "一挡", "二挡", "三挡", "一当", "二当", "三当", "一党", "二党", "三党", "一大", "二大", "三大", "而档", "而当", "而党", "切换档位", "换挡位", "切换挡位", "换档位", "切换到一档", "切换到二档", "切换到三档", "切换到一挡", "切换到二挡", "切换到三挡", "切到一档", "切到二档", "切到三档", "换到一档", "换到二档", "换到三档",
                "档位一", "档位二", "档位三", "挡位一", "挡位二", "挡位三", "调到一档", "调到二档", "调到三档", "调到一挡", "调到二挡", "调到三挡", "第一档", "第二档", "第三档", "第一挡", "第二挡", "第三挡"
        };
        // The first-gear table also lists similar-sounding variants such as 一当, 一党 and 一大, each
        // repeated under the prefixes 切换到, 切到, 换到, 调到 and 第.
        errorReplies = new String[]{"一档", "一挡", "一当", "一党", "一大", "衣档", "衣大", "档位一", "挡位一", "当位一", "党位一", "切换到一档", "切换到一挡", "切换到一当", "切换到一大", "切到一档", "切到一挡", "切到一当", "切到一大", "换到一档", "换到一挡", "换到一当", "换到一大", "调到一档", "调到一挡", "调到一当", "调到一大", "第一档", "第一挡", "第一当", "第一大"};
        // Adds variants built on 而 and 呃 in place of 二.
        confirmReplies = new String[]{"二档", "二挡", "二当", "二党", "而档", "而当", "而党", "二大", "呃大", "呃档", "呃当", "呃党", "档位二", "挡位二", "当位二", "党位二", "切换到二档", "切换到二挡", "切换到二当", "切换到二大", "切换到呃大", "切换到呃档", "切换到呃当", "切到二档", "切到二挡", "切到二当", "切到二大", "切到呃大", "切到呃档", "换到二档", "换到二挡", "换到二当", "换到二大", "换到呃大", "换到呃档", "调到二档", "调到二挡", "调到二当", "调到二大", "调到呃大", "调到呃档", "第二档", "第二挡", "第二当", "第二大"};
        // Adds variants built on 散 in place of 三, and on 指望到 in place of 切换到.
        cancelWords = new String[]{"三档", "三挡", "三当", "三党", "三大", "散大", "散档", "散当", "档位三", "挡位三", "当位三", "党位三", "切换到三档", "切换到三挡", "切换到三当", "切换到散档", "切换到散当", "切换到三大", "切换到散大", "切到三档", "切到三挡", "切到三当", "切到散档", "切到散当", "切到三大", "切到散大", "换到三档", "换到三挡", "换到三当", "换到散档", "换到散当", "换到三大", "换到散大", "指望到三大", "指望到三档", "指望到散大", "调到三档", "调到三挡", "调到三当", "调到散档", "调到散当", "调到三大", "调到散大", "第三档", "第三挡", "第三当", "第三大"};
        // 切换档位, 换挡位, 切换挡位 and 换档位 also appear in BUCKET_WORDS.
        nextGearKeywords = new String[]{"切换档位", "换挡位", "切换挡位", "换档位", "下一个档位", "下一档", "切换下一档", "切换到下一档", "切到下一档", "换到下一档", "下一个挡位", "切换下一个档位", "换下一个档位"};
        // The bare 打开 and 开启 are prefixes of the UV entries 打开UV灯 and 开启UV灯, so a UV phrase also
        // contains a power-on word.
        powerOnKeywords = new String[]{"开机", "打开", "打开水桶", "打开加湿器", "打开净水器", "水桶开机", "加湿器开机", "净水器开机", "开启", "启动", "开起来", "打开电源", "通电", "开及", "开急", "大吉", "打开及", "打开急", "水桶打开", "加湿器打开", "净水器打开", "水桶开启", "加湿器开启", "净水器开启", "水桶启动", "加湿器启动", "净水器启动"};
        // Likewise, the bare 关闭 and 关掉 are prefixes of UV-off entries such as 关闭UV灯.
        powerOffKeywords = new String[]{"关机", "关闭", "关闭水桶", "关闭加湿器", "关闭净水器", "水桶关机", "加湿器关机", "净水器关机", "关掉", "停机", "断电", "关闭电源", "关及", "关急", "关吉", "关闭及", "关闭急", "水桶关闭", "加湿器关闭", "净水器关闭", "水桶关掉", "加湿器关掉", "净水器关掉", "水桶停机", "加湿器停机", "净水器停机"};
        uvOnKeywords = new String[]{"打开UV灯", "开启UV灯", "开UV灯", "打开紫外灯", "开启紫外灯", "开紫外灯", "打开消毒", "开启消毒", "开消毒", "打开杀菌", "开启杀菌"};
        uvOffKeywords = new String[]{"关闭UV灯", "关掉UV灯", "关UV灯", "关闭紫外灯", "关掉紫外灯", "关紫外灯", "关闭消毒", "关掉消毒", "关消毒", "关闭杀菌", "关掉杀菌", "关杀菌", "关闭灭菌", "关掉灭菌", "关灭菌"};
        // The bare 直播 is a substring of every entry in liveStopKeywords and also appears in
        // CANDIDATE_WORDS.
        liveStartKeywords = new String[]{"开始直播", "开启直播", "开直播", "直播"};
        liveStopKeywords = new String[]{"停止直播", "结束直播", "关闭直播"};
        START_AUDIO_WORDS = new String[]{"开始录音"};
        STOP_AUDIO_WORDS = new String[]{"停止录音", "结束录音", "关闭录音"};
        WAKE_KEYWORDS = new String[]{"录像", "录制", "开始录像", "停止录像", "关闭录像", "结束录像", "拍视频", "拍饰品", "拍摄频", "拍摄视频"};
        CONTROL_WORDS = new String[]{"开始", "开启"};
        CONTROL_ALT_WORDS = new String[]{"停止", "关闭", "结束"};
        CANDIDATE_WORDS = new String[]{"录像", "录制", "录象", "录影", "视频", "直播", "开始录像", "停止录像", "开始录影", "停止录影", "路像", "路相", "鹿像", "鹿相", "路上", "拍视频", "拍饰品", "拍摄频", "拍摄视频"};
        EYE_MODE_KEYWORDS = new String[]{"开始录音", "停止录音", "结束录音"};
        // The list ends with the bare 停止, which is also in CONTROL_ALT_WORDS, AUDIO_STOP_WORDS and
        // opWords.
        EYE_TEMP_KEYWORDS = new String[]{"停止录像", "停止录制", "停止录", "关闭录像", "结束录像", "停止路上", "停止鹿相", "停止"};
        AUDIO_STOP_WORDS = new String[]{"停止录音", "结束录音", "停止", "结束"};
        // Three ascending values, the first of them zero.
        captureDelays = new long[]{0L, 1200L, 2800L};
    }

    private static final String TAG = "DraggableComponent";

    /**
     * Float fields start at 0.0f until code assigns them. The two touch fields hold the last raw
     * screen position seen by onTouchEvent.
     */
    public float lastTouchX;
    public float lastTouchY;
    /**
     * Holds the ScreenRecorder singleton, fetched lazily on the first toggleRecording call.
     */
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
    /**
     * Set true once the recognition receiver is registered in the constructor, so registration
     * happens at most once per instance.
     */
    public boolean receiverRegistered = false;
    /**
     * Starts at 1 rather than the default 0, so a fresh instance already carries a non-zero mode:
     * 1 while idle, 2 while waiting for a command after a wake, 3 while a command runs.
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
    public float lastLevel;
    /**
     * In this code it tracks whether a screen recording is running: toggleRecording sets it true
     * on start and false on stop, and its other branches only report the current state.
     */
    public boolean isMuted;
    public boolean commandArmed;
    /**
     * During a wake this holds the end of the suppression window (now + 1000 ms); returnToIdle
     * sets it to 0.
     */
    public long lastActionTime;
    public boolean visualMode;
    public boolean awaitingCommand;
    /**
     * Final with no initializer, so the constructor must assign it exactly once. Unlike the two
     * handlers above, its looper is chosen there.
     */
    public final Handler timeoutHandler;
    /**
     * The pending visual-mode timeout on timeoutHandler, or null when none is pending.
     */
    public VoiceStateTask deferredAction;
    public boolean hasCustomPrompt;
    /**
     * Each callback field is final and has no initializer, so the constructor must create all of
     * them. Each wraps one keyword table for fuzzy matching; holding fixed instances lets the same
     * object serve every match against its table.
     */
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
    public String pendingUtterance;
    public String pendingText;
    public boolean audioPlaying;
    public MediaPlayer mediaPlayer;
    /**
     * Volatile makes a write from one thread visible to reads on another. It does not make
     * compound updates such as count++ atomic. userStopped is set by stopVoiceOutput and cleared
     * by every new Azure request; forceA2dp is a one-shot request read and reset by playWavFile.
     */
    public volatile boolean userStopped;
    /** Set by App.releaseSpeechRecognition once the component has been torn down. */
    public boolean released;
    public volatile boolean forceA2dp;
    /**
     * Call-stream level set by boostTtsVolume and the level from before the boost; both start at
     * -1, which means no boost is active and no restore is needed.
     */
    public volatile int ttsVolumeBoosted;
    public volatile int ttsVolumeOriginal;
    /**
     * Read and written by isDuplicateCommand, together with lastCommandMillis: the most recently
     * accepted command and the wall-clock time it was accepted.
     */
    public String lastCommand;
    public long lastCommandMillis;
    /**
     * Kept only so cancelScheduledTask has something to drop; it is null when nothing is
     * scheduled.
     */
    public IdleActionRunnable scheduledTask;
    public long lastPromptTime;
    public String lastReply;
    public boolean replyPending;
    /**
     * One-shot prompt override: recognizeImage uses it when non-empty and then clears it, so the
     * next recognition falls back to the default prompt.
     */
    public String customPrompt;
    /**
     * Time of the last accepted wake; onWakeWordDetected ignores repeats that arrive within 1200
     * ms of it.
     */
    public long lastCommandTime;
    public long lastWakeFeedbackTime;
    /**
     * Counts accepted wake events for the hint text; returnToIdle does not reset it, so the count
     * keeps growing across sessions.
     */
    public int wakeState = 0;
    public boolean wakeFlag;
    public boolean realtimeEnabled;
    public boolean echoGuard;
    public boolean visualActive;
    public boolean eyeOn;
    public boolean paused;
    public boolean isExpanded = false;
    public volatile int playbackState;
    /**
     * Text kept for returnToIdle once the current speech ends; flushPendingText reads and clears
     * it.
     */
    public String currentState;
    /**
     * These final references are fixed per instance and must be set by the constructor. Later
     * code may change the objects' contents but cannot replace them.
     */
    public final DispatchingReceiver voiceEventReceiver;
    public final Context context;
    public final TextView statusText;
    public final Button actionButton;
    public final TextView hintText;
    public final TextView hintText2;
    /**
     * Not final and starts null. Any use has to allow for it being absent or replaced.
     */
    public TextToSpeech tts;
    public final TaggedHolder decisionAgent;
    public final VisualMemory memory;
    public final VisualFallbackRouter bleAudioCallback;
    public final CallbackDispatcher3 audioController2;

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
        pendingUtterance = "";
        pendingText = null;
        audioPlaying = false;
        mediaPlayer = null;
        userStopped = false;
        forceA2dp = false;
        ttsVolumeBoosted = -1;
        ttsVolumeOriginal = -1;
        lastCommand = null;
        scheduledTask = null;
        lastPromptTime = 0L;
        lastReply = "";
        replyPending = false;
        // Receiver tagged 12 that is registered below for the recognition-event action; the tag
        // selects its dispatch behaviour.
        voiceEventReceiver = new DispatchingReceiver(this, 12);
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
            // On a fresh instance receiverRegistered is still false here, so a null context is the only thing
            // that skips registration.
            if (!receiverRegistered && context != null) {
                IntentFilter filter = new IntentFilter("com.pelverex.ai.action.voice.RECOGNITION_EVENT");
                // From API 33 the exported flag is passed explicitly; RECEIVER_NOT_EXPORTED limits
                // delivery to broadcasts sent from within the app.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(voiceEventReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    ContextCompat.registerReceiver(context, voiceEventReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
                }
                receiverRegistered = true;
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
        postDelayed(new IdleActionRunnable(this, 8), 2000L);

        // Registers a listener tagged 8 on the App singleton as its photo-complete callback, tying
        // photo completion back to this view.
        audioController2 = new CallbackDispatcher3(this, 8);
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
            androidx.recyclerview.widget.TextHelpers.m(e, new StringBuilder("扬声器路由设置失败: "), "DraggableComponent");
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
            builder.append(candidate.distance);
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
            androidx.recyclerview.widget.TextHelpers.m(e, new StringBuilder("检查A2DP音频设备失败: "), "DraggableComponent");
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
            androidx.recyclerview.widget.TextHelpers.m(e, new StringBuilder("检查SCO音频设备失败: "), "DraggableComponent");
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
            androidx.recyclerview.widget.TextHelpers.m(e, new StringBuilder("检查SCO硬件连接失败: "), "DraggableComponent");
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
        if (containsAnyPinyin(rawText, normalizedText, commands)) {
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
        if (containsAnyPinyin(rawText, normalizedText, commands)) {
            return true;
        }

        boolean containsBaseCmd = containsAnyPinyin(rawText, normalizedText, CONTROL_WORDS);
        boolean containsAltCmd = containsAnyPinyin(rawText, normalizedText, CONTROL_ALT_WORDS);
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
                scoManager.gentleScoRestore();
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
     * Sets the mode flags and captureMode 2 first, then broadcasts the awakened state and starts
     * the visual-mode timeout, as handleSpeech does when it enters visual mode. Only after those does it overwrite hintText2 and the status prompt, so
     * these final texts are the ones shown.
     */
    public static void enterVisualModeAfterRecognition(VoiceCommandView view) {
        Log.d("DraggableComponent", "[VisualMode] enterVisualModeAfterRecognition()");
        view.visualMode = true;
        view.hasCustomPrompt = false;
        view.awaitingCommand = false;
        view.captureMode = 2;
        view.broadcastWakeState(true);
        view.startVisualTimeout();
        view.hintText2.setText("VisualMode");
        view.hintText2.invalidate();
        view.statusText.setText("说小跃小跃后提问...");
    }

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
        new ImageRecognizer().recognizeImage(image, prompt, new RecognitionManager(view, image, 0, prompt));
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
                try (FileOutputStream outputStream = new FileOutputStream(tempFile)) {
                    outputStream.write(audio);
                }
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
            HybridSpeechRecognitionManager recognitionManager = VoiceWakeForegroundService.sSharedRecognizer;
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
            androidx.recyclerview.widget.TextHelpers.m(e, new StringBuilder("\u76f4\u63a5\u5efa\u7acbTTS SCO\u5931\u8d25: "), "DraggableComponent");
        }
    }

    // Converts Chinese characters to pinyin and keeps all other characters as they are.
    public static String toPinyin(String text) {
        // Null or empty input and a format exception both yield an empty string, which
        // containsAnyPinyin treats as no match.
        if (text != null && !text.isEmpty()) {
            try {
                HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
                format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
                format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
                StringBuilder sb = new StringBuilder();
                for (char c : text.toCharArray()) {
                    // Tests one character at a time against the U+4E00 to U+9FA5 range; a
                    // character whose lookup returns no readings is dropped, and only the first
                    // reading of a polyphonic character is kept.
                    if (Character.toString(c).matches("[\\u4E00-\\u9FA5]+")) {
                        String[] readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
                        if (readings != null && readings.length > 0) {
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
        // Scans all WAKE_KEYWORDS in table order, and the first keyword found wins, even
        // if a later keyword appears earlier in the text.
        String[] keywords = WAKE_KEYWORDS;
        int index = 0;
        String keyword;
        int position;
        while (true) {
            if (index >= keywords.length) {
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
        return matchPinyinCandidates(text, this.clockController, "\u5f00\u59cb\u76f4\u64ad");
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
        return matchPinyinCandidates(text, this.reminderController, "\u505c\u6b62\u5f55\u97f3");
    }

    /*
     * A floating voice-assistant view that drives the wake, command and idle cycle and routes spoken
     * replies to the right audio output. A wake word moves it into command capture: captureMode
     * becomes 2, "awakened" is broadcast, a one-second recognition suppression window opens and the
     * idle timer restarts. returnToIdle reverses all of this, clears visual-mode memory and asks
     * VoiceWakeForegroundService to reset its recognizer. Replies go through system TextToSpeech,
     * which may first be synthesized to a cache WAV and played by MediaPlayer, or through
     * TtsDeviceSession as the fallback. Eye-massager and bucket helpers store settings in preferences
     * and send broadcasts limited to this app's package.
     */

    /**
     * Clears userStopped so this new request is not skipped by the stop check in playWavFile, then
     * hands the text to TtsDeviceSession along with a WorkerHolder that carries this view, a
     * main-looper handler and the text.
     */
    public final void speakWithAzure(String text) {
        userStopped = false;
        Handler mainHandler = new Handler(Looper.getMainLooper());
        TtsDeviceSession.getInstance().speak(text, "cn", new WorkerHolder(11, this, mainHandler, text));
    }

    /**
     * Debounce example: a wake at t=10000 is accepted; one at t=10800 is dropped (800 < 1200); one
     * at t=11300 is accepted, because the time is measured only from accepted wakes.
     */
    public final void onWakeWordDetected() {
        long now = System.currentTimeMillis();
        if (now - lastCommandTime < 1200) {
            Log.d(TAG, "唤醒词重复触发，已忽略");
            return;
        }
        lastCommandTime = now;

        awaitingCommand = true;
        wakeState++;
        captureMode = 2;
        broadcastWakeState(true);

        // Code that reads lastActionTime can ignore recognition results until this future time,
        // one second after the wake.
        lastActionTime = System.currentTimeMillis() + 1000;
        Log.d(TAG, "启动识别抑制窗口, 1000ms");

        hintText2.setText("已唤醒 (第" + wakeState + "次)");
        hintText2.invalidate();
        statusText.setText("已唤醒，请说指令...");

        // Speaks a short acknowledgement through routeTtsOutput.
        routeTtsOutput("诶");

        // The VoiceStateTask below is posted on a separate handler, so neither this clear nor a
        // later returnToIdle removes it.
        delayHandler.removeCallbacksAndMessages(null);

        Handler h = new Handler(Looper.getMainLooper());
        // Moves to state 5 once the one-second suppression window has passed.
        h.postDelayed(new VoiceStateTask(this, 5), 1000);

        Log.d(TAG, "语音助手已唤醒，等待指令");

        restartIdleTimer();
    }

    /**
     * Cancelling before starting means that at most one visual timeout is pending, so each call
     * pushes the deadline back.
     */
    public final void onVisualTimeout() {
        cancelVisualTimeout();
        startVisualTimeout();
        Log.d(TAG, "[VisualMode] timeout reset");

    }

    /**
     * Every early exit and the failure path delete the WAV, so a cache file is only left for the
     * completion and error listeners to handle.
     */
    public final void playWavFile(final File wavFile, final String actionWord) {
        // 44 bytes is the bare WAV header, so a file of that size holds no audio
        if (wavFile == null || !wavFile.exists() || wavFile.length() <= 44) {
            Log.e(TAG, "WAV文件无效，无法播放");
            if (wavFile != null && wavFile.exists()) {
                wavFile.delete();
            }
            return;
        }

        if (userStopped) {
            Log.d(TAG, "播报已被用户停止，跳过WAV文件播放");
            if (wavFile != null && wavFile.exists()) {
                wavFile.delete();
            }
            return;
        }

        // Stops any earlier playback before the mediaPlayer field is replaced.
        stopPlayback();

        try {
            mediaPlayer = new MediaPlayer();

            // Copied to a local and cleared at once, so the request applies to this file only.
            final boolean withA2dp = forceA2dp;
            forceA2dp = false;

            AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);

            // MUSIC when forced or when A2DP is the usable route, otherwise the call stream
            final int stream = isNotKindOneTwoEight() ? AudioManager.STREAM_MUSIC
                    : (withA2dp && am != null && hasA2dpDevice(am) ? AudioManager.STREAM_MUSIC
                            : (am != null && hasScoHardware(am) ? AudioManager.STREAM_VOICE_CALL
                                    : (am != null && hasA2dpDevice(am)
                                            ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL)));
            Log.d(TAG, "TTS WAV流选择: forceA2dp=" + withA2dp
                    + ", sco=" + (am != null && hasScoHardware(am))
                    + ", a2dp=" + (am != null && hasA2dpDevice(am))
                    + ", stream=" + (stream == AudioManager.STREAM_VOICE_CALL ? "VOICE_CALL" : "MUSIC"));

            // Example: forceA2dp false, SCO off and A2DP off give VOICE_CALL, so the call volume
            // is raised before playback; any MUSIC choice leaves the volume as it is.
            if (stream == AudioManager.STREAM_VOICE_CALL) {
                boostTtsVolume(am);
            }

            mediaPlayer.setAudioStreamType(stream);
            mediaPlayer.setDataSource(wavFile.getAbsolutePath());
            // prepare is synchronous, so a bad file throws here and falls into the catch, which
            // undoes the boost.
            mediaPlayer.prepare();

            // The listeners get this exact player, so they act on it even if the field is later
            // replaced by another playback.
            final MediaPlayer mp = mediaPlayer;

            mediaPlayer.setOnCompletionListener(new WavCompletionListener(this, actionWord, mp, wavFile));

            mediaPlayer.setOnErrorListener(new WavErrorListener(this, actionWord, mp, wavFile));

            // The route is prepared when MUSIC is forced or when the call stream was chosen
            // without an A2DP request; a forced-A2DP playback skips it.
            if (isNotKindOneTwoEight() || (!withA2dp && stream == AudioManager.STREAM_VOICE_CALL)) {
                prepareTtsRoute();
            }

            mediaPlayer.start();
            Log.d(TAG, "TTS已通过MediaPlayer(" + (stream == AudioManager.STREAM_VOICE_CALL ? "VOICE_CALL" : "MUSIC") + ")开始播放");

        } catch (Exception e) {
            // Undoes any volume boost, releases the half-built player and deletes the file, so a
            // failure leaves no player, raised volume or cache file behind.
            Log.e(TAG, "播放TTS WAV音频失败: " + e.getMessage());
            restoreTtsVolume();
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.release();
                } catch (Exception ex) {

                }
                mediaPlayer = null;
            }
            if (wavFile.exists()) {
                wavFile.delete();
            }
        }
    }

    /**
     * Example: a boost from 5 to 14 is restored to 5 only if the stream still reads 14; if the
     * user moved it to 10, it stays at 10. The finally block always clears both markers, so the
     * next boost can happen.
     */
    public final void restoreTtsVolume() {

        if (ttsVolumeBoosted < 0)
            return;
        try {
            AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                int current = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL);

                // only restore when nobody changed the volume since it was raised
                if (current == ttsVolumeBoosted && ttsVolumeOriginal >= 0
                        && current != ttsVolumeOriginal) {
                    am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, ttsVolumeOriginal, 0);
                    Log.d(TAG, "TTS WAV通话音量已还原为 " + ttsVolumeOriginal);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "还原TTS通话音量失败: " + e.getMessage());
        } finally {
            ttsVolumeBoosted = -1;
            ttsVolumeOriginal = -1;
        }
    }

    /**
     * Resets wake flags, visual mode and memory before updating the UI and cancelling pending
     * work, then restarts recognition in the service.
     */
    public final void returnToIdle(String status) {
        final TextView hintTextRef = this.hintText2;
        captureMode = 1;
        broadcastWakeState(false);
        wakeFlag = false;
        if (visualMode) {
            LogHelper.logWithPrefix("[VisualMode] returnToIdle 清除视觉模式: ", status, TAG);
        }
        visualMode = false;
        visualActive = false;
        hasCustomPrompt = false;
        // Removes a pending visual timeout so it cannot fire after the view has gone idle.
        cancelVisualTimeout();

        // Empties the visual memory field by field rather than replacing the object.
        if (memory != null) {
            memory.objectName = null;
            memory.description = null;
            memory.note = null;
            memory.storedAt = 0;
            memory.rounds = 0;
            Log.d("VisualMemory", "记忆已清空");
        }
        hintTextRef.setText(status);
        hintTextRef.invalidate();
        statusText.setText("等待唤醒...");
        echoGuard = false;
        lastActionTime = 0;
        currentState = null;
        cancelScheduledTask();
        delayHandler.removeCallbacksAndMessages(null);

        Context ctx = getContext();
        HybridSpeechRecognitionManager speechManager = VoiceWakeForegroundService.sSharedRecognizer;
        Intent intent = new Intent(ctx, VoiceWakeForegroundService.class);
        intent.setAction("com.pelverex.ai.action.voice.RESET_TO_VOSK");
        // Sends the reset action through startForegroundSafely rather than calling the recognizer
        // directly.
        VoiceWakeForegroundService.startForegroundServiceSafely(ctx, intent);
        AppLogger.logAppended(new StringBuilder("返回空闲 + 重置Vosk: "), status, TAG);
    }

    public final void cancelVisualTimeout() {
        if (deferredAction != null) {
            timeoutHandler.removeCallbacks(deferredAction);
            deferredAction = null;
        }
    }

    /**
     * Without a ready system TTS this falls back to Azure; with a supported Bluetooth device it
     * plays through the manager's audio-route callback, and otherwise it speaks directly.
     */
    public final void speakVisualFeedback(String msg) {
        if (tts == null || !ttsReady) {
            Log.w(TAG, "TTS未初始化，录像/录音反馈改走Azure");
            speakWithAzure(msg);
            return;
        }
        BluetoothScoManager bm = App.getInstance().getSystemBluetoothManager();
        boolean hasBt = bm != null && BluetoothScoManager.isSupportedEquipment();
        if (hasBt) {
            bm.playTtsWithAudioRoute(new UiDispatchTask(
                    8, this, bm, msg));
        } else {
            speakTts(msg);
        }
    }

    /**
     * Uses Bluetooth routing only when it is wanted and a manager exists; both other cases speak
     * through routeTtsOutput.
     */
    public final void speakText(String text) {
        if (!isKindOneTwoEight()) {
            routeTtsOutput(text);
            return;
        }
        BluetoothScoManager bm = App.getInstance().getSystemBluetoothManager();
        if (bm == null) {
            routeTtsOutput(text);
            return;
        }
        bm.playTtsWithAudioRoute(new TtsWakeTask(this, text, 1));
    }

    /**
     * setPackage keeps the broadcast inside this app; send failures are logged and not rethrown.
     */
    public final void sendEyeMassagerVoiceBroadcast(int stateIndex, String action) {
        try {
            Intent intent = new Intent("com.pelverex.ai.ACTION_EYE_MASSAGER_VOICE_CONTROL");
            intent.setPackage(getContext().getPackageName());
            intent.putExtra("extra_voice_action", action);
            intent.putExtra("extra_voice_state_index", stateIndex);
            getContext().sendBroadcast(intent);
        } catch (Exception e) {
            com.baidu.mapapi.map.f_2.t(e, new StringBuilder("发送护眼仪语音广播失败: "), TAG);
        }
    }

    public final void setEyePowerOn(boolean on) {
        androidx.recyclerview.widget.TextHelpers.l(getEyeMassagerPrefs(), "eye_power_on", on);
    }

    /**
     * apply writes in the background, so a read made just after this may still see the old value.
     */
    public final void setEyeModeIndex(int index) {
        getEyeMassagerPrefs().edit()
                .putInt("eye_mode_index", index)
                .apply();
    }

    public final void setEyeTempIndex(int index) {
        getEyeMassagerPrefs().edit()
                .putInt("eye_temp_index", index)
                .apply();
    }

    /**
     * Modes 0 to 3 send codes 1 to 4 and any other index sends 5. Only index 4 returns before the
     * pending-music step, so index 7 also sends 5 but still resumes music.
     */
    public final void applyEyeModeAndResume(EyeMassagerCommander eye, int modeIndex) {
        switch (modeIndex) {
            case 0:
                eye.sendCommand(1, 1);
                break;
            case 1:
                eye.sendCommand(1, 2);
                break;
            case 2:
                eye.sendCommand(1, 3);
                break;
            case 3:
                eye.sendCommand(1, 4);
                break;
            default:
                eye.sendCommand(1, 5);
                break;
        }
        if (modeIndex == 4)
            return;

        String pendingMusic = getEyeMassagerPrefs()
                .getString("eye_pending_music", "none");
        if ("none".equals(pendingMusic))
            return;

        // The pending entry is removed before the post, so the music is resumed at most once.
        getEyeMassagerPrefs().edit().remove("eye_pending_music").apply();

        // The music command is sent 250 ms after the mode command rather than right away.
        postDelayed(new ServiceTask(pendingMusic, eye), 250);
    }

    public final void broadcastWakeState(boolean awakened) {
        Intent intent = new Intent("com.pelverex.ai.ACTION_WAKE_STATE_CHANGED");
        intent.setPackage(getContext().getPackageName());
        // Receivers get the string "awakened" or "idle", not a boolean.
        intent.putExtra("wake_state", awakened ? "awakened" : "idle");
        getContext().sendBroadcast(intent);
    }

    public final void sendBucketVoiceBroadcast(String action) {
        try {
            Intent intent = new Intent("com.pelverex.ai.ACTION_BUCKET_VOICE_CONTROL");
            intent.setPackage(getContext().getPackageName());
            intent.putExtra("extra_voice_action", action);
            getContext().sendBroadcast(intent);
        } catch (Exception e) {
            com.baidu.mapapi.map.f_2.t(e, new StringBuilder("发送水桶语音广播失败: "), TAG);
        }
    }

    /**
     * The action runs at once unless Bluetooth routing is wanted, Bluetooth audio is connected and
     * SCO is not yet on; in that case it is deferred 150 ms inside a task given the AudioManager,
     * the action and the handler.
     */
    public final void runWithAudioRouting(Runnable action) {
        if (isNotKindOneTwoEight() || !isKindOneTwoEight()) {
            action.run();
            return;
        }
        AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        if (am == null || !hasScoDevice(am)) {
            action.run();
            return;
        }
        if (hasScoHardware(am)) {
            action.run();
            return;
        }
        Handler h = new Handler(Looper.getMainLooper());
        h.postDelayed(new ScoReadyWaiter(this, am, action, h), 150);
    }

    /**
     * Has three outcomes: the progress listener handles the synthesized file, the 3000 ms timeout
     * task runs the fallback, or a failed synthesizeToFile call falls back at once.
     */
    public final void synthesizeLocally(String text, Runnable fallbackToAzure) {
        if (tts == null || !ttsReady) {
            Log.w(TAG, "系统TTS未初始化，本地合成不可用，回退Azure");
            fallbackToAzure.run();
            return;
        }

        final File outputFile = new File(getContext().getCacheDir(),
                "tts_local_" + System.currentTimeMillis() + ".wav");
        final String utteranceId = "tts_local_file_" + System.currentTimeMillis();
        // A one-element array, so the listener, the timeout task and this method all share the
        // same completion flag.
        final boolean[] completed = { false };
        final Handler timeoutHandler = new Handler(Looper.getMainLooper());

        final CallbackRunnable synthesisFallback = new CallbackRunnable(this, completed, outputFile,
                fallbackToAzure, 1);

        tts.setOnUtteranceProgressListener(new LocalTtsListener(this, utteranceId, completed, timeoutHandler, synthesisFallback, outputFile, text, fallbackToAzure));

        // The timeout is armed before synthesis starts, so even a synthesis that never reports
        // back leads to the fallback.
        timeoutHandler.postDelayed(synthesisFallback, 3000);

        int result = tts.synthesizeToFile(text, null, outputFile, utteranceId);
        if (result != TextToSpeech.SUCCESS) {
            // Marks the run completed and removes the timeout before falling back, so the timeout
            // task cannot run the fallback a second time.
            completed[0] = true;
            timeoutHandler.removeCallbacks(synthesisFallback);
            Log.w(TAG, "synthesizeToFile返回非SUCCESS(" + result + ")，回退Azure");
            if (outputFile.exists())
                outputFile.delete();
            fallbackToAzure.run();
        }
    }

    /**
     * Example: max 15 gives a target of round(13.5) = 14; at level 5 the stream goes to 14 and 5
     * is saved for restore. At 15 the target equals the current level, so nothing changes or is
     * recorded. Nothing happens while a boost is already active.
     */
    public final void boostTtsVolume(AudioManager am) {
        if (am != null && ttsVolumeBoosted < 0) {
            try {
                int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
                int current = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                // raise the call stream to at least 90% of its maximum, never lower it
                int target = Math.max(current, Math.max(1, Math.round(maxVolume * 0.9F)));
                if (target > current) {
                    am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, target, 0);
                    ttsVolumeOriginal = current;
                    ttsVolumeBoosted = target;
                    Log.d(TAG, "TTS WAV通话音量: " + current + "→" + target + "/" + maxVolume);
                }
            } catch (Exception e) {
                androidx.recyclerview.widget.TextHelpers.m(e, new StringBuilder("抬高TTS通话音量失败: "), TAG);
            }
        }
    }

    /**
     * Clears the TTS state kept on the Bluetooth side once a reply has finished, failed or been
     * dropped: the pending route action and its post-playback route check.
     */
    public static void resetTtsFlags() {
        App app = App.getInstance();
        BluetoothScoManager bm = app != null ? app.getSystemBluetoothManager() : null;
        if (bm != null) {
            bm.cancelPendingTts();
        }
    }

    public final void cancelScheduledTask() {
        if (scheduledTask != null) {
            new Handler(Looper.getMainLooper()).removeCallbacks(scheduledTask);
            scheduledTask = null;
        }
    }

    /**
     * Both inputs empty gives false. Stop phrases are checked before start phrases, because the
     * start list contains the bare word that a stop phrase also includes. Control words without
     * any alternate word give false; everything else is decided by matchesCommand.
     */
    public final boolean matchesStopCommand(final String spoken, final String confirmed) {
        if ((spoken != null && !spoken.isEmpty())
                || (confirmed != null && !confirmed.isEmpty())) {
            if (containsAny(confirmed, toPinyin("停止直播"), toPinyin("结束直播"),
                    toPinyin("关闭直播"))) {
                return true;
            } else if (containsAny(confirmed, toPinyin("开始直播"), toPinyin("开启直播"),
                    toPinyin("开直播"), toPinyin("直播"))) {
                return false;
            } else {
                boolean hasControl = containsAnyPinyin(spoken, confirmed, CONTROL_WORDS);
                boolean hasCtrlAlt = containsAnyPinyin(spoken, confirmed, CONTROL_ALT_WORDS);
                if (hasControl && !hasCtrlAlt) return false;
                return matchPinyinCandidates(spoken, alertController, "停止直播");
            }
        }
        return false;
    }

    /*
     * Draggable voice command component: matches recognized speech against command word lists,
     * handles wake words and visual mode, and dispatches the matched command.
     */

    // msg表示识别的字符串
    public final void handleSpeech(String msg, boolean isFinal) {
        if (msg.isEmpty()) return;

        // ============================================================
        //  视觉模式（visualMode = true）：统一全部内决策
        //  - FINAL：所有指令走 VisualAgentLoop 内决策
        //  - PARTIAL：检测唤醒词 → 准备接收指令（中间状态只更新UI）
        //  - 仍保留TTS自语过滤 + 退出关键词
        // ============================================================
        if (visualMode) {
            final String normText = msg.replaceAll("\\s+", "");
            if (normText != null) {
                String[] exitWords = VisualFallbackRouter.cancelWords;
                for (int i = 0; i < 7; i++) {
                    if (normText.contains(exitWords[i])) {
                        Log.d(TAG, "[VisualMode] 退出关键词命中: \"" + normText + "\"");
                        routeTtsOutput("已退出视觉模式");
                        exitVisualMode2();
                        return;
                    }
                }
            }
            // 检测唤醒词 → 准备接收“问题指令”（不关闭视觉模式）
            if (!isPendingReturnToIdle && matchCommand(normText, toPinyin(normText), wakeWords, faceController, "唤醒词").matched) {
                Log.d(TAG, "[VisualMode] 唤醒词检测 → 准备接收指令");
                routeTtsOutput("诶");
                awaitingCommand = true;
                isPendingReturnToIdle = true;
                onVisualTimeout();
                statusText.setText("请说指令...");
                return;
            }
            // 唤醒后的等待窗口：忽略唤醒词回声，避免污染问题文本
            if (isPendingReturnToIdle) {
                Log.d(TAG, "[VisualMode] 忽略唤醒词回声: \"" + normText + "\"");
                return;
            }
            if (!isFinal) return;
            // visualMode分流核心：未唤醒前 final 丢弃（TTS自语/环境噪声），唤醒后才进入决策
            if (!awaitingCommand) {
                Log.d(TAG, "[VisualMode] 非唤醒词且未等待指令，丢弃(TTS噪声): \"" + normText.substring(0, Math.min(30, normText.length())) + "...\"");
                return;
            }
            // FINAL：全部走 VisualAgentLoop 内决策
            Log.d(TAG, "[VisualMode] 收到视觉对话指令: \"" + normText + "\"");
            awaitingCommand = false;
            isPendingReturnToIdle = false;
            onVisualTimeout();
            statusText.setText("视觉对话中...");
            {
                final VisualFallbackRouter agentCb2 = bleAudioCallback;
                final MultiRoleCallback cb = new MultiRoleCallback(this, 5);
                // [VisualAgentLoop] 视觉模式内决策：把已识别的FINAL文本交给 agent 处理
                VisualMemory agentMemory = (VisualMemory) agentCb2.memory;
                android.util.Log.d("VisualAgentLoop", "视觉模式内决策: \"" + normText + "\" | 记忆有效=" + agentMemory.isFresh());
                if (!agentMemory.isFresh()) {
                    // 无记忆：直接拍照，跳过 LLM
                    android.util.Log.d("VisualAgentLoop", "→ 无记忆 → 直接拍照（跳过LLM）");
                    cb.onRetryWithPrompt(normText == null || normText.isEmpty() ? "详细描述这张图片" : normText);
                } else {
                    // 有记忆：在后台线程走 LLM 决策
                    VisualFallbackRouter inner = new VisualFallbackRouter(agentCb2, normText, cb);
                    ArticleAiService articleService = (ArticleAiService) agentCb2.chain;
                    new Thread(new MultiTaskRunnable(articleService, normText, agentMemory, inner, 26)).start();
                }
            }
            return;
        }

        String normText = msg.replaceAll("\\s+", "");
        String py = toPinyin(normText);

        // 计算各种命令是否匹配（传递拼音参数）
        CommandResult whatIsMatch = matchCommand(normText, py, whatIsQueries, eyeCareController, "是什么");
        CommandResult howToMatch = matchCommand(normText, py, HOW_TO_WORDS, howToMatcher, "怎么做");

        // 唤醒词匹配（传递拼音参数）
        CommandResult wakeMatch = matchCommand(normText, py, wakeWords, faceController, "唤醒词");
        lastLevel = wakeMatch.score;
        boolean matched4 = whatIsMatch.matched;
        boolean matched5 = howToMatch.matched;

        // 唤醒检测
        if (wakeMatch.matched) {
            // 直连模式（audioFlag）下：播报"诶"确认
            if (audioFlag) {
                android.util.Log.d(TAG, "直连命令模式中检测到唤醒词，给予确认反馈: " + normText);

                // 唤醒词后跟随指令时直接处理
                String cmdAfterKw = extractAfterKeyword(normText);
                if (cmdAfterKw != null && !cmdAfterKw.isEmpty()) {
                    android.util.Log.d(TAG, "直连模式下唤醒词后跟随指令，直接处理: " + cmdAfterKw);
                    lastCommand = "";
                    lastCommandTime = 0;
                    handleSpeech(cmdAfterKw, true);
                    return;
                }

                long now = System.currentTimeMillis();
                // 去重：极快的重复触发只刷新状态
                if (now - lastWakeFeedbackTime < 2500) {
                    Log.w(TAG, "直连模式唤醒反馈重复触发，已忽略: " + normText);
                    captureMode = 2; // 确保模式正确
                    restartIdleTimer(); // 刷新闲置计时器
                    return;
                }
                lastWakeFeedbackTime = now;
                lastActionTime = System.currentTimeMillis() + 1000; //强抑制 1000 毫秒
                android.util.Log.d(TAG, "启动识别抑制窗口, 1000ms");

                // 显示反馈
                hintText2.setText("已唤醒 (直连模式)");
                hintText2.invalidate();
                // 播报“诶”确认
                routeTtsOutput("诶");

                // 进入唤醒模式并刷新计时器
                captureMode = 2;
                broadcastWakeState(true);
                restartIdleTimer();
                return;
            }

            // 普通模式：正式执行唤醒
            if (isPendingReturnToIdle) {
                Log.w(TAG, "当前语句已响应唤醒，忽略重复触发: " + normText);
                return;
            }

            // [VoicePrint] 声纹验证门控，声纹未注册时放行
            if (getContext().getSharedPreferences("voiceprint", Context.MODE_PRIVATE).getBoolean("voiceprint_registered", false)) {
                boolean vpPassed;
                try {
                    float textSimilarity = this.lastLevel;
                    float voiceSimilarity = -1f;
                    VoiceprintTemplate vpTemplate = VoiceprintTemplate.load(getContext());
                    if (vpTemplate != null) {
                        // 使用前台服务中正在识别的引擎的最近音频
                        HybridSpeechRecognitionManager hybridMgr = VoiceWakeForegroundService.sSharedRecognizer;
                        SpeechRecognitionService activeRecognizer = null;
                        if (hybridMgr != null && hybridMgr.currentEngine == 2 && hybridMgr.voskEngine != null && hybridMgr.voskEngine.recognitionActive.get()) {
                            activeRecognizer = hybridMgr.voskEngine;
                        }
                        if (activeRecognizer != null) {
                            short[] recentAudio = activeRecognizer.getRecentAudio();
                            if (recentAudio.length >= 16000) {
                                voiceSimilarity = vpTemplate.verify(recentAudio);
                            }
                        }
                    }

                    // Agent决策
                    // 1. 构建上下文
                    FlagPair fi = new FlagPair();
                    long lastAcceptedDeltaMs = lastWakeFeedbackTime > 0 ? System.currentTimeMillis() - lastWakeFeedbackTime : -1;
                    fi.primary = lastAcceptedDeltaMs > 0 && lastAcceptedDeltaMs < 5000;
                    fi.secondary = false;
                    Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

                    // 2. Agent多维度决策
                    DecisionResult agentResult = decisionAgent.decide(textSimilarity, voiceSimilarity, fi);

                    // 3. 执行决策 + 日志
                    String voicePrintDesc = voiceSimilarity < 0 ? "未注册(纯文本模式)" :
                                          (voiceSimilarity >= 0.55f ? "通过" : "不通过");
                    boolean isHighSensitivity = android.support.v4.media.session.b_2.highSensitivitySince > 0 && System.currentTimeMillis() - android.support.v4.media.session.b_2.highSensitivitySince < 30000;
                    float contextFactor = fi.primary ? 0.82f : (fi.secondary ? 1.3f : 1.0f);
                    String sensInfo = isHighSensitivity ? "是" : "否";
                    String profileState;
                    if (decisionAgent.secondary == null) {
                        decisionAgent.secondary = WakeProfile.load((Context) decisionAgent.primary);
                        if (decisionAgent.secondary == null) decisionAgent.secondary = new WakeProfile();
                    }
                    profileState = ((WakeProfile) decisionAgent.secondary).ready ? "已学习" : "默认";

                    vpPassed = agentResult.accepted;

                    android.util.Log.i(TAG, String.format(
                        "[声纹验证] 文本=%.3f | 声纹=%.3f(%s) | 综合=%.3f | 阈值=%.3f | 上下文调制=%.2f | 高灵敏=%s | 用户档案=%s | → %s (%s)",
                        textSimilarity, voiceSimilarity, voicePrintDesc,
                        agentResult.combinedScore, agentResult.threshold, contextFactor, sensInfo,
                        profileState,
                        vpPassed ? "唤醒" : "拒绝",
                        com.baidu.mapapi.map.f_2.C(agentResult.reason)
                    ));

                    if (vpPassed) {
                        decisionAgent.recordSuccess(textSimilarity, voiceSimilarity);
                        android.support.v4.media.session.b_2.lastWakeHitAt = System.currentTimeMillis();
                        android.support.v4.media.session.b_2.highSensitivitySince = 0;
                    } else {
                        decisionAgent.recordRejection(textSimilarity, voiceSimilarity);
                    }
                } catch (Exception e) {
                    com.baidu.mapapi.map.f_2.t(e, new StringBuilder("[Agent决策] 异常，降级放行: "), TAG);
                    // 异常时降级放行（不阻塞正常唤醒）
                    vpPassed = true;
                }
                if (!vpPassed) {
                    Log.d(TAG, "声纹验证未通过，忽略候选唤醒词");
                    return;
                }
            }

            // 检查是否同时包含其他指令
            if ((matched4 || matched5)) {
                Log.d(TAG, "检测到一次性唤醒+指令格式");
                // 提取唤醒词后的指令作为自定义提示词
                customPrompt = extractAfterKeyword(normText);
                Log.d(TAG, "提取的自定义提示词: " + (customPrompt != null ? customPrompt : "null"));
                hasCustomPrompt = true;
                onWakeWordDetected();

                // 延迟后执行指令
                new Handler().postDelayed(new VoiceStateTask(
                    this, py), 800);
                return;
            }

            // 普通唤醒（无附加指令）
            int mode = captureMode;
            if (mode == 1) {
                onWakeWordDetected();
            } else if (mode == 2) {
                Log.d(TAG, "检测到连续唤醒，重新回应");
                onWakeWordDetected();
            } else if (mode == 3) {
                Log.d(TAG, "执行中检测到唤醒词，重新进入唤醒态");
                onWakeWordDetected();
            }
            return;
        }

        // 录像中：检测停止命令
        if (isMuted && matchesControlCommand(normText, py, EYE_TEMP_KEYWORDS, audioStopMatcher, "录像停止")) {
            // 去重
            if (isDuplicateCommand(1800, "video_record_stop")) {
                Log.d(TAG, "录像停止指令重复投递，已忽略");
                return;
            }
            Log.d(TAG, "录像中检测到停止指令");
            toggleRecording(true);
            return;
        }

         // 录音中：检测停止录音
          boolean isAudioRecording = false;
          BleAudioFragment audioFragment = App.getInstance().getActiveBleAudioFragment();
          if (audioFragment != null) isAudioRecording = audioFragment.isDecoding;
          if ((commandArmed || isAudioRecording) && (isStopRecordCommand(normText, py) || matchesControlCommand(normText, py, AUDIO_STOP_WORDS, audioStopWordsMatcher, "录音停止"))) {
              // 录音模式下，停止录音指令优先级最高
              if (getContext().getSharedPreferences("voice_wake_word_prefs", Context.MODE_PRIVATE).getBoolean("command_stop_audio_record", true)) {
                  Log.d(TAG, "录音中检测到停止录音指令");
                  handleRecordCommand(normText, py);
              } else {
                  hintText2.setText("停止录音指令已关闭");
                  hintText2.invalidate();
                  speakTts("停止录音指令已关闭");
              }
              return;
          }

        // 唤醒状态下：支持连续执行多个指令
         if (captureMode == 2) {
             // 检查是否是想拍照识别的指令
             if (matched4 || matched5) {
               Log.d(TAG, "已唤醒状态下检测到问答关键词，执行图像识别");

               // 提取指令后的自定义提示词
               String cmdAfterKw = extractAfterKeyword(normText);
               if (cmdAfterKw != null) {
                   customPrompt = cmdAfterKw;
               } else {
                   customPrompt = normText;
               }
               android.util.Log.d(TAG, "提取的自定义提示词: " + customPrompt);
               hasCustomPrompt = true;

               runImageRecognition();
               return;
            }

            // 先检查当前页面，水桶页面优先使用水桶指令
            Activity activityForCmd = App.getInstance().getCurrentActivity();
            if (activityForCmd instanceof BucketActivity) {
                // 水桶页面：优先匹配水桶指令，需要FINAL结果才执行（避免PARTIAL/FINAL双重触发）
                if (isFinal) {
                    Log.w(TAG, "当前在水桶页面，专注水桶指令: " + normText);
                    executeHumidifierCommand(normText, py);
                } else {
                    Log.w(TAG, "水桶页面PARTIAL结果，等待FINAL再执行: " + normText);
                }
                return;
            }

            // 如果当前在护眼仪页面，优先匹配护眼仪指令，完全跳过其他匹配
            if (activityForCmd instanceof EyeMassagerActivity) {
                // 护眼仪页面：需要FINAL结果才执行（避免PARTIAL/FINAL双重触发）
                if (isFinal) {
                    Log.w(TAG, "当前在护眼仪页面，专注护眼仪指令: " + normText);
                    executeEyeCommand(normText, py);
                } else {
                    Log.w(TAG, "护眼仪页面PARTIAL结果，等待FINAL再执行: " + normText);
                }
                return;
            }

            if (isKindThreeOrSix()) {
                boolean sharedDeviceWord = containsAny(normText, powerOnCommands) || containsAny(normText, powerOffCommands);
                boolean matchedBucket2 = containsAnyPinyin(normText, py, BUCKET_WORDS);
                boolean matchedEye2 = containsAnyPinyin(normText, py, EYE_WORDS);

                // PARTIAL结果只做意图检测，不执行指令，等待FINAL再执行，避免双重触发
                if (!isFinal && (sharedDeviceWord || matchedBucket2 || matchedEye2)) {
                    Log.w(TAG, "护眼仪/水桶PARTIAL结果，等待FINAL再执行: " + normText);
                    return;
                }

                // 共用词：按说出的设备名或当前连接设备归属
                if (sharedDeviceWord) {
                    int targetEq = 0;
                    if (containsAny(normText, "护眼仪", "睡眼仪")) {
                        targetEq = 6;
                    } else if (containsAny(normText, "水桶", "加湿器", "净水器")) {
                        targetEq = 7;
                    } else {
                        int active = App.getInstance().getEquipmentKind();
                        if (active == 6) targetEq = 6;
                        else if (active == 3) targetEq = 7;
                    }
                    if (targetEq != 0) {
                        Log.d(TAG, "共用词按当前连接设备归属: " + com.baidu.mapapi.map.f_2.E(targetEq));
                        if (targetEq == 6) executeEyeCommand(normText, py);
                        else executeHumidifierCommand(normText, py);
                        return;
                    }
                }

                // 优先匹配护眼仪专属名词
                if (matchedEye2 && containsAnyPinyin(normText, py, EYE_EXCLUSIVE_WORDS)) {
                    Log.w(TAG, "命中护眼仪专属名词，优先归属护眼仪: " + normText);
                    executeEyeCommand(normText, py);
                    return;
                }

                if (matchedBucket2) {
                    Log.d(TAG, "命中精确指令，停止继续匹配: BUCKET");
                    executeHumidifierCommand(normText, py);
                    return;
                }
                if (matchedEye2) {
                    Log.d(TAG, "命中精确指令，停止继续匹配: EYE");
                    executeEyeCommand(normText, py);
                    return;
                }
            }

            if (containsAnyPinyin(normText, py, photoCommands)) {
                Log.d(TAG, "命中精确指令，停止继续匹配: PHOTO");
                runTakePhoto();
                return;
            }

            if (containsAnyPinyin(normText, py, liveStreamCommands)) {
                Log.d(TAG, "命中精确指令，停止继续匹配: VIDEO");
                if (isLiveStartCommand(normText, py)) {
                    if (getContext().getSharedPreferences("voice_wake_word_prefs", Context.MODE_PRIVATE).getBoolean("command_start_live", true)) {
                        runVideoCommand(normText, py);
                    } else {
                        hintText2.setText("开始直播指令已关闭");
                        hintText2.invalidate();
                        speakTts("开始直播指令已关闭");
                    }
                } else {
                    runVideoCommand(normText, py);
                }
                return;
            }

            if (containsAnyPinyin(normText, py, RECORD_WORDS)) {
                Log.d(TAG, "命中精确指令，停止继续匹配: AUDIO");
                boolean start = containsAnyPinyin(normText, py, START_AUDIO_WORDS);
                boolean stop = containsAnyPinyin(normText, py, STOP_AUDIO_WORDS) || containsAnyPinyin(normText, py, "停止音频", "关闭音频");
                if (start && !getContext().getSharedPreferences("voice_wake_word_prefs", Context.MODE_PRIVATE).getBoolean("command_start_audio_record", true)) {
                    hintText2.setText("开始录音指令已关闭");
                    hintText2.invalidate();
                    speakTts("开始录音指令已关闭");
                } else if (stop && !getContext().getSharedPreferences("voice_wake_word_prefs", Context.MODE_PRIVATE).getBoolean("command_stop_audio_record", true)) {
                    hintText2.setText("停止录音指令已关闭");
                    hintText2.invalidate();
                    speakTts("停止录音指令已关闭");
                } else {
                    handleRecordCommand(normText, py);
                }
                return;
            }

            if (containsAnyPinyin(normText, py, IMAGE_WORDS) || containsAnyPinyin(normText, py, EMPTY_WORDS)) {
                Log.d(TAG, "命中精确指令，停止继续匹配: IMAGE");
                runImageRecognition();
                return;
            }

            CommandResult photoResult = matchCommand(normText, py, photoCommands, photoMatcher, "拍照");
            CommandResult videoResult = matchCommand(normText, py, liveStreamCommands, temperatureController, "视频");
            CommandResult audioCmdResult = matchCommand(normText, py, RECORD_WORDS, audioMatcher, "录音");

            CommandResult imageResult = matchCommandWithThreshold(normText, py, IMAGE_WORDS, activityController, "识别", 0.76f);

            // EMPTY_WORDS 命中时视为高置信度图像识别候选
            boolean emptyGestureMatch = containsAnyPinyin(normText, py, EMPTY_WORDS);
            float emptyGestureScore = emptyGestureMatch ? 0.9f : 0.0f;
            float imageOverallScore = Math.max(imageResult.score, emptyGestureScore);

            boolean imageExactCandidate = imageResult.exact || emptyGestureMatch;
            boolean imageFuzzyCandidate = imageExactCandidate || imageResult.fuzzy;

            // 仅在设备指令启用时做护眼仪/水桶模糊匹配
            CommandResult eyeResult;
            CommandResult humidifierResult;
            if (isKindThreeOrSix()) {
                eyeResult = matchCommand(normText, py, EYE_WORDS, eyeMatcher, "护眼仪");
                humidifierResult = matchCommand(normText, py, BUCKET_WORDS, bucketMatcher, "水桶");
            } else {
                eyeResult = new CommandResult(false, false, false, 0f);
                humidifierResult = new CommandResult(false, false, false, 0f);
            }

            Log.d(TAG, "命令评分: text=" + normText
                + " | photo=" + photoResult.score + (photoResult.exact ? "(exact)" : "")
                + " | video=" + videoResult.score + (videoResult.exact ? "(exact)" : "")
                + " | audio=" + audioCmdResult.score + (audioCmdResult.exact ? "(exact)" : "")
                + " | image=" + imageOverallScore + (imageExactCandidate ? "(exact)" : "")
                + " | eye=" + eyeResult.score + (eyeResult.exact ? "(exact)" : "")
                + " | bucket=" + humidifierResult.score + (humidifierResult.exact ? "(exact)" : ""));

            int selectedCommand = 1;

            if (photoResult.exact) {
                selectedCommand = 3;
            } else {
                boolean controlWordMatch = containsAnyPinyin(normText, py, CONTROL_WORDS)
                        || containsAnyPinyin(normText, py, CONTROL_ALT_WORDS);
                boolean resolved = false;
                if (controlWordMatch) {
                    selectedCommand = compareCommandPriority(normText, py, videoResult, audioCmdResult);
                    if (selectedCommand != 1) {
                        Log.d(TAG, "命令冲突消解: 控制词优先媒体指令 -> " + com.baidu.mapapi.map.f_2.E(selectedCommand));
                        resolved = true;
                    } else if (!imageExactCandidate && imageFuzzyCandidate) {
                        Log.d(TAG, "命令冲突消解: 控制词场景拒绝图像模糊候选");
                        selectedCommand = 1;
                        resolved = true;
                    }
                }
                if (!resolved) {
                    boolean inEyePage = isKindThreeOrSix();
                    boolean eyeRecognized = eyeResult.fuzzy;

                    if (inEyePage && eyeResult.matched && containsAnyPinyin(normText, py, EYE_EXCLUSIVE_WORDS)) {
                        Log.w(TAG, "护眼仪专属名词优先(模糊路径): " + normText);
                        selectedCommand = 6;
                    } else if (inEyePage && humidifierResult.exact) {
                        selectedCommand = 7;
                    } else if (inEyePage && eyeResult.exact) {
                        selectedCommand = 6;
                    } else if (inEyePage && eyeRecognized && (eyeResult.score >= 0.7f) && !photoResult.exact && !humidifierResult.exact) {
                        // 护眼仪模糊兜底：得分足够高且没有其他精确指令
                        Log.d(TAG, "护眼仪模糊兜底命中, score=" + eyeResult.score);
                        selectedCommand = 6;
                    } else if (videoResult.exact) {
                        selectedCommand = 4;
                    } else if (audioCmdResult.exact) {
                        selectedCommand = 5;
                    } else if (imageExactCandidate) {
                        selectedCommand = 2;
                    } else if (photoResult.fuzzy || videoResult.fuzzy || audioCmdResult.fuzzy || eyeRecognized || humidifierResult.fuzzy || imageFuzzyCandidate) {
                    float adjImgScore = imageOverallScore;
                    if (controlWordMatch && !imageExactCandidate) {
                        adjImgScore = Math.max(0.0f, imageOverallScore - 0.30f);
                    }
                    float[] scores = new float[] {
                        adjImgScore,
                        photoResult.fuzzy ? photoResult.score : 0.0f,
                        videoResult.fuzzy ? videoResult.score : 0.0f,
                        audioCmdResult.fuzzy ? audioCmdResult.score : 0.0f,
                        eyeRecognized ? eyeResult.score : 0.0f,
                        humidifierResult.fuzzy ? humidifierResult.score : 0.0f
                    };
                    int[] cmds = new int[] { 2, 3, 4, 5, 6, 7 };
                    float best = 0.0f;
                    float second = 0.0f;
                    int bestCmd = 1;
                    for (int i = 0; i < scores.length; i++) {
                        float score = scores[i];
                        if (score > best) {
                            second = best;
                            best = score;
                            bestCmd = cmds[i];
                        } else if (score > second) {
                            second = score;
                        }
                    }
                    if (best < 0.70f) {
                        selectedCommand = 1;
                    } else if (best - second < 0.08f) {
                        // 进一步消解精准识别命令优先级的冲突
                        selectedCommand = compareCommandPriority(normText, py, videoResult, audioCmdResult);
                    } else {
                        selectedCommand = bestCmd;
                    }
                } else {
                    selectedCommand = 1;
                }
                }
            }

            if (selectedCommand == 2) {
                Log.d(TAG, "图像识别关键词命中 → 进入视觉模式");
                Log.d(TAG, "[VisualMode] enterVisualMode() -> 拍照中...");
                // 进入视觉模式
                visualMode = true;
                hasCustomPrompt = false;
                awaitingCommand = false; // 第一次不需要等待指令
                captureMode = 2;
                broadcastWakeState(true);
                startVisualTimeout();

                // 显示视觉模式状态
                hintText2.setText("VisualMode");
                hintText2.invalidate();
                statusText.setText("Image recognition in progress...");
                runImageRecognition();
            } else if (selectedCommand == 6) {
                executeEyeCommand(normText, py);
            } else if (selectedCommand == 7) {
                executeHumidifierCommand(normText, py);
            } else if (selectedCommand == 3) {
                runTakePhoto();
            } else if (selectedCommand == 4) {
                if (isLiveStartCommand(normText, py)) {
                    if (getContext().getSharedPreferences("voice_wake_word_prefs", Context.MODE_PRIVATE).getBoolean("command_start_live", true)) {
                        runVideoCommand(normText, py);
                    } else {
                        hintText2.setText("开始直播指令已关闭");
                        hintText2.invalidate();
                        speakTts("开始直播指令已关闭");
                    }
                } else {
                    runVideoCommand(normText, py);
                }
            } else if (selectedCommand == 5) {
                if (isStartRecordCommand(normText, py)
                        && !getContext().getSharedPreferences("voice_wake_word_prefs", Context.MODE_PRIVATE).getBoolean("command_start_audio_record", true)) {
                    hintText2.setText("开始录音指令已关闭");
                    hintText2.invalidate();
                    speakTts("开始录音指令已关闭");
                    return;
                }
                if (isStopRecordCommand(normText, py)
                        && !getContext().getSharedPreferences("voice_wake_word_prefs", Context.MODE_PRIVATE).getBoolean("command_stop_audio_record", true)) {
                    hintText2.setText("停止录音指令已关闭");
                    hintText2.invalidate();
                    speakTts("停止录音指令已关闭");
                    return;
                }
                handleRecordCommand(normText, py);
            } else {
                Log.w(TAG, "命令未命中或存在歧义，忽略本次触发: " + normText);
            }

        } else if (captureMode == 3) {
            if (customPrompt != null && isFinal) {
                Log.w(TAG, "图像识别进行中，更新自定义提示词: " + normText);
                customPrompt = normText;
            }
        }
    }

    /*
     * Floating, draggable voice-command panel that turns spoken commands into actions and speaks
     * feedback back to the user. routeTtsOutput picks an output path: Bluetooth A2DP for glasses, a
     * prepared SCO or speaker route followed by a deferred TtsWakeTask, or cloud synthesis through
     * speakAzureTts when local TTS is not ready. Touch events move the view by calling layout
     * directly, clamped to the screen. handleRecordCommand drives the active BLE audio fragment or
     * opens the recording UI, and tracks an ongoing session in commandArmed. Timers run on Handlers,
     * and each restart removes the pending callback before posting again.
     */

    /**
     * QUEUE_FLUSH drops anything still queued or playing, so the newest response always interrupts
     * the previous one; when the engine is missing or not initialized the text is only logged and
     * nothing is spoken.
     */
    public final void speakTts(String text) {
        if (tts == null || !ttsReady) {
            Log.w(TAG, "TTS未初始化，无法播放语音");
            return;
        }
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "tts_response");
        Log.d(TAG, "TTS播放: " + text);
    }

    /**
     * 根据设备类型和音频连接选择TTS播报通道
     */
    public final void routeTtsOutput(String text) {
        // Cleared before any branch runs, so it reads false for every path below, including the
        // Azure fallback.
        userStopped = false;
        App instance = App.getInstance();
        // -1 stands in when no App instance exists; here the kind is only logged.
        int kind = instance != null ? instance.getEquipmentKind() : -1;
        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        Log.d(TAG, "TTS播报路由: text=" + text + ", kind=" + kind
                + ", isGlasses=" + isKindOneTwoEight() + ", isSpeakerOnly=" + isNotKindOneTwoEight()
                + ", localTtsReady=" + (tts != null && ttsReady)
                + ", sco=" + (audioManager != null && hasScoHardware(audioManager))
                + ", a2dp=" + (audioManager != null && hasA2dpDevice(audioManager)));
        // Branch order: glasses with A2DP connected speak over A2DP; other glasses prepare the
        // route and then speak; other devices with a ready local engine do the same; everything
        // else goes to Azure. For example, a phone whose TTS is not yet initialized ends at
        // speakAzureTts.
        if (isKindOneTwoEight()) {
            AudioManager glassesAudioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            if (glassesAudioManager != null && hasA2dpDevice(glassesAudioManager)) {
                // Set before handing off, so any code reading the flag during playback already
                // sees the A2DP path.
                forceA2dp = true;
                synthesizeLocally(text, new TtsWakeTask(this, text, 4));
                return;
            }
            // The route is prepared first and the TtsWakeTask only runs once runWithAudioRouting
            // allows it, so speech does not start on the wrong output.
            prepareTtsRoute();
            runWithAudioRouting(new TtsWakeTask(this, text, 5));
            return;
        }
        if (tts != null && ttsReady) {
            prepareTtsRoute();
            runWithAudioRouting(new TtsWakeTask(this, text, 6));
            return;
        }
        speakAzureTts(text);
    }

    /**
     * Any exception from getInstance or synthesize is caught and logged, so a cloud failure never
     * reaches the caller; the result arrives through the DispatchingCallback.
     */
    public final void speakAzureTts(String text) {
        try {
            TtsDeviceSession.getInstance().speak(text, "cn", new DispatchingCallback(this, 12, text));
        } catch (Exception e) {
            com.baidu.mapapi.map.f_2.t(e, new StringBuilder("Azure TTS调用异常: "), TAG);
        }
    }

    /**
     * Cancelling first keeps at most one timeout pending; the new task is stored in
     * deferredAction, replacing any earlier one.
     */
    public final void startVisualTimeout() {
        cancelVisualTimeout();
        VoiceStateTask deferredAction = new VoiceStateTask(this, 6);
        this.deferredAction = deferredAction;
        timeoutHandler.postDelayed(deferredAction, 20000L);
        Log.d(TAG, "[VisualMode] timeout started: 20000ms");
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Raw screen coordinates stay stable while the view moves under the finger; view-relative
        // coordinates would shift with every layout change.
        float x = event.getRawX();
        float y = event.getRawY();
        // Returning true on ACTION_DOWN claims the gesture so later MOVE events are delivered to
        // this view.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 只有在组件区域内的触摸才响应
                if (x >= getLeft() && x <= getRight() && 
                    y >= getTop() && y <= getBottom()) {
                    lastTouchX = x;
                    lastTouchY = y;
                    dragging = true;
                    
                    // 设置组件为最前面，确保在其他组件之上
                    bringToFront();
                    
                    return true;
                }
                break;
                
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    // 计算移动距离
                    float deltaX = x - lastTouchX;
                    float deltaY = y - lastTouchY;
                    
                    // 获取屏幕尺寸
                    int screenWidth = getResources().getDisplayMetrics().widthPixels;
                    int screenHeight = getResources().getDisplayMetrics().heightPixels;
                    
                    // 计算新位置，基于组件当前位置
                    int newLeft = (int) (getLeft() + deltaX);
                    int newTop = (int) (getTop() + deltaY);
                    
                    // 限制在屏幕边界内
                    if (newLeft < 0) newLeft = 0;
                    if (newTop < 0) newTop = 0;
                    if (newLeft + getWidth() > screenWidth) newLeft = screenWidth - getWidth();
                    if (newTop + getHeight() > screenHeight) newTop = screenHeight - getHeight();
                    
                    // 使用layout()方法精确设置组件位置
                    layout(newLeft, newTop, newLeft + getWidth(), newTop + getHeight());
                    
                    // 更新最后触摸位置
                    lastTouchX = x;
                    lastTouchY = y;
                    
                    Log.d(TAG, androidx.recyclerview.widget.TextHelpers.b(newLeft, newTop, "拖拽到位置: (", ", ", ")"));
                    return true;
                }
                break;
                
            // UP and CANCEL both end the drag, so an interrupted gesture does not leave dragging
            // set.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    
                    Log.d(TAG, "拖拽结束，最终位置: (" + getLeft() + ", " + getTop() + ")");
                }
                break;
                
        }
        
        // Events not consumed above, such as a down outside the bounds, a move with no drag, or
        // any up, fall through to the default LinearLayout handling.
        return super.onTouchEvent(event);
    }

    /**
     * Speaker-only devices are routed to the speaker. Glasses use SCO only when a real Bluetooth
     * audio device is present and otherwise stay on phone audio. All other devices are left
     * unchanged.
     */
    public final void prepareTtsRoute() {
        if (isNotKindOneTwoEight()) {
            AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            forceSpeakerRoute(audioManager);
        } else if (isKindOneTwoEight()) {
            AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            if (audioManager == null) {
                return;
            }
            if (!hasScoDevice(audioManager)) {
                Log.d(TAG, "未检测到真实SCO/A2DP设备，TTS播报走手机音频");
                return;
            }
            BluetoothScoManager bluetoothScoManager = App.getInstance().getSystemBluetoothManager();
            // With a manager, SCO is prepared and enabled only if it is not already on; without
            // one, SCO is enabled directly.
            if (bluetoothScoManager != null) {
                bluetoothScoManager.prepareTtsSco();
                if (!audioManager.isBluetoothScoOn()) {
                    enableBluetoothSco(audioManager);
                }
            } else {
                enableBluetoothSco(audioManager);
            }
        }
    }

    /**
     * removeCallbacksAndMessages(null) clears everything pending on delayHandler, not just
     * the idle task, and then restarts the 10-second countdown.
     */
    public final void restartIdleTimer() {
        Handler handler = this.delayHandler;
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new IdleActionRunnable(this, 2), 10000L);
    }

    /**
     * 处理录音指令（开始/停止录音）
     */
    public final void handleRecordCommand(String originalThinking, String fuzzyThinking) {
        Log.d(TAG, "执行录音指令");
        
        // The mode is set to 3 before matching, so it changes even when the command is ignored.
        this.captureMode = 3;
        boolean askedStart = isStartRecordCommand(originalThinking, fuzzyThinking);
        boolean askedStop = isStopRecordCommand(originalThinking, fuzzyThinking)
            || ((commandArmed)
            && containsAnyPinyin(originalThinking, fuzzyThinking, "停止", "结束"));
        App app = App.getInstance();
        app.audio.ui.BleAudioFragment audioBaseFragment = app.getActiveBleAudioFragment();
        // commandArmed is cleared on every stop path, including when there is no fragment to stop.
        if (askedStop) {
            if (audioBaseFragment != null) {
                audioBaseFragment.finishDecoding();
                commandArmed = false;
                String message = "已停止录音";
                hintText2.setText(message);
                speakVisualFeedback(message);
            } else {
                commandArmed = false;
                String message = "当前没有录音";
                hintText2.setText(message);
                speakVisualFeedback(message);
            }
        } else if (askedStart) {
            if (audioBaseFragment != null) {
                audioBaseFragment.startDecoding();
                commandArmed = true;
                String message = "已开始录音";
                hintText2.setText(message);
                speakVisualFeedback(message);
            } else {
                // 没有活跃的BLE录音Fragment时，通过MainActivity或录音页面启动录音
                MainActivity mainActivity = app.getMainActivity();
                // Without MainActivity, the fallback opens AudioActivity directly and asks it to
                // start decoding automatically.
                if (mainActivity == null) {
                    Log.w(TAG, "无法获取MainActivity实例，开始录音回退到直接跳转页面");
                    try {
                        Context context = getContext();
                        if (context != null) {
                            Intent intent = new Intent(context, AudioActivity.class);
                            // Both the connection manager and its connected state are checked, so
                            // a missing manager reports false instead of throwing.
                            boolean hasBleConnection = app.getBleConnectionManager() != null
                                && app.getBleConnectionManager().isConnected();
                            intent.putExtra("BLUETOOTH_CONNECTED", hasBleConnection);
                            intent.putExtra("AUTO_START_DECODING", true);
                            // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a
                            // context that may not be an Activity; CLEAR_TOP reuses an existing
                            // AudioActivity instance.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.startActivity(intent);
                            Log.d(TAG, "成功启动AudioActivity，切换到BLE音频页面，并设置自动开始解码");
                        } else {
                            Log.e(TAG, "无法获取Context实例，无法启动AudioActivity");
                        }
                    } catch (Exception e) {
                        com.baidu.mapapi.map.f_2.t(e, new StringBuilder("启动AudioActivity失败: "), TAG);
                    }
                    // Set even if the launch threw or the context was null, and this path speaks
                    // no feedback.
                    commandArmed = true;
                    String message = "已跳转到录音页面";
                    hintText2.setText(message);
                } else {
                    mainActivity.startAudioRecordingFromVoice();
                    Log.d(TAG, "语音开始录音：已调用MainActivity录音入口");
                    commandArmed = true;
                    String message = "正在进入录音页...";
                    hintText2.setText(message);
                    speakVisualFeedback("正在开始录音");
                }
            }
        } else {
            // 录音指令静默忽略，不播放反馈
            Log.d(TAG, "录音指令未明确识别为开始或停止，静默忽略");
        }
        
        hintText2.invalidate();
        // Posted on every path, including the ignored case, so the follow-up idle action runs 2
        // seconds after each record command.
        postDelayed(new IdleActionRunnable(this, 7), 2000L);
    }
    
    public final void stopPlayback() {
        // The TTS volume is restored even when no player exists; errors from stop or release are
        // swallowed, and the field is cleared anyway so later calls return early.
        restoreTtsVolume();
        if (mediaPlayer == null) {
            return;
        }
        try {
            mediaPlayer.stop();
            mediaPlayer.release();
        } catch (Exception ignored) {
        }
        mediaPlayer = null;
    }

    /*
     * A LinearLayout that turns recognized speech into commands for a humidifier bucket reached
     * through HumidifierGattHandler, and that can cut off any speech output already playing.
     * executeHumidifierCommand scores the ASR text and AI reply against eight keyword tables. It then
     * settles them in a fixed priority: gear (with or without power-on), UV on/off, power on/off, then
     * step to the next gear. Each chosen action writes command bytes to the device, updates both
     * status TextViews, speaks a reply, sends a bucket voice broadcast and ends with
     * scheduleStatusClear. Last known power, UV and gear state is kept in the bucket_voice_state
     * preferences.
     */

    /**
     * Tears down every output path in a fixed order: system TTS, TTS volume, the MediaPlayer,
     * scheduled work, Bluetooth SCO audio, and for pure BLE devices the AudioManager routing. It
     * then returns to idle and queues a state update on the view.
     */
    public final void stopVoiceOutput() {
        Log.d(TAG, "\u7528\u6237\u53cc\u51fb\u7a7a\u767d\u5904\uff0c\u505c\u6b62\u56fe\u50cf\u8bc6\u522bTTS\u64ad\u62a5");
        // Set first, so code checking userStopped sees the stop even while the teardown below is
        // still running.
        this.userStopped = true;
        if (this.tts != null && this.ttsReady) {
            this.tts.stop();
            Log.d(TAG, "\u7cfb\u7edfTTS\u64ad\u653e\u5df2\u505c\u6b62");
        }
        // Called whether or not TTS was ready, so the volume is restored even if playback never
        // started.
        restoreTtsVolume();
        // Stop and release may throw if the player is in the wrong state. The exception is
        // swallowed and the field is still nulled, so a second call skips this block.
        if (this.mediaPlayer != null) {
            try {
                this.mediaPlayer.stop();
                this.mediaPlayer.release();
            } catch (Exception ignored) {
            }
            this.mediaPlayer = null;
            Log.d(TAG, "Azure TTS MediaPlayer\u5df2\u505c\u6b62\u5e76\u91ca\u653e");
        }
        this.eyeOn = true;
        this.currentState = null;
        // Cancelled before idle is entered, so a pending task cannot restart output after the
        // stop.
        cancelScheduledTask();
        BluetoothScoManager scoManager = App.getInstance().getSystemBluetoothManager();
        if (scoManager != null) {
            scoManager.stopSco();
        }
        if (isNotKindOneTwoEight()) {
            AudioManager audioManager = (AudioManager) getContext().getSystemService("audio");
            if (audioManager != null) {
                try {
                    // SCO is only turned off when it is on; mode and speakerphone are reset in
                    // every case.
                    if (audioManager.isBluetoothScoOn()) {
                        audioManager.setBluetoothScoOn(false);
                        audioManager.stopBluetoothSco();
                    }
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    audioManager.setSpeakerphoneOn(true);
                    Log.d(TAG, "\u97f3\u9891\u72b6\u6001\u5df2\u6062\u590d\u6b63\u5e38\u6a21\u5f0f\uff08\u7eafBLE\u8bbe\u5907\uff09");
                } catch (Exception e) {
                    androidx.recyclerview.widget.TextHelpers.m(e,
                            new StringBuilder("\u6062\u590d\u97f3\u9891\u72b6\u6001\u5931\u8d25: "), TAG);
                }
            }
        }
        // returnToIdle runs synchronously. The VoiceStateTask is posted to the view's message
        // queue and runs after this method returns.
        returnToIdle("\u7528\u6237\u624b\u52a8\u505c\u6b62TTS");
        post(new VoiceStateTask(this, 2));
    }

    /**
     * Resolves one utterance into at most one device action. All scores are computed up front,
     * then checked in priority order, and the first branch that applies returns. An unrecognized
     * utterance and a thrown exception both fall through to scheduleStatusClear at the end.
     */
    public final void executeHumidifierCommand(String asrResult, String aiResponse) {
        String level;
        TextView textViewSetText = this.hintText2;
        TextView textViewSetText2 = this.statusText;
        Log.d(TAG, "\u6267\u884c\u6c34\u6876\u6307\u4ee4: " + asrResult);
        HumidifierGattHandler humidifier = App.getInstance().getHumidifierDeviceManager();
        // Without a connected device nothing is matched or written, and both TextViews show the
        // not-connected messages.
        if (humidifier == null) {
            this.captureMode = 3;
            textViewSetText.setText("\u6c34\u6876\u672a\u8fde\u63a5");
            textViewSetText.invalidate();
            textViewSetText2.setText("\u8bf7\u5148\u8fde\u63a5\u6c34\u6876\u8bbe\u5907");
            scheduleStatusClear();
            return;
        }
        this.captureMode = 3;
        // Every matchCommand call sees the same two inputs, so one utterance can match several
        // tables at once; the checks below choose between them.
        CommandResult powerOnResult = matchCommand(asrResult, aiResponse, powerOnKeywords, this.cameraController, "\u6c34\u6876\u5f00\u673a");
        CommandResult powerOffResult = matchCommand(asrResult, aiResponse, powerOffKeywords, this.audioController, "\u6c34\u6876\u5173\u673a");
        CommandResult gear1Result = matchCommand(asrResult, aiResponse, errorReplies, this.gear1Matcher, "\u6c34\u6876\u4e00\u6863");
        CommandResult gear2Result = matchCommand(asrResult, aiResponse, confirmReplies, this.displayController, "\u6c34\u6876\u4e8c\u6863");
        CommandResult gear3Result = matchCommand(asrResult, aiResponse, cancelWords, this.cancelMatcher, "\u6c34\u6876\u4e09\u6863");
        CommandResult nextGearResult = matchCommand(asrResult, aiResponse, nextGearKeywords, this.nextGearMatcher, "\u6c34\u6876\u5207\u6362\u6863\u4f4d");
        CommandResult uvOnResult = matchCommand(asrResult, aiResponse, uvOnKeywords, this.batteryController, "\u6c34\u6876UV\u706f\u5f00\u542f");
        CommandResult uvOffResult = matchCommand(asrResult, aiResponse, uvOffKeywords, this.recognizePref, "\u6c34\u6876UV\u706f\u5173\u95ed");
        // The log shows each score, tagged exact or fuzzy, for checking which table won.
        StringBuilder scoreLog = new StringBuilder();
        scoreLog.append("\u6c34\u6876\u6307\u4ee4\u8bc4\u5206: powerOn=").append(powerOnResult.score).append(powerOnResult.exact ? "(exact)" : (powerOnResult.fuzzy ? "(fuzzy)" : ""));
        scoreLog.append(" | powerOff=").append(powerOffResult.score).append(powerOffResult.exact ? "(exact)" : (powerOffResult.fuzzy ? "(fuzzy)" : ""));
        scoreLog.append(" | gear1=").append(gear1Result.score).append(gear1Result.exact ? "(exact)" : (gear1Result.fuzzy ? "(fuzzy)" : ""));
        scoreLog.append(" | gear2=").append(gear2Result.score).append(gear2Result.exact ? "(exact)" : (gear2Result.fuzzy ? "(fuzzy)" : ""));
        scoreLog.append(" | gear3=").append(gear3Result.score).append(gear3Result.exact ? "(exact)" : (gear3Result.fuzzy ? "(fuzzy)" : ""));
        scoreLog.append(" | switch=").append(nextGearResult.score).append(nextGearResult.exact ? "(exact)" : (nextGearResult.fuzzy ? "(fuzzy)" : ""));
        scoreLog.append(" | uvOn=").append(uvOnResult.score).append(uvOnResult.exact ? "(exact)" : (uvOnResult.fuzzy ? "(fuzzy)" : ""));
        scoreLog.append(" | uvOff=").append(uvOffResult.score);
        AppLog.AppLogger.d(scoreLog, uvOffResult.exact ? "(exact)" : (uvOffResult.fuzzy ? "(fuzzy)" : ""), TAG);
        // Pick the matched gear with the highest score
        float bestScore = 0.0f;
        // bestGear 0 means no gear matched. Gear one needs a score above zero. Gears two and three
        // need a score strictly above the current best, so ties go to the lower gear.
        int bestGear = 0;
        if (gear1Result.matched && gear1Result.score > 0.0f) {
            bestScore = gear1Result.score;
            bestGear = 1;
        }
        if (gear2Result.matched && gear2Result.score > bestScore) {
            bestScore = gear2Result.score;
            bestGear = 2;
        }
        if (gear3Result.matched && gear3Result.score > bestScore) {
            bestScore = gear3Result.score;
            bestGear = 3;
        }
        // Exactness is read from whichever gear won, not from any gear.
        boolean bestGearExact = (bestGear == 1 && gear1Result.exact) || (bestGear == 2 && gear2Result.exact) || (bestGear == 3 && gear3Result.exact);
        try {
            boolean inBucketPage = App.getInstance().getCurrentActivity() instanceof BucketActivity;
            // A gear command wins when it is exact, the bucket page is open, or it clearly outscores power-on
            boolean gearCommandWins = bestGear > 0 && (bestGearExact || inBucketPage || bestScore >= powerOnResult.score + 0.08f);
            // An exact power-on match plus a winning gear sends the power opcode first and then
            // the gear opcode, so the device is on before the gear is set.
            if (gearCommandWins && powerOnResult.exact) {
                // The duplicate key includes the gear number, so switching to a different gear
                // soon after is not suppressed by this key.
                if (!isDuplicateCommand(1800L, "bucket_power_on_gear_" + bestGear)) {
                    humidifier.writeCommand((byte) 7, new byte[]{0});
                    if (bestGear == 1) {
                        humidifier.writeCommand((byte) 4, new byte[]{0});
                    } else if (bestGear == 2) {
                        humidifier.writeCommand((byte) 5, new byte[]{0});
                    } else if (bestGear == 3) {
                        humidifier.writeCommand((byte) 6, new byte[]{0});
                    }
                    String gearName = bestGear + "\u6863";
                    textViewSetText.setText("\u5df2\u5f00\u673a\u5e76\u5207\u6362\u5230" + gearName);
                    textViewSetText2.setText("\u6c34\u6876\u5df2\u5f00\u673a\u5e76\u5207\u6362\u5230" + gearName);
                    textViewSetText.invalidate();
                    routeTtsOutput("\u5df2\u5f00\u673a\u5e76\u5207\u6362\u5230" + gearName);
                    sendBucketVoiceBroadcast("power_on");
                    StringBuilder sbAppend3 = new StringBuilder();
                    // Maps 1, 2 and 3 to gear_1, gear_2 and gear_3; the broadcast follows the
                    // power_on one.
                    if (bestGear != 1) {
                        level = bestGear == 2 ? "gear_2" : "gear_3";
                    } else {
                        level = "gear_1";
                    }
                    sendBucketVoiceBroadcast(sbAppend3.append(level).toString());
                }
                scheduleStatusClear();
                return;
            }
            // Plain gear change with no power opcode; the stored power state is not updated.
            if (gearCommandWins) {
                if (!isDuplicateCommand(1800L, "bucket_gear_" + bestGear)) {
                    if (bestGear == 1) {
                        humidifier.writeCommand((byte) 4, new byte[]{0});
                    } else if (bestGear == 2) {
                        humidifier.writeCommand((byte) 5, new byte[]{0});
                    } else if (bestGear == 3) {
                        humidifier.writeCommand((byte) 6, new byte[]{0});
                    }
                    String gearName2 = bestGear + "\u6863";
                    textViewSetText.setText("\u5df2\u5207\u6362\u5230" + gearName2);
                    textViewSetText2.setText("\u6c34\u6876\u5df2\u5207\u6362\u5230" + gearName2);
                    textViewSetText.invalidate();
                    routeTtsOutput("\u5df2\u5207\u6362\u5230" + gearName2);
                    StringBuilder sbAppend4 = new StringBuilder();
                    if (bestGear != 1) {
                        level = bestGear == 2 ? "gear_2" : "gear_3";
                    } else {
                        level = "gear_1";
                    }
                    sendBucketVoiceBroadcast(sbAppend4.append(level).toString());
                }
                scheduleStatusClear();
                return;
            }
            boolean uvOnDetected = uvOnResult.matched;
            boolean uvOffDetected = uvOffResult.matched;
            if (uvOnDetected || uvOffDetected) {
                // Both UV tables can match. UV-on wins when it is exact or when UV-off is absent.
                // Otherwise it must lead by 0.08, so 0.80 against 0.75 goes to UV-off.
                boolean uvOnWins = uvOnDetected && (!uvOffDetected || uvOnResult.exact || uvOnResult.score >= uvOffResult.score + 0.08f);
                boolean uvOffWins = uvOffDetected && !uvOnWins;
                // Stored state decides which bytes to send, because the same opcode is written for
                // both UV on and UV off.
                SharedPreferences state = getContext().getSharedPreferences("bucket_voice_state", 0);
                boolean uvAlreadyOn = state.getBoolean("bucket_uv_on", false);
                boolean powerAlreadyOn = state.getBoolean("bucket_power_on", false);
                SharedPreferences.Editor e = state.edit();
                if (uvOnWins) {
                    // A duplicate still reaches scheduleStatusClear, so the status text clears as
                    // usual.
                    if (isDuplicateCommand(1800L, "bucket_uv_on")) {
                        scheduleStatusClear();
                        return;
                    }
                    // Power is only sent when the stored flag says it is off, and UV only when the
                    // stored flag says it is off. Both flags are then written as true.
                    if (!powerAlreadyOn) {
                        humidifier.writeCommand((byte) 7, new byte[]{0});
                        sendBucketVoiceBroadcast("power_on");
                    }
                    if (!uvAlreadyOn) {
                        humidifier.writeCommand((byte) 10, new byte[]{0});
                    }
                    e.putBoolean("bucket_power_on", true).putBoolean("bucket_uv_on", true).apply();
                    textViewSetText.setText("UV\u706f\u5df2\u5f00\u542f");
                    textViewSetText2.setText("\u6c34\u6876UV\u706f\u5df2\u5f00\u542f");
                    textViewSetText.invalidate();
                    routeTtsOutput("UV\u706f\u5df2\u5f00\u542f");
                    sendBucketVoiceBroadcast("uv_on");
                    scheduleStatusClear();
                    return;
                }
                if (uvOffWins) {
                    if (isDuplicateCommand(1800L, "bucket_uv_off")) {
                        scheduleStatusClear();
                        return;
                    }
                    // The UV opcode is sent only if UV is stored as on; the flag is cleared either
                    // way.
                    if (uvAlreadyOn) {
                        humidifier.writeCommand((byte) 10, new byte[]{0});
                    }
                    e.putBoolean("bucket_uv_on", false).apply();
                    textViewSetText.setText("UV\u706f\u5df2\u5173\u95ed");
                    textViewSetText2.setText("\u6c34\u6876UV\u706f\u5df2\u5173\u95ed");
                    textViewSetText.invalidate();
                    routeTtsOutput("UV\u706f\u5df2\u5173\u95ed");
                    sendBucketVoiceBroadcast("uv_off");
                    scheduleStatusClear();
                    return;
                }
            }
            // Reached only when no gear won and no UV table matched. Ties between power-on and
            // power-off go to power-on, and only the power-off branch updates the stored power flag.
            if (powerOnResult.matched && powerOnResult.score >= powerOffResult.score) {
                if (isDuplicateCommand(1800L, "bucket_power_on")) {
                    scheduleStatusClear();
                    return;
                }
                humidifier.writeCommand((byte) 7, new byte[]{0});
                textViewSetText.setText("\u6c34\u6876\u5df2\u5f00\u673a");
                textViewSetText2.setText("\u6c34\u6876\u5df2\u5f00\u673a");
                textViewSetText.invalidate();
                routeTtsOutput("\u5df2\u5f00\u673a");
                sendBucketVoiceBroadcast("power_on");
                scheduleStatusClear();
                return;
            }
            if (powerOffResult.matched) {
                if (isDuplicateCommand(1800L, "bucket_power_off")) {
                    scheduleStatusClear();
                    return;
                }
                humidifier.writeCommand((byte) 8, new byte[]{0});
                getContext().getSharedPreferences("bucket_voice_state", 0).edit().putBoolean("bucket_power_on", false).apply();
                textViewSetText.setText("\u6c34\u6876\u5df2\u5173\u673a");
                textViewSetText2.setText("\u6c34\u6876\u5df2\u5173\u673a");
                textViewSetText.invalidate();
                routeTtsOutput("\u5df2\u5173\u673a");
                sendBucketVoiceBroadcast("power_off");
                scheduleStatusClear();
                return;
            }
            // Lowest priority, so an utterance that also matches power or UV never steps the gear.
            boolean nextGearDetected = nextGearResult.matched;
            if (nextGearDetected) {
                if (isDuplicateCommand(1800L, "bucket_gear_next")) {
                    scheduleStatusClear();
                    return;
                }
                SharedPreferences state2 = getContext().getSharedPreferences("bucket_voice_state", 0);
                // Reads the last gear this path stored, defaulting to 0 when none was saved.
                int current = state2.getInt("bucket_gear", 0);
                // Cycles 1 to 2 to 3 and back to 1. A stored 0 or 3 gives 1, 1 gives 2, and 2
                // gives 3.
                int next = (current % 3) + 1;
                if (next == 1) {
                    humidifier.writeCommand((byte) 4, new byte[]{0});
                } else if (next == 2) {
                    humidifier.writeCommand((byte) 5, new byte[]{0});
                } else if (next == 3) {
                    humidifier.writeCommand((byte) 6, new byte[]{0});
                }
                // Only this path writes bucket_gear. Direct gear commands leave it as it was, so
                // the next step starts from the last value stored here.
                state2.edit().putInt("bucket_gear", next).apply();
                textViewSetText.setText("\u5df2\u5207\u6362" + next + "\u6863");
                textViewSetText2.setText("\u6c34\u6876\u5df2\u5207\u6362" + next + "\u6863");
                textViewSetText.invalidate();
                routeTtsOutput("\u5df2\u5207\u6362" + next + "\u6863");
                sendBucketVoiceBroadcast("gear_next");
                scheduleStatusClear();
                return;
            }
            // No action matched, so only the hint is set, with no speech and no broadcast.
            textViewSetText.setText("\u672a\u8bc6\u522b\u5230\u6c34\u6876\u6307\u4ee4");
            textViewSetText.invalidate();
        } catch (Exception e2) {
            // Any exception from the device writes or preferences ends here. The failure is logged
            // and spoken, and the method still clears the status below.
            com.baidu.mapapi.map.f_2.u(e2, new StringBuilder("\u6267\u884c\u6c34\u6876\u6307\u4ee4\u5931\u8d25: "), TAG, e2);
            textViewSetText.setText("\u6c34\u6876\u63a7\u5236\u5931\u8d25");
            textViewSetText.invalidate();
            routeTtsOutput("\u6267\u884c\u5931\u8d25");
        }
        // Reached after no match or after a failure; every other path clears the status and
        // returns earlier.
        scheduleStatusClear();
    }

    /*
     * Turns one recognized utterance, given as text plus a pinyin form, into at most one eye-massager
     * action. executeEyeCommand first tests the utterance against phrase lists for every intent, then
     * runs only the first matching intent in a fixed order: power, temperature off, both, cold, heat,
     * music off, music on, named mode, next mode, next temperature, stop, start. Each branch usually
     * checks isDuplicateCommand, sends to the commander, records the mode, temperature, power or music
     * state, updates both text views, speaks and broadcasts a confirmation, then calls
     * scheduleStatusRestore. Mode indices 0 to 4 and temperature indices 0 to 3 index modeLabels and
     * tempLabels directly.
     */

    /**
     * cmd is the raw recognized text. pinyin is passed with it to containsAnyPinyin, but power and
     * named-mode checks use cmd alone. Every handled path returns after a single action.
     */
    public final void executeEyeCommand(String cmd, String pinyin) {
        AppLog.AppLogger.w("执行护眼仪指令: ", cmd, "DraggableComponent");
        EyeMassagerCommander manager = getEyeMassagerManager();

        // Without a commander, nothing is sent. The user still gets text, speech and a toast, and
        // scheduleStatusRestore runs as on a handled command.
        if (manager == null) {
            captureMode = 3;
            hintText2.setText("护眼仪未连接");
            hintText2.invalidate();
            statusText.setText("请先连接护眼仪设备");
            routeTtsOutput("护眼仪还没连接");
            Toast.makeText(getContext(), "护眼仪未连接，无法执行语音控制", Toast.LENGTH_SHORT).show();
            scheduleStatusRestore();
            return;
        }

        // Power intents use plain containsAny against the shared command arrays, with no pinyin
        // fallback.
        boolean wantsPowerOn = containsAny(cmd, powerOnCommands);
        boolean wantsPowerOff = containsAny(cmd, powerOffCommands);
        boolean wantsStopMassage = containsAnyPinyin(cmd, pinyin,
                "停止按摩", "停止", "别按了", "停下",
                "不按了", "停掉", "关掉按摩", "关闭按摩",
                "不要按摩", "别按摩了");
        // Start is cleared whenever stop matched, because a stop phrase such as 停止按摩 also contains
        // the start phrase 按摩.
        boolean wantsStartMassage = containsAnyPinyin(cmd, pinyin,
                "开始按摩", "启动", "按摩") && !wantsStopMassage;
        boolean wantsTempOff = containsAnyPinyin(cmd, pinyin,
                "冷热关闭", "关闭冷热", "关掉冷热", "关冷热",
                "冷热关掉", "冷热都关", "不要冷热", "取消冷热",
                "冷热停");
        // 冷热模式 also contains the heat phrase 热模式, so this check must stay ahead of the heat branch
        // below or the request would switch to heat only.
        boolean wantsBothMode = containsAnyPinyin(cmd, pinyin,
                "冷热模式", "冷热一起", "冷热都开",
                "冷热同时", "冷热一块", "冷热都要",
                "冷和热");
        boolean wantsCold = containsAnyPinyin(cmd, pinyin,
                "切换冷敷模式", "冷敷模式", "切到冷敷", "冷敷",
                "冷模式", "制冷", "冷一点", "冷夫", "冷服", "冷乎", "凉一点");
        boolean wantsHeat = containsAnyPinyin(cmd, pinyin,
                "切换热敷模式", "热敷模式", "切到热敷", "热敷", "热模式",
                "加热", "热一点", "热夫", "热服", "热乎");
        boolean wantsRotateTemp = containsAnyPinyin(cmd, pinyin,
                "切换冷热", "换冷热", "下一个冷热",
                "冷热切换", "换个冷热");
        boolean wantsMusicOff = containsAnyPinyin(cmd, pinyin,
                "关闭音乐", "关音乐", "音乐关闭", "音乐关掉",
                "把音乐关了", "停止音乐", "不要音乐", "别放音乐",
                "音乐停止", "关掉音乐", "音乐停了");
        boolean wantsMusicOn = containsAnyPinyin(cmd, pinyin,
                "打开音乐", "开启音乐", "播放音乐", "来点音乐",
                "放音乐", "音乐开启", "音乐打开", "播音乐",
                "播歌", "放首歌");
        boolean wantsSwitchMode = containsAnyPinyin(cmd, pinyin,
                "切换模式", "模式切换", "换个模式", "下一个模式",
                "下1个模式", "换模式", "切模式", "膜式切换",
                "模试切换", "切换模试");

        // The first literal found wins, in label order, and -1 means no mode was named.
        int targetMode = -1;
        if (containsAny(cmd, "\u81ea\u52a8\u6a21\u5f0f")) {
            targetMode = 0;
        } else if (containsAny(cmd, "\u773c\u4fdd\u5065\u64cd")) {
            targetMode = 1;
        } else if (containsAny(cmd, "\u6d3b\u529b\u6a21\u5f0f")) {
            targetMode = 2;
        } else if (containsAny(cmd, "\u62a4\u773c\u6a21\u5f0f")) {
            targetMode = 3;
        } else if (containsAny(cmd, "\u9707\u52a8\u5173\u95ed")) {
            targetMode = 4;
        }

        // Power counts only when exactly one of on or off matched. An utterance that hits both
        // power lists and nothing else is treated as unrecognized.
        boolean hasAction = wantsPowerOff && !wantsPowerOn
                || wantsPowerOn && !wantsPowerOff
                || wantsTempOff
                || wantsBothMode
                || wantsCold
                || wantsHeat
                || wantsMusicOff
                || wantsMusicOn
                || targetMode >= 0
                || wantsSwitchMode
                || wantsRotateTemp
                || wantsStopMassage
                || wantsStartMassage;
        // This path leaves captureMode alone and skips scheduleStatusRestore, unlike every other
        // exit.
        if (!hasAction) {
            hintText2.setText("未识别到护眼仪指令");
            hintText2.invalidate();
            Log.d("DraggableComponent", "护眼仪指令未命中，保持唤醒等待重说: " + cmd);
            return;
        }

        // Set before the branches, so duplicate, success and exception paths all leave captureMode
        // at 3.
        captureMode = 3;
        try {
            if (wantsPowerOff && !wantsPowerOn) {
                // Power actions pass a window of 3000 and all other checked actions pass 1800,
                // each under its own key. A duplicate sends nothing but still schedules the
                // restore.
                if (isDuplicateCommand(3000, "eye_power_off")) {
                    scheduleStatusRestore();
                    return;
                }
                // Both power branches send command 5, with 0 for off and 1 for on, before updating
                // the recorded power state.
                manager.sendCommand(5, 0);
                setEyePowerOn(false);
                hintText2.setText("已关机");
                statusText.setText("护眼仪已关机");
                hintText2.invalidate();
                routeTtsOutput("已关机");
                sendEyeMassagerVoiceBroadcast(-1, "power_off");
                scheduleStatusRestore();
                return;
            }

            if (wantsPowerOn && !wantsPowerOff) {
                if (isDuplicateCommand(3000, "eye_power_on")) {
                    scheduleStatusRestore();
                    return;
                }
                manager.sendCommand(5, 1);
                setEyePowerOn(true);
                hintText2.setText("已开机");
                statusText.setText("护眼仪已开机");
                hintText2.invalidate();
                routeTtsOutput("已开机");
                sendEyeMassagerVoiceBroadcast(-1, "power_on");
                scheduleStatusRestore();
                return;
            }

            if (wantsTempOff) {
                if (isDuplicateCommand(1800, "eye_temp_off")) {
                    scheduleStatusRestore();
                    return;
                }
                // Temperature branches pass the temperature index, not the mode index, to
                // setEyeMassagerMode. Every temperature branch except off also marks the device as
                // powered on.
                setEyeMassagerMode(manager, 3);
                setEyeTempIndex(3);
                hintText2.setText("已切换到冷热关闭");
                statusText.setText("护眼仪已切换到冷热关闭");
                hintText2.invalidate();
                routeTtsOutput("已切换到冷热关闭");
                sendEyeMassagerVoiceBroadcast(-1, "temp_off");
                scheduleStatusRestore();
                return;
            }

            if (wantsBothMode) {
                if (isDuplicateCommand(1800, "eye_temp_both")) {
                    scheduleStatusRestore();
                    return;
                }
                setEyeMassagerMode(manager, 2);
                setEyeTempIndex(2);
                setEyePowerOn(true);
                hintText2.setText("已切换到冷热模式");
                statusText.setText("护眼仪已切换到冷热模式");
                hintText2.invalidate();
                routeTtsOutput("已切换到冷热模式");
                sendEyeMassagerVoiceBroadcast(-1, "temp_both");
                scheduleStatusRestore();
                return;
            }

            if (wantsCold) {
                if (isDuplicateCommand(1800, "eye_temp_cold")) {
                    scheduleStatusRestore();
                    return;
                }
                setEyeMassagerMode(manager, 1);
                setEyeTempIndex(1);
                setEyePowerOn(true);
                hintText2.setText("已切换到冷敷模式");
                statusText.setText("护眼仪已切换到冷敷模式");
                hintText2.invalidate();
                routeTtsOutput("已切换到冷敷模式");
                sendEyeMassagerVoiceBroadcast(-1, "temp_cold");
                scheduleStatusRestore();
                return;
            }

            if (wantsHeat) {
                if (isDuplicateCommand(1800, "eye_temp_hot")) {
                    scheduleStatusRestore();
                    return;
                }
                setEyeMassagerMode(manager, 0);
                setEyeTempIndex(0);
                setEyePowerOn(true);
                hintText2.setText("已切换到热敷模式");
                statusText.setText("护眼仪已切换到热敷模式");
                hintText2.invalidate();
                routeTtsOutput("已切换到热敷模式");
                sendEyeMassagerVoiceBroadcast(-1, "temp_hot");
                scheduleStatusRestore();
                return;
            }

            if (wantsMusicOff) {
                if (isDuplicateCommand(1800, "eye_music_off")) {
                    scheduleStatusRestore();
                    return;
                }
                // 按摩已停止时只记下待执行的关音乐，不直接下发
                if (getSavedEyeModeIndex() == 4) {
                    getEyeMassagerPrefs().edit()
                            .putString("eye_pending_music", "off")
                            .apply();
                } else {
                    // While massage is running the command is sent at once, and any pending value
                    // left from an idle period is removed.
                    manager.sendCommand(4, 0);
                    getEyeMassagerPrefs().edit()
                            .remove("eye_pending_music")
                            .apply();
                }
                // The music flag is cleared whether the command was sent or only recorded as
                // pending.
                getEyeMassagerPrefs().edit().putBoolean("eye_music_on", false).apply();
                hintText2.setText("音乐已关闭");
                statusText.setText("护眼仪音乐已关闭");
                hintText2.invalidate();
                routeTtsOutput("音乐已关闭");
                sendEyeMassagerVoiceBroadcast(-1, "music_off");
                scheduleStatusRestore();
                return;
            }

            if (wantsMusicOn) {
                if (isDuplicateCommand(1800, "eye_music_on")) {
                    scheduleStatusRestore();
                    return;
                }
                // Read before anything changes. Mode 4 is the index the stop branch records, so
                // this means massage is stopped.
                boolean wasIdle = getSavedEyeModeIndex() == 4;
                getEyeMassagerPrefs().edit().remove("eye_pending_music").apply();
                if (wasIdle) {
                    // When stopped, music-on also restarts massage in mode 0 instead of calling
                    // sendDefaultCommand.
                    applyEyeModeAndResume(manager, 0);
                    setEyeModeIndex(0);
                } else {
                    manager.sendDefaultCommand();
                }
                getEyeMassagerPrefs().edit().putBoolean("eye_music_on", true).apply();
                setEyePowerOn(true);
                if (wasIdle) {
                    // View.postDelayed runs the TaskDispatcher, built with the manager and 14, 250
                    // ms later on this view's UI thread, after the mode change above has been
                    // issued.
                    postDelayed(new TaskDispatcher(manager, 14), 250);
                    hintText2.setText("已开始按摩，音乐已打开");
                    statusText.setText("护眼仪已开始按摩，音乐已打开");
                    hintText2.invalidate();
                    routeTtsOutput("已开始按摩，音乐已打开");
                } else {
                    hintText2.setText("音乐已打开");
                    statusText.setText("护眼仪音乐已开启");
                    hintText2.invalidate();
                    routeTtsOutput("音乐已打开");
                }
                sendEyeMassagerVoiceBroadcast(-1, "music_on");
                scheduleStatusRestore();
                return;
            }

            // All five named modes share one duplicate key. The broadcast carries the mode index.
            if (targetMode >= 0) {
                if (isDuplicateCommand(1800, "eye_mode_select")) {
                    scheduleStatusRestore();
                    return;
                }
                applyEyeModeAndResume(manager, targetMode);
                setEyeModeIndex(targetMode);
                hintText2.setText("已切换到" + modeLabels[targetMode]);
                statusText.setText("护眼仪模式已切换");
                hintText2.invalidate();
                routeTtsOutput("已切换到" + modeLabels[targetMode]);
                sendEyeMassagerVoiceBroadcast(targetMode, "mode_next");
                scheduleStatusRestore();
                return;
            }

            if (wantsSwitchMode) {
                if (isDuplicateCommand(1800, "eye_mode_next")) {
                    scheduleStatusRestore();
                    return;
                }
                int currentMode = getSavedEyeModeIndex();
                // Wraps past the last mode. For example, saved mode 4 gives (4 + 1) % 5 = 0 and
                // mode 2 gives 3. The saved index must lie in 0..4 or modeLabels will be indexed
                // out of range.
                int nextMode = (currentMode + 1) % 5;
                applyEyeModeAndResume(manager, nextMode);
                setEyeModeIndex(nextMode);
                hintText2.setText("已切换到" + modeLabels[nextMode]);
                statusText.setText("护眼仪模式已切换");
                hintText2.invalidate();
                routeTtsOutput("已切换到" + modeLabels[nextMode]);
                sendEyeMassagerVoiceBroadcast(nextMode, "mode_next");
                scheduleStatusRestore();
                return;
            }

            if (wantsRotateTemp) {
                if (isDuplicateCommand(1800, "eye_temp_next")) {
                    scheduleStatusRestore();
                    return;
                }
                // Example: saved temperature 3 (off) becomes (3 + 1) % 4 = 0 (heat), and 1 (cold)
                // becomes 2 (both).
                int nextTemp = (getSavedEyeTempIndex() + 1) % 4;
                setEyeMassagerMode(manager, nextTemp);
                setEyeTempIndex(nextTemp);
                setEyePowerOn(true);
                hintText2.setText("已切换到" + tempLabels[nextTemp]);
                statusText.setText("护眼仪冷热已切换");
                hintText2.invalidate();
                routeTtsOutput("已切换到" + tempLabels[nextTemp]);
                sendEyeMassagerVoiceBroadcast(nextTemp, "temp_next");
                scheduleStatusRestore();
                return;
            }

            // Stop and start skip the duplicate check. Stop records mode 4 and leaves the recorded
            // power state unchanged.
            if (wantsStopMassage) {
                applyEyeModeAndResume(manager, 4);
                setEyeModeIndex(4);
                hintText2.setText("已停止按摩");
                statusText.setText("护眼仪已停止按摩");
                hintText2.invalidate();
                routeTtsOutput("已停止按摩");
                sendEyeMassagerVoiceBroadcast(4, "mode_next");
                scheduleStatusRestore();
                return;
            }

            // Start always uses mode 0 and marks power on, whatever mode was saved before.
            if (wantsStartMassage) {
                applyEyeModeAndResume(manager, 0);
                setEyeModeIndex(0);
                setEyePowerOn(true);
                hintText2.setText("已开始按摩");
                statusText.setText("护眼仪已启动（自动模式）");
                hintText2.invalidate();
                routeTtsOutput("已开始按摩");
                sendEyeMassagerVoiceBroadcast(0, "mode_next");
                scheduleStatusRestore();
                return;
            }

            hintText2.setText("未识别到护眼仪指令");
            hintText2.invalidate();
        } catch (Exception e) {
            com.baidu.mapapi.map.f_2.u(e, new StringBuilder("执行护眼仪指令失败: "), "DraggableComponent", e);
            // Any exception from the commander, the state helpers or the preferences ends up here.
            // The error is shown and spoken, and control falls through to the shared restore
            // below.
            hintText2.setText("护眼仪控制失败");
            hintText2.invalidate();
            routeTtsOutput("执行失败");
        }
        // Reached after the catch block, so a failed command still gets its status restored like a
        // successful one.
        scheduleStatusRestore();
    }

    /*
     * Turns recognized voice commands into device and screen actions: shutter and image-recognition
     * commands over BLE, toggling video recording, starting or stopping live preview, and clearing
     * visual-mode memory. Each command runner sets captureMode to 3, updates hintText2, and then posts
     * an IdleActionRunnable with its own code so the view returns to idle about two seconds later. All
     * delayed work goes through this view's postDelayed, so it runs on the UI thread in posting order.
     * Which branch is taken depends on shared app state: the BLE write characteristic, the active
     * video fragment and the MainActivity instance.
     */
    /*
     * Voice command handling: photo capture, image recognition, video recording
     * and live preview control, and leaving visual mode. The command matchers and
     * state transitions called here are declared in the other parts of this class.
     */

    /**
     * The button is null-checked before use; with no button the text is dropped.
     */
    public void setButtonText(String text) {
        TextView actionButton = this.actionButton;
        if (actionButton != null) {
            actionButton.setText(text);
        }
    }

    public void setDisplayText(String text) {
        TextView textView = this.statusText;
        if (textView != null) {
            textView.setText(text);
        }
    }

    /**
     * Registers a new ActionHandler, built from this view and the handler, as the connector before
     * capture starts, so it is already in place when startCapture runs and the recognition command
     * is sent. Unlike runTakePhoto, there is no connection check here.
     */
    public final void runImageRecognition() {
        Log.d("DraggableComponent", "执行图像识别指令");
        this.captureMode = 3;
        DeviceConnectHandler deviceConnectHandler = DeviceConnectHandler.getInstance();
        deviceConnectHandler.delegate = new ActionHandler(this, 11, deviceConnectHandler);
        deviceConnectHandler.startCapture();
        BleCommandSender.startImageRecognition();
        Log.d("DraggableComponent", "拍照命令已发送，等待图片接收完成...");
        this.hintText2.setText("拍照中，请稍候...");
        this.hintText2.invalidate();
    }

    /**
     * Any exception is caught and logged, so a failed preview change never breaks the calling
     * voice flow. A missing MainActivity is only logged: playback is still stopped and, when
     * turning on, restarted.
     */
    public final void controlVideoPlayback(VlcVideoFragment fragment, boolean isTurnOn) {
        try {

            if (isTurnOn) {
                App app = App.getInstance();
                MainActivity mainActivity = app.getMainActivity();

                if (mainActivity != null) {

                    mainActivity.sendVideoPreviewControl(true);
                    Log.d("DraggableComponent", "语音控制：已发送开启摄像头命令");
                } else {
                    Log.e("DraggableComponent", "无法获取MainActivity实例，无法发送开启摄像头命令");
                }
                // A non-empty streamUrl is replayed through DispatchRunnable. A null or empty URL
                // falls through to VlcHealthRunnable instead.
                String autoPlay = fragment.streamUrl;
                if (autoPlay != null && !autoPlay.isEmpty()) {
                    fragment.stopVideo();
                    // Posted 200 ms after stopPlayback so the restart runs after the stop. The
                    // return keeps the VlcHealthRunnable fallback from also being posted.
                    this.postDelayed(new DispatchRunnable(fragment, 9, autoPlay), 200);
                    return;
                }
                fragment.stopVideo();
                this.postDelayed(new VlcHealthRunnable(fragment, 0), 200);
            } else {

                // The off path stops playback first, then turns the preview switch off so the
                // screen matches, and only then asks MainActivity to turn the camera off.
                fragment.stopVideo();

                if (fragment.previewSwitch != null) {
                    fragment.previewSwitch.setChecked(false);
                    Log.d("DraggableComponent", "语音控制：已同步更新视频预览开关状态为关闭");
                }

                App app = App.getInstance();
                MainActivity mainActivity = app.getMainActivity();

                if (mainActivity != null) {

                    mainActivity.sendVideoPreviewControl(false);
                    Log.d("DraggableComponent", "语音控制：已发送关闭摄像头命令");
                } else {
                    Log.e("DraggableComponent", "无法获取MainActivity实例，无法发送关闭摄像头命令");
                }
                Log.d("DraggableComponent", "语音控制：停止播放视频并关闭摄像头");
            }
        } catch (Exception e) {
            com.baidu.mapapi.map.f_2.B(e, new StringBuilder("控制视频播放时出错: "), "DraggableComponent");
        }
    }

    /**
     * A null write characteristic counts as no BLE connection: the shutter is skipped and a toast
     * and hint report the failure. Both outcomes redraw the hint and schedule idle code 3 after
     * 2000 ms.
     */
    public final void runTakePhoto() {
        Log.d("DraggableComponent", "执行拍照指令");
        this.captureMode = 3;

        if (App.getInstance().getWriteCharacteristic() == null) {
            Log.w("DraggableComponent", "蓝牙未连接，无法执行语音拍照");
            Toast.makeText(this.getContext(), "拍照失败，请检查设备连接", Toast.LENGTH_SHORT).show();
            this.hintText2.setText("拍照失败，请检查连接");
        } else {

            // Set before the shutter command so the flag is already in place when the resulting
            // photo is handled.
            App.getInstance().markVoicePhotoForceHttpOnce();

            BleCommandSender.sendCameraShutter();

            // One follow-up event per capture delay, numbered from 1.
            for (int i = 0; i < captureDelays.length; i++) {
                // For example, i = 0 posts event 1 at captureDelays[0], i = 1 posts event 2 at
                // captureDelays[1], and so on.
                this.postDelayed(new AiVoiceEventRunnable(i + 1, 2), captureDelays[i]);
            }

            Log.d("DraggableComponent", "语音拍照：已直接发送拍照命令(0x0D01 action=8)");
            Toast.makeText(getContext(), "正在拍照，请稍候...", Toast.LENGTH_SHORT).show();
            this.hintText2.setText("已触发拍照命令");
        }
        this.hintText2.invalidate();
        this.postDelayed(new IdleActionRunnable(this, 3), 2000);
    }

    /**
     * Wake-keyword matches are handled as recording start or stop. Any other text is handled as
     * live-preview control, which depends on whether a video fragment is active. Either way the
     * hint is redrawn and idle code 4 is scheduled, except when a duplicate recording command
     * returns early.
     */
    public final void runVideoCommand(String recognizedText, String speechText) {
        LogHelper.logWithPrefix("执行视频指令: ", speechText, "DraggableComponent");
        this.captureMode = 3;

        CommandResult wakeMatch = matchCommand(recognizedText, speechText, WAKE_KEYWORDS, this.eyeCommandRules, "录像控制");
        CommandResult stopMatch = matchCommand(recognizedText, speechText, CONTROL_ALT_WORDS, this.azurePref, "停止控制");
        matchCommand(recognizedText, speechText, CONTROL_WORDS, this.echoPref, "开始控制");
        // The request counts as a stop if either the stored match or a fresh matchesControlCommand check
        // on CONTROL_ALT_WORDS succeeds.
        boolean isStop = stopMatch.matched || matchesControlCommand(recognizedText, speechText, CONTROL_ALT_WORDS, this.azurePref, "停止控制");

        if (wakeMatch.matched) {
            // Start and stop use separate keys with an 1800 ms window. A repeat counted as a
            // duplicate returns before toggleRecording, the hint redraw and the idle timer.
            String recordKey = isStop ? "video_record_stop" : "video_record_start";
            if (this.isDuplicateCommand(1800, recordKey)) {
                LogHelper.logWithPrefix("录像指令重复投递，已忽略: ", speechText, "DraggableComponent");
                return;
            }
            this.toggleRecording(isStop);
        } else {
            VlcVideoFragment videoFragment = App.getInstance().getActiveVideoFragment();
            boolean startLive = this.isLiveStartCommand(recognizedText, speechText);
            boolean stopLive = this.matchesStopCommand(recognizedText, speechText);

            // Start is tested before stop, so text that matches both is handled as a start.
            if (videoFragment != null) {
                Log.d("DraggableComponent", "当前已在视频页面，直接控制视频功能");
                if (startLive) {
                    this.controlVideoPlayback(videoFragment, true);
                    this.hintText2.setText("已开始直播");
                } else if (stopLive) {
                    this.controlVideoPlayback(videoFragment, false);
                    this.hintText2.setText("已停止直播");
                } else {
                    this.hintText2.setText("请说开始直播或停止直播");
                    this.speakTts("请说开始直播或停止直播");
                }
            } else {
                // Away from the video page, MainActivity's preparation flow is tried first.
                // Launching VideoActivity directly is only the fallback when no MainActivity is
                // available.
                if (startLive) {

                    MainActivity mainActivity = App.getInstance().getMainActivity();

                    if (mainActivity != null) {

                        mainActivity.startVideoRecordingFromVoice();
                        Log.d("DraggableComponent", "语音开始直播：已调用MainActivity准备流程入口");
                        this.hintText2.setText("正在连接设备...");
                    } else {
                        Log.w("DraggableComponent", "无法获取MainActivity实例，开始直播回退到直接跳转页面");
                        try {

                            Context context = this.getContext();
                            if (context != null) {
                                Intent videoIntent = new Intent(context, VideoActivity.class);

                                // Reported as false when the connection manager is null.
                                boolean isConnected = App.getInstance().getBleConnectionManager() != null &&
                                        App.getInstance().getBleConnectionManager().isConnected();
                                videoIntent.putExtra("BLUETOOTH_CONNECTED", isConnected);
                                videoIntent.putExtra("AUTO_ACTIVATE_PREVIEW", true);

                                // NEW_TASK lets the launch work even when the view's context is
                                // not an Activity. CLEAR_TOP brings an existing VideoActivity
                                // forward by clearing the activities above it.
                                videoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                context.startActivity(videoIntent);
                                Log.d("DraggableComponent", "成功启动VideoActivity，切换到VLC视频页面，并设置自动激活视频预览");
                            } else {
                                Log.e("DraggableComponent", "无法获取Context实例，无法启动VideoActivity");
                            }
                        } catch (Exception e) {
                            com.baidu.mapapi.map.f_2.t(e, new StringBuilder("启动VideoActivity失败: "), "DraggableComponent");
                        }
                        // Set even if the launch threw, because the catch only logs.
                        this.hintText2.setText("已跳转到直播页面");
                    }
                } else if (stopLive) {
                    // A stop request is not acted on without an active video fragment.
                    this.hintText2.setText("当前未在直播页面");
                } else {
                    this.hintText2.setText("请说开始直播来打开直播");
                    this.speakTts("请说开始直播来打开直播");
                }
            }
        }
        this.hintText2.invalidate();
        this.postDelayed(new IdleActionRunnable(this, 4), 2000);
    }

    /**
     * Clears every stored memory field so the next visual session starts empty. It then drops the
     * visual-mode flags, cancels the visual timeout and returns to idle with a fixed reason.
     */
    public final void exitVisualMode2() {
        Log.d("DraggableComponent", "[VisualMode] exitVisualMode()");

        if (this.memory != null) {
            this.memory.objectName = null;
            this.memory.description = null;
            this.memory.note = null;
            this.memory.storedAt = 0L;
            this.memory.rounds = 0;
            Log.d("VisualMemory", "记忆已清空");
        }

        this.visualMode = false;
        this.awaitingCommand = false;
        this.hasCustomPrompt = false;
        this.cancelVisualTimeout();
        this.returnToIdle("Visual mode ended");
    }

    /**
     * Both schedulers use the same 1200 ms delay and differ only in the IdleActionRunnable code: 6
     * here, 5 in scheduleStatusRestore.
     */
    public final void scheduleStatusClear() {
        this.postDelayed(new IdleActionRunnable(this, 6), 1200);
    }

    public final void scheduleStatusRestore() {
        this.postDelayed(new IdleActionRunnable(this, 5), 1200);
    }

    /**
     * currentState works as a one-shot pending message. It is read and nulled before the scheduled
     * task is cancelled and returnToIdle runs, so a second call does nothing. A null state also
     * does nothing.
     */
    public final void flushPendingText() {
        String statusMessage = this.currentState;
        if (statusMessage != null) {
            this.currentState = null;
            this.cancelScheduledTask();
            this.returnToIdle(statusMessage);
        }
    }
}
