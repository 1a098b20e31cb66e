/*
 * Runs a simultaneous-interpretation screen. onCreate reads intent extras to either keep a room to
 * join (mode 2 for an invite started from the friend list, otherwise a pending join) or create a
 * new room through RoomHttpClient, then wires spinners, click listeners, the speech controller and
 * the room clients. Translated text goes through enqueueSpeech, which cleans it and queues it in
 * speechQueue, and playNextSpeech plays one item at a time through TtsDeviceSession while holding
 * transient audio focus; the speaking and audioFocused flags gate that loop. onResume turns
 * pendingRoomId into a WebSocket join plus a member fetch. startTranslation and stopTranslation
 * pair recognition with a foreground service and a partial wake lock, and onDestroy tears all of
 * these down and leaves the room.
 */
package com.pelverex.ai;

import androidx.appcompat.app.BaseActivity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pelverex.ai.model.InterpretationSessionRecord;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.BluetoothScoManager;
import com.pelverex.ai.service.LayoutSolver;
import com.pelverex.ai.service.RoomHttpClient;
import com.pelverex.ai.service.RoomWebSocketManager;
import com.pelverex.ai.service.SimultaneousTranslationService;
import com.pelverex.ai.service.TtsDeviceSession;

import app.ai.assist.ActionCallback;
import compat.PermissionCompat;
import speech.locale.VoiceLocaleTable;
import app.speech.AzureSpeechController;

import java.util.HashSet;
import java.util.Timer;
import java.util.concurrent.LinkedBlockingQueue;

public class SimultaneousInterpretationActivity extends BaseActivity {
    private static final String TAG = "SimultaneousInterpretationActivity";
    public static final int INIT_VALUE = 0;

    // 房间相关字段
    public RoomHttpClient roomService;
    public RoomWebSocketManager webSocketClient;
    public String roomId;
    public String userId;
    public String friendName;
    /**
     * Set in onCreate whenever a ROOM_ID extra is present; onResume clears it after running the
     * join steps, so they run once for the room.
     */
    public String pendingRoomId;
    public String previousRoomId;
    public String targetUserName;
    // 模式：1-初始状态 2-从好友列表发起（邀请方） 3-已加入房间
    public int mode = 1;
    
    // 目标用户信息（从好友列表发起同声传译时使用）
    public String targetUserId = null;
    
    // 是否需要自动创建房间
    public boolean autoCreateRoom = false;

    public InterpretationSessionRecord sessionRecord;

    // 同声传译核心组件
    public AzureSpeechController translationAdapter;
    // 待播放的语音队列
    public LinkedBlockingQueue<StringPair3> speechQueue;
    public TtsDeviceSession ttsService;
    /**
     * Copied once in onCreate from TtsDeviceSession.initialized; enqueueSpeech and playNextSpeech
     * do nothing while it is false.
     */
    public boolean ttsReady = false;
    /**
     * Set true just before a queue item is handed to ttsService.speak; while true, enqueueSpeech
     * only queues and playNextSpeech returns at its guard. stopSpeaking resets it together with
     * clearing the queue.
     */
    public boolean speaking = false;
    /**
     * Becomes true only after startRecognition succeeds and false only after stopGateMode
     * succeeds, so it mirrors the controller's reported state rather than the button state.
     */
    public boolean translating = false;
    
    // 当前选中的语言
    public String sourceLang = "cn";
    /**
     * Passed to the controller by initTranslator and used by enqueueSpeech as the fallback when
     * detectLanguage finds no known script.
     */
    public String targetLang = "cn";

    // 房间操作按钮
    public LinearLayout waitingLayout;
    public LinearLayout connectingLayout;
    public TextView waitingTitleText;
    public TextView connectingText;
    public TextView timeText;

    // 房间UI组件
    public LinearLayout friendLayout;
    public TextView statusText;
    
    // 房间轮询定时器
    public java.util.Timer pollTimer;
    // 源语言 / 目标语言文本显示
    public TextView sourceText;
    public TextView targetText;
    // 提示文本
    public TextView hintText;

    // UI: 语言选择下拉框
    public Spinner sourceSpinner;
    public Spinner targetSpinner;

    // WakeLock / 音频焦点 / 蓝牙 SCO
    public PowerManager.WakeLock wakeLock;
    public AudioManager audioManager;
    public BluetoothScoManager bluetoothManager;
    private RoomEventListener bluetoothCallback;
    public TextView bluetoothStatusText;
    public android.media.MediaPlayer mediaPlayer;
    /**
     * Lets playNextSpeech request focus once per playback run and lets stopSpeaking and onDestroy
     * abandon it only when it is actually held.
     */
    public boolean audioFocused = false;

    // 好友入口
    public LinearLayout friendEntryLayout;

