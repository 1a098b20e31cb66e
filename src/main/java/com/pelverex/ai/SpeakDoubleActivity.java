/*
 * Runs a two-party voice intercom screen: it joins a room over HTTP, opens a separate room
 * WebSocket, sends microphone audio as 20 ms, 16 kHz mono PCM frames in Base64 JSON, and plays
 * incoming frames through an AudioTrack routed to Bluetooth, wired output or the built-in speaker.
 * Incoming audio passes through enqueueFrame into a bounded priority queue. The send path, receive
 * path and playback writer all update counters under metricsLock, and logAudioMetrics reports and
 * resets them. joinCall needs a connected room socket and starts capture, playback, audio focus, a
 * wake lock and an AAC session recording, which leaveCall undoes in order. stopSummaryRecording
 * keeps a long enough recording for upload and summary submission.
 */
package com.pelverex.ai;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.pelverex.ai.service.App;
import com.pelverex.ai.service.BluetoothScoManager;
import com.pelverex.ai.service.ChatServiceHelper;
import com.pelverex.ai.service.EnhancedWebSocketManager;
import com.pelverex.ai.service.FileUploader;
import com.pelverex.ai.service.PayloadHolder;
import com.pelverex.ai.service.CallbackTask;
import com.pelverex.ai.service.RoomHttpClient;
import com.pelverex.ai.service.RoomWebSocketManager;
import com.pelverex.ai.service.TranscribeSubmitter;
import com.pelverex.ai.util.AppUtils;

import device.data.RecorderHolder;
import compat.PermissionChecker;
import app.dispatch2.TaggedHolder;
import app.ai.assist.ReportCallback;
import app.room.RoomManager;
import speak.SpeakSocketHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;

import org.json.JSONObject;

/**
 * Most state is public and changed from several places: main-thread UI handlers, the capture and
 * playback threads, and helper classes that are built with this activity and an integer code.
 */
public class SpeakDoubleActivity extends AppCompatActivity {
    public static final int UNSET_VALUE = 0;

    private static final String TAG = "SpeakDoubleActivity";

    /**
     * Room type sent with call invites and compared against invite responses; onCreate compares
     * the intent's ROOM_TYPE with the same literal written out in full.
     */
    private static final String ROOM_TYPE_SPEAK = "speak_double";

    /**
     * Current room; joinCall and autoJoinCall refuse to proceed without it, it goes into every
     * outgoing audio message, and leaveCall sends the HTTP leave only when it is non-empty.
     */
    public String roomId;
    // 待处理的房间号与令牌：加入房间前读取并清空
    public String peerId;
    public String sessionToken;
    /** 房间标题，App 直接入房时清空 */
    public String roomTitle;
    /**
     * Filled in by joinRoom when empty, then passed to the room socket on connect and sent as
     * fromUserId in every audio message.
     */
    public String userId;

    public String targetUserId;
    public String targetUserName;

    // ── Views ────────────────────────────────────────────────────────────────
    public TextView statusText;
    public LinearLayout joinButton;
    public LinearLayout micButton;
    public LinearLayout speakerButton;
    public LinearLayout summaryButton;
    public TextView summaryText;
    public ProgressBar summaryProgress;
    /**
     * Must be assigned before refreshBluetoothStatus runs, because that method writes to it
     * without a null check.
     */
    public TextView audioStatusText;       // 音频连接状态

    // ── Services ──────────────────────────────────────────────────────
    public RoomHttpClient roomApi;
    public RoomWebSocketManager webSocketClient;    // 房间WebSocket客户端（独立通道）
    public RecorderHolder audioRecorder;
    public AudioManager audioManager;
    public BluetoothScoManager bluetoothManager;
    /**
     * Held only while in a call: joinCall acquires it, and leaveCall and onDestroy release it.
     */
    public PowerManager.WakeLock wakeLock; // 防止通话期间CPU休眠
    public EnhancedWebSocketManager userOnlineManager; // 全局用户WebSocket

    // ── 音频参数：20ms / 16kHz / 单帧640B ────────
    private static final int SAMPLE_RATE = 16000;
    /**
     * Sent in the frameSize field of outgoing messages as a duration, not a byte count; 20 ms at
     * 16000 Hz is 320 samples.
     */
    private static final int FRAME_MS = 20;
    /**
     * Capture and playback buffers are sized to at least four frames, which is 2560 bytes or 80
     * ms, and every queued incoming frame is trimmed or padded to exactly this length.
     */
    private static final int FRAME_SIZE = 640; // 16000 * 20ms * 2bytes = 640 bytes

    // ── 录音/播放 ─────────────────────────────────────────────────────────────
    public AudioRecord audioRecord;
    public AudioTrack audioTrack;
    public Thread recordThread;
    public Thread playbackThread;
    /**
     * Set to true only after the AudioRecord and its effects are ready and before the capture
     * thread starts; stopRecording clears it before joining that thread.
     */
    public boolean recording = false;
    /**
     * Stops startPlaybackThread from launching a second thread; stopPlayback clears it and
     * interrupts the running thread.
     */
    public boolean playing = false;

    // 发送序列号
    public int sequenceNumber = 0;

    // ── 状态 ──────────────────────────────────────────────────────────────────
    public boolean inCall = false;        // 正在通话中
    public boolean micEnabled = false;    // 麦克风已开启（默认关闭）
    public boolean speakerEnabled = false; // 扬声器已开启（默认关闭）
    /**
     * Kept after leaveCall so the summary button can appear once the call ends; set to null when
     * the session is too short or the file is missing.
     */
    public File summaryRecordingFile;     // 对讲总结录音文件
    public boolean summaryRecording = false; // 对讲总结录音进行中
    public long recordStartMs;            // 录音开始时间
    public boolean summarizing = false;   // 总结进行中
    /**
     * Cleared when a status refresh finds a connected device or finds Bluetooth unavailable, so a
     * later wait can schedule a new 800 ms refresh.
     */
    public boolean btRetryScheduled = false; // 蓝牙重试刷新任务是否已调度
    public boolean autoJoinPending = false; // 自动加入通话待执行（WebSocket尚未连接）
    public boolean returningFromSettings = false; // 从蓝牙设置页面返回标志

    // ── 处理器 ────────────────────────────────────────────────────────
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public FileUploader fileUploader;
    public TranscribeSubmitter taskSubmitter;

    // ── 诊断指标 ───────────────────────────────────────────────────────────
    public final Object metricsLock = new Object();
    public final ArrayList<Long> latencySamples = new ArrayList<>();
    /**
     * Maps each stream ID to the next sequence number expected from it (last seen plus one);
     * onFrameReceived uses it to count gaps.
     */
    public final HashMap<String, Integer> lastSequenceByStream = new HashMap<>();
    /**
     * Zero means no window has started, and logAudioMetrics returns without logging until a send,
     * a receive or joinCall sets it.
     */
    public long metricWindowStartMs = 0;
    public long sentCount = 0;
    public long receivedCount = 0;
    public long dropCount = 0;
    public long interruptCount = 0;
    /**
     * Wall-clock time of the last playback write; zero means none yet, so the first write after
     * joinCall never counts as an interruption.
     */
    public long lastPlaybackWriteMs = 0;

    // 轻量抖动缓冲
    private static final int JITTER_MAX_FRAMES = 12;
    /**
     * enqueueFrame caps it at JITTER_MAX_FRAMES, 12 frames or 240 ms of audio. Because this is a
     * priority queue, the order comes from SequenceKey's comparison. startPlaybackThread and
     * stopPlayback both empty it.
     */
    public final PriorityBlockingQueue<SequenceKey> jitterQueue = new PriorityBlockingQueue<>();
    /**
     * Copy of the latest full 640-byte frame written to the track; reset to null whenever playback
     * starts or stops.
     */
    public byte[] lastFrame = null;
    public int underrunCount = 0;
    /**
     * Counts queue-overflow drops for the whole life of the activity, unlike the windowed
     * dropCount, and limits the overload warning to every 20th drop.
     */
    public int droppedFrames = 0;
    /**
     * Counts sent frames for log sampling: one log line every 100 frames, about every 2 seconds at
     * 20 ms per frame.
     */
    public int frameCount = 0;
    public int pendingFrames = 0;

    // AEC（回声消除）
    public AcousticEchoCanceler echoCanceler;
    // NS（降噪）保持关闭，依赖 VOICE_COMMUNICATION 系统级 NS，避免双重抑制
    // AGC（自动增益）
    public AutomaticGainControl automaticGainControl;
    // 音频焦点管理
    public boolean audioFocusHeld = false;

    /**
     * A single listener instance, so the object given to requestAudioFocus in joinCall is the same
     * one given to abandonAudioFocus in releaseAudioFocus.
     */
    public final SpeakAudioFocusListener audioFocusListener = new SpeakAudioFocusListener();

