/*
 * Runs a two-tab dialogue translation screen. The left tab keeps a foreground recognition service
 * running; the right tab stops that service and shows stored translation history, filtered by
 * device kind. Text passed to enqueueSpeech is cleaned, tagged with a language guessed from its
 * script, and queued; drainSpeechQueue hands one item at a time to the shared TTS session while
 * audio focus is held. While speech is pending the service is told to mute input, and stopSpeaking
 * clears the queue, gives up focus and unmutes. onCreate must run first because it creates the
 * queue, stores, adapter and views that the other methods use.
 */
package com.pelverex.ai;

import androidx.appcompat.app.BaseActivity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.TranslationHistoryAdapter;
import app.dispatch2.MultiCallback;
import app.receiver.DispatchingReceiver;
import com.pelverex.ai.model.TranslationHistoryItem;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.BluetoothScoManager;
import com.pelverex.ai.service.DialogueTranslationForegroundService;
import com.pelverex.ai.service.RoomWebSocketManager;
import com.pelverex.ai.service.TtsDeviceSession;
import com.pelverex.ai.service.TranslationHistoryStore;
import com.pelverex.ai.service.VocabularyStore;
import com.pelverex.ai.util.AppUtils;
import com.pelverex.ai.view.SwipeActionLayout;
import speech.locale.VoiceLocaleTable;
import compat.ColorResolver;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 对话翻译 Activity
 */
public class DialogueTranslationActivity extends BaseActivity {
    public static final int INIT_VALUE = 0;
    public static final int INIT_MARKER = 0;
    /**
     * Tab index 0 is the recognition tab (left panel), as switchTab shows.
     */
    public static final int DEFAULT_TAB = 0;
    /**
     * Log tag used for every log line and error report in this class.
     */
    private static final String identifier = "DialogueTranslationActivity";

    public TextView statusView;// 状态标签
    public TranslationHistoryStore historyStore;
    public VocabularyStore vocabularyStore;
    /**
     * Equipment kind cached in onCreate. refreshHistory filters by it, and kind 9 also shows the
     * status label, loads vocabulary keywords and attaches the vocabulary listener.
     */
    public int deviceKind;
    public TranslationHistoryAdapter historyAdapter;
    public TextView leftTab;
    public TextView rightTab;
    public View leftPanel;
    public View rightPanel;
    public RecyclerView historyList;
    public TextView emptyView;
    public GestureDetector gestureDetector;
    /**
     * Only reset here, in onDestroy. When true, switchTab and onResume re-request audio focus if
     * the service is running.
     */
    public boolean resumeRequested = false;
    /**
     * Registered in onResume and unregistered in onPause, so it is non-null only while the
     * activity is in the foreground.
     */
    public NetworkStateCallback networkCallback;
    /**
     * Selects the text and colour in updateStatus. The suffix is appended to whichever text is
     * chosen.
     */
    public String statusKey = "";
    public String statusSuffix = "";
    public DispatchingReceiver receiver;
    /**
     * 0 means the recognition tab and any other value the history tab. onResume only starts the
     * service when this is 0.
     */
    public int currentTab = 0;
    public RoomWebSocketManager roomManager;
    public TtsDeviceSession ttsSession;
    public String userId;

    public TextView sourceTextView;
    public TextView targetTextView;
    public TextView resultTextView;
    public AudioManager audioManager;
    /**
     * Codes as listed in VoiceLocaleTable. onCreate makes sure the two differ, and the picker
     * refuses to make them equal.
     */
    public String sourceLanguage = "cn";
    public String targetLanguage = "en";
    public TextView sourceLanguageView;
    public TextView targetLanguageView;
    public TextView swapButton;
    /**
     * Deleted and cleared by stopPlayback together with replyPlayer.
     */
    public File tempFile;
    /**
     * Set once in onCreate from the TTS session's initialized flag. When it is false,
     * enqueueSpeech drops text and drainSpeechQueue does nothing.
     */
    public boolean ttsReady = false;
    /** Set while the translation service reports itself started. */
    public boolean translating = false;
    /**
     * While true, drainSpeechQueue returns at once, so only one item is handed to TTS at a time.
     */
    public boolean speaking  = false;
    /**
     * Last mute state sent to the service. setInputMuted compares against it to skip repeated
     * identical requests.
     */
    public boolean inputMuted = false; 
    /**
     * Created in onCreate and holds items in arrival order. drainSpeechQueue reads the head with
     * peek.
     */
    public LinkedBlockingQueue<SpeechItem> pendingQueue;
    public MediaPlayer replyPlayer;