    public SimultaneousInterpretationActivity() {
        new HashSet<>();
    }
    
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simultaneous_interpretation);
        
        // Registers this screen with App; onResume registers it again so it is still the current
        // one after returning from another screen.
        App.getInstance().setCurrentActivity(this);
        
        if (App.getInstance().getEquipmentKind() == 8) {
            android.widget.ImageView ivLogo = findViewById(R.id.iv_compat_logo);
            if (ivLogo != null) ivLogo.setImageResource(R.mipmap.logo_meta);
        }
        
        // 获取传入的房间号和目标用户信息
        Intent intent = getIntent();
        String roomId = intent.getStringExtra("ROOM_ID");
        String targetUserId = intent.getStringExtra("TARGET_USER_ID");
        String targetUserName = intent.getStringExtra("TARGET_USER_NAME");
        String roomType = intent.getStringExtra("ROOM_TYPE");
        
        // Three cases: ROOM_ID with ROOM_TYPE "simultaneous" and a TARGET_USER_ID sets roomId,
        // targetUserId, friendName and mode 2 (the inviter path in onResume); ROOM_ID with any
        // other type only stores pendingRoomId, so onResume takes the mode-3 join path; no ROOM_ID
        // sets autoCreateRoom and a room is created at the end of onCreate.
        if (roomId != null && !roomId.isEmpty()) {
            Log.d(TAG, "收到房间号参数: " + roomId);
            pendingRoomId = roomId; // 保存等待加入的房间号
            
            // 检查是否是从好友列表发起的同声传译
            if ("simultaneous".equals(roomType) && targetUserId != null) {
                Log.d(TAG, "从好友列表发起同声传译，房间ID: " + roomId + ", 目标用户: " + targetUserName);
                
                // 设置目标用户信息
                this.roomId = roomId;
                SimultaneousInterpretationActivity.this.targetUserId = targetUserId;
                this.friendName = targetUserName; // 设置好友名称显示
                
                // 设置模式为发起者等待接受
                mode = 2;
                
                // 标记不需要自动创建房间，因为房间已经创建
                autoCreateRoom = false;
            }
        } else {
            autoCreateRoom = true;
        }
        
        // 获取系统蓝牙管理器
        bluetoothManager = App.getInstance().getSystemBluetoothManager();
        // The shared Bluetooth manager comes from App, and its callback is replaced with a
        // listener bound to this screen, so Bluetooth events go to the latest instance that ran
        // onCreate.
        bluetoothCallback = new RoomEventListener(this, 0);
        bluetoothManager.callback = bluetoothCallback;
        
        // 初始化翻译器（语音识别）
        initTranslator();
        
        // 初始化语音队列
        speechQueue = new LinkedBlockingQueue<>();
        
        // 初始化Azure TTS
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        ttsService = TtsDeviceSession.getInstance();
        // TTS readiness is sampled only here; the TTS instance is a shared singleton, so it may
        // already be initialized from earlier use.
        if (ttsService.connected) {
            ttsReady = true;
            Log.d(TAG, "Azure TTS 初始化成功");
        } else {
            ttsReady = false;
            Log.e(TAG, "Azure TTS 初始化失败");
        }
        
        // 设置关闭按钮
        ImageView closeBtn = findViewById(R.id.btn_close);
        // The listener classes receive this activity plus an integer that selects their behaviour;
        // the same scheme recurs for SimultaneousActionListener, RoomEventListener,
        // LanguageSelectListener and InterpretationUiTask.
        closeBtn.setOnClickListener(new InterpretationClickListener(this, 0));
        
        // "转写" 按钮
        LinearLayout transcribeLayout = findViewById(R.id.btn_transcribe);
        transcribeLayout.setOnClickListener(new InterpretationClickListener(this, 1));
        
        // 房间操作按钮：waiting / connecting
        waitingLayout = findViewById(R.id.btn_waiting);
        waitingTitleText = findViewById(R.id.txt_waiting_title);
        waitingLayout.setOnClickListener(new SimultaneousActionListener(this, 0));

        connectingLayout = findViewById(R.id.btn_connecting);
        connectingText = findViewById(R.id.txt_connecting);
        connectingLayout.setOnClickListener(new SimultaneousActionListener(this, 1));
        
        // 初始化UI状态
        timeText = findViewById(R.id.txt_time);
        // Called on the main thread, so runOnUiThread runs the refresh task at once rather than
        // queueing it, before friendLayout and statusText below are looked up.
        refreshRoomView();
        
        // 房间相关UI
        friendLayout = findViewById(R.id.layout_friend);
        statusText = findViewById(R.id.txt_status);
        
        // 延迟执行任务
        new Handler().postDelayed(new PeriodicTaskRunnable(this, 11), 2000);
        
        // TextView: 显示源语言(上) 和目标语言(下)
        sourceText = findViewById(R.id.txt_source);
        targetText = findViewById(R.id.txt_target);
        
        // 提示文本
        hintText = findViewById(R.id.txt_hint);
        
        friendLayout.setOnClickListener(new InterpretationClickListener(this, 2));   // 点击好友列表
        
        // 源语言选择下拉框
        sourceSpinner = findViewById(R.id.spinner_source);
        // Names and codes come from the same table, so position i of the names array pairs with
        // codes[i]; the listener receives both arrays and 0 to mark the source side.
        String[] sourceDisplayNames = VoiceLocaleTable.getNames();
        String[] sourceLanguageCodes = VoiceLocaleTable.getCodes();
        ArrayAdapter<String> sourceAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, sourceDisplayNames);
        sourceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sourceSpinner.setAdapter(sourceAdapter);
        sourceSpinner.setSelection(0);
        // A selection here updates the source side; 1 is passed for the target spinner below.
        sourceSpinner.setOnItemSelectedListener(new LanguageSelectListener(this,
                sourceLanguageCodes, sourceDisplayNames, 0));
        
        // 目标语言选择下拉框
        targetSpinner = findViewById(R.id.spinner_target);
        // Same table and pairing as the source spinner, so both lists offer the same languages in
        // the same order.
        String[] targetDisplayNames = VoiceLocaleTable.getNames();
        String[] targetLanguageCodes = VoiceLocaleTable.getCodes();
        ArrayAdapter<String> targetAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, targetDisplayNames);
        targetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        targetSpinner.setAdapter(targetAdapter);
        targetSpinner.setSelection(0);
        targetSpinner.setOnItemSelectedListener(new LanguageSelectListener(this,
                targetLanguageCodes, targetDisplayNames, 1));
        
        bluetoothStatusText = findViewById(R.id.txt_bluetooth_status);
        // Runs after bluetoothStatusText is found; updateBluetoothStatus writes to it without a
        // null check.
        updateBluetoothStatus(); // 初始化蓝牙状态显示
        
        // 好友入口
        friendEntryLayout = findViewById(R.id.layout_friend_entry);
        TextView friendTypeText = findViewById(R.id.txt_friend_type);
        
        friendEntryLayout.setOnClickListener(new SimultaneousActionListener(this, 2));
        
        // 初始化房间功能
        String token = App.getInstance().getDeviceToken();
        // Without a device token, the fallback string is used both in userId and as the token for
        // the HTTP and WebSocket clients.
        if (token == null || token.isEmpty()) {
            token = "test_device_001";
        }
        userId = "user_" + token;
        roomService = new RoomHttpClient(token);
        webSocketClient = new RoomWebSocketManager(token);
        // The same listener variant is set again by joinWssRoom before each connect.
        webSocketClient.listener = new RoomEventListener(this, 1);
        
        Log.d(TAG, "房间功能初始化完成");
        
        // 如果需要，自动创建语音转写房间
        if (autoCreateRoom) {
            System.currentTimeMillis();
            String userToken = App.getInstance().getDeviceToken();
            
            // 如果userToken为空，生成新的
            if (userToken == null || userToken.isEmpty()) {
                userId = "user_" + System.currentTimeMillis();
            } else {
                userId = "user_" + userToken;
            }
            
            Log.d(TAG, "创建语音转写房间中...");
            
            // 创建语音房间
            createVoiceRoom("auto_task_" + System.currentTimeMillis());
            
            // Only onCreate reads this flag, so resetting it just keeps the state consistent after
            // the single automatic creation.
            autoCreateRoom = false; // 重置标志
        }
    }

    /**
     * Static entry point that receives the activity explicitly; it cleans the text, picks a
     * language, queues the pair and starts playback if nothing is playing.
     */
    public static void enqueueSpeech(SimultaneousInterpretationActivity activity, String translatedText, String targetLanguage) {
        // The double negation means: proceed only when TTS is ready and the text is non-null and
        // not blank; otherwise only a log line is written.
        if ((!activity.ttsReady || translatedText == null || translatedText.trim().isEmpty()) == false) {
            // 预热SCO音频（蓝牙音频）
            if (activity.bluetoothManager != null) {
                // Preheat runs for every accepted text, even while another item is still playing.
                activity.bluetoothManager.preheatSco("simultaneous_interpretation");
            }
            
            try {
                // Keeps only letters, combining marks, digits, space separators and punctuation;
                // symbols, emoji and control characters such as newlines and tabs are removed.
                // Example: "Hi 👋\nthere" becomes "Hi there".
                translatedText = translatedText.replaceAll("[^\\p{L}\\p{M}\\p{N}\\p{Zs}\\p{P}]", "");
                // Collapses any run of whitespace left by the previous step into one space and
                // trims the ends.
                translatedText = translatedText.replaceAll("\\s+", " ").trim();
                
                // Anything of one character or less is dropped, so a single-character result such
                // as "好" or "." is never spoken.
                if (translatedText.isEmpty() || translatedText.length() <= 1) {
                    Log.d(TAG, "清理后的文本无效或太短: " + translatedText);
                    return;
                }
                
                // Detection runs only when the caller gave no language; an explicit language is
                // queued as given.
                if (targetLanguage == null || targetLanguage.isEmpty()) {
                    targetLanguage = detectLanguage(translatedText, activity.targetLang);
                }
                
                StringPair3 speechItem = new StringPair3(translatedText, targetLanguage);
                // The queue is unbounded, so offer always succeeds here.
                activity.speechQueue.offer(speechItem);
                Log.d(TAG, "添加到语音队列，队列大小: " + activity.speechQueue.size() + ", 语言: " + targetLanguage + ", 文本: " + translatedText);
                
                // When nothing is playing, playback starts right away on the calling thread;
                // otherwise the item waits for the next playNextSpeech call.
                if (!activity.speaking) {
                    Log.d(TAG, "当前没有播放，立即开始播放");
                    activity.playNextSpeech();
                } else {
                    Log.d(TAG, "当前正在播放，添加到队列等待");
                }
            } catch (Exception e) {
                Log.e(TAG, "添加到语音队列时出错: " + e.getMessage());
            }
        } else {
            Log.d(TAG, "无法添加到语音队列: isTTSInitialized=" + activity.ttsReady + ", translation=" + (translatedText == null ? "null" : "empty"));
        }
    }

    /**
     * Picks a language code from the first script found, in a fixed priority: Thai, Hangul
     * (syllables, jamo and compatibility jamo), kana, Cyrillic, then CJK ideographs. The order
     * matters: "東京へ" contains kana and returns "ja" although it also has ideographs, while
     * ideographs alone give "cn". Latin-only or other text returns defaultLang.
     */
    public static String detectLanguage(String text, String defaultLang) {
        if (text.isEmpty()) return defaultLang;
        if (text.matches(".*[\\u0E00-\\u0E7F].*")) return "th";
        if (text.matches(".*[\\uAC00-\\uD7AF\\u1100-\\u11FF\\u3130-\\u318F].*")) return "ko";
        if (text.matches(".*[\\u3040-\\u30FF].*")) return "ja";
        if (text.matches(".*[\\u0400-\\u04FF].*")) return "ru";
        if (text.matches(".*[\\u4E00-\\u9FFF].*")) return "cn";
        return defaultLang;
    }

    /**
     * Plays the head of speechQueue only when TTS is ready, nothing is playing and the queue is
     * non-empty; any other call just logs the state.
     */
    public final void playNextSpeech() {
        if (this.ttsReady && !this.speaking && !speechQueue.isEmpty()) {
            // Focus is requested once per run of playback and kept until stopSpeaking or onDestroy
            // abandons it.
            if (!audioFocused) {
                if (audioManager != null) {
                    // Requests transient focus on the voice-call stream using the legacy
                    // single-listener API, with the same listener instance that stopSpeaking and
                    // onDestroy pass when abandoning.
                    int result = audioManager.requestAudioFocus(audioFocusListener,
                            AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                    if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        audioFocused = true;
                        Log.d(TAG, "音频焦点获取成功 (STREAM_VOICE_CALL)");
                    } else {
                        audioFocused = false;
                        Log.w(TAG, "音频焦点获取失败");
                    }
                }
                // Covers both a refused request and a null audioManager: InterpretationUiTask
                // variant 3 is posted 100 ms later and the queue is left untouched.
                if (!audioFocused) {
                    Log.w(TAG, "无法获取音频焦点，延迟播放");
                    new Handler().postDelayed(new InterpretationUiTask(this, 3), 100);
                    return;
                }
            }
            
            try {
                // peek leaves the item at the head of the queue; this method removes it only when
                // speaking it throws.
                StringPair3 speechItem = speechQueue.peek();
                if (speechItem != null) {
                    String text = speechItem.first;
                    // enqueueSpeech never queues blank text, so this branch normally speaks.
                    if (!text.trim().isEmpty()) {
                        // Set before speak is called so a nested enqueueSpeech during the call
                        // only queues instead of starting a second playback.
                        this.speaking = true;
                        String language = speechItem.second;
                        Log.d(TAG, "准备播放语音，队列大小: " + speechQueue.size() + ", 语言: " + language + ", 文本: " + text);
                        // The callback gets the spoken text along with this activity, so it can
                        // tell which item finished.
                        ttsService.speak(text, language, new DispatchingCallback(this, 1, text));
                        return;
                    }
                }
                Log.d(TAG, "队列中的文本为空或无效");
                this.speaking = false;
                playNextSpeech();
            } catch (Exception e) {
                Log.e(TAG, "播放语音时出错: " + e.getMessage());
                this.speaking = false;
                speechQueue.poll();
                playNextSpeech();
            }
        } else {
            Log.d(TAG, "播放条件不满足: isTTSInitialized=" + this.ttsReady + ", isSpeaking=" + this.speaking + ", queueSize=" + speechQueue.size());
        }
    }

    /**
     * Hard stop for all playback: releases any MediaPlayer, cancels the SCO preheat, clears the
     * queue and the speaking flag, and gives back audio focus; stopTranslation relies on it.
     */
    public final void stopSpeaking() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            } catch (Exception e) {
                Log.e(TAG, "停止 MediaPlayer 失败: " + e.getMessage());
            }
        }
        
        if (bluetoothManager != null) {
            bluetoothManager.cancelScoPreheat();
        }
        
        this.speaking = false;
        // Clearing after resetting speaking means a concurrent enqueueSpeech may still add an item
        // that waits for the next playNextSpeech call.
        speechQueue.clear();
        
        if (audioManager != null && audioFocused) {
            audioManager.abandonAudioFocus(audioFocusListener);
            audioFocused = false;
            Log.d(TAG, "音频焦点已释放");
        }
        
        Log.d(TAG, "所有语音播放已停止");
    }

    public final void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Reports true when the active network has the INTERNET capability; it does not check that the
     * connection is validated, so a network behind a login portal still counts.
     */
    public final boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        Network activeNetwork = connectivityManager.getActiveNetwork();
        if (activeNetwork == null) {
            return false;
        }
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
        if (capabilities == null) {
            return false;
        }
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * Classifies an error message by a case-sensitive "NETWORK_ERROR:" prefix, then by lowercase
     * keywords. Example: "java.net.SocketTimeoutException" lowercases to contain "socket" and
     * returns true; null returns false. The Chinese keywords are unaffected by toLowerCase.
     */
    public static boolean isNetworkError(String errorMsg) {
        if (errorMsg == null) {
            return false;
        }
        if (errorMsg.startsWith("NETWORK_ERROR:")) {
            return true;
        }
        String lowerCase = errorMsg.toLowerCase();
        return lowerCase.contains("connection") || lowerCase.contains("network") || lowerCase.contains("timeout") || lowerCase.contains("unreachable") || lowerCase.contains("resolve") || lowerCase.contains("refused") || lowerCase.contains("socket") || lowerCase.contains("ioexception") || lowerCase.contains("unknownhost") || lowerCase.contains("offline") || lowerCase.contains("互联网") || lowerCase.contains("网络");
    }

    /**
     * 好友列表为空时的占位显示：加载中或暂无在线好友
     */
    public static void showFriendListState(View root, boolean loading) {
        // Nothing changes unless all six views are found under root, so this is a no-op for a root
        // that lacks any of them.
        View emptyLayout = root.findViewById(R.id.si_empty_layout);
        View loadingView = root.findViewById(R.id.si_loading_view);
        View emptyIconView = root.findViewById(R.id.si_empty_icon_view);
        TextView titleText = root.findViewById(R.id.si_title_text);
        TextView subtitleText = root.findViewById(R.id.si_subtitle_text);
        View listView = root.findViewById(R.id.si_list_view);
        if (emptyLayout != null && loadingView != null && emptyIconView != null && titleText != null
                && subtitleText != null && listView != null) {
            emptyLayout.setVisibility(View.VISIBLE);
            // The list is always hidden here, so this applies only when there is nothing to list.
            listView.setVisibility(View.GONE);
            // loading=true shows the progress view and the loading title and hides the icon and
            // subtitle; loading=false shows the icon, the empty title and the subtitle instead.
            loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
            emptyIconView.setVisibility(loading ? View.GONE : View.VISIBLE);
            titleText.setText(loading ? "正在加载好友…" : "暂无在线好友");
            subtitleText.setText("让对方打开 App 并保持在线");
            subtitleText.setVisibility(loading ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Field initializers run before the constructor body, so this exists from construction; the
     * same instance must be used for request and abandon, because the system matches focus
     * requests by listener.
     */
    public final AudioFocusChangeListener audioFocusListener = new AudioFocusChangeListener(this, 2);

    /**
     * 更新蓝牙连接状态显示
     */
    public final void updateBluetoothStatus() {
        if (bluetoothManager != null) {
            boolean scoAvailable = bluetoothManager.audioConnected;
            BluetoothDevice device = bluetoothManager.connectedDevice;
            
            if (scoAvailable && device != null) {
                String deviceName = "蓝牙设备";
                try {
                    // From API 31 reading the device name needs BLUETOOTH_CONNECT; without it, or
                    // if getName throws, the generic label is kept.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (PermissionCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                            deviceName = device.getName();
                        }
                    } else {
                        deviceName = device.getName();
                    }
                } catch (Exception e) {
                    // SecurityException or other exceptions, keep default name
                }
                // getName may return null or an empty string, so the generic label is restored in
                // that case as well.
                if (deviceName == null || deviceName.isEmpty()) {
                    deviceName = "蓝牙设备";
                }
                bluetoothStatusText.setText("音频已连接: " + deviceName);
                bluetoothStatusText.setTextColor(getColor(R.color.success_color));
            } else if (bluetoothManager.adapterEnabled) {
                bluetoothStatusText.setText("蓝牙已启用，等待连接");
                bluetoothStatusText.setTextColor(getColor(R.color.warning_color));
            } else {
                bluetoothStatusText.setText("蓝牙未启用");
                bluetoothStatusText.setTextColor(getColor(R.color.error_color));
            }
        }
    }

    // ===== 房间相关方法 =====
    
    public final void connectBluetoothAudio() {
        // Uses the device chosen elsewhere in the app; returns with a log line when none is
        // selected.
        BluetoothDevice device = App.getInstance().getSelectedBluetoothDevice();
        if (device == null) {
            Log.w(TAG, "主界面没有连接蓝牙设备");
            return;
        }
        String deviceId = device.getAddress();
        // Bluetooth is enabled first when off, then the device is connected by its hardware
        // address.
        if (!bluetoothManager.adapterEnabled) {
            bluetoothManager.enableBluetooth();
        }
        bluetoothManager.connectDevice(deviceId);
    }

    /**
     * 通过 WebSocket 加入房间
     */
    public final void joinWssRoom() {
        if (roomId == null || roomId.isEmpty()) {
            Log.w(TAG, "房间ID为空，无法连接WebSocket");
            return;
        }
        
        Log.d(TAG, "开始连接房间WebSocket，房间ID: " + roomId + ", 用户ID: " + userId);
        // The listener is reassigned before every connect so events always reach this activity.
        webSocketClient.listener = new RoomEventListener(this, 1);
        // The third argument is passed as null here.
        webSocketClient.connect(roomId, userId, null);
        
        // 延迟检查连接状态
        new Handler().postDelayed(new InterpretationUiTask(this, 2), 2000);
    }
    
    /**
     * 刷新界面状态
     */
    public final void refreshViewState() {
        // Returns before onCreate has looked up waitingLayout; after that the refresh is always
        // routed through runOnUiThread.
        if (waitingLayout == null) {
            return;
        }
        runOnUiThread(new InterpretationUiTask(this, 4));
    }
    
    /**
     * 刷新房间UI显示
     */
    public final void refreshRoomView() {
        runOnUiThread(new InterpretationUiTask(this, 1));
    }

    /**
     * 刷新翻译状态UI
     */
    public final void refreshTranslationUi() {
        runOnUiThread(new InterpretationUiTask(this, 0));
    }
    
    /**
     * 创建语音转写房间
     */
    public final void createVoiceRoom(String taskId) {
        // The title is made unique with the current millis, e.g. 同声传译房间_1700000000000.
        String title = "同声传译房间_" + System.currentTimeMillis();
        
        Log.d(TAG, "创建语音房间中...");
        
        // 显示创建状态
        creatingRoom = true;
        refreshViewState();
        
        // 使用roomService创建房间
        roomService.createRoom(title, taskId, new RoomEventListener(this, 2));
    }
    
    // 标记是否正在创建房间
    public volatile boolean creatingRoom = false;

    /**
     * 获取房间成员
     */
    public final void subscribeRoom(String roomId) {
        roomService.getRoomMembers(roomId, new RoomEventListener(this, 4));
    }
    
    /**
     * 重置翻译状态
     */
    public final void resetTranslationState() {
        mode = 1;
        targetUserId = null;
        refreshRoomView();
    }
    
    @Override
    public final void onResume() {
        super.onResume();
        
        App.getInstance().setCurrentActivity(this);
        
        // 刷新蓝牙连接状态显示
        if (bluetoothManager != null) {
            bluetoothManager.refreshConnectionState();
        }
        refreshTranslationUi();
        
        // 检查是否有等待加入的房间号
        if (pendingRoomId != null && !pendingRoomId.isEmpty()) {
            Log.d(TAG, "检测到待处理的房间号: " + pendingRoomId);
            
            // 检查是否是从好友列表发起的同声传译流程（模式2：从好友列表发起）
            if (mode == 2) {
                // 从好友列表发起同声传译：邀请方直接加入房间，等待对方接受
                Log.d(TAG, "从好友列表发起同声传译，直接加入房间等待对方接受");
                Log.d(TAG, "joinWssRoomDirectlyForInviter: 邀请方加入WSS房间，房间号: " + pendingRoomId);
                
                if (pendingRoomId != null && !pendingRoomId.isEmpty()) {
                    roomId = pendingRoomId;
                    
                    String token = App.getInstance().getDeviceToken();
                    // Unlike onCreate, a missing token falls back to "user_" plus the current
                    // millis, so userId can differ between onCreate and resume.
                    userId = (token != null && !token.isEmpty()) ? "user_" + token : "user_" + System.currentTimeMillis();
                    
                    Log.d(TAG, "joinWssRoomDirectlyForInviter: 用户ID: " + userId + ", 房间ID: " + roomId);
                    
                    refreshRoomView();
                    joinWssRoom();
                    subscribeRoom(roomId);
                    
                    // 重新启动房间轮询
                    if (pollTimer != null) {
                        // Any earlier timer is cancelled first so repeated resumes never stack
                        // pollers; the new one fires after 2 s and then every 3 s on the timer's
                        // own thread.
                        pollTimer.cancel();
                        pollTimer = null;
                    }
                    pollTimer = new Timer();
                    pollTimer.scheduleAtFixedRate(new PeriodicTask(this, 0), 2000, 3000);
                    
                    Log.d(TAG, "joinWssRoomDirectlyForInviter: 邀请方已加入房间，等待对方接受邀请");
                } else {
                    Log.w(TAG, "joinWssRoomDirectlyForInviter: 房间号为空");
                }
            } else {
                // 正常流程：加入WSS房间
                Log.d(TAG, "joinWssRoomDirectly: 开始加入WSS房间，房间号: " + pendingRoomId);
                
                // 验证房间号是否有效
                if (pendingRoomId != null && !pendingRoomId.isEmpty()) {
                    // 设置roomId为pendingRoomId，确保WSS连接使用正确的房间号
                    roomId = pendingRoomId;
                    
                    // 设置userId
                    String token = App.getInstance().getDeviceToken();
                    userId = (token != null && !token.isEmpty()) ? "user_" + token : "user_" + System.currentTimeMillis();
                    
                    Log.d(TAG, "joinWssRoomDirectly: 用户ID: " + userId + ", 房间ID: " + roomId);
                    
                    // 设置模式为已加入房间等待状态
                    mode = 3; // 模式3表示已加入房间等待状态
                    
                    // 刷新UI显示
                    refreshRoomView();
                    
                    // 通过WebSocket加入房间
                    joinWssRoom();
                    // Members are requested right after the WebSocket connect starts, without
                    // waiting for the connection to open.
                    subscribeRoom(roomId);
                    
                    Log.d(TAG, "成功加入WSS房间: " + roomId);
                    Log.d(TAG, "joinWssRoomDirectly: WSS房间加入流程完成");
                } else {
                    Log.w(TAG, "joinWssRoomDirectly: 房间号为空，无法加入WSS房间");
                }
            }
            pendingRoomId = null;
        }
        
        // 确保用户状态服务运行
        App.getInstance().ensureUserOnlineServiceRunning();
        
        // WebSocket连接检查弹窗已禁用
        Handler handler = new Handler(Looper.getMainLooper());
        Log.d("WebSocketConnectionCheckDialog", "WebSocket连接检查弹窗已禁用，不显示");
    }
    
    @Override
    public final void onPause() {
        // Translation, playback and the room connection are deliberately left running while
        // paused; only onDestroy stops them.
        super.onPause();
        Log.d(TAG, "onPause: 翻译保持运行 (isTranslating=" + translating + ", isFinishing=" + isFinishing() + ")");
    }

    /**
     * 处理 startActivityForResult 的返回结果（好友选择结果）
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1001 with RESULT_OK and data is handled; a missing "roomId" extra sets
        // roomId to null, and joinWssRoom then only logs.
        if (requestCode == 1001 && resultCode == android.app.Activity.RESULT_OK && data != null) {
            String selectedFriendId = data.getStringExtra("friendId");
            friendName = data.getStringExtra("friendName");
            roomId = data.getStringExtra("roomId");
            Log.d(TAG, "选择好友: " + friendName + ", roomId: " + roomId);
            joinWssRoom();
        }
    }
    
    @Override
    public final void onDestroy() {
        // Teardown order: stop the poll timer first so no more polling tasks run, stop translation
        // if active, release the controller and player, cancel the SCO preheat, give back focus,
        // release the wake lock, then leave the room on the WebSocket and over HTTP.
        super.onDestroy();
        // 立即清理轮询定时器，防止后台继续执行 UI 更新任务
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
        try {
            Log.d(TAG, "音频处理已停止");
        } catch (Exception e) {
            Log.e(TAG, "停止音频处理时出错: " + e.getMessage());
        }
        
        // 停止翻译
        if (translating) {
            // stopTranslation also clears the speech queue, releases the wake lock and sends the
            // stop action to the foreground service.
            stopTranslation();
        }
        
        // 释放资源
        if (translationAdapter != null) {
            translationAdapter.release();
            translationAdapter = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        
        // 释放蓝牙音频
        if (bluetoothManager != null) {
            bluetoothManager.cancelScoPreheat();
            if (bluetoothManager.callback == bluetoothCallback) {
                bluetoothManager.callback = null;
            }
        }
        
        // 释放音频焦点
        if (audioManager != null && audioFocused) {
            audioManager.abandonAudioFocus(audioFocusListener);
            audioFocused = false;
            Log.d(TAG, "音频焦点已释放");
        }
        
        // 释放 WakeLock
        releaseWakeLock();
        
        // 清理语音转写房间相关资源
        if (webSocketClient != null) {
            // The leave message is sent before disconnecting so it goes out on the still-open
            // socket.
            webSocketClient.sendLeaveMessage();
            webSocketClient.disconnect();
        }
        
        // 退出房间
        if (roomId != null && roomService != null) {
            // The HTTP leave runs whenever a roomId is known, independent of the WebSocket state.
            roomService.leaveRoom(roomId, new ActionCallback(9));
        }
        
        LayoutSolver.getInstance();
    }
    
    /**
     * 初始化翻译器
     */
    public final void initTranslator() {
        if (translationAdapter != null) {
            translationAdapter.stopRecognition();
        }
        AzureSpeechController controller = new AzureSpeechController();
        controller.started = false;
        controller.primaryTargetLanguage = "cn";
        controller.primarySourceLanguage = "zh-CN";
        controller.dualLanguageMode = false;
        controller.context = this;
        // The source locale and target language set above are overwritten here; only these values
        // from sourceLang and targetLang reach initialize.
        controller.primarySourceLanguage = VoiceLocaleTable.localeFor(sourceLang);
        controller.primaryTargetLanguage = targetLang;
        controller.initRecognizer();
        translationAdapter = controller;
        // The listener is attached only after initialize returns.
        controller.lock = new RoomEventListener(this, 6);
    }
    
    // ===== 翻译控制 =====
    
    /**
     * 启动翻译
     */
    public final void startTranslation() {
        if (translationAdapter == null) {
            Log.w(TAG, "同声传译适配器未初始化");
            return;
        }
        
        if (translating) {
            Log.w(TAG, "同声传译正在进行中");
            return;
        }
        
        // 检查当前是否有网络
        if (!isNetworkAvailable()) {
            Log.w(TAG, "网络不可用，无法启动同声传译");
            showToast("当前无网络连接，无法使用翻译服务，请检查网络设置");
            return;
        }
        
        // 检查蓝牙连接状态（未连接时仅提示）
        if (bluetoothManager != null && bluetoothManager.audioConnected) {
            // 已连接，正常启动
        } else {
            // 未连接，提示用户先连接
            Log.w(TAG, "请先连接蓝牙音频设备");
            // 仍然尝试启动
        }
        
        // 启动翻译
        boolean success = translationAdapter.warmUpConnection();
        if (success) {
            // The service and wake-lock steps below run only after recognition reports success,
            // and their failures are logged without undoing translating.
            translating = true;
            refreshTranslationUi();
            
            // 启动同声传译前台服务，确保App在后台时不被系统回收
            try {
                // The foreground service receives the language pair plus the current roomId and
                // userId, which may be null when no room has been joined.
                SimultaneousTranslationService.start(this, sourceLang, targetLang, roomId, userId);
                Log.d(TAG, "同声传译前台服务已启动");
            } catch (Exception e) {
                Log.e(TAG, "启动同声传译前台服务失败: " + e.getMessage());
            }
            
            // 获取 WakeLock 保持 CPU 唤醒，防止后台音频中断
            try {
                if (wakeLock == null) {
                    PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    if (powerManager != null) {
                        wakeLock = powerManager.newWakeLock(
                                PowerManager.PARTIAL_WAKE_LOCK,
                                "pelverex:SimultaneousWakeLock"
                        );
                        // Not reference-counted, so a single release frees it however many times
                        // acquire ran.
                        wakeLock.setReferenceCounted(false);
                    }
                }
                // Acquired without a timeout; it stays held until releaseWakeLock runs from
                // stopTranslation or onDestroy.
                if (wakeLock != null && !wakeLock.isHeld()) {
                    wakeLock.acquire();
                    Log.d(TAG, "PARTIAL_WAKE_LOCK 已获取");
                }
            } catch (Exception e) {
                Log.e(TAG, "获取WakeLock失败: " + e.getMessage());
            }
            
            Log.d(TAG, "startTranslation: 同声传译已启动");
        } else {
            Log.e(TAG, "startTranslation: 同声传译启动失败");
        }
    }
    
    /**
     * 停止翻译
     */
    public final void stopTranslation() {
        if (translationAdapter == null || !translating) {
            return;
        }
        
        // 停止翻译
        boolean success = translationAdapter.stopRecognition();
        if (success) {
            translating = false;
            refreshTranslationUi();
            
            // 清空TextView显示
            sourceText.setText("");
            targetText.setText("");
            
            // 停止语音播放
            stopSpeaking();
            
            // 释放 WakeLock
            releaseWakeLock();
            
            // 停止同声传译前台服务
            try {
                Intent intent = new Intent(this, SimultaneousTranslationService.class);
                // The service is stopped by sending it this action through startForegroundService
                // rather than by stopService; the inner catch logs under the service's tag.
                intent.setAction("com.pelverex.ai.action.si.STOP_SERVICE");
                try {
                    startForegroundService(intent);
                } catch (Exception e) {
                    Log.e("SimultaneousTransSvc", "启动同声传译前台服务失败: " + e.getMessage());
                }
                Log.d(TAG, "同声传译前台服务已停止");
            } catch (Exception e) {
                Log.e(TAG, "停止同声传译前台服务失败: " + e.getMessage());
            }
            
        }
    }
    
    /**
     * 释放 WakeLock
     */
    public final void releaseWakeLock() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                Log.d(TAG, "PARTIAL_WAKE_LOCK 已释放");
            }
        } catch (Exception e) {
            Log.e(TAG, "释放WakeLock失败: " + e.getMessage());
        }
    }
}