    /**
     * 显示好友列表的加载中或空状态
     */
    public static void updateFriendStatusView(View item, boolean loading) {
        View container = item.findViewById(R.id.iv_online_indicator);
        View loadingView = item.findViewById(R.id.iv_offline_indicator);
        View emptyIcon = item.findViewById(R.id.iv_offline_elevator_indicator);
        TextView titleText = (TextView) item.findViewById(R.id.tv_friend_name);
        TextView hintText = (TextView) item.findViewById(R.id.tv_friend_status_hint);
        View listView = item.findViewById(R.id.tv_empty_text);

        // All six views must exist in the item; if any lookup returns null, the item is left
        // unchanged.
        if (container != null && loadingView != null && emptyIcon != null
                && titleText != null && hintText != null && listView != null) {
            // The container is always shown and the empty-text view always hidden. When loading,
            // the spinner view shows and the empty icon and hint are hidden; otherwise it is the
            // reverse.
            container.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
            emptyIcon.setVisibility(loading ? View.GONE : View.VISIBLE);
            titleText.setText(loading ? "正在加载好友…" : "暂无在线好友");
            hintText.setText("让对方打开 App 并保持在线");
            hintText.setVisibility(loading ? View.GONE : View.VISIBLE);
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Lifecycle
    // ══════════════════════════════════════════════════════════════════════════

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_master);

        // 设置强光模式图标
        if (App.getInstance().getEquipmentKind() == 8) {
            // The back arrow drawable is swapped only when getEquipmentKind returns 8; any other
            // value keeps the layout's default image.
            ImageView backArrow = findViewById(R.id.iv_back_arrow);
            if (backArrow != null) {
                backArrow.setImageResource(R.drawable.bg_icon_bdxjt_bai);
            }
        }
        // Registered as the current activity here and again in onResume; onDestroy clears it.
        App.getInstance().setCurrentActivity(this);

        // 初始化蓝牙管理器
        bluetoothManager = App.getInstance().getSystemBluetoothManager();
        // 设置蓝牙状态变化监听
        bluetoothManager.callback = new SpeakDoubleHolder(this, 0);

        // 获取BLE连接管理器
        App.getInstance().getBleConnectionManager();

        // 初始化房间HTTP客户端
        String deviceToken = App.getInstance().getDeviceToken();
        // Built once from the device token; leaveCall rebuilds it only if it is still null at that
        // point.
        roomApi = new RoomHttpClient(deviceToken);

        // 使用全局WebSocket实例，用于接收服务器消息
        userOnlineManager = App.getInstance().getGlobalUserOnlineManager();

        // 设置WebSocket消息监听器
        if (userOnlineManager != null) {
            // Replaces the listener on the shared global socket, so that socket's messages go to a
            // SpeakSocketHandler with code 9 bound to this screen.
            userOnlineManager.eventListener = new SpeakSocketHandler(this, 9);
            Log.d(TAG, "对讲页面WebSocket消息监听器设置完成");
        } else {
            Log.w(TAG, "userOnlineManager未初始化，无法设置消息监听器");
        }

        // 初始化录音管理器
        audioRecorder = new RecorderHolder(this);

        // 初始化文件上传器
        fileUploader = new FileUploader(this);

        // 初始化任务提交器
        taskSubmitter = new TranscribeSubmitter();

        // 标题栏返回按钮
        ImageView backArrowIcon = findViewById(R.id.btn_back);
        // Each button's handler class is given this activity and an integer code, and the code
        // selects which action that handler performs.
        backArrowIcon.setOnClickListener(new SpeakDoubleClickListener2(this, 0));

        // 新建房间按钮
        findViewById(R.id.btn_create_room).setOnClickListener(new SpeakDoubleClickListener(this, 0));

        // 加入通话按钮
        joinButton = findViewById(R.id.btn_join_call);
        micButton = findViewById(R.id.btn_mic);
        speakerButton = findViewById(R.id.btn_speaker);

        // AI总结按钮
        summaryButton = findViewById(R.id.btn_summary);
        summaryText = findViewById(R.id.tv_summary_btn_text);
        summaryProgress = findViewById(R.id.summary_progress);
        statusText = findViewById(R.id.tv_status);

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        // 锁定通话音量控制为语音通话流
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        // 通话期间保持CPU唤醒
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (powerManager != null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SpeakDoubleActivity:WakeLock");
            // With reference counting off, the single release in releaseWakeLock frees the lock
            // whatever acquire history it has; joinCall also checks isHeld before acquiring.
            wakeLock.setReferenceCounted(false);
        }

        // 监听加入/离开通话
        joinButton.setOnClickListener(new SpeakDoubleClickListener2(this, 1));
        // 监听麦克风点击
        micButton.setOnClickListener(new SpeakDoubleClickListener2(this, 2));
        // 监听扬声器点击
        speakerButton.setOnClickListener(new SpeakDoubleClickListener2(this, 3));
        // 监听AI总结按钮点击
        if (summaryButton != null) {
            // Only the summary button is null-checked; the join, mic and speaker buttons are
            // assumed to exist in the layout.
            summaryButton.setOnClickListener(new SpeakDoubleClickListener(this, 1));
        }

        // 音频状态
        audioStatusText = findViewById(R.id.tv_audio_status);
        // Runs only after audioStatusText has been found, because refreshBluetoothStatus writes to
        // it without checking for null.
        refreshBluetoothStatus(); // 刷新蓝牙状态显示
        // Draws the buttons in their starting state: not in a call, mic off and speaker off.
        refreshControlButtons();

        // 检查是否有从好友列表传递过来的Intent extras
        Intent infoIntent = getIntent();
        if (infoIntent != null) {
            String roomIdFromIntent = infoIntent.getStringExtra("ROOM_ID");
            String targetUserIdFromIntent = infoIntent.getStringExtra("TARGET_USER_ID");
            String targetUserNameFromIntent = infoIntent.getStringExtra("TARGET_USER_NAME");
            String roomTypeFromIntent = infoIntent.getStringExtra("ROOM_TYPE");
            // Nothing happens without a non-empty ROOM_ID. A speak_double room with a target user
            // ID is joined at once; any other room is handed on after a 1 s delay.
            if (roomIdFromIntent != null && !roomIdFromIntent.isEmpty()) {
                // 房间类型为对讲且带有目标用户：从好友列表发起的对讲
                if ("speak_double".equals(roomTypeFromIntent) && targetUserIdFromIntent != null) {
                    Log.d(TAG, "从好友列表发起通话，房间ID: " + roomIdFromIntent +
                            ", 目标用户: " + targetUserNameFromIntent);

                    // 自动设置roomId并加入通话
                    this.roomId = roomIdFromIntent;
                    // roomId must be set first, because autoJoinCall returns early without it; it
                    // turns the mic on and then either joins right away or connects the room
                    // socket first.
                    autoJoinCall("intent_friend_list_room");

                    // 自动订阅房间更新
                    subscribeRoom(roomIdFromIntent);
                } else {
                    // 延迟加入被邀请的房间
                    Log.d(TAG, "收到房间邀请，准备加入房间: " + roomIdFromIntent);
                    // new Handler() binds to the looper of the thread running onCreate, the main
                    // thread, and DispatchRunnable3 receives the invited room ID with code 3.
                    new Handler().postDelayed(new DispatchRunnable3(this, 3, roomIdFromIntent), 1000);
                }
            }
        }

        // 延迟1秒执行初始化任务
        new Handler().postDelayed(new SpeakDoubleTask(this, 0), 1000);
    }

    @Override
    public void onResume() {
        super.onResume();
        // 重新设置为当前Activity，确保从蓝牙设置页面返回时App仍然知道当前Activity
        App.getInstance().setCurrentActivity(this);

        // 同步SCO实际连接状态，再刷新UI
        if (bluetoothManager != null) {
            // Syncs the manager's SCO state with the system before the status text is redrawn from
            // it.
            bluetoothManager.refreshConnectionState();
            refreshBluetoothStatus(); // 刷新蓝牙状态显示
        }

        // 从蓝牙设置页面返回后恢复通话页面状态
        if (returningFromSettings) {
            Log.d(TAG, "从蓝牙设置返回，恢复通话页面状态");
            returningFromSettings = false;
        }

        // 确保全局WebSocket服务正在运行
        App.getInstance().ensureUserOnlineServiceRunning();

        // WebSocket连接检查弹窗已禁用
        new Handler(Looper.getMainLooper());
        Log.d("WebSocketConnectionCheckDialog", "WebSocket连接检查弹窗已禁用，不显示");

        // 检查房间WebSocket连接状态，如果未连接且房间存在，尝试重连
        if (roomId != null && !roomId.isEmpty()) {
            // Reconnects only when a room is known and the room socket is missing or reports that
            // it is not connected.
            if (webSocketClient == null || !webSocketClient.connected) {
                Log.d(TAG, "检测到房间存在但WebSocket未连接，开始自动重连");
                connectRoomWebSocket();
            }
        }

        // While in a call, capture restarts if the mic should be on and it is not running, and
        // playback restarts if its thread stopped; the audio mode and route are reapplied before
        // playback restarts.
        if (inCall) {
            // 恢复麦克风录制（如果之前在录制）
            if (micEnabled && !recording) {
                startAudioRecording();
            }
            // 恢复扬声器播放（如果之前在播放）
            if (!playing) {
                // 重新应用音频路由设置
                if (audioManager != null) {
                    try {
                        // Speaker mode turns the Bluetooth manager's compatibility flag on and
                        // forces speakerphone on; otherwise speakerphone goes off and SCO
                        // restoration is left to the Bluetooth manager.
                        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        if (speakerEnabled) {
                            // 扬声器模式：直接应用
                            if (bluetoothManager != null) {
                                bluetoothManager.setSpeakerCompatMode("reapply_speaker", true);
                            }
                            audioManager.setSpeakerphoneOn(true);
                            Log.d(TAG, "重新应用音频路由：扬声器模式");
                        } else {
                            // 蓝牙模式：由 SCO 管理
                            audioManager.setSpeakerphoneOn(false);
                            if (bluetoothManager != null) {
                                bluetoothManager.setSpeakerCompatMode("reapply_bluetooth", false);
                                bluetoothManager.gentleScoRestore();
                            }
                            Log.d(TAG, "重新应用音频路由：蓝牙模式（SCO委托SystemBluetoothManager）");
                        }
                        // 确保音量通道设置正确
                        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                    } catch (Exception redirectEx) {
                        Log.e(TAG, "重新应用音频路由失败: " + redirectEx.getMessage());
                    }
                }
                startPlaybackThread();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Outside a call, capture and playback stop when the screen pauses; during a call both
        // threads keep running in the background while the wake lock is held.
        if (!inCall) {
            // 不在通话中才暂停录音和播放线程
            stopRecording();
            stopPlayback();
        }
        // 在通话中则保留录音和播放线程继续工作
    }

    /**
     * Back closes the screen without leaving the call itself; finishing leads to onDestroy, which
     * calls leaveCall if inCall is still set.
     */
    @Override
    public void onBackPressed() {
        // 直接关闭页面，不处理通话状态
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // 停止对讲总结录音
        stopSummaryRecording("on_destroy");

        // stopSummaryRecording has already run with trigger on_destroy, so the call inside
        // leaveCall returns early because summaryRecording is now false.
        if (inCall) {
            leaveCall();
        }
        // Also runs when not in a call, where releaseWakeLock's isHeld check makes it do nothing.
        releaseWakeLock();

        // 释放音频焦点
        releaseAudioFocus();
        // 清除当前Activity引用
        App.getInstance().clearCurrentActivity();
    }

    /**
     * Releases only a lock that is held. A RuntimeException from release is logged, not thrown, so
     * the rest of the cleanup in onDestroy and leaveCall still runs.
     */
    public void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            try {
                wakeLock.release();
                Log.d(TAG, "WakeLock已释放");
            } catch (RuntimeException releaseEx) {
                Log.e(TAG, "释放WakeLock失败: " + releaseEx.getMessage());
            }
        }
    }