    public boolean audioFocusGranted = false; // 跟踪音频焦点状态，避免重复请求/放弃
    public final AudioFocusChangeListener focusListener = new AudioFocusChangeListener(this, 0);

    /**
     * Asks for transient focus on the voice-call stream and records the result in
     * audioFocusGranted, so a refused request also clears the flag. Returns false and leaves the
     * flag alone when audioManager is not yet assigned.
     */
    public final boolean requestAudioFocus() {
        if (audioManager == null) return false;
        int r = audioManager.requestAudioFocus(focusListener,
                android.media.AudioManager.STREAM_VOICE_CALL,
                android.media.AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        if (r == android.media.AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            audioFocusGranted = true; // 标记已获取焦点
            return true;
        }
        audioFocusGranted = false;
        return false;
    }

    /**
     * Released by stopSpeaking and onDestroy. It is separate from replyPlayer, which stopPlayback
     * handles.
     */
    public MediaPlayer player;

    public BluetoothScoManager bluetoothManager;

    /**
     * Every touch goes to the gesture detector first and is then dispatched normally. The
     * detector's result is ignored, so swipe detection never consumes events meant for child
     * views.
     */
    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        if (gestureDetector != null) gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Rebuilds the adapter list from the store. With deviceKind above 0, only items of that kind
     * are kept; for kind 9, items with kind 0 or below are also taken in, marked through
     * setDeviceKindNine, and the whole list is saved once. For example, stored kinds [9, 0, 8]
     * with deviceKind 9 show the first two items and trigger one save.
     */
    public final void refreshHistory() {
        if (historyAdapter == null || historyStore == null) return;
        int filterKind = deviceKind;
        java.util.List<com.pelverex.ai.model.TranslationHistoryItem> filtered;
        // The load, the relabelling and the unsynchronized save all happen under one lock on the
        // store, so another writer that locks it cannot interleave.
        synchronized (historyStore) {
            java.util.List<com.pelverex.ai.model.TranslationHistoryItem> all = historyStore.loadHistory();
            if (filterKind > 0) {
                filtered = new java.util.ArrayList<>();
                boolean needSave = false;
                for (com.pelverex.ai.model.TranslationHistoryItem item : all) {
                    if (item.getDeviceKind() == filterKind) filtered.add(item);
                    else if (item.getDeviceKind() <= 0 && filterKind == 9) { item.setDeviceKindNine(); filtered.add(item); needSave = true; }
                }
                if (needSave) historyStore.saveHistory(all);
            } else filtered = all;
        }
        java.util.Set<String> kw = null;
        // Vocabulary is only gathered for kind 9. The cache is loaded on first use and copied into
        // a new set under the store's lock, so the adapter does not share the store's collection.
        if (vocabularyStore != null && deviceKind == 9) {
            synchronized (vocabularyStore) {
                if (!vocabularyStore.cacheReady) vocabularyStore.loadItems();
                kw = new java.util.HashSet<>(vocabularyStore.normalizedWords);
            }
        }
        // Other kinds get an empty set, so the adapter never receives null keywords.
        if (kw == null) kw = Collections.emptySet();
        historyAdapter.keywords = kw;
        historyAdapter.items.clear();
        historyAdapter.items.addAll(filtered);
        historyAdapter.notifyDataSetChanged();
        // The empty placeholder follows the filtered list, not the full history.
        if (emptyView != null) emptyView.setVisibility(filtered.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Does nothing unless TTS is ready, nothing is speaking and the queue has items. Without focus
     * it asks for it; if refused, it schedules itself again on a new Handler every 100 ms until
     * focus is granted or a guard stops it.
     */
    public final void drainSpeechQueue() {
        if (!ttsReady || speaking || pendingQueue.isEmpty()) return;

        if (!audioFocusGranted) {
            if (!requestAudioFocus()) {
                new Handler().postDelayed(() -> drainSpeechQueue(), 100);
                return;
            }
        }

        try {
            SpeechItem item = pendingQueue.peek();
            // A null or whitespace-only head is not spoken. speaking is cleared, input is unmuted
            // if the queue is empty, and the drain is tried again.
            if (item == null || item.text.trim().isEmpty()) {
                speaking = false;
                if (pendingQueue.isEmpty()) setInputMuted(false);
                drainSpeechQueue();
                return;
            }

            String text = item.text;
            // Set before speak is called, so an enqueue arriving meanwhile waits instead of
            // starting a second item.
            speaking = true;

            String detectedLang = item.language;

            // Uses the language guessed when the item was queued, not targetLanguage.
            ttsSession.speak(text, detectedLang, new MultiCallback(this, false, text, 24));
        } catch (Exception e) {
            // On any exception the head item is dropped, the flag is cleared and the drain is
            // tried again.
            com.baidu.mapapi.map.f_2.t(e, new StringBuilder("播放语音时出错: "), identifier);
            pendingQueue.poll();
            speaking = false;
            if (pendingQueue.isEmpty()) setInputMuted(false);
            drainSpeechQueue();
        }
    }

    /**
     * Entry point for text to be spoken. SCO pre-warm for the dialogue_translation tag runs before
     * any checks on the text, so it happens even when the text is then dropped as too short.
     */
    public static void enqueueSpeech(DialogueTranslationActivity activity, String text) {
        if (!activity.ttsReady || text == null || text.trim().isEmpty()) return;
        if (activity.bluetoothManager != null) activity.bluetoothManager.preheatSco("dialogue_translation");
        try {
            // Keeps letters, marks, digits, space separators and punctuation, removes everything
            // else (symbols, control characters), then collapses runs of whitespace. For example,
            // "Hi!\n© there" becomes "Hi! there".
            String cleaned = text.replaceAll("[^\\p{L}\\p{M}\\p{N}\\p{Zs}\\p{P}]", "").replaceAll("\\s+", " ").trim();
            // Text of one character or less after cleaning is dropped, so a lone letter or
            // punctuation mark is never spoken.
            if (cleaned.isEmpty() || cleaned.length() <= 1) return;
            String detectedLang = detectLanguage(cleaned, activity.targetLanguage);
            // Input is muted before the item is queued. stopSpeaking or the blank-item path in
            // drainSpeechQueue unmutes it.
            activity.setInputMuted(true);
            activity.pendingQueue.offer(new SpeechItem(cleaned, detectedLang));
            Log.d(identifier, "添加到语音队列: " + cleaned);
            // Draining only starts when idle; while an item is playing, new ones wait in the
            // queue.
            if (!activity.speaking) activity.drainSpeechQueue();
        } catch (Exception e) {
            com.baidu.mapapi.map.f_2.t(e, new StringBuilder("添加到语音队列时出错: "), identifier);
        }
    }

    /**
     * Guesses the language by script, testing Thai, Hangul, kana, Cyrillic and CJK ideographs in
     * that order; the first script found anywhere in the text wins. Kana is tested before
     * ideographs, so mixed kanji and kana gives ja while ideograph-only text gives cn. Anything
     * else falls back to targetLanguage: "Hello" with target en gives en, and "你好" gives cn.
     */
    public static String detectLanguage(String text, String targetLanguage) {
        if (text == null || text.isEmpty()) return targetLanguage;
        if (text.matches(".*[\\u0E00-\\u0E7F].*")) return "th";    
        if (text.matches(".*[\\uAC00-\\uD7AF\\u1100-\\u11FF\\u3130-\\u318F].*")) return "ko"; 
        if (text.matches(".*[\\u3040-\\u30FF].*")) return "ja";    
        if (text.matches(".*[\\u0400-\\u04FF].*")) return "ru";    
        if (text.matches(".*[\\u4E00-\\u9FFF].*")) return "cn";   
        return targetLanguage;
    }

    /**
     * Cancels the SCO pre-warm only if a reply player or temp file existed. Stop and release are
     * wrapped separately, so a failed stop still lets release run.
     */
    public final void stopPlayback() {
        boolean hadPlayback = (replyPlayer != null || tempFile != null);
        if (replyPlayer != null) {
            try { replyPlayer.stop(); } catch (Exception ignored) {}
            try { replyPlayer.release(); } catch (Exception ignored) {}
            replyPlayer = null;
        }
        if (tempFile != null) { tempFile.delete(); tempFile = null; }
        if (hadPlayback && bluetoothManager != null) bluetoothManager.cancelScoPreheat();
    }

    /**
     * Keys other than connecting, listening and active, including the initial empty string, leave
     * the label unchanged. statusView must already be set.
     */
    public final void updateStatus() {
        switch (statusKey) {
            case "connecting":
                statusView.setText("● 正在连接…" + statusSuffix);
                statusView.setTextColor(ColorResolver.getColor(this, R.color.score_fair_text));
                break;
            case "listening":
                statusView.setText("● 待机 · 等待说话" + statusSuffix);
                statusView.setTextColor(ColorResolver.getColor(this, R.color.word_saved_text));
                break;
            case "active":
                statusView.setText("● 正在识别…" + statusSuffix);
                statusView.setTextColor(ColorResolver.getColor(this, R.color.brand_accent));
                break;
        }
    }

    /**
     * Searches the first 87 entries of the code table and returns the name at the same index,
     * treating names and codes as parallel arrays. An unknown or null code is returned as is, so
     * the label shows the raw code.
     */
    public static String localeDisplayName(String code) {
        String[] names = VoiceLocaleTable.getNames();
        String[] codes = VoiceLocaleTable.getCodes();
        int idx = -1;
        if (code != null) for (int i = 0; i < 87; i++) if (code.equals(codes[i])) { idx = i; break; }
        return idx >= 0 ? names[idx] : code;
    }

    public final void updateLanguageLabels() {
        if (sourceLanguageView != null) sourceLanguageView.setText(localeDisplayName(sourceLanguage));
        if (targetLanguageView != null) targetLanguageView.setText(localeDisplayName(targetLanguage));
    }

    /**
     * Tab 0 shows recognition and any other value shows history. Any open swipe row is closed
     * first so it does not stay open across panels.
     */
    public final void switchTab(int tab, boolean animate) {
        currentTab = tab;
        // 切 tab 前关闭任何 open 的滑动面板
        SwipeActionLayout openLayout = SwipeActionLayout.activeLayout;
        if (openLayout != null) openLayout.close();
        boolean isLeft = (tab == 0);
        leftPanel.setVisibility(isLeft ? View.VISIBLE : View.GONE);
        rightPanel.setVisibility(isLeft ? View.GONE : View.VISIBLE);
        // The selected tab gets the first colour, bold text and the first background; the other
        // tab gets the second set.
        int colorHighActive = ColorResolver.getColor(this, R.color.brand_accent);
        int colorActive = ColorResolver.getColor(this, R.color.tab_active_text);

        leftTab.setTextColor(isLeft ? colorHighActive : colorActive);
        rightTab.setTextColor(isLeft ? colorActive : colorHighActive);
        leftTab.setTypeface(null, isLeft ? Typeface.BOLD : Typeface.NORMAL);
        rightTab.setTypeface(null, isLeft ? Typeface.NORMAL : Typeface.BOLD);
        leftTab.setBackgroundResource(isLeft ? R.drawable.bg_dialogue_tab_selected : R.drawable.bg_dialogue_tab_unselected);
        rightTab.setBackgroundResource(isLeft ? R.drawable.bg_dialogue_tab_unselected : R.drawable.bg_dialogue_tab_selected);
        if (isLeft) {
            // 恢复识别：停止播放并重新启动识别服务
            stopPlayback();
            // Starts the service only if it is not running, with no network check, so repeated
            // switches do not start it twice.
            if (!DialogueTranslationForegroundService.running) {
                DialogueTranslationForegroundService.start(this, sourceLanguage, targetLanguage);
            }
            // 切回识别时确保音频焦点在位
            if (resumeRequested && DialogueTranslationForegroundService.running) {
                requestAudioFocus();
            }
        } else {
            // 暂停识别：停止服务 + 停止 TTS，清空待播列表
            stopSpeaking();
            // Stopping uses the same start path with the STOP action, because the service takes
            // its commands as intent actions.
            Intent stopIntent = new Intent(this, DialogueTranslationForegroundService.class);
            stopIntent.setAction("com.pelverex.ai.action.dt.STOP");
            DialogueTranslationForegroundService.startForegroundCompat(this, stopIntent);
            // History is reloaded on every switch to this tab, so entries added during recognition
            // appear.
            refreshHistory();
        }
        // Fades the newly shown panel in over 150 ms.
        if (animate) {
            View v = isLeft ? leftPanel : rightPanel;
            v.setAlpha(0f);
            v.animate().alpha(1f).setDuration(150).start();
        }
    }

    /**
     * Sets up state in a fixed order: languages from the intent, then title, views and stores,
     * history, the event receiver, the service, the room connection, language controls, the speech
     * queue and TTS state, and finally tab 0 without animation.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialogue_translation);
        AppUtils.registerNetworkCallback(this);

        Intent intent = getIntent();
        if (intent != null) {
            String src = intent.getStringExtra("source_language");
            String tgt = intent.getStringExtra("target_language");
            // Missing or empty extras keep the defaults cn and en.
            if (src != null && !src.isEmpty()) sourceLanguage = src;
            if (tgt != null && !tgt.isEmpty()) targetLanguage = tgt;

            // 落在 specialCodes 中的语言代码回退为默认语言
            if (sourceLanguage != null && VoiceLocaleTable.specialCodes.contains(sourceLanguage)) sourceLanguage = "cn";
            if (targetLanguage != null && VoiceLocaleTable.specialCodes.contains(targetLanguage)) targetLanguage = "en";
            // If both sides end up equal, the target becomes en, or cn when the source is cn. For
            // example, en/en becomes en/cn and cn/cn becomes cn/en.
            if (targetLanguage.equals(sourceLanguage)) targetLanguage = "cn".equals(sourceLanguage) ? "en" : "cn";
        }

        // 缓存设备型号，用于历史记录按设备过滤
        deviceKind = App.getInstance().getEquipmentKind();

        TextView tv = findViewById(R.id.dt_header_text);
        if (tv != null) {
            // Kinds 8, 9, and 1 or 2 pick a device title; any other kind shows the generic title.
            int kind = App.getInstance().getEquipmentKind();
            String name;
            if (kind == 8)      name = "AI耳机";
            else if (kind == 9) name = "AI翻译学习机";
            else if (kind == 1 || kind == 2) name = "AI眼镜";
            else name = "对话翻译";
            tv.setText(name);
        }

        statusView = (TextView) findViewById(R.id.dt_status_view);
        if (statusView != null && deviceKind == 9) {
            statusView.setVisibility(View.VISIBLE);
        }
        historyStore = new TranslationHistoryStore(this);
        vocabularyStore = new VocabularyStore(this);
        leftTab   = findViewById(R.id.dt_left_tab);
        rightTab  = findViewById(R.id.dt_right_tab);
        leftPanel = findViewById(R.id.dt_left_panel);
        rightPanel= findViewById(R.id.dt_right_panel);
        historyList = findViewById(R.id.dt_history_list);
        emptyView = findViewById(R.id.dt_empty_view);
        historyList.setLayoutManager(new LinearLayoutManager(this));
        historyAdapter = new TranslationHistoryAdapter(new ActivityHolder(this));
        // Kind 9 also gets a vocabulary listener, using the same handler type as item actions.
        if (deviceKind == 9) {
            historyAdapter.activityHost = new ActivityHolder(this);
        }
        historyAdapter.listener = new DialogueSocketListener(this, 1);
        historyList.setAdapter(historyAdapter);
        historyList.addOnScrollListener(new SwipeActionScrollListener(0));
        leftTab.setOnClickListener(v -> switchTab(0, true));
        rightTab.setOnClickListener(v -> switchTab(1, true));
        gestureDetector = new GestureDetector(this, new MultiGestureListener(this, 1));

        // 每次打开对话翻译 Activity 时，按设备型号刷新历史记录列表
        refreshHistory();

        // Registered once per instance. On API 33 and above it is registered as not exported, so
        // other apps cannot send broadcasts to it.
        if (receiver == null) {
            receiver = new DispatchingReceiver(this, 5);
            IntentFilter filter = new IntentFilter("com.pelverex.ai.action.dt.TRANSLATION_EVENT");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(receiver, filter, android.content.Context.RECEIVER_NOT_EXPORTED);
            else registerReceiver(receiver, filter);
        }

        // 有网络时才启动识别服务
        if (AppUtils.checkNetworkOrWarn(this)) {
            // Without a network the service is not started here, but the final switchTab(0) starts
            // it anyway if it is not running.
            DialogueTranslationForegroundService.start(this, sourceLanguage, targetLanguage);
        }
        String deviceToken = "device_token_temp";
        roomManager = new RoomWebSocketManager(deviceToken);
        roomManager.listener = new DialogueSocketListener(this, 0);
        // The user and room ids are made unique per creation from the current time in
        // milliseconds.
        userId = "user_" + System.currentTimeMillis();
        String roomId = "voice_room_" + System.currentTimeMillis();
        if (roomManager != null && roomId != null && userId != null) {
            roomManager.connect(roomId, userId, null);
            updateChatInfo("正在连接到房间...");
        }
        findViewById(R.id.iv_back).setOnClickListener(new NavigationClickListener2(this, 0));
        sourceTextView = findViewById(R.id.dt_source_text_view);
        targetTextView = findViewById(R.id.dt_target_text_view);
        resultTextView = findViewById(R.id.dt_result_text_view);
        sourceTextView.setMovementMethod(new ScrollingMovementMethod());
        targetTextView.setMovementMethod(new ScrollingMovementMethod());
        resultTextView.setMovementMethod(new ScrollingMovementMethod());
        sourceLanguageView = findViewById(R.id.dt_source_language_view);
        targetLanguageView = findViewById(R.id.dt_target_language_view);
        swapButton         = findViewById(R.id.dt_swap_button);
        updateLanguageLabels();
        sourceLanguageView.setOnClickListener(v -> showLanguagePicker(true));
        targetLanguageView.setOnClickListener(v -> showLanguagePicker(false));
        // Swap exchanges only the two fields and their labels; no service call is made here.
        swapButton.setOnClickListener(v -> {
            String tmp=sourceLanguage;
            sourceLanguage=targetLanguage;
            targetLanguage=tmp;
            updateLanguageLabels();
        });
        pendingQueue = new LinkedBlockingQueue<>();
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        ttsSession = TtsDeviceSession.getInstance();
        // TTS readiness is read once, so a session that initializes later is not picked up by this
        // instance.
        if (ttsSession.connected) {
            ttsReady = true;
            Log.d(identifier, "Azure TTS 初始化成功");
        } else {
            Log.e(identifier, "Azure TTS 初始化失败");
            ttsReady = false;
        }
        // May be null; every use in this class checks for that.
        bluetoothManager = App.getInstance().getSystemBluetoothManager();
        // 默认打开识别 tab
        switchTab(0, false);
    }

    /**
     * Unregisters the shared network callback held in AppUtils before super, then the receiver,
     * then sends STOP to the service, disconnects the room socket opened in onCreate and stops
     * reply playback and speech, which also releases focus. Unregister failures are caught so that
     * teardown continues.
     */
    @Override
    public final void onDestroy() {
        // 先注销 NetworkCallback，再执行 super.onDestroy()
        if (AppUtils.networkCallback != null) {
            try {
                android.net.ConnectivityManager cm = (android.net.ConnectivityManager) getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
                if (cm != null) cm.unregisterNetworkCallback(AppUtils.networkCallback);
            } catch (Exception ignored) {}
            AppUtils.networkCallback = null;
        }
        super.onDestroy();
        // 注销 Activity 专属接收器
        if (receiver != null) {
            try {
                unregisterReceiver(receiver);
            } catch (Exception e) {
                androidx.recyclerview.widget.TextHelpers.m(e, new StringBuilder("注销广播接收器失败: "), identifier);
            }
            receiver = null;
        }
        Intent stopIntent = new Intent(this, DialogueTranslationForegroundService.class);
        stopIntent.setAction("com.pelverex.ai.action.dt.STOP");
        DialogueTranslationForegroundService.startForegroundCompat(this, stopIntent);
        if (roomManager != null) roomManager.disconnect();
        resumeRequested = false;
        stopPlayback(); 
        stopSpeaking();
        if (player != null) { player.release(); player = null; }
    }

    /**
     * Stops reply playback but leaves queued speech alone. The activity's own network callback is
     * dropped here so it only listens while resumed.
     */
    @Override public final void onPause() {
        super.onPause();
        stopPlayback();
        // 网络回调延迟注册：onPause 中注销，onResume 中重注册，确保只在前台监听网络变化
        if (networkCallback != null) {
            android.net.ConnectivityManager cm = (android.net.ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (cm != null) { try { cm.unregisterNetworkCallback(networkCallback); } catch (Exception ignored) {} }
            networkCallback = null;
        }
    }

    /**
     * On the recognition tab, restarts the service only if a network is available, unlike
     * switchTab, which starts it without checking.
     */
    @Override public final void onResume() {
        super.onResume();
        // 仅在识别 tab 下启动服务
        if (currentTab == 0) {
            // Activity 重建后确保服务自动重启 + 音频焦点恢复
            if (!DialogueTranslationForegroundService.running && AppUtils.isNetworkAvailable(this)) {
                DialogueTranslationForegroundService.start(this, sourceLanguage, targetLanguage);
            }
            if (resumeRequested && DialogueTranslationForegroundService.running) {
                requestAudioFocus();
            }
        }
        // A callback is registered only when none is held, so repeated resumes do not stack
        // registrations. A failed registration leaves it null so the next resume tries again.
        if (networkCallback == null) {
            android.net.ConnectivityManager cm = (android.net.ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (cm != null) {
                networkCallback = new NetworkStateCallback(this, 0);
                try { cm.registerDefaultNetworkCallback(networkCallback); }
                catch (Exception e) { androidx.recyclerview.widget.TextHelpers.m(e, new StringBuilder("注册网络监听失败: "), identifier); networkCallback = null; }
            }
        }
    }

    /**
     * Releases player, cancels SCO pre-warm, empties the queue, clears speaking and unmutes input.
     * Focus is abandoned only if held, which keeps audioFocusGranted matching the manager.
     * Requires pendingQueue, so onCreate must have run.
     */
    public final void stopSpeaking() {
        if (player != null) { try { player.stop(); player.release(); player = null; } catch (Exception e) { androidx.recyclerview.widget.TextHelpers.m(e, new StringBuilder("停止 MediaPlayer 失败: "), identifier); } }
        if (bluetoothManager != null) bluetoothManager.cancelScoPreheat();
        pendingQueue.clear();
        speaking = false;
        setInputMuted(false);
        if (audioManager != null) {
            // 仅在焦点持有时才放弃，避免无焦点时调用
            if (audioFocusGranted) { audioManager.abandonAudioFocus(focusListener); audioFocusGranted = false; }
        }
    }

    /**
     * The tapped position indexes codes, so names and codes must stay parallel. Choosing the code
     * already used by the other side shows a toast and keeps the dialog open.
     */
    public final void showLanguagePicker(boolean isSource) {
        final String[] names = VoiceLocaleTable.getNames();
        final String[] codes = VoiceLocaleTable.getCodes();
        View view = getLayoutInflater().inflate(R.layout.dialog_language_picker, null);
        TextView pickerTitle = view.findViewById(R.id.dt_picker_title);
        ListView listView = view.findViewById(R.id.dt_list_view);
        TextView  pickerCancel = view.findViewById(R.id.dt_picker_cancel);
        pickerTitle.setText(isSource ? "选择语言一" : "选择语言二");
        listView.setAdapter(new ArrayAdapter<>(this, R.layout.item_language_option, names));
        // Density is truncated to an int, e.g. 2.75 becomes 2, so heights scale by a whole number.
        int dp = (int)getResources().getDisplayMetrics().density;
        ViewGroup.LayoutParams lp = listView.getLayoutParams();
        // 400 times the factor is always the smaller value, so a factor of 2 gives an 800 px list.
        lp.height = Math.min(4176 * dp, 400 * dp);
        listView.setLayoutParams(lp);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();
        listView.setOnItemClickListener(new LanguageItemClickListener(this, codes, isSource, dialog));
        pickerCancel.setOnClickListener(v -> dialog.dismiss());
        dialog.setCancelable(true);
        AppUtils.styleDialogWindow(dialog, 0);
        dialog.show();
    }

    /**
     * 朗读一侧的文本：side 0 为原文，其它为译文；interrupt 时先停止正在进行的朗读
     */
    public final void startSpeaking(int side, boolean interrupt) {
        TextView view = side == 0 ? sourceTextView : targetTextView;
        if (view == null) return;
        if (interrupt) stopSpeaking();
        enqueueSpeech(this, view.getText().toString());
    }

    /**
     * 房间销毁后丢弃房间连接，之后不再向它发送
     */
    public final void resetRoomState() {
        roomManager = null;
    }

    /**
     * Can be called from any thread, because the update is posted to the UI thread.
     */
    public final void updateChatInfo(String information) {
        Log.d(identifier, "updateChatInfo: 收到信息，准备更新ui");
        runOnUiThread(new TranscriptAppendTask(this, information, 0));
    }

    /**
     * Does nothing if the state has not changed. The new state is recorded even when the service
     * is not running, but no intent is sent in that case. Muting sends the mute command followed
     * by RESTART_FOR_NEXT_UTTERANCE; unmuting sends only the mute command with false.
     */
    public final void setInputMuted(boolean muted) {
        if (inputMuted == muted) return;
        inputMuted = muted;
        if (!DialogueTranslationForegroundService.running) return;
        Intent muteIntent = new Intent(this, DialogueTranslationForegroundService.class);
        muteIntent.setAction("com.pelverex.ai.action.dt.SET_INPUT_MUTED");
        muteIntent.putExtra("input_muted", muted);
        DialogueTranslationForegroundService.startForegroundCompat(this, muteIntent);
        if (muted) {
            Intent restartIntent = new Intent(this, DialogueTranslationForegroundService.class);
            restartIntent.setAction("com.pelverex.ai.action.dt.RESTART_FOR_NEXT_UTTERANCE");
            DialogueTranslationForegroundService.startForegroundCompat(this, restartIntent);
        }
    }

}
