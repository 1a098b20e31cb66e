/*
 * Adapts one object to many callback roles: the `kind` value picked by the constructor decides
 * what `payload` holds, and each callback casts `payload` to the type it expects. Speech and
 * translation events drive the foreground services: engine fallback, error backoff, wake locks,
 * notifications and broadcasts. Messaging events hand work to the current activity's UI thread,
 * and connection events start or stop the polling tasks of the shared `LayoutSolver`. Other
 * callbacks cover menus, content info, window insets, view-model creation, camera settings, media
 * time resolution and ID3 parsing. A callback called on an instance whose `payload` has another
 * type fails with a ClassCastException.
 */
package com.pelverex.ai.service;

import app.dispatch.TaskDispatcher;

import android.content.ClipData;
import android.content.Context;
import android.hardware.Camera;
import android.media.AudioAttributes;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;
import android.view.ContentInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.view.accessibility.AccessibilityNodeProviderCompat;
import androidx.viewpager2.widget.ViewPager2;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPresenter;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.id3.Id3Decoder;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.Util;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.pelverex.ai.PendingAction;
import com.pelverex.ai.DispatchRunnable;
import com.pelverex.ai.RecordingProgressTask;

import java.io.EOFException;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class PayloadHolder implements C1.Subtitle, K.ContentInfoView, O1.LoaderCallback, androidx.lifecycle.ViewModelCreator, K.ApplyWindowInsetsListener, a2.DrmSessionInfo, MenuPresenter.Callback, MenuBuilder.Callback,
        androidx.appcompat.widget.ActionMenuItemClickListener, L.ViewActionCommand, p0.PostedTask, ServiceCallback, EventListener, TranslationListener, PlaybackListener, RecognitionCallback {
    /**
     * Process-wide instance made lazily by getInstance; it has kind 0, so its payload stays null.
     */
    public static PayloadHolder instance;
    // Selects the role this instance plays in the kind-dependent methods.
    public final int kind;
    /**
     * Holds the object that the callbacks for this kind cast and act on; its type depends on the
     * constructor used.
     */
    public Object payload;

    public PayloadHolder(Camera defaultCameraHolder, W2.LinkedTreeMapConstructor listener) {
        this.kind = 1;
        payload = defaultCameraHolder;
    }

    /**
     * Synchronized so that concurrent first calls create a single instance; later calls return it
     * whatever context is passed.
     */
    public static synchronized PayloadHolder getInstance(Context context) {
        if (instance == null) {
            PayloadHolder holder = new PayloadHolder(0);
            context.getApplicationContext();
            instance = holder;
        }

        return instance;
    }

    /**
     * MessageManager role of the getInstance singleton: the dispatcher App installs, which the
     * chat, room and system message callbacks below act on.
     */
    public TaskDispatcher globalMessageListener;

    /** 通知类消息（房间邀请及其响应）交给全局监听器 */
    public void handleNotificationMessage(String content, Map<String, Object> data) {
        new PayloadHolder(globalMessageListener, kind).onRoomMessage(content, data);
    }

    /** 聊天消息交给全局监听器 */
    public void handleChatMessage(String content, Map<String, Object> data) {
        new PayloadHolder(globalMessageListener, kind).onChatMessage(content, data);
    }

    /** 系统消息交给全局监听器 */
    public void handleSystemMessage(String content, Map<String, Object> data) {
        new PayloadHolder(globalMessageListener, kind).onSystemMessage(content, data);
    }

    /**
     * Only kinds 5, 7, 12 and 25 get a fresh payload here; any other kind leaves payload null
     * until it is assigned.
     */
    public PayloadHolder(int kind) {
        this.kind = kind;
        switch (kind) {
            case 5:
                payload = new AccessibilityNodeProviderCompat(this);
                break;
            case 7:
                CopyOnWriteArrayList<Object> callbacks = new CopyOnWriteArrayList<>();
                payload = callbacks;
                break;
            case 12:
                // Kind 12 is the buffer parseId3Metadata reads each 10-byte header into, so it
                // must hold at least 10 bytes.
                ParsableByteArray buffer = new ParsableByteArray(10);
                payload = buffer;
                break;
            case 25:
                SparseArray<Object> array = new SparseArray<>();
                payload = array;
                break;
        }
    }

    public PayloadHolder(Object payload, int kind) {
        this.kind = kind;
        this.payload = payload;
    }

    /**
     * Builds the audio attributes once; the two version checks apply the extra settings only on
     * SDK 29 and above, and on SDK 32 and above.
     */
    public PayloadHolder(com.google.android.exoplayer2.audio.AudioAttributes attributes) {
        this.kind = 9;
        AudioAttributes.Builder builder = new AudioAttributes.Builder().setContentType(attributes.contentType)
                .setFlags(attributes.flags).setUsage(attributes.usage);
        int sdkInt = Util.SDK_INT;
        if (sdkInt >= 29) {
            R0.AudioAttributesApi29.setAllowedCapturePolicy(builder, attributes.allowedCapturePolicy);
        }
        if (sdkInt >= 32) {
            R0.AudioAttributesApi32.setSpatializationBehavior(builder, attributes.spatializationBehavior);
        }
        payload = builder.build();
    }

    public PayloadHolder(W.ViewModelInitializer[] initializers) {
        this.kind = 14;
        payload = initializers;
    }

    public PayloadHolder(EditText text) {
        this.kind = 10;
        payload = new B.EditTextHolder(text);
    }

    public PayloadHolder(ContentInfo info) {
        this.kind = 3;
        Objects.requireNonNull(info);
        payload = info;
    }

    @Override
    public void onError(String message) {
        // Kind 27 only logs the socket error; every other kind treats payload as the speech
        // manager and may fall back to engine 2.
        switch (this.kind) {
            case 27:
                Log.e("App", "增强版WebSocket错误: " + message);
                break;
            default:
                HybridSpeechRecognitionManager manager = (HybridSpeechRecognitionManager)this.payload;
                if (message != null) {
                    String lowerMessage;
                    lowerMessage = message.toLowerCase();
                    // Matching is case-insensitive on substrings, so "Socket timeout" matches
                    // through "socket" and "timeout", and an auth status such as 403 counts as a
                    // network error.
                    boolean isNetworkError = lowerMessage.contains("connection") || lowerMessage.contains("timeout") || lowerMessage.contains("network") || lowerMessage.contains("unreachable") || lowerMessage.contains("host") || lowerMessage.contains("dns") || lowerMessage.contains("socket") || lowerMessage.contains("canceled") || lowerMessage.contains("401") || lowerMessage.contains("403") || lowerMessage.contains("websocket");
                    // When engine 1 hits such an error, it is stopped, engine 2 is started, and
                    // the error is not forwarded to the callback; any other error, or a null
                    // message, goes to the callback.
                    if (isNetworkError && manager.currentEngine == 1) {
                        Log.w("HybridSpeechRecognition", "Azure网络错误，自动切换到Vosk离线引擎: " + message);
                        
                        if (manager.currentEngine == 2) {
                            break;
                        }

                        long switchStartTime = SystemClock.elapsedRealtime();
                        long stopStartTime = SystemClock.elapsedRealtime();
                        manager.stopAzureEngine();
                        long stopDuration = SystemClock.elapsedRealtime() - stopStartTime;

                        // Set before startCurrentEngine, which therefore starts engine 2 rather
                        // than restarting engine 1.
                        manager.currentEngine = 2;

                        long startStartTime = SystemClock.elapsedRealtime();
                        manager.startCurrentEngine();
                        long startDuration = SystemClock.elapsedRealtime() - startStartTime;

                        long totalSwitchDuration = SystemClock.elapsedRealtime() - switchStartTime;
                        Log.i("HybridSpeechRecognition", "[引擎切换计时] Azure → Vosk (降级) | 停止Azure耗时: " + stopDuration + "ms | 启动Vosk耗时: " + startDuration + "ms | 总切换耗时: " + totalSwitchDuration + "ms");
                        break;
                    }
                }

                CallbackDispatcher3 callback = manager.callback;
                if (callback != null) {
                    callback.onError(message);
                }
                break;
        }
    }

    @Override
    public void onMessage(HashMap map) {
        App.callForwardMessageToMessageManager((App)this.payload, map);
    }

    /** Kind 27: a message from the enhanced WebSocket, forwarded like onMessage. */
    @Override
    public void onResult(HashMap result) {
        onMessage(result);
    }

    @Override
    public void onRecognized(String text) {
        android.util.Log.e("DialogueTranslationFGS", "Azure对话翻译错误: " + text);
        boolean isRunning = DialogueTranslationForegroundService.running;
        DialogueTranslationForegroundService service1 = (DialogueTranslationForegroundService)this.payload;
        service1.cancelStartTimeout();
        service1.broadcastEvent("error", "", "", text);
        // The error event is broadcast first, so listeners see it even when no recovery follows.
        if (!service1.translating) {
            return;
        }

        String lower1;
        boolean nonRetryable;
        if (text != null && !text.isEmpty()) {
            lower1 = text.toLowerCase(java.util.Locale.ROOT);
            // Permission and unsupported-language errors would fail again on retry, so these
            // return without backoff or restart.
            nonRetryable = text.contains("权限") || lower1.contains("permission") || lower1.contains("denied") || lower1.contains("请授予麦克风权限") || text.contains("LANGUAGE_NOT_SUPPORTED");
            if (nonRetryable) {
                android.util.Log.w("DialogueTranslationFGS", "检测到不可恢复错误，停止自动恢复: " + text);
                return;
            }
        }

        service1.updateErrorBackoff();
        // Rebuilds only once updateErrorBackoff has counted three errors in a row; onComplete
        // resets the count to 0, so a successful start ends the run.
        if (service1.consecutiveErrors >= 3) {
            android.util.Log.w("DialogueTranslationFGS", "连续错误达到" + service1.consecutiveErrors + "次，重建识别服务");
            service1.releaseTranslation();
            service1.startTranslation();
        }

        // A restart is scheduled after every retryable error, including right after a rebuild.
        service1.scheduleRestart();
    }

    @Override
    public void onStarted() {
        Log.d("App", "增强版WebSocket连接关闭");
    }

    @Override
    public void onTranslated(String originalText, String sType, String translatedText) {
        ((DialogueTranslationForegroundService)this.payload).lastActivityTime = SystemClock.elapsedRealtime();
        ((DialogueTranslationForegroundService)this.payload).broadcastEvent("result", originalText, sType, translatedText);
    }

    @Override
    public void onMenuModeChange(MenuBuilder menu) {
        androidx.appcompat.app.ToolbarActionBarState decorContentParent = (androidx.appcompat.app.ToolbarActionBarState)this.payload;
        // Decides whether to report the menu closed or to prepare it and report it opened with
        // feature id 108.
        boolean isOverflowPending = decorContentParent.decorToolbar.isOverflowMenuShowing();
        androidx.appcompat.view.WindowCallbackWrapper callback = decorContentParent.windowCallback;
        if (!isOverflowPending) {
            // The open is reported only when the callback accepts the prepare step.
            if (callback.onPreparePanel(0, null, menu)) {
                callback.onMenuOpened(108, menu);
            }
        } else {
            callback.onPanelClosed(108, menu);
        }
    }

    /** The toolbar's menu-mode change under the name the toolbar callbacks call; as onMenuModeChange. */
    public void openMenu(menu.MenuModel menu) {
        onMenuModeChange(menu);
    }

    @Override
    public void onProgress(String webSocketSessionId) {
        Log.d("App", "增强版WebSocket连接成功，sessionId: " + webSocketSessionId);
        String deviceToken = App.peekEnhancedWebSocketManager((App)this.payload).deviceToken;
        LayoutSolver instance = LayoutSolver.getInstance();
        // Stores the device token before the polling tasks are posted, so they use this session's
        // token.
        instance.measureHolder = deviceToken;
        // Each task is posted with a 1000 ms delay only if its flag is clear; onFinished removes
        // the tasks and clears both flags.
        if (!instance.needsLayout) {
            Handler handler = (Handler)instance.mainHandler;
            // A query task still posted from an earlier connection is removed first, so only one
            // polls.
            handler.removeCallbacks((PollingTask)instance.measurer);
            handler.postDelayed((PollingTask)instance.measurer, 1000L);
            Log.d("UserOnlineStatusManager", "开始定期查询在线用户，设备令牌: " + deviceToken);
        }

        if (!instance.layoutPending) {
            Handler handler = (Handler)instance.mainHandler;
            handler.postDelayed((PollingTask)instance.chains, 1000L);
            instance.layoutPending = true;
            Log.d("UserOnlineStatusManager", "开始HTTP心跳上报");
        }
    }

    @Override
    public int H() {
        return 1;
    }

    public void removeListener(B.d_2 holder) {
    }

    public AccessibilityNodeInfoCompat getOutput(int trackType) {
        return null;
    }

    public AccessibilityNodeInfoCompat getFormat(int trackType) {
        return null;
    }

    public DrmSession.DrmSessionException getDrmError() {
        return (DrmSession.DrmSessionException)this.payload;
    }

    public UUID getUuid() {
        return C.UUID_NIL;
    }

    public int getVersion() {
        return 1;
    }

    public void onChatMessage(String text, Map imData) {
        // The map values are cast straight to String and Long, so entries of other types throw; a
        // missing sender or timestamp drops the message silently.
        String fromUserId = (String)imData.get("fromUserId");
        Long timestamp = (Long)imData.get("timestamp");
        String targetLanguage = (String)imData.get("targetLanguage");
        if (fromUserId != null && timestamp != null) {
            TaskDispatcher dispatcher = (TaskDispatcher) this.payload;
            long timestampValue = timestamp;
            Log.d("App", "收到聊天消息: fromUserId=" + fromUserId + ", content=" + text);
            App app = (App) dispatcher.target;
            // The message is shown only while an activity is current; otherwise it is dropped
            // without a log.
            if (App.getCurrentActivity(app) != null) {
                App.getCurrentActivity(app).runOnUiThread(new RecordingProgressTask(dispatcher, fromUserId, text, timestampValue, 1));
            }
        }

    }

    public void onRoomMessage(String content, Map imData) {
        String messageType = (String)imData.get("messageType");
        if ("room_invitation".equals(messageType)) {
            String roomId = (String)imData.get("roomId");
            String inviterId = (String)imData.get("inviterId");
            String roomType = (String)imData.get("roomType");
            // A missing room type defaults to "simultaneous", both for invitations and for
            // responses.
            if (roomType == null) {
                roomType = "simultaneous";
            }

            if (roomId != null && inviterId != null) {
                TaskDispatcher dispatcher = (TaskDispatcher) this.payload;
                Log.d("App", "收到房间邀请: roomId=" + roomId + ", inviterId=" + inviterId + ", roomType=" + roomType);
                App app = (App) dispatcher.target;
                if (App.getCurrentActivity(app) != null) {
                    App.getCurrentActivity(app).runOnUiThread(new PendingAction(dispatcher, roomId, inviterId, content, roomType, 8));
                } else {
                    Log.e("App", "当前没有活动的Activity，无法显示弹窗");
                }
            }
        } else if ("room_invitation_response".equals(messageType)) {
            String roomId = (String)imData.get("roomId");
            String responderId = (String)imData.get("responderId");
            Boolean accepted = (Boolean)imData.get("accepted");
            String roomType = (String)imData.get("roomType");
            if (roomType == null) {
                roomType = "simultaneous";
            }

            if (roomId != null && responderId != null && accepted != null) {
                TaskDispatcher dispatcher = (TaskDispatcher) this.payload;
                boolean isAccepted = accepted;
                Log.d("App", "收到邀请响应: roomId=" + roomId + ", responderId=" + responderId + ", accepted=" + isAccepted + ", roomType=" + roomType);
                // Only an accepted response enters the room; a refusal is logged and nothing else
                // happens.
                if (isAccepted) {
                    App.enterRoom((App) dispatcher.target, roomId, responderId, roomType);
                }
            }
        }

    }

    public void onSystemMessage(String content, Map imData) {
        TaskDispatcher dispatcher = (TaskDispatcher) this.payload;
        Log.d("App", "收到系统消息: content=" + content);
        App app = (App) dispatcher.target;
        if (App.getCurrentActivity(app) != null) {
            App.getCurrentActivity(app).runOnUiThread(new DispatchRunnable(22, dispatcher, content, imData));
        }
    }

    public void onRealEcg(int state, HashMap data) {
        device.data.RecorderHolder appData = (device.data.RecorderHolder)this.payload;
        // The listener is held weakly, so it may already be gone; a null reference or a cleared
        // target skips the call.
        Reference weakRef = (Reference)appData.responseRef;
        if (weakRef != null) {
            listener.RealEcgListener callback = (listener.RealEcgListener)weakRef.get();
            if (callback != null) {
                callback.onRealECGResponse(state, data);
            }

        }
    }

    public void onRealData(int state, HashMap data) {
        device.data.RecorderHolder appData = (device.data.RecorderHolder)this.payload;
        Reference weakRef = (Reference)appData.dataRef;
        if (weakRef != null) {
            listener.RealDataListener callback = (listener.RealDataListener)weakRef.get();
            if (callback != null) {
                callback.onRealDataResponse(state, data);
            }

        }
    }

    @Override
    public int getFlags() {
        return ((ContentInfo)this.payload).getFlags();
    }

    @Override
    public ContentInfo getWrapped() {
        return (ContentInfo)this.payload;
    }

    @Override
    public int getSource() {
        return ((ContentInfo)this.payload).getSource();
    }

    @Override
    public ClipData getClip() {
        return ((ContentInfo)this.payload).getClip();
    }

    @Override
    public List C(long timeUs) {
        // Returns the same list for any time, while e always returns -1 and v returns 0.
        return (List)this.payload;
    }

    @Override
    public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
        return false;
    }

    @Override
    public void onCloseMenu(MenuBuilder subMenu, boolean allMenusAreClosing) {
        // Kind 17 hands the closed menu to the app component; other kinds tell a submenu's root
        // menu to close and then forward the close to the presenter's callback.
        switch (this.kind) {
            case 17:
                ((androidx.appcompat.app.AppCompatDelegateState) this.payload).checkCloseActionMenu(subMenu);
                break;
            default:
                if (subMenu instanceof k.ChildMenuBuilder) {
                    ((k.ChildMenuBuilder)subMenu).parentMenu.getRootMenu().close(false);
                }

                MenuPresenter.Callback presenter = ((androidx.appcompat.widget.ActionMenuPresenterState)this.payload).callback;
                if (presenter != null) {
                    presenter.onCloseMenu(subMenu, allMenusAreClosing);
                }
        }

    }

    @Override
    public boolean onOpenSubMenu(MenuBuilder subMenu) {
        // Kind 17 reports the open through the window callback and always returns true; other
        // kinds return true only when a forwarded callback handles a submenu other than the main
        // menu.
        switch (this.kind) {
            case 17:
                Window.Callback cb = ((androidx.appcompat.app.AppCompatDelegateState) this.payload).window.getCallback();
                if (cb != null) {
                    cb.onMenuOpened(108, subMenu);
                }

                return true;
            default:
                androidx.appcompat.widget.ActionMenuPresenterState presenter = (androidx.appcompat.widget.ActionMenuPresenterState)this.payload;
                boolean openChanged = false;
                MenuBuilder mainMenu = presenter.menu;
                if (subMenu != mainMenu) {
                    ((k.ChildMenuBuilder)subMenu).item.getClass();
                    presenter.getClass();
                    MenuPresenter.Callback openedCallback = presenter.callback;
                    if (openedCallback != null) {
                        openChanged = openedCallback.onOpenSubMenu(subMenu);
                    }
                }

                return openChanged;
        }
    }

    @Override
    public String toString() {
        switch (this.kind) {
            case 3:
                return "ContentInfoCompat{" + (ContentInfo)this.payload + "}";
            default:
                return super.toString();
        }
    }

    @Override
    public void onFinished() {
        Log.d("App", "增强版WebSocket连接断开");
        LayoutSolver instance = LayoutSolver.getInstance();
        // needsLayout is also the query task's in-flight latch and is mostly clear here, so that
        // task is removed whatever its flag. Each flag is cleared only if set.
        ((Handler)instance.mainHandler).removeCallbacks((PollingTask)instance.measurer);
        if (instance.needsLayout) {
            instance.needsLayout = false;
            Log.d("UserOnlineStatusManager", "停止定期查询在线用户");
        }

        if (instance.layoutPending) {
            Handler handler = (Handler)instance.mainHandler;
            handler.removeCallbacks((PollingTask)instance.chains);
            instance.layoutPending = false;
            Log.d("UserOnlineStatusManager", "停止HTTP心跳上报");
        }
    }

    @Override
    public void onStart2() {
        CallbackDispatcher3 callback = ((HybridSpeechRecognitionManager)this.payload).callback;
        if (callback != null) {
            callback.onStart2();
        }

    }

    @Override
    public void onComplete() {
        Log.d("DialogueTranslationFGS", "Azure实时录音已开始");
        DialogueTranslationForegroundService service = (DialogueTranslationForegroundService)this.payload;
        boolean isRunning = DialogueTranslationForegroundService.running;
        service.cancelStartTimeout();
        service = (DialogueTranslationForegroundService)this.payload;
        service.restartScheduled = false;
        // Removes any pending restart and cooldown, so a successful start is not followed by a
        // queued restart.
        service.handler.removeCallbacks(service.restartTask);
        service = (DialogueTranslationForegroundService)this.payload;
        service.cooldownScheduled = false;
        service.handler.removeCallbacks(service.cooldownTask);
        service = (DialogueTranslationForegroundService)this.payload;
        service.consecutiveErrors = 0;
        service.lastErrorTime = 0L;
        // Backoff state goes back to its base: no errors and a 1500 ms restart delay.
        service.restartDelay = 1500L;
        service.lastActivityTime = SystemClock.elapsedRealtime();
        service = (DialogueTranslationForegroundService)this.payload;

        try {
            if (service.wakeLock == null) {
                PowerManager pm = (PowerManager)service.getSystemService("power");
                if (pm != null) {
                    // Created once and kept. Flag 1 is a partial wake lock, and with reference
                    // counting off a single release frees it however often it was acquired.
                    service.wakeLock = pm.newWakeLock(1, "sampleapp:DialogueTranslationWakeLock");
                    service.wakeLock.setReferenceCounted(false);
                }
            }

            // Acquires only when not held, so repeated starts don't stack; a failure here is
            // logged, and the notification and broadcast below still happen.
            if (service.wakeLock != null && !service.wakeLock.isHeld()) {
                service.wakeLock.acquire();
                Log.d("DialogueTranslationFGS", "PARTIAL_WAKE_LOCK 已获取");
            }
        } catch (Exception e) {
            Log.e("DialogueTranslationFGS", "获取WakeLock失败: " + e.getMessage());
        }

        ((DialogueTranslationForegroundService)this.payload).showForegroundNotification("对话翻译进行中");
        ((DialogueTranslationForegroundService)this.payload).broadcastEvent("started", "", "", "");
    }

    @Override
    public void onDisconnected() {
        Log.d("DialogueTranslationFGS", "Azure实时录音已停止");
        boolean isRunning = DialogueTranslationForegroundService.running;
        DialogueTranslationForegroundService service = (DialogueTranslationForegroundService)this.payload;
        service.cancelStartTimeout();
        // The wake lock taken in onComplete is released here, and the notification switches to the
        // background text.
        service.releaseWakeLock();
        service.showForegroundNotification("对话翻译后台运行中");
        service.broadcastEvent("stopped", "", "", "");
    }

    @Override
    public void onConnected2() {
        android.util.Log.d("DialogueTranslationFGS", "Azure连接已建立");
    }

    @Override
    public void onStop2() {
        CallbackDispatcher3 callback = ((HybridSpeechRecognitionManager)this.payload).callback;
        if (callback != null) {
            // The callback's target is cast to the voice-wake service, which gets the idle
            // notification, drops its wake lock and broadcasts "stopped".
            HybridSpeechRecognitionManager sharedRecognizer = VoiceWakeForegroundService.sSharedRecognizer;
            VoiceWakeForegroundService service = (VoiceWakeForegroundService)callback.target;
            service.showForegroundNotification("语音助手后台待命中");
            service.releaseWakeLock();
            service.broadcastEvent("stopped", "");
        }

    }

    @Override
    public void onStatus(String message) {
        boolean isRunning = DialogueTranslationForegroundService.running;
        ((DialogueTranslationForegroundService)this.payload).broadcastEvent("state", "", "", message);
    }

    @Override
    public void onPartialResult(String partialText) {
        CallbackDispatcher3 callback = ((HybridSpeechRecognitionManager)this.payload).callback;
        if (callback != null) {
            ((VoiceWakeForegroundService)callback.target).lastEventTime = SystemClock.elapsedRealtime();
            ((VoiceWakeForegroundService)callback.target).broadcastEvent("partial", partialText);
        }

    }

    @Override
    public void onFinalResult(String finalText) {
        CallbackDispatcher3 callback = ((HybridSpeechRecognitionManager)this.payload).callback;
        if (callback != null) {
            ((VoiceWakeForegroundService)callback.target).lastEventTime = SystemClock.elapsedRealtime();
            ((VoiceWakeForegroundService)callback.target).broadcastEvent("final", finalText);
        }

    }

    @Override
    public void onLoadCanceled(O1.LoadTask loadable, long elapsedRealtimeMs, long loadDurationMs, boolean released) {
    }

    @Override
    public O1.LoadErrorAction onLoadError(O1.LoadTask loadable, IOException error, int errorCount) {
        // Any load failure is logged and marks the media source with processManifest(true); the
        // result comes from O1.LoadErrorActions.DONT_RETRY.
        v1.DashMediaSource mediaSource = ((v1.SntpInitializationCallback)this.payload).mediaSource;
        com.google.android.exoplayer2.util.Log.e("DashMediaSource", "Failed to resolve time offset.", error);
        mediaSource.processManifest(true);
        return O1.LoadErrorActions.DONT_RETRY;
    }

    @Override
    public void onLoadCompleted(O1.LoadTask loadable, long elapsedRealtimeMs, long loadDurationMs) {
        v1.SntpInitializationCallback resolver = (v1.SntpInitializationCallback)this.payload;
        boolean initialized;
        // The flag is read under its lock. If it is still clear, the same failure path runs with a
        // wrapped ConcurrentModificationException; otherwise the resolver goes on.
        synchronized (P1.SntpState.lock) {
            initialized = P1.SntpState.initialized;
        }
        if (!initialized) {
            IOException error = new IOException(new ConcurrentModificationException());
            v1.DashMediaSource mediaSource = resolver.mediaSource;
            com.google.android.exoplayer2.util.Log.e("DashMediaSource", "Failed to resolve time offset.", error);
            mediaSource.processManifest(true);
        } else {
            resolver.onInitialized();
        }
    }

    @Override
    public K.WindowInsetsHolder onApplyWindowInsets(View view, K.WindowInsetsHolder insets) {
        X1.SheetDialog dialog = (X1.SheetDialog)this.payload;
        // The old inset callback is removed before a new one is built from these insets, so the
        // behavior never holds stale callbacks for the sheet.
        X1.EdgeToEdgeCallback oldCallback = dialog.edgeToEdgeCallback;
        if (oldCallback != null) {
            dialog.behavior.removeBottomSheetCallback(oldCallback);
        }
        dialog.edgeToEdgeCallback = new X1.EdgeToEdgeCallback(dialog.bottomSheet, insets);
        dialog.edgeToEdgeCallback.setWindow(dialog.getWindow());
        BottomSheetBehavior behavior = dialog.behavior;
        X1.EdgeToEdgeCallback newCallback = dialog.edgeToEdgeCallback;
        // addBottomSheetCallback skips a callback already added, so the new one is not added twice;
        // the insets are returned unchanged.
        behavior.addBottomSheetCallback(newCallback);
        return insets;
    }

    @Override
    public androidx.lifecycle.ClearableViewModel create(Class modelClass, W.CreationExtras extras) {
        W.ViewModelInitializer[] initializers = (W.ViewModelInitializer[])this.payload;
        androidx.lifecycle.ClearableViewModel viewModel = null;
        // Every initializer is checked, and a view model is created from extras on each match;
        // with no match the exception below names the class.
        for (W.ViewModelInitializer initializer : initializers) {
            if (initializer.modelClass.equals(modelClass)) {
                viewModel = androidx.lifecycle.HandlesViewModelInitializer.INSTANCE.invoke(extras);
            }
        }
        if (viewModel == null) {
            throw new IllegalArgumentException("No initializer set for given class ".concat(modelClass.getName()));
        }
        return viewModel;
    }

    @Override
    public boolean m(View view) {
        // Moves one page back, from item 3 to 2 for example, and only while the pager's r flag is
        // set; the action always reports success.
        int previousItem = ((ViewPager2)view).getCurrentItem() - 1;
        ViewPager2 pager = (ViewPager2)((L4.ComponentHolder)this.payload).quaternary;
        if (pager.isUserInputEnabled()) {
            pager.setCurrentItem(previousItem, true);
        }
        return true;
    }

    @Override
    public void onError5(String error) {
        Log.d("DialogueTranslationFGS", "Azure任务已创建: " + error);
    }

    @Override
    public void r() {
        // Kind 23 reports a parameter error to an add-device callback, and any other kind to a
        // remove-device callback; a null payload reports nothing.
        switch (this.kind) {
            case 23:
                icdevice.AddDeviceCallback addCallback = (icdevice.AddDeviceCallback)this.payload;
                if (addCallback != null) {
                    addCallback.onCallBack(null, icdevice.AddDeviceCallBackCode.ICAddDeviceCallBackCodeFailedAndDeviceParamError);
                }
                break;
            default:
                icdevice.RemoveDeviceCallback removeCallback = (icdevice.RemoveDeviceCallback)this.payload;
                if (removeCallback != null) {
                    removeCallback.onCallBack(null, icdevice.RemoveDeviceCallBackCode.ICRemoveDeviceCallBackCodeFailedAndDeviceParamError);
                }
        }

    }

    public void addListener(B.d_2 holder) {
    }

    public boolean handleCommand(int command, int action, Bundle extras) {
        return false;
    }

    @Override
    public long v(int index) {
        return 0L;
    }

    @Override
    public int e(long timeUs) {
        return -1;
    }

    public void applyCameraParameters(E4.CameraParameterSet params) {
        Camera camera = (Camera)this.payload;
        Camera.Parameters camParams = camera.getParameters();

        // Each set parameter is applied according to its ordinal; ordinals 8 to 10 and above 11
        // are skipped.
        for(E4.CameraParameter parameter : params.parameters()) {
            int ordinal = parameter.ordinal();

            switch (ordinal) {
                case 0:
                    E4.Size pictureSize = (E4.Size)params.values.get(parameter);
                    camParams.setPictureSize(pictureSize.width, pictureSize.height);
                    break;
                case 1:
                    E4.Size previewSize = (E4.Size)params.values.get(parameter);
                    camParams.setPreviewSize(previewSize.width, previewSize.height);
                    break;
                case 2:
                    E4.FocusMode focusMode = (E4.FocusMode)params.values.get(parameter);
                    // Enum values are turned into the string constants Camera.Parameters expects;
                    // a value missing from the map gives null.
                    String mode = Collections.unmodifiableMap(A4.FocusModeNames.INSTANCE.names).get(focusMode);
                    camParams.setFocusMode(mode);
                    break;
                case 3:
                    E4.FlashMode flashMode = (E4.FlashMode)params.values.get(parameter);
                    String mode2 = Collections.unmodifiableMap(A4.FlashModeNames.INSTANCE.names).get(flashMode);
                    camParams.setFlashMode(mode2);
                    break;
                case 4:
                    E4.WhiteBalance wb = (E4.WhiteBalance)params.values.get(parameter);
                    String wb1 = Collections.unmodifiableMap(A4.WhiteBalanceNames.INSTANCE.names).get(wb);
                    camParams.setWhiteBalance(wb1);
                    break;
                case 5:
                    kotlin.ranges.ClosedRange range = (kotlin.ranges.ClosedRange)params.values.get(parameter);
                    camParams.setPreviewFpsRange((Integer)range.getStart(), (Integer)range.getEndInclusive());
                    break;
                case 6:
                    int val = (Integer)params.values.get(parameter);
                    String[] keyGroup = z4.SensorSensitivityKeys.KEYS;
                    int group1Len = 3;
                    int ostKey = 0;

                    // Use the first of the candidate keys the camera reports.
                    String key;
                    // Only the first three entries of keyGroup are tried; if the camera reports
                    // none of them, the value is not applied.
                    while(true) {
                        if (ostKey >= group1Len) {
                            key = null;
                            break;
                        }

                        key = keyGroup[ostKey];
                        if (camParams.get(key) != null) {
                            break;
                        }

                        ++ostKey;
                    }

                    if (key != null) {
                        camParams.set(key, val);
                    }
                    break;
                case 7:
                    int exposureCompensation = (Integer)params.values.get(parameter);
                    camParams.setExposureCompensation(exposureCompensation);
                    break;
                case 11:
                    int ostQuality = (Integer)params.values.get(parameter);
                    camParams.setJpegQuality(ostQuality);
            }
        }

        // All changes are applied in one call, and Camera.setParameters throws a RuntimeException
        // if the camera rejects any of them.
        camera.setParameters(camParams);
    }

    public Metadata parseId3Metadata(ExtractorInput input, Id3Decoder.FramePredicate framePredicate) throws IOException {
        ParsableByteArray data = (ParsableByteArray)this.payload;
        int bytesRead = 0;
        Metadata metadata = null;

        // Reads consecutive ID3 tags from the start; the loop ends at a short read or at the first
        // header without the marker.
        while(true) {
            try {
                input.peekFully(data.getData(), 0, 10, false);
            } catch (EOFException ioe) {
                break;
            }

            data.setPosition(0);
            // 4801587 is 0x494433, the "ID3" tag header
            int ostId3Marker = data.readUnsignedInt24();
            if (ostId3Marker != 4801587) {
                break;
            }

            data.skipBytes(3);
            int majorVersion = data.readSynchSafeInt();
            // The value read after the marker, plus the 10-byte header, is the tag's full size; a
            // value of 100 gives a 110-byte tag.
            int framePartSize = 10 + majorVersion;
            // Only the first tag is parsed, using the header bytes already read plus its body;
            // later tags are skipped by their size.
            if (metadata == null) {
                byte[] id3Data = new byte[framePartSize];
                System.arraycopy(data.getData(), 0, id3Data, 0, 10);
                input.peekFully(id3Data, 10, majorVersion, false);
                metadata = (new Id3Decoder(framePredicate)).decode(id3Data, framePartSize);
            } else {
                input.advancePeekPosition(majorVersion, false);
            }

            // Totals the sizes of every tag seen, so the step after the loop can move past all of
            // them.
            bytesRead += framePartSize;
        }

        // Then advances input by the tag total, so whatever reads next starts after the last tag
        // found.
        input.resetPeekPosition();
        input.advancePeekPosition(bytesRead, false);
        return metadata;
    }
}