    // ── 音频焦点管理 ───────────────────────────────────────────

    public void releaseAudioFocus() {
        // Does nothing unless joinCall recorded a grant in audioFocusHeld; the flag is cleared
        // only after abandonAudioFocus returns normally.
        if (audioManager != null && audioFocusHeld) {
            try {
                audioManager.abandonAudioFocus(audioFocusListener);
                audioFocusHeld = false;
                Log.d(TAG, "音频焦点已释放");
            } catch (Exception focusEx) {
                Log.e(TAG, "释放音频焦点异常: " + focusEx.getMessage());
            }
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Room Management
    // ══════════════════════════════════════════════════════════════════════════

    /**
     * 订阅房间更新 - 从服务器获取房间成员信息
     * @param targetRoomId 要订阅的房间ID
     */
    public void subscribeRoom(String targetRoomId) {
        // Asks for the room's members over HTTP. The reply goes to a ReportCallback with code 9,
        // and nothing in this activity waits for it.
        roomApi.getRoomMembers(targetRoomId, new ReportCallback(9));
    }

    /**
     * 通过HTTP API创建对讲房间
     * @param targetUserId 目标用户ID
     * @param targetUserName 目标用户名称
     */
    public static void createRoom(SpeakDoubleActivity activity, String targetUserId, String targetUserName,
                                  AlertDialog alertDialog) {
        // 自动生成对讲房间名称
        String speakRoomName = "对讲房间_" + System.currentTimeMillis();

        // The same timestamped name is passed as both string arguments of roomApi.createRoom; the
        // SpeakCallback is given the target user, the dialog and code 1 for the result.
        Log.d(TAG, "创建语音房间中...");

        // 调用HTTP API创建房间（注册到服务器）
        activity.roomApi.createRoom(speakRoomName, speakRoomName,
                new SpeakCallback(activity, targetUserId, targetUserName, alertDialog, 1));
    }

    /**
     * 加入语音房间；房间ID为空时自动生成，用户ID为空时自动确定
     */
    public void joinRoom(String targetRoomId, String roomName) {
        // An empty or null room ID becomes "room_" followed by System.currentTimeMillis().
        if (targetRoomId == null || targetRoomId.isEmpty()) {
            targetRoomId = "room_" + System.currentTimeMillis();
            Log.d(TAG, "已自动生成房间ID: " + targetRoomId);
        }
        String currentUserId = this.userId;
        // User ID fallback order: the existing userId; then the global socket manager's userId
        // whenever that manager exists; then "user_" plus the device token; then "user_" plus the
        // current milliseconds.
        if (currentUserId == null || currentUserId.isEmpty()) {
            if (userOnlineManager != null) {
                currentUserId = userOnlineManager.userId;
            } else {
                String deviceToken = App.getInstance().getDeviceToken();
                if (deviceToken != null && !deviceToken.isEmpty()) {
                    currentUserId = "user_" + deviceToken;
                } else {
                    currentUserId = "user_" + System.currentTimeMillis();
                }
            }
        }
        // Stored before the HTTP call, so connectRoomWebSocket and sendAudioFrame use the same ID
        // as the join request.
        this.userId = currentUserId;
        Log.d(TAG, "加入语音房间中...");
        RoomHttpClient api = this.roomApi;
        // RoomJoinCallback receives both the room ID held before this join and the room being
        // joined.
        String currentRoomId = this.roomId;
        SpeakDoubleHolder joinCallback = new SpeakDoubleHolder(this, 1);
        api.joinRoom(targetRoomId, roomName,
                new RoomManager(api, joinCallback, currentRoomId, targetRoomId, roomName));
    }

    // 在后台线程发送对讲邀请
    public void sendCallInvite(String targetUserId, AlertDialog alertDialog) {
        // The invite is built from roomId as it is at call time. PayloadTask runs on a new thread,
        // so the work stays off the caller's thread, and its result goes to an ActionHandler that
        // holds the dialog.
        PayloadHolder payloadHolder = PayloadHolder.getInstance(this);
        String currentRoomId = this.roomId;
        ActionHandler resultHandler = new ActionHandler(this, 1, alertDialog);
        new Thread(new ActionRunnable2(payloadHolder, ROOM_TYPE_SPEAK, currentRoomId, targetUserId,
                resultHandler, 9)).start();
    }

    /**
     * 处理对讲邀请响应；非对讲类型的响应转发到全局处理
     */
    public static void handleSpeakInviteResponse(Map<String, Object> response) {
        // The casts assume accepted is a Boolean and the other fields are Strings; a value of any
        // other type throws ClassCastException here.
        Boolean accepted = (Boolean) response.get("accepted");
        String responderId = (String) response.get("responderId");
        String responseRoomId = (String) response.get("roomId");
        String roomType = (String) response.get("roomType");
        Log.d(TAG, "收到对讲邀请响应: accepted=" + accepted + ", responderId=" + responderId
                + ", roomId=" + responseRoomId + ", roomType=" + roomType);
        // A missing roomType counts as an intercom response. Any other type is wrapped as a
        // message holding a notification, with the original response under data, and handed to the
        // app-wide forwarder.
        if (roomType != null && !ROOM_TYPE_SPEAK.equals(roomType)) {
            Log.d(TAG, "非对讲类型的响应(roomType=" + roomType + ")，转发到全局处理");
            HashMap<String, Object> message = new HashMap<>();
            message.put("type", "message");
            HashMap<String, Object> payload = new HashMap<>();
            payload.put("type", "notification");
            payload.put("content", accepted != null && accepted ? "用户接受了您的房间邀请" : "用户拒绝了您的房间邀请");
            payload.put("data", response);
            message.put("data", payload);
            App.getInstance().forwardWebSocketMessage(message);
        } else if (accepted != null && accepted) {
            Log.d(TAG, "对方接受了对讲邀请，已在房间中等待对方加入");
        } else {
            Log.d(TAG, "对方拒绝了对讲邀请");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 2001 is the request code that requestRecordPermission uses. Only the first result is
        // checked, since RECORD_AUDIO is the only permission requested.
        if (requestCode == 2001) {
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (granted) {
                // Capture starts only if the call and mic state still require it when the grant
                // arrives.
                if (inCall && micEnabled && !recording) {
                    startAudioRecording();
                }
            } else {
                Log.w(TAG, "用户拒绝录音权限");
            }
        }
    }

    public void requestRecordPermission() {
        // Without privacy consent, no permission dialog is shown; the consent dialog is given two
        // SpeakDoubleActivityTask callbacks with codes 10 and 11 instead.
        if (!App.getInstance().isPrivacyPolicyAgreed()) {
            App.getInstance().showPrivacyConsentDialog(this, new SpeakDoubleActivityTask(this, 10), new SpeakDoubleActivityTask(this, 11));
            return;
        }
        AppUtils.showPermissionRationale(this, new String[]{Manifest.permission.RECORD_AUDIO}, 2001, null);
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Audio Recording (Push → Server)
    // ══════════════════════════════════════════════════════════════════════════

    public void startAudioRecording() {
        // Prevents a second capture thread from starting on the same flag.
        if (recording) {
            Log.d(TAG, "音频录制已在运行");
            return;
        }

        // Missing permission triggers a request and returns; capture then restarts from
        // onRequestPermissionsResult once the permission is granted.
        if (PermissionChecker.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // 没有录音权限，需要申请
            requestRecordPermission();
            Log.w(TAG, "缺少录音权限，无法启动音频录制");
            return;
        }

        try {
            int minBufferSize = AudioRecord.getMinBufferSize(
                    SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            // A non-positive minimum means the size query failed, so four frames are used instead.
            // Either way the buffer is at least four frames: a 1280-byte minimum becomes 2560, and
            // a 4096-byte minimum stays 4096.
            if (minBufferSize <= 0) {
                minBufferSize = FRAME_SIZE * 4;
            }
            int bufferSize = Math.max(minBufferSize, FRAME_SIZE * 4);

            // 主通路：VOICE_COMMUNICATION；失败时回退 MIC
            audioRecord = createAudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, bufferSize);

            // A null or uninitialised record from the voice-communication source is released and
            // replaced by one from the plain MIC source with the same buffer size.
            if (audioRecord == null || audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                Log.w(TAG, "主采集源初始化失败，回退MIC源重试");
                if (audioRecord != null) {
                    try {
                        audioRecord.release();
                    } catch (Exception ignored) {
                    }
                    audioRecord = null;
                }
                audioRecord = createAudioRecord(MediaRecorder.AudioSource.MIC, bufferSize);
            }

            // If both sources fail, stopRecording resets capture and effects, and capture stays
            // off; the caller is not told beyond the log.
            if (audioRecord == null || audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                Log.e(TAG, "AudioRecord初始化失败，无法开始录制");
                stopRecording();
                return;
            }

            // 校验关键参数
            int actualSampleRate = audioRecord.getSampleRate();
            int channelCount = audioRecord.getChannelCount();
            // A mismatch is only logged; capture goes on with whatever sample rate and channel
            // count the device gave.
            if (actualSampleRate != SAMPLE_RATE || channelCount != 1) {
                Log.w(TAG, "采集参数与预期不一致: sampleRate=" + actualSampleRate + ", channels=" + channelCount);
            }

            // 设置音频增强（AEC/AGC）
            setupAudioEffects(audioRecord.getAudioSessionId());

            // Set only after the record and its effects are ready, and before the capture thread
            // is started.
            recording = true;
            recordThread = new Thread(new SpeakDoubleTask(this, 2),
                    "SpeakDouble-AudioRecord");
            recordThread.start();
            Log.d(TAG, "音频录制已启动");
        } catch (Exception recordEx) {
            // Any exception after creation goes through stopRecording, which joins any thread and
            // releases the record and effects.
            Log.e(TAG, "启动音频录制失败: " + recordEx.getMessage());
            stopRecording();
        }
    }

    @Nullable
    public static AudioRecord createAudioRecord(int audioSource, int bufferSize) {
        // Returns null only when the constructor throws. A record that was constructed but not
        // initialised is returned as is, which is why callers check getState.
        try {
            return new AudioRecord(
                    audioSource,
                    SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize);
        } catch (Exception recordEx) {
            Log.e(TAG, "创建AudioRecord失败, source=" + audioSource + ", err=" + recordEx.getMessage());
            return null;
        }
    }

    /**
     * 设置音频增强（AEC回声消除 / AGC自动增益）。
     * <p>
     * NS 保持关闭，依赖 VOICE_COMMUNICATION 的系统级 NS，避免双重抑制。
     */
    public void setupAudioEffects(int audioSessionId) {
        // Effects bound to an earlier session are released before new ones are attached to this
        // session ID. Any failure is logged and capture continues without effects.
        try {
            // 先释放已存在的音频效果
            releaseAudioEffects();

            // AEC 回声消除
            if (AcousticEchoCanceler.isAvailable()) {
                // create can return null even when isAvailable is true; echoCanceler then stays
                // null and nothing is enabled.
                echoCanceler = AcousticEchoCanceler.create(audioSessionId);
                if (echoCanceler != null) {
                    echoCanceler.setEnabled(true);
                    Log.d(TAG, "AEC已启用");
                }
            }

            // NS 噪声抑制：不启用
            Log.d(TAG, "NS保持关闭，依赖VOICE_COMMUNICATION系统级NS，避免双重抑制");

            // AGC 自动增益控制
            if (AutomaticGainControl.isAvailable()) {
                automaticGainControl = AutomaticGainControl.create(audioSessionId);
                if (automaticGainControl != null) {
                    automaticGainControl.setEnabled(true);
                    Log.d(TAG, "AGC已启用");
                } else {
                    Log.w(TAG, "AGC创建失败");
                }
            } else {
                Log.w(TAG, "设备不支持AGC");
            }

        } catch (Exception effectEx) {
            Log.e(TAG, "初始化音频增强失败: " + effectEx.getMessage());
        }
    }

    /**
     * 释放音频增强资源
     */
    public void releaseAudioEffects() {
        // Each field is set to null after release, so later calls do nothing; if the echo
        // canceller's release throws, the AGC release in the same block is skipped.
        try {
            if (echoCanceler != null) {
                echoCanceler.release();
                echoCanceler = null;
            }
            if (automaticGainControl != null) {
                automaticGainControl.release();
                automaticGainControl = null;
            }
        } catch (Exception effectEx) {
            Log.e(TAG, "释放音频增强资源失败: " + effectEx.getMessage());
        }
    }

    public void stopRecording() {
        // The flag is cleared and the thread joined for up to 1 s before the AudioRecord is
        // stopped and released, so the record is torn down only after the thread has had its
        // chance to finish.
        recording = false;
        if (recordThread != null) {
            try {
                recordThread.join(1000);
            } catch (InterruptedException recordEx) {
                Log.e(TAG, "停止音频录制线程失败: " + recordEx.getMessage());
            }
            recordThread = null;
        }
        // Also runs when capture never started: a null record is skipped, and effects are released
        // regardless.
        if (audioRecord != null) {
            try {
                audioRecord.stop();
            } catch (Exception ignored) {
            }
            try {
                audioRecord.release();
            } catch (Exception recordEx) {
                Log.e(TAG, "释放音频录制资源失败: " + recordEx.getMessage());
            }
            audioRecord = null;
        }
        releaseAudioEffects();
        Log.d(TAG, "音频录制已停止");
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Audio Playback (Server → Speaker)
    // ══════════════════════════════════════════════════════════════════════════

    public void startPlaybackThread() {
        // Does nothing while playing; otherwise any queue contents and saved frame from a previous
        // run are cleared, so playback starts empty.
        if (playing) return;
        lastFrame = null;
        jitterQueue.clear();
        playing = true;
        playbackThread = new Thread(new SpeakDoubleTask(this, 1),
                "SpeakDouble-AudioPlayback");
        playbackThread.start();
        Log.d(TAG, "音频播放线程已启动");
    }

    public void stopPlayback() {
        playing = false;
        if (playbackThread != null) {
            // interrupt wakes the thread if it is blocked, and join waits up to 1 s; if the
            // calling thread is interrupted during the join, its interrupt status is restored.
            playbackThread.interrupt();
            try {
                playbackThread.join(1000);
            } catch (InterruptedException playbackEx) {
                Log.e(TAG, "停止音频播放线程失败: " + playbackEx.getMessage());
                Thread.currentThread().interrupt();
            }
            playbackThread = null;
        }
        jitterQueue.clear();
        lastFrame = null;
        // The track is stopped and released only after the thread is handled; the next
        // writePlaybackFrame call builds a fresh one through startAudioTrack.
        if (audioTrack != null) {
            try {
                audioTrack.stop();
                audioTrack.release();
            } catch (Exception playbackEx) {
                Log.e(TAG, "释放音频播放资源失败: " + playbackEx.getMessage());
            }
            audioTrack = null;
        }
    }

    /**
     * 将一帧PCM写入AudioTrack；AudioTrack失效时重建后重写
     */
    public static void writePlaybackFrame(SpeakDoubleActivity activity, byte[] frame) {
        // Frames that are empty, one byte long or of odd length are dropped, since 16-bit samples
        // need byte pairs; for example, 639 bytes is rejected and 600 bytes is written as is.
        if (frame.length < 2 || (frame.length & 1) != 0) {
            return;
        }
        // Only exact 640-byte frames are kept in lastFrame, copied so that later changes to the
        // caller's array do not affect it.
        if (frame.length == FRAME_SIZE) {
            activity.lastFrame = new byte[FRAME_SIZE];
            System.arraycopy(frame, 0, activity.lastFrame, 0, FRAME_SIZE);
        }

        // 两次写入间隔超过120ms计为一次播放中断
        long nowMs = System.currentTimeMillis();
        long lastWriteMs = activity.lastPlaybackWriteMs;
        // A gap of more than 120 ms, the length of six 20 ms frames, counts as one interruption;
        // writes 150 ms apart add one, and writes 40 ms apart add none.
        if (lastWriteMs > 0 && nowMs - lastWriteMs > 120) {
            synchronized (activity.metricsLock) {
                activity.interruptCount++;
            }
        }
        activity.lastPlaybackWriteMs = nowMs;

        // The track is created on the first write. If creation fails, the frame is dropped, with
        // only startAudioTrack's own log.
        if (activity.audioTrack != null || activity.startAudioTrack()) {
            int written = activity.audioTrack.write(frame, 0, frame.length, AudioTrack.WRITE_BLOCKING);
            // On ERROR_DEAD_OBJECT the dead track is released and rebuilt, and
            // the same frame is written once more; if the rebuild fails, written stays negative
            // and is logged below.
            if (written == AudioTrack.ERROR_DEAD_OBJECT) {
                Log.w(TAG, "AudioTrack DEAD_OBJECT，尝试重建后重写");
                try {
                    activity.audioTrack.release();
                } catch (Exception ignored) {
                }
                activity.audioTrack = null;
                if (activity.startAudioTrack()) {
                    written = activity.audioTrack.write(frame, 0, frame.length, AudioTrack.WRITE_BLOCKING);
                }
            }
            if (written < 0) {
                Log.e(TAG, "音频数据写入失败，错误码: " + written);
            } else {
                if (written < frame.length) {
                    Log.w(TAG, "音频数据写入不完整: " + written + "/" + frame.length);
                }
                // Metrics are checked only after a successful write, and logAudioMetrics itself
                // returns until a 10 s window has passed.
                activity.logAudioMetrics(false);
            }
        }
    }

    public void enqueueFrame(int seq, @NonNull String streamId, @NonNull byte[] data) {
        // Empty payloads are ignored; anything else is trimmed or padded to exactly 640 bytes
        // before it is queued.
        if (data.length == 0) return;

        // 统一帧长为 640 字节（20ms）
        byte[] normalized = data;
        if (data.length != FRAME_SIZE) {
            normalized = new byte[FRAME_SIZE];
            int copyLen = Math.min(data.length, FRAME_SIZE);
            System.arraycopy(data, 0, normalized, 0, copyLen);

            // 不足部分用末尾采样值填充（避免补零造成爆破音）
            if (copyLen < FRAME_SIZE && copyLen >= 2) {
                // The last little-endian sample is rebuilt from the final byte pair and repeated
                // to the end of the frame. A 600-byte payload fills bytes 600 to 639 with 20
                // copies of its last sample, and payloads over 640 bytes are cut to 640.
                short s0 = (short) ((data[copyLen - 2] & 0xFF) | (data[copyLen - 1] << 8));
                for (int i = copyLen; i + 1 < FRAME_SIZE; i += 2) {
                    normalized[i] = (byte) (s0 & 0xFF);
                    normalized[i + 1] = (byte) ((s0 >> 8) & 0xFF);
                }
            }
        }

        // 轻量抖动缓冲控制：超过上限时丢弃最老帧
        while (jitterQueue.size() >= JITTER_MAX_FRAMES) {
            // Overflow removes the queue head until there is room, so at most 12 frames are held
            // after the offer; each removal counts toward both droppedFrames and the windowed
            // dropCount.
            jitterQueue.poll();
            droppedFrames++;
            synchronized (metricsLock) {
                dropCount++;
            }
            if (droppedFrames % 20 == 0) {
                Log.w(TAG, "jitterQueue过载，已丢弃最旧音频帧，queueSize=" + jitterQueue.size());
            }
        }

        // Each queued frame carries its stream ID, its sequence number and its nanosecond arrival
        // time.
        jitterQueue.offer(new SequenceKey(streamId, normalized, seq, System.nanoTime()));
    }

    public void onFrameReceived(@NonNull String streamId, long sendTimestamp, int seq) {
        final long nowMs = System.currentTimeMillis();
        synchronized (metricsLock) {
            // The first received frame opens a metric window if neither joinCall nor a send has
            // opened one already.
            if (metricWindowStartMs == 0) {
                metricWindowStartMs = nowMs;
            }
            receivedCount++;

            // Latency compares the sender's wall-clock timestamp with this device's clock. Zero or
            // negative timestamps are skipped, and samples outside 0 to 10 s are discarded.
            if (sendTimestamp > 0) {
                long latencyMs = nowMs - sendTimestamp;
                if (latencyMs >= 0 && latencyMs <= 10_000) {
                    latencySamples.add(latencyMs);
                }
            }

            // After seq 5 the map holds 6, so a following seq 9 adds 3 drops, for 6, 7 and 8. A
            // repeated or earlier seq adds nothing and resets the expectation to that seq plus
            // one. Empty stream IDs and negative seq are not tracked.
            if (!streamId.isEmpty() && seq >= 0) {
                Integer lastSeq = lastSequenceByStream.get(streamId);
                if (lastSeq != null && seq > lastSeq) {
                    dropCount += (seq - lastSeq);
                }
                lastSequenceByStream.put(streamId, seq + 1);
            }
        }
    }

    public void logAudioMetrics(boolean force) {
        final long nowMs = System.currentTimeMillis();
        long elapsed;
        long sent;
        long recv;
        long drop;
        long interrupts;
        ArrayList<Long> samplesCopy;

        // Values are copied and reset together under the lock, then sorted and formatted outside
        // it, so the audio threads do not wait on that work.
        synchronized (metricsLock) {
            if (metricWindowStartMs == 0) {
                return;
            }
            elapsed = nowMs - metricWindowStartMs;
            // Without force, a report is written at most once per 10 s window; leaveCall forces a
            // final one even for a short call.
            if (!force && elapsed < 10_000) {
                return;
            }

            sent = sentCount;
            recv = receivedCount;
            drop = dropCount;
            interrupts = interruptCount;
            samplesCopy = new ArrayList<>(latencySamples);

            metricWindowStartMs = nowMs;
            sentCount = 0;
            receivedCount = 0;
            dropCount = 0;
            interruptCount = 0;
            latencySamples.clear();
        }

        long windowMs = Math.max(1L, elapsed);
        // Three interruptions in a 12000 ms window give 3 / 0.2 = 15.00 per minute; the 0.0001
        // floor keeps the divisor from being zero.
        double interruptPerMin = interrupts / Math.max(0.0001, (windowMs / 60_000d));
        long observed = recv + drop;
        // Drop rate is drops divided by frames received plus dropped: 480 received and 20 dropped
        // gives 4.00%, and no observed frames gives 0.
        double dropRate = observed > 0 ? (drop * 100d / observed) : 0d;

        // -1 marks a window with no latency samples.
        long p50 = -1;
        long p95 = -1;
        long p99 = -1;
        if (!samplesCopy.isEmpty()) {
            Collections.sort(samplesCopy);
            p50 = percentile(50, samplesCopy);
            p95 = percentile(95, samplesCopy);
            p99 = percentile(99, samplesCopy);
        }

        StringBuilder sb = new StringBuilder();
        sb.append("AUDIO_METRIC")
                .append(" windowMs=").append(windowMs)
                .append(" sent=").append(sent)
                .append(" recv=").append(recv)
                .append(" drop=").append(drop)
                .append(" dropRatePct=").append(String.format(Locale.US, "%.2f", dropRate))
                .append(" interrupts=").append(interrupts)
                .append(" interruptPerMin=").append(String.format(Locale.US, "%.2f", interruptPerMin))
                .append(" latencyP50=").append(p50)
                .append(" latencyP95=").append(p95)
                .append(" latencyP99=").append(p99);
        Log.i(TAG, sb.toString());
    }

    public static long percentile(int p, @NonNull ArrayList<Long> sortedValues) {
        if (sortedValues.isEmpty()) {
            return -1;
        }
        // Nearest-rank percentile on an ascending list: rank is ceil(p% × n) and the index is rank
        // − 1, clamped to the list. With 20 values, p95 gives rank 19 and index 18; with 3 values,
        // p50 gives rank 2 and index 1.
        int rank = (int) Math.ceil((p / 100.0) * sortedValues.size());
        int idx = Math.max(0, Math.min(rank - 1, sortedValues.size() - 1));
        return sortedValues.get(idx);
    }

    /**
     * 查找蓝牙音频输出设备（TYPE_BLUETOOTH_SCO 或 TYPE_BLUETOOTH_A2DP，取第一个）
     */
    @Nullable
    public AudioDeviceInfo findBluetoothOutput() {
        // Returns the first SCO or A2DP output in the order the system lists devices, or null when
        // there is none or audioManager is null.
        if (audioManager == null) return null;
        AudioDeviceInfo[] outputDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        for (AudioDeviceInfo audioDeviceInfo : outputDevices) {
            int type = audioDeviceInfo.getType();
            if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                    || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                Log.d(TAG, "找到蓝牙音频输出设备: " + audioDeviceInfo.getProductName()
                        + ", 类型: " + audioDeviceTypeName(type));
                return audioDeviceInfo;
            }
        }
        Log.d(TAG, "未找到蓝牙音频输出设备");
        return null;
    }

    /**
     * 查找内置扬声器输出设备
     */
    @Nullable
    public AudioDeviceInfo findBuiltinSpeaker() {
        // Returns null when audioManager is null or no built-in speaker is listed; startAudioTrack
        // then leaves speaker routing to the system.
        if (audioManager == null) return null;
        AudioDeviceInfo[] outputDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        for (AudioDeviceInfo audioDeviceInfo : outputDevices) {
            if (audioDeviceInfo.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                Log.d(TAG, "找到内置扬声器设备: " + audioDeviceInfo.getProductName());
                return audioDeviceInfo;
            }
        }
        Log.d(TAG, "未找到内置扬声器设备");
        return null;
    }

    /**
     * 查找有线耳机输出设备
     * TYPE_WIRED_HEADPHONES=4, TYPE_WIRED_HEADSET=3
     */
    @Nullable
    public AudioDeviceInfo findWiredOutput() {
        // Headsets and headphones are treated the same way; the first one listed wins.
        if (audioManager == null) return null;
        AudioDeviceInfo[] outputDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        for (AudioDeviceInfo audioDeviceInfo : outputDevices) {
            int type = audioDeviceInfo.getType();
            if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                    || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES) {
                Log.d(TAG, "找到有线音频输出设备: " + audioDeviceInfo.getProductName()
                        + ", 类型: " + audioDeviceTypeName(type));
                return audioDeviceInfo;
            }
        }
        Log.d(TAG, "未找到有线音频输出设备");
        return null;
    }

    // ── 音频设备类型名称（用于日志） ──────────────────────────────────────────

    public static String audioDeviceTypeName(int type) {
        // Only the types this screen logs get names; any other type prints as UNKNOWN followed by
        // its number.
        switch (type) {
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                return "BUILTIN_SPEAKER";
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                return "BUILTIN_EARPIECE";
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                return "WIRED_HEADSET";
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                return "WIRED_HEADPHONES";
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                return "BLUETOOTH_SCO";
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                return "BLUETOOTH_A2DP";
            default:
                return "UNKNOWN(" + type + ")";
        }
    }

    // ── 播放用 AudioTrack 初始化 ──────────────────────────────────────────────

    public boolean startAudioTrack() {
        // Returns false without building a track if the minimum-buffer query fails; otherwise the
        // buffer is at least four frames, or 2560 bytes.
        int minBufSize = AudioTrack.getMinBufferSize(
                SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        if (minBufSize <= 0) {
            Log.e(TAG, "AudioTrack最小缓冲区获取失败: " + minBufSize);
            return false;
        }
        int bufSize = Math.max(minBufSize, FRAME_SIZE * 4);
        try {
            // The track is tagged as voice-communication speech, mono 16-bit PCM at 16000 Hz in
            // streaming mode, matching the 640-byte frames written to it.
            AudioTrack.Builder builder = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(SAMPLE_RATE)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build())
                    .setBufferSizeInBytes(bufSize)
                    .setTransferMode(AudioTrack.MODE_STREAM);

            // The Bluetooth lookup happens before build, while the wired and built-in speaker
            // lookups happen after build.
            AudioDeviceInfo preferredDevice = null;
            if (!speakerEnabled) {
                // 蓝牙模式：查找蓝牙输出设备
                preferredDevice = findBluetoothOutput();
            }

            audioTrack = builder.build();

            // 应用首选输出设备
            if (!speakerEnabled && preferredDevice != null) {
                // Routing order in Bluetooth mode: a Bluetooth output, then a wired headset or
                // headphones, then the system default; either successful lookup clears any pending
                // route retry.
                boolean success = audioTrack.setPreferredDevice(preferredDevice);
                Log.d(TAG, "设置首选音频输出设备: " + preferredDevice.getProductName()
                        + ", 成功=" + success);
                btRouteRetryPending = false;
            } else if (!speakerEnabled && preferredDevice == null) {
                // 蓝牙模式但找不到设备：尝试回退到有线耳机
                AudioDeviceInfo wiredDevice = findWiredOutput();
                if (wiredDevice != null) {
                    boolean success = audioTrack.setPreferredDevice(wiredDevice);
                    Log.d(TAG, "蓝牙设备未就绪，回退到有线耳机: "
                            + wiredDevice.getProductName() + ", 成功=" + success);
                    btRouteRetryPending = false;
                } else {
                    Log.w(TAG, "未找到蓝牙或有线音频输出设备，依赖系统自动路由。"
                            + " 当前MODE=" + audioManager.getMode()
                            + ", SCO=" + audioManager.isBluetoothScoOn()
                            + ", speakerphone=" + audioManager.isSpeakerphoneOn());
                    // SCO已连接但输出设备尚未出现时，延迟重试路由（只调度一次）
                    if (bluetoothManager != null && bluetoothManager.audioConnected && !btRouteRetryPending) {
                        // When SCO reports connected but no Bluetooth output is listed yet, a
                        // single retry is scheduled 800 ms later; btRouteRetryPending blocks
                        // further retries until a successful lookup or leaveCall clears it.
                        btRouteRetryPending = true;
                        Log.w(TAG, "蓝牙已配对但SCO尚未就绪，800ms后重试音频路由...");
                        new Handler(Looper.getMainLooper()).postDelayed(new SpeakDoubleActivityTask(this, 1), 800);
                    }
                }
            } else if (speakerEnabled) {
                // 扬声器模式：绑定首选设备到内置扬声器，防止路由到蓝牙
                AudioDeviceInfo builtinSpeaker = findBuiltinSpeaker();
                if (builtinSpeaker != null) {
                    // Pinning the track to the built-in speaker keeps speaker mode from following
                    // a connected Bluetooth device.
                    boolean success = audioTrack.setPreferredDevice(builtinSpeaker);
                    Log.d(TAG, "扬声器模式，设置首选音频输出设备: "
                            + builtinSpeaker.getProductName() + ", 成功=" + success);
                } else {
                    Log.d(TAG, "扬声器模式，未找到内置扬声器设备，由系统路由到扬声器");
                }
            }

            // State is checked after routing; on failure, stopPlayback releases the track just
            // built and clears playing, and the caller gets false.
            if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                Log.e(TAG, "AudioTrack初始化失败，state=" + audioTrack.getState());
                stopPlayback();
                return false;
            }
            audioTrack.play();
            Log.d(TAG, "AudioTrack初始化完成，缓冲区大小: " + bufSize + "字节");
            return true;
        } catch (Exception playbackEx) {
            Log.e(TAG, "AudioTrack创建失败: " + playbackEx.getMessage());
            stopPlayback();
            return false;
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Join / Leave
    // ══════════════════════════════════════════════════════════════════════════

    /**
     * 自动加入通话流程
     * <p>
     * 1. 如果WebSocket已连接 → 立即执行加入通话（joinCall）
     * 2. 否则 → 设置autoJoinPending标志并触发连接，等待连接成功后加入
     *
     * @param callSource 来源描述（用于日志）
     */
    public void autoJoinCall(String callSource) {
        // Needs roomId; without it, no state is touched.
        if (roomId == null || roomId.isEmpty()) {
            Log.w(TAG, "房间ID为空，无法自动加入通话，source=" + callSource);
            return;
        }

        // The pending flag and the mic are set before the connection check, so both hold whether
        // the join happens now or after the room socket connects.
        autoJoinPending = true;
        // 自动入通话默认开启麦克风
        if (!micEnabled) {
            micEnabled = true;
            Log.d(TAG, "自动入通话前默认开启麦克风，source=" + callSource);
        }

        // 如果WebSocket已连接，直接加入
        if (webSocketClient != null && webSocketClient.connected) {
            Log.d(TAG, "WebSocket已连接，立即自动加入通话，source=" + callSource);
            autoJoinPending = false;
            joinCall();
            return;
        }

        // WebSocket未连接，等待连接成功后自动加入
        Log.d(TAG, "等待WebSocket连接成功后自动加入通话，source=" + callSource);
        // On this path joinCall is not called here; autoJoinPending stays true, and the buttons
        // are redrawn with the mic shown as on.
        connectRoomWebSocket();
        refreshControlButtons();
    }

    /**
     * 连接房间WebSocket（独立通道，与全局userOnlineManager不同）
     */
    public void connectRoomWebSocket() {
        // The room client is created once from the device token and reused by later calls; each
        // call connects it with the current roomId and userId and a new SpeakRoomEventListener.
        if (webSocketClient == null) {
            String deviceToken = App.getInstance().getDeviceToken();
            // Without a device token, no client is created and nothing connects.
            if (deviceToken == null || deviceToken.isEmpty()) {
                Log.e(TAG, "无法获取deviceToken，无法连接房间WebSocket");
                return;
            }
            webSocketClient = new RoomWebSocketManager(deviceToken);
        }
        webSocketClient.connect(roomId, userId, new SpeakRoomEventListener(this));
    }

    /**
     * 加入通话
     */
    public void joinCall() {
        Log.d(TAG, "加入通话");

        // Both guards return with only a log: joinCall needs a room and a connected room socket,
        // which is why autoJoinCall may connect first.
        if (roomId == null || roomId.isEmpty()) {
            Log.w(TAG, "请等待房间自动加入完成");
            return;
        }

        if (webSocketClient == null || !webSocketClient.connected) {
            Log.w(TAG, "请先连接到房间");
            return;
        }

        // 入房通话默认自动打开麦克风
        if (!micEnabled) {
            micEnabled = true;
            Log.d(TAG, "入房通话默认自动开启麦克风");
        }

        // speakerEnabled 保持用户之前的设置，不强制覆盖

        if (bluetoothManager != null) {
            // SCO is started in both output modes; the speaker branch then turns the compatibility
            // flag on and forces speakerphone on.
            bluetoothManager.requestSco("intercom");
        }

        if (audioManager != null) {
            if (speakerEnabled) {
                // 扬声器模式：强制开启扬声器，不走蓝牙路由
                if (bluetoothManager != null) {
                    bluetoothManager.setSpeakerCompatMode("ensure_speaker_on", true);
                }
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.setSpeakerphoneOn(true);
                Log.d(TAG, "扬声器已开启，跳过蓝牙路由");
            } else {
                // 蓝牙模式：SCO连接/释放委托给 SystemBluetoothManager
                Log.d(TAG, "确保音频路由到蓝牙设备（委托SystemBluetoothManager管理SCO）...");

                try {
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    audioManager.setSpeakerphoneOn(false);
                    Log.d(TAG, "音频模式=MODE_IN_COMMUNICATION, 扬声器=OFF");

                    if (bluetoothManager != null) {
                        bluetoothManager.setSpeakerCompatMode("ensure_bluetooth", false);
                        bluetoothManager.gentleScoRestore();
                    } else {
                        Log.w(TAG, "SystemBluetoothManager 为空，跳过SCO管理");
                    }

                    // 锁定通话音量控制
                    setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

                    // Only in Bluetooth mode, a SpeakDoubleActivityTask with code 7 runs 500 ms
                    // later on the main thread.
                    new Handler(Looper.getMainLooper()).postDelayed(new SpeakDoubleActivityTask(this, 7), 500);

                } catch (Exception redirectEx) {
                    Log.e(TAG, "设置音频路由失败: " + redirectEx.getMessage(), redirectEx);
                }
            }
        }

        // 获取音频焦点
        if (audioManager != null && !audioFocusHeld) {
            try {
                // Focus is requested for the voice-call stream with full gain; a refused request
                // is only logged, and the call goes on without focus.
                int result = audioManager.requestAudioFocus(audioFocusListener,
                        AudioManager.STREAM_VOICE_CALL,
                        AudioManager.AUDIOFOCUS_GAIN);
                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    audioFocusHeld = true;
                    Log.d(TAG, "音频焦点获取成功 (STREAM_VOICE_CALL)");
                } else {
                    Log.w(TAG, "音频焦点获取失败: " + result);
                }
            } catch (Exception focusEx) {
                Log.e(TAG, "请求音频焦点异常: " + focusEx.getMessage());
            }
        }

        // Set before the delayed playback and mic tasks are posted, and before the
        // summary-recording check below, which requires it.
        inCall = true;

        // 获取WakeLock，确保CPU在通话期间保持唤醒
        if (wakeLock != null && !wakeLock.isHeld()) {
            // Guarded by isHeld, so a repeated joinCall does not acquire the lock twice.
            wakeLock.acquire();
            Log.d(TAG, "WakeLock已获取，通话期间CPU将保持唤醒");
        }

        // Starts a fresh metrics window for this call; clearing lastSequenceByStream means the
        // first frame from each stream counts no gap.
        synchronized (metricsLock) {
            metricWindowStartMs = System.currentTimeMillis();
            sentCount = 0;
            receivedCount = 0;
            dropCount = 0;
            interruptCount = 0;
            lastPlaybackWriteMs = 0;
            latencySamples.clear();
            lastSequenceByStream.clear();
        }

        // 延迟启动音频播放
        new Handler(Looper.getMainLooper()).postDelayed(new SpeakDoubleActivityTask(this, 2), 400);

        // 加入通话同时启动对讲总结录音
        if (!summaryRecording && audioRecorder != null && inCall && roomId != null && !roomId.isEmpty()
                && webSocketClient != null && webSocketClient.connected) {
            // The session recording drives RecorderHolder's MediaRecorder directly. It writes AAC
            // in MPEG-4 to a recording_<millis>.m4a file in the cache directory at 128000 bit/s
            // and 44100 Hz from the MIC source, separate from the 16 kHz AudioRecord capture.
            RecorderHolder recorder = audioRecorder;
            boolean started = false;
            // A holder that already reports recording is not restarted; the error is reported to
            // it, and the summary fields stay unchanged.
            if (!recorder.recording) {
                try {
                    String fileName = "recording_" + System.currentTimeMillis() + ".m4a";
                    recorder.outputFile = new File(((AppCompatActivity) recorder.context).getCacheDir(), fileName);
                    Log.i("AudioRecorder", "开始录音，文件路径: " + ((File) recorder.outputFile).getAbsolutePath());
                    // The setters run in the order source, format, encoder, then bitrate, rate and
                    // file, followed by prepare and start; MediaRecorder throws
                    // IllegalStateException for other orders, and the catch below reports it.
                    MediaRecorder mediaRecorder = new MediaRecorder();
                    recorder.mediaRecorder = mediaRecorder;
                    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                    mediaRecorder.setAudioEncodingBitRate(128000);
                    mediaRecorder.setAudioSamplingRate(44100);
                    mediaRecorder.setOutputFile(((File) recorder.outputFile).getAbsolutePath());
                    mediaRecorder.prepare();
                    mediaRecorder.start();
                    recorder.recording = true;
                    Log.i("AudioRecorder", "录音已启动");
                    String filePath = ((File) recorder.outputFile).getAbsolutePath();
                    // The listener notification, carrying the file path, is posted on the holder's
                    // handler only when a listener is set.
                    if (recorder.listener != null) {
                        ((Handler) recorder.handler).post(new CallbackTask(recorder, filePath));
                    }
                    started = true;
                } catch (Exception startEx) {
                    Log.e("AudioRecorder", "录音启动失败: " + startEx.getMessage(), startEx);
                    if (recorder.mediaRecorder != null) {
                        ((MediaRecorder) recorder.mediaRecorder).release();
                        recorder.mediaRecorder = null;
                    }
                    recorder.reportError("录音启动失败: " + startEx.getMessage());
                }
            } else {
                Log.w("AudioRecorder", "录音正在进行中，无法再次启动");
                recorder.reportError("录音正在进行中");
            }

            // summaryRecordingFile points at the new file only after start succeeds; recordStartMs
            // feeds the 3 s minimum in stopSummaryRecording.
            if (started) {
                summaryRecording = true;
                recordStartMs = System.currentTimeMillis();
                summaryRecordingFile = null;
                summaryRecordingFile = (File) audioRecorder.outputFile;
                Log.d(TAG, "对讲总结录音已开始: " + (summaryRecordingFile != null ? summaryRecordingFile.getAbsolutePath() : "unknown"));
            } else {
                Log.w(TAG, "对讲总结录音启动失败");
            }
        }

        // 麦克风已开启时延迟启动录音
        if (micEnabled) {
            // Capture starts 400 ms after joining through a SpeakDoubleActivityTask with code 3,
            // at the same delay as the playback task with code 2 posted above.
            new Handler(Looper.getMainLooper()).postDelayed(new SpeakDoubleActivityTask(this, 3), 400);
        }

        statusText.setText("通话中...");
        refreshControlButtons();
    }

    /**
     * 离开通话
     */
    public void leaveCall() {
        Log.d(TAG, "离开通话");

        // inCall is cleared first, so a later onPause stops any remaining threads and
        // refreshControlButtons shows the idle state.
        inCall = false;

        // 释放音频焦点
        releaseAudioFocus();

        // 释放WakeLock，允许CPU正常休眠
        releaseWakeLock();

        // 停止 SCO，并在扬声器兼容模式下恢复
        if (bluetoothManager != null) {
            bluetoothManager.stopSco();
            boolean compatMode;
            // The compatibility flag is read under the manager's own monitor and switched off only
            // if it was set.
            synchronized (bluetoothManager) {
                compatMode = bluetoothManager.speakerCompatMode;
            }
            if (compatMode) {
                bluetoothManager.setSpeakerCompatMode("leave_call", false);
            }
        }
        // The speaker choice is not kept across calls and resets to off here, while micEnabled
        // keeps its value.
        speakerEnabled = false;   // 恢复默认：蓝牙模式
        btRouteRetryPending = false;

        if (audioManager != null) {
            try {
                audioManager.setSpeakerphoneOn(false);
            } catch (Exception audioEx) {
                Log.e(TAG, "重置音频状态失败: " + audioEx.getMessage());
            }
        }

        // Stop recording and playback
        stopSummaryRecording("leave_call");
        // The session recording has already been stopped before capture and playback stop; a final
        // metrics report is then forced, so a call shorter than 10 s still logs.
        stopRecording();
        stopPlayback();
        logAudioMetrics(true);  // 退出通话前输出最终音频指标

        // Leaves over HTTP only when a room is known; roomApi is rebuilt from the device token if
        // missing, and without a token the HTTP leave is skipped.
        if (roomId != null && !roomId.isEmpty()) {
            Log.d(TAG, "调用服务器API离开房间: " + roomId);
            // 确保 roomApi 已初始化
            if (roomApi == null) {
                String deviceToken = App.getInstance().getDeviceToken();
                if (deviceToken != null && !deviceToken.isEmpty()) {
                    roomApi = new RoomHttpClient(deviceToken);
                }
            }
            if (roomApi != null) {
                roomApi.leaveRoom(roomId, new ChatServiceHelper());
            }
        }
        if (webSocketClient != null) {
            // The leave message is sent before disconnect, while the socket is still open.
            webSocketClient.sendLeaveMessage();
            webSocketClient.disconnect();
        }

        statusText.setText("通话已结束");
        refreshControlButtons();
    }

    public void refreshControlButtons() {
        // 加入通话按钮
        if (joinButton != null) {
            // Each button's first child must be a TextView. Its label follows the matching flag,
            // and the background switches between btn_stop and btn_blue_selector.
            if (inCall) {
                joinButton.setBackgroundResource(R.drawable.btn_stop);
                TextView tv = (TextView) joinButton.getChildAt(0);
                if (tv != null) tv.setText("挂断");
            } else {
                joinButton.setBackgroundResource(R.drawable.btn_blue_selector);
                TextView tv = (TextView) joinButton.getChildAt(0);
                if (tv != null) tv.setText("加入通话");
            }
        }

        // 麦克风按钮（开启/关闭）
        if (micButton != null) {
            if (micEnabled) {
                micButton.setBackgroundResource(R.drawable.btn_stop);
                TextView tv = (TextView) micButton.getChildAt(0);
                if (tv != null) tv.setText("麦克风: 开启");
            } else {
                micButton.setBackgroundResource(R.drawable.btn_blue_selector);
                TextView tv = (TextView) micButton.getChildAt(0);
                if (tv != null) tv.setText("麦克风: 关闭");
            }
        }

        // 扬声器按钮（开启/关闭）
        if (speakerButton != null) {
            if (speakerEnabled) {
                speakerButton.setBackgroundResource(R.drawable.btn_stop);
                TextView tv = (TextView) speakerButton.getChildAt(0);
                if (tv != null) tv.setText("扬声器: 开启");
            } else {
                speakerButton.setBackgroundResource(R.drawable.btn_blue_selector);
                TextView tv = (TextView) speakerButton.getChildAt(0);
                if (tv != null) tv.setText("扬声器: 关闭");
            }
        }

        // AI总结按钮：总结中，或通话结束后有录音文件时显示
        if (summaryButton != null) {
            // The summary button shows while summarizing, or after a call when the recording file
            // still exists, and can be clicked only in the second case; during a call with a saved
            // file it is hidden.
            boolean hasFile = summaryRecordingFile != null && summaryRecordingFile.exists();
            boolean visible = summarizing || (!inCall && hasFile);
            summaryButton.setVisibility(visible ? View.VISIBLE : View.GONE);

            if (summarizing) {
                summaryButton.setEnabled(false);
                summaryButton.setBackgroundResource(R.drawable.btn_stop);
                if (summaryText != null) summaryText.setText("正在AI总结中...");
                if (summaryProgress != null) summaryProgress.setVisibility(View.VISIBLE);
            } else {
                summaryButton.setEnabled(hasFile && !inCall);
                summaryButton.setBackgroundResource(R.drawable.btn_blue_selector);
                if (summaryText != null) summaryText.setText("AI总结");
                if (summaryProgress != null) summaryProgress.setVisibility(View.GONE);
            }
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Summary Recording Upload & Task Submit
    // ══════════════════════════════════════════════════════════════════════════

    public void stopSummaryRecording(@NonNull String trigger) {
        // Returns quietly unless joinCall started a session recording; both the on_destroy and
        // leave_call triggers arrive here.
        if (!summaryRecording) {
            return;
        }
        if (audioRecorder == null) {
            return;
        }

        RecorderHolder recorder = audioRecorder;
        boolean ok;
        // Stops and releases the MediaRecorder, clears the holder's recorder and recording flag,
        // and posts the file path and size to the listener when one is set.
        if (recorder.recording && recorder.mediaRecorder != null) {
            try {
                Log.i("AudioRecorder", "停止录音");
                ((MediaRecorder) recorder.mediaRecorder).stop();
                ((MediaRecorder) recorder.mediaRecorder).release();
                recorder.mediaRecorder = null;
                recorder.recording = false;
                long length = ((File) recorder.outputFile).length();
                Log.i("AudioRecorder", "录音已停止，文件大小: " + length + " 字节");
                String filePath = ((File) recorder.outputFile).getAbsolutePath();
                if (recorder.listener != null) {
                    ((Handler) recorder.handler).post(new CallbackTask(recorder, filePath, length));
                }
                ok = true;
            } catch (Exception stopEx) {
                Log.e("AudioRecorder", "录音停止失败: " + stopEx.getMessage(), stopEx);
                if (recorder.mediaRecorder != null) {
                    ((MediaRecorder) recorder.mediaRecorder).release();
                    recorder.mediaRecorder = null;
                }
                recorder.recording = false;
                recorder.reportError("录音停止失败: " + stopEx.getMessage());
                ok = false;
            }
        } else {
            Log.w("AudioRecorder", "没有正在进行的录音，无法停止");
            recorder.reportError("没有正在进行的录音");
            ok = false;
        }

        // Cleared whatever the outcome, so a failed stop is not attempted again; every exit below
        // posts a SpeakDoubleActivityTask with code 8 on the main thread.
        summaryRecording = false;
        if (!ok) {
            Log.w(TAG, "对讲总结录音停止失败，触发来源: " + trigger);
            mainHandler.post(new SpeakDoubleActivityTask(this, 8));
            return;
        }

        long elapsed = Math.max(0, System.currentTimeMillis() - recordStartMs);
        // Uses the holder's file first and falls back to the file saved when recording started.
        File file = (File) audioRecorder.outputFile;
        if (file == null) {
            file = summaryRecordingFile;
        }
        if (file == null || !file.exists()) {
            Log.w(TAG, "对讲总结录音文件不存在，触发来源: " + trigger);
            summaryRecordingFile = null;
            mainHandler.post(new SpeakDoubleActivityTask(this, 8));
            return;
        }

        long fileSize = file.length();
        // Sessions under 3 s or files under 10 KiB (10240 bytes) are not kept: 2.5 s is dropped,
        // and 5 s with 8000 bytes is dropped as well. Clearing summaryRecordingFile makes
        // refreshControlButtons hide the summary button.
        if (elapsed < 3000 || fileSize < 10 * 1024) {
            Log.i(TAG, "对讲会话过短，跳过AI总结。duration=" + elapsed + ", fileSize=" + fileSize);
            summaryRecordingFile = null;
            mainHandler.post(new SpeakDoubleActivityTask(this, 8));
            return;
        }

        // A kept file stays in summaryRecordingFile, so the summary button can offer it after the
        // call.
        summaryRecordingFile = file;
        mainHandler.post(new SpeakDoubleActivityTask(this, 8));
    }

    public void uploadRecording(File file, int retryCount) {
        // The upload result goes to a TaggedHolder with code 7, which is given this activity, the
        // retry count and the file.
        if (fileUploader == null) {
            onSummaryFailed("文件上传器未初始化");
            return;
        }
        fileUploader.uploadFile(file, new TaggedHolder(this, retryCount, file, 7));
    }

    /**
     * 从服务器响应的 data.taskId 中取出任务ID，失败时返回空字符串
     */
    public static String parseTaskId(SpeakDoubleActivity activity, String response) {
        // Returns an empty string when the response is not valid JSON or has no data object or no
        // taskId; {"data":{"taskId":"t1"}} yields t1.
        String taskId = "";
        try {
            JSONObject data = new JSONObject(response).optJSONObject("data");
            if (data != null) {
                taskId = data.optString("taskId", "");
            }
        } catch (Exception parseEx) {
            Log.e(TAG, "解析响应taskId失败: " + parseEx.getMessage());
        }
        return taskId;
    }

    public static void submitSummaryTask(SpeakDoubleActivity activity,
                                         @NonNull String fileUrl,
                                         @NonNull String fileName,
                                         @NonNull String taskId,
                                         int retryCount) {
        TranscribeSubmitter submitter = activity.taskSubmitter;
        if (submitter == null) {
            activity.onSummaryFailed("任务提交器未初始化");
            return;
        }
        // The file URL goes both to the RequestCallback, together with the upload's task id (its
        // fallback), the retry count and the file name, and to submit itself; the callback's
        // retry passes them back in this order, as BleAudioFragment.submitTranscribeTask does.
        submitter.submit(new app.speech.RequestCallback(activity, taskId, retryCount, fileUrl, fileName, 2), fileUrl);
    }

    public void onSummaryFailed(@NonNull String reason) {
        // Clears summarizing and posts the same code-8 SpeakDoubleActivityTask that every
        // stopSummaryRecording exit posts.
        summarizing = false;
        Log.e(TAG, "对讲AI总结失败: " + reason);
        mainHandler.post(new SpeakDoubleActivityTask(this, 8));
    }

    // ══════════════════════════════════════════════════════════════════════════
    // WebSocket Audio Transmission
    // ══════════════════════════════════════════════════════════════════════════

    /**
     * 发送一帧音频数据到房间WebSocket；未连接时直接忽略
     */
    public static void sendAudioFrame(SpeakDoubleActivity activity, byte[] frame) {
        RoomWebSocketManager client = activity.webSocketClient;
        // Frames are discarded without being counted whenever the room socket is missing or
        // disconnected.
        if (client == null || !client.connected) {
            return;
        }

        try {
            long now = System.currentTimeMillis();
            // Exactly FRAME_SIZE bytes are encoded; 640 bytes become 856 Base64 characters, and
            // NO_WRAP keeps them on one line inside the JSON.
            String encodedData = Base64.encodeToString(frame, 0, FRAME_SIZE, Base64.NO_WRAP);

            // 构建音频数据消息
            JSONObject audioMessage = new JSONObject();
            audioMessage.put("type", "audio_data");
            audioMessage.put("roomId", activity.roomId);
            audioMessage.put("fromUserId", activity.userId);
            audioMessage.put("audioData", encodedData);
            audioMessage.put("codec", "PCM");
            audioMessage.put("sampleRate", SAMPLE_RATE);
            audioMessage.put("channels", 1);
            // frameSize carries the duration in milliseconds (20), not the 640-byte length.
            audioMessage.put("frameSize", FRAME_MS);
            audioMessage.put("timestamp", now);

            audioMessage.put("seq", activity.sequenceNumber);
            // The sequence wraps from Integer.MAX_VALUE to 0 instead of overflowing to a negative
            // value, matching onFrameReceived, which ignores negative seq.
            activity.sequenceNumber = (activity.sequenceNumber == Integer.MAX_VALUE) ? 0 : (activity.sequenceNumber + 1);

            // 使用房间WebSocket发送原始消息
            activity.webSocketClient.sendRawMessage(audioMessage.toString());

            // A frame counts as sent only after sendRawMessage returns without throwing; the first
            // send also opens the metric window.
            synchronized (activity.metricsLock) {
                if (activity.metricWindowStartMs == 0) {
                    activity.metricWindowStartMs = System.currentTimeMillis();
                }
                activity.sentCount++;
            }

            activity.frameCount++;
            // 采样日志（每100个音频数据块输出一次），避免日志过多
            if (activity.frameCount % 100 == 0) {
                Log.d(TAG, "音频数据发送采样: length=" + FRAME_SIZE
                        + " bytes, frameMs=" + FRAME_MS);
            }

        } catch (Exception frameEx) {
            Log.e(TAG, "发送音频数据失败: " + frameEx.getMessage());
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Bluetooth Status
    // ══════════════════════════════════════════════════════════════════════════

    public boolean btRouteRetryPending = false; // 音频路由重试已调度，避免重复

    /**
     * 刷新蓝牙/音频状态显示；蓝牙已启用但未连接时800ms后重试刷新
     */
    public void refreshBluetoothStatus() {
        // Three outcomes: a connected SCO device shows its name in green; Bluetooth that is
        // available but not connected shows a waiting message and schedules a refresh; unavailable
        // Bluetooth shows a disabled message and stops retries.
        if (bluetoothManager == null) return;

        boolean connected = bluetoothManager.audioConnected;
        BluetoothDevice device = bluetoothManager.connectedDevice;

        if (connected && device != null) {
            String deviceName = device.getName();
            // A device without a name is shown with a generic Bluetooth label.
            if (deviceName == null || deviceName.isEmpty()) deviceName = "蓝牙设备";
            audioStatusText.setText("音频已连接: " + deviceName);
            audioStatusText.setTextColor(getColor(R.color.cgreen));
        } else if (bluetoothManager.adapterEnabled) {
            // 蓝牙未连接：刷新系统真实状态
            bluetoothManager.refreshConnectionState();

            // 重新检查蓝牙连接状态
            connected = bluetoothManager.audioConnected;
            // State is read again after refreshConnectionState, so a connection the manager had
            // missed is shown at once and ends the retry cycle.
            device = bluetoothManager.connectedDevice;
            if (connected && device != null) {
                String deviceName = device.getName();
                if (deviceName == null || deviceName.isEmpty()) deviceName = "蓝牙设备";
                audioStatusText.setText("音频已连接: " + deviceName);
                audioStatusText.setTextColor(getColor(R.color.cgreen));
                btRetryScheduled = false;
                return;
            }

            // 仍未连接
            audioStatusText.setText("蓝牙已启用，等待连接");
            audioStatusText.setTextColor(getColor(R.color.color_police));
            // 定期重试（btRetryScheduled 防止重复调度）
            if (!btRetryScheduled && bluetoothManager != null && bluetoothManager.adapterEnabled) {
                // At most one 800 ms refresh is pending at a time; the flag is cleared again when
                // a device connects or Bluetooth becomes unavailable.
                btRetryScheduled = true;
                mainHandler.postDelayed(new SpeakDoubleActivityTask(this, 0), 800);
            }
        } else {
            audioStatusText.setText("蓝牙未启用");
            audioStatusText.setTextColor(getColor(R.color.color_orange_station));
            btRetryScheduled = false; // 蓝牙关闭，停止重试
        }
    }

}
