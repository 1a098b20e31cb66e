/*
 * Runs the chat screen for one conversation. onCreate reads the conversation id and peer name from
 * the intent, takes the user id from the stored token, builds an OkHttp client and binds the
 * views, then fetches the robot, opens a WebSocket and loads history, in that order. handlePush
 * turns pushed JSON into UI actions, and sendMessage appends the typed text locally and POSTs it.
 * The flags aiEnabled, conversationStatus, conversationEnded, resumed and destroyed together drive
 * the takeover controls, the header subtitle, the typing footer, the reply timeout and the
 * heartbeat. onDestroy cancels every posted runnable and closes the socket.
 */
package com.pelverex.ai;

import androidx.appcompat.app.BaseActivity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ChatMessageAdapter;

import com.baidu.mapapi.map.f_2;
import com.pelverex.ai.model.RobotMessage;
import com.pelverex.ai.service.RelayHttp;
import com.pelverex.ai.service.ResponseHandler;
import com.pelverex.ai.service.RobotApi;
import com.pelverex.ai.util.AppUtils;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

import org.json.JSONObject;

/**
 * 机器人聊天页：WebSocket 接收机器人推送消息，HTTP 发送消息。
 */
public class RobotChatActivity extends BaseActivity {
    public static final int DEFAULT_MODE = 0;
    public static final int REQUEST_LOAD = 0;
    public static final int TYPE_ID = 0;

    /**
     * Comes from the "conv_id" extra and defaults to 0. onCreate finishes before any network call
     * when it is <= 0.
     */
    public long conversationId;
    public String userId;
    public String peerName = "";
    /**
     * Sent with every outgoing message. setConversationStatus recomputes it.
     */
    public String senderType = "robot";
    /**
     * The value "human_takeover" stops auto-reply, hides the takeover panel and forces senderType
     * to "user".
     */
    public String conversationStatus = "active";
    public boolean takeoverAllowed = false;
    public boolean aiEnabled = false;
    public boolean takeoverPending = false;

    public TextView takeoverButton;
    public TextView takeoverHintText;
    public View takeoverPanel;

    public OkHttpClient okHttpClient;
    public WebSocket webSocket;

    public TextView titleText;
    public TextView statusText;
    public TextView headerTitle;
    public TextView headerSubtitle;
    public RecyclerView recyclerView;
    public ChatMessageAdapter messageAdapter;
    public EditText inputField;
    public TextView sendButton;
    public View loadingView;
    public View errorView;
    public View emptyView;
    public TextView errorText;

    /**
     * Timeouts, retries and the heartbeat are all posted here. Each one is cancelled by passing
     * the same runnable instance to removeCallbacks.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set first in onDestroy. connectWebSocket, scheduleReconnect, shouldAutoReply and the typing
     * code check it so that late callbacks do nothing.
     */
    public boolean destroyed = false;

    /**
     * While a history request is in flight, further loadHistory calls only set reloadPending.
     * resumePendingLoad then runs exactly one more load.
     */
    public boolean loadingInProgress = false;
    public boolean reloadPending = false;

    // 打字提示：发送后显示，超时后收起
    public boolean typingActive = false;
    private static final long TYPING_TIMEOUT_MS = 30000L;
    /**
     * A single final instance, so every removeCallbacks call cancels the earlier post of the same
     * timer.
     */
    public final RobotChatTask typingTimeout = new RobotChatTask(this, 0);

    public boolean historyLoaded = false;
    public boolean aiTypingShown = false;
    private static final long REPLY_TIMEOUT_MS = 90000L;
    public final RobotChatTask replyTimeout = new RobotChatTask(this, 5);

    /**
     * Mirrors whether heartbeatTask is currently posted, which keeps scheduleHeartbeat from
     * posting it twice.
     */
    public boolean heartbeatScheduled = false;
    public boolean resumed = false;
    private static final long HEARTBEAT_GAP_MS = 5000L;

    // header 副标题用到的状态（轮次/超时基线）
    public int currentIndex = 0;
    // 最近一次加载到的消息数，变化时刷新 lastReplyTime
    public int latestMessageCount = 0;
    public int totalCount = 0;
    public boolean conversationEnded = false;
    /**
     * Compared against SystemClock.elapsedRealtime, so it must be stored on that clock. A value of
     * 0 means no reply has been seen yet.
     */
    public long lastReplyTime = 0L;
    private static final long SILENT_THRESHOLD_MS = 90000L;

    public int selectedIndex = -1;

    public final RobotChatTask heartbeatTask = new RobotChatTask(this, 6);

    /**
     * Does nothing after destroy. The user id is URL-encoded as UTF-8 into the query. Any
     * exception, including the NullPointerException URLEncoder throws for a null userId, goes to
     * scheduleReconnect.
     */
    public final void connectWebSocket() {
        if (destroyed) return;
        try {
            String baseWsUrl = "wss://api.example:5001/ws/robot?user_id=" + URLEncoder.encode(userId, "UTF-8");
            Log.d("RobotChat", "连接机器人 WebSocket: " + baseWsUrl);

            Request request = new Request.Builder().url(baseWsUrl).build();
            // newWebSocket returns at once and reports the outcome to the listener. The field is
            // overwritten on each call, so onDestroy closes only the latest socket.
            webSocket = okHttpClient.newWebSocket(request, new WebSocketDispatchListener(this, 0));
        } catch (Exception e) {
            Log.e("RobotChat", "连接失败: " + e.getMessage());
            scheduleReconnect();
        }
    }

    /**
     * True only while AI is enabled, the conversation is not taken over or ended, the activity is
     * alive, and it sits between onResume and onPause. This gates both the reply timeout and the
     * heartbeat.
     */
    public final boolean shouldAutoReply() {
        return aiEnabled && !"human_takeover".equals(conversationStatus)
                && !conversationEnded && !destroyed && resumed;
    }

    /**
     * Only pushes whose type is "robot_chat" act. A missing conversation_id becomes -1, which
     * never equals a valid id because onCreate rejects ids <= 0. The matching and non-matching
     * cases queue different actions through runOnUiThread, so this can be called off the main
     * thread. Malformed JSON is only logged.
     */
    public static void handlePush(RobotChatActivity activity, String text) {
        try {
            JSONObject json = new JSONObject(text);
            if ("robot_chat".equals(json.optString("type", ""))) {
                long cid = json.optLong("conversation_id", -1L);
                if (cid == activity.conversationId) {
                    activity.runOnUiThread(new RobotChatTask(activity, 3));
                } else {
                    activity.runOnUiThread(new RobotChatTask(activity, 4));
                }
            }
        } catch (Exception e) {
            f_2.t(e, new StringBuilder("解析推送失败: "), "RobotChat");
        }
    }

    /**
     * A null or empty status keeps the previous one. Example: "active" with takeoverAllowed true
     * gives "robot", while takeoverAllowed false gives "user" for any status.
     */
    public final void setConversationStatus(String status) {
        if (status == null || status.isEmpty()) return;
        conversationStatus = status;
        senderType = "human_takeover".equals(status) || !takeoverAllowed ? "user" : "robot";
        refreshTakeoverUi();
    }

    /**
     * The button shows only when takeoverAllowed is set. The panel shows when AI is enabled and
     * not taken over. The label comes from the pair (taken over, aiEnabled), with "…" variants
     * while takeoverPending. The call ends in refreshHeader, which also restarts the reply timeout
     * and the heartbeat.
     */
    public final void refreshTakeoverUi() {
        takeoverButton.setVisibility(takeoverAllowed ? View.VISIBLE : View.GONE);

        boolean mine = "human_takeover".equals(conversationStatus);
        takeoverPanel.setVisibility(aiEnabled && !mine ? View.VISIBLE : View.GONE);
        if (takeoverPending) {
            takeoverButton.setText(mine
                    ? (aiEnabled ? "继续中…" : "恢复中…")
                    : (aiEnabled ? "接管中…" : "停止中…"));
        } else {
            takeoverButton.setText(mine
                    ? (aiEnabled ? "让AI继续聊" : "恢复AI自动回复")
                    : (aiEnabled ? "我来接管" : "停止AI自动回复"));
        }
        takeoverHintText.setText(aiEnabled
                ? "已由你接管，AI 不再替你说话"
                : "本条会话的AI自动回复已停止");
        // The hint appears only when the conversation is taken over and takeover is allowed. Its
        // text changes with aiEnabled.
        takeoverHintText.setVisibility(mine && takeoverAllowed ? View.VISIBLE : View.GONE);
        refreshHeader();
    }

    public final void loadHistory() {
        if (loadingInProgress) {
            reloadPending = true;
            return;
        }
        loadingInProgress = true;
        // The loading panel appears only before history has ever loaded and while c() returns 0.
        // Later reloads keep the current list on screen.
        if (!historyLoaded && messageAdapter.getItemCount() == 0) {
            showState(1);
        }
        // The stored token, URL-encoded, goes in as external_user_id. The reply flows through
        // ResponseHandler code 6 to callback code 4.
        RobotChatCallback callback = new RobotChatCallback(this, 4);
        RobotApi.sendRequest("https://api.example:5001/api/v1/app/robot-conversations/" + conversationId
                        + "?external_user_id=" + RobotApi.encodeUrlSegment(RelayHttp.getStoredToken(this)),
                "GET", null, new ResponseHandler(callback, 6));
    }

    /**
     * Clears the in-flight flag first so the queued reload can start. If the activity is finishing
     * or destroyed, it returns and leaves reloadPending untouched.
     */
    public static void resumePendingLoad(RobotChatActivity activity) {
        activity.loadingInProgress = false;

        if (activity.isFinishing() || activity.isDestroyed() || activity.destroyed) return;
        if (activity.reloadPending) {
            activity.reloadPending = false;
            activity.loadHistory();
        }
    }

    // 打字提示与 AI 提示任一在显示时，列表底部都显示输入提示
    public final void refreshTypingIndicator() {
        // Before onCreate creates the adapter, this returns early.
        if (messageAdapter == null) return;
        boolean visible = typingActive || aiTypingShown;
        // hasFooter is written, and g() called, only when the combined visibility actually flips.
        if (messageAdapter.hasFooter != visible) {
            messageAdapter.hasFooter = visible;
            messageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Allows at most 5 attempts, 3000 ms apart. Example: with retryCount at 5, action 7 runs and
     * no retry is posted. Otherwise the counter rises before action 1 runs and action 2 is
     * delayed.
     */
    public final void scheduleReconnect() {
        if (destroyed) return;
        int maxRetry = 5;
        int retryInterval = 3000;
        if (retryCount >= maxRetry) {
            runOnUiThread(new RobotChatTask(this, 7));
            return;
        }
        retryCount++;
        runOnUiThread(new RobotChatTask(this, 1));
        mainHandler.postDelayed(new RobotChatTask(this, 2), retryInterval);
    }

    public int retryCount = 0;

    public final void scrollToBottom() {
        if (messageAdapter.getItemCount() > 0)
            recyclerView.scrollToPosition(messageAdapter.getItemCount() - 1);
    }

    /**
     * Blank input is ignored. The field is cleared before the request, and the message is appended
     * to the adapter's list right away with a UTC timestamp that has no zone suffix.
     */
    public final void sendMessage() {
        Editable text = inputField.getText();
        String content = text == null ? "" : f_2.i(inputField);
        if (TextUtils.isEmpty(content))
            return;
        inputField.setText("");

        RobotMessage msg = new RobotMessage();
        msg.setConversationId(conversationId);
        msg.setSenderExternalUserId(userId);
        msg.setSenderType(senderType);
        msg.setContent(content);
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        msg.setCreatedAt(sdf.format(new Date()));
        ArrayList messages = (ArrayList) messageAdapter.items;
        messages.add(msg);
        messageAdapter.notifyItemInserted(messages.size() - 1);

        // The typing timer restarts on every send. The footer and scroll change only on the first
        // transition to active.
        if (messageAdapter != null && !destroyed) {
            mainHandler.removeCallbacks(typingTimeout);
            mainHandler.postDelayed(typingTimeout, TYPING_TIMEOUT_MS);
            if (!typingActive) {
                typingActive = true;
                refreshTypingIndicator();
                scrollToBottom();
            }
        }

        RobotChatCallback callback = new RobotChatCallback(this, 1);
        try {
            JSONObject body = new JSONObject();
            body.put("external_user_id", RelayHttp.getStoredToken(null));
            body.put("content", content);
            // A null senderType falls back to "robot".
            body.put("sender_type", senderType == null ? "robot" : senderType);
            RobotApi.requestWithToken("https://api.example:5001/api/v1/app/robot-conversations/" + conversationId
                            + "/messages", "POST", body.toString(), RelayHttp.getStoredToken(this),
                    new ResponseHandler(callback, 9));
        } catch (Exception e) {
            // A JSON build failure reaches the same callback as a network error.
            RobotApi.postError(callback, "构建发送请求失败: " + e.getMessage());
        }
    }

    /**
     * 1 shows loading, 2 shows error and 3 shows empty. 0 or any other value hides all three. The
     * null check covers calls made before the views are bound.
     */
    public final void showState(int state) {
        if (loadingView == null) return;
        loadingView.setVisibility(state == 1 ? View.VISIBLE : View.GONE);
        errorView.setVisibility(state == 2 ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(state == 3 ? View.VISIBLE : View.GONE);
    }

    public final void showError(String message) {
        // If c() is above 0, the error panel is suppressed and the list stays visible.
        if (messageAdapter != null && messageAdapter.getItemCount() > 0) {
            showState(0);
            return;
        }
        // A non-empty message is appended to the fixed prefix. Otherwise the prefix is shown
        // alone.
        errorText.setText(TextUtils.isEmpty(message)
                ? "\u5bf9\u8bdd\u5185\u5bb9\u52a0\u8f7d\u5931\u8d25"
                : "\u5bf9\u8bdd\u5185\u5bb9\u52a0\u8f7d\u5931\u8d25\uff1a" + message);
        showState(2);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_robot_chat);

        conversationId = getIntent().getLongExtra("conv_id", 0L);
        String pn = getIntent().getStringExtra("peer_name");
        peerName = pn != null ? pn : "";
        userId = RelayHttp.getStoredToken(this);

        // Uses 15 s connect, 30 s read and 15 s write timeouts. The WebSocket also uses this
        // client.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .build();
        okHttpClient = client;

        findViewById(R.id.btn_robot_chat_back).setOnClickListener(new RobotChatClickListener(this, 1));
        titleText = findViewById(R.id.text_robot_chat_title);
        statusText = findViewById(R.id.text_robot_chat_status);
        recyclerView = findViewById(R.id.robot_chat_recycler);
        inputField = findViewById(R.id.input_field);
        sendButton = findViewById(R.id.btn_send);
        takeoverButton = findViewById(R.id.btn_takeover);
        takeoverHintText = findViewById(R.id.text_takeover_hint);
        takeoverPanel = findViewById(R.id.takeover_panel);
        headerTitle = findViewById(R.id.robot_chat_header_title);
        headerSubtitle = findViewById(R.id.robot_chat_header_subtitle);
        loadingView = findViewById(R.id.panel_loading);
        errorView = findViewById(R.id.panel_error);
        emptyView = findViewById(R.id.panel_empty);
        errorText = findViewById(R.id.text_error);
        ((TextView) loadingView.findViewById(R.id.text_loading)).setText("\u52a0\u8f7d\u5bf9\u8bdd\u5185\u5bb9\u4e2d\u2026");
        AppUtils.styleProgressView(loadingView);

        findViewById(R.id.btn_retry).setOnClickListener(new RobotChatClickListener(this, 2));
        takeoverButton.setOnClickListener(new RobotChatClickListener(this, 3));

        if (statusText != null) {
            statusText.setText("\u8fde\u63a5\u4e2d\u2026");
        }
        // Runs before messageAdapter exists, so refreshHeader and refreshTypingIndicator skip the
        // typing footer here.
        refreshTakeoverUi();

        // The int constructor takes the orientation, and 1 is vertical.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        messageAdapter = new ChatMessageAdapter(userId);
        recyclerView.setAdapter(messageAdapter);

        sendButton.setOnClickListener(new RobotChatClickListener(this, 0));
        inputField.setOnEditorActionListener(new EditorActionHandler(this, 2));

        // Listeners are already attached, but no request or socket has started when an invalid id
        // ends the screen.
        if (conversationId <= 0) {
            Toast.makeText(this, "会话无效", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        RobotApi.getRobot(this, new RobotChatCallback(this, 0));
        connectWebSocket();
        loadHistory();
    }

    @Override
    public final void onDestroy() {
        // Set before anything else so callbacks that arrive during teardown bail out. The socket
        // is closed with the normal-closure code 1000.
        destroyed = true;
        mainHandler.removeCallbacks(typingTimeout);
        mainHandler.removeCallbacks(replyTimeout);
        mainHandler.removeCallbacks(heartbeatTask);
        if (webSocket != null) {
            webSocket.close(1000, "离开");
            webSocket = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // 回到前台就刷一次
        resumed = true;
        // resumed is now true, so refreshHeader may show the AI footer and start the reply
        // timeout.
        refreshHeader();
    }

    @Override
    public final void onPause() {
        super.onPause();
        // resumed becomes false before scheduleHeartbeat runs, so shouldAutoReply fails and any
        // posted heartbeat is cancelled.
        stopTyping();
        resumed = false;
        mainHandler.removeCallbacks(replyTimeout);
        if (aiTypingShown) {
            aiTypingShown = false;
            refreshTypingIndicator();
        }
        scheduleHeartbeat();
    }

    /**
     * Idempotent. It posts heartbeatTask once after 5000 ms while auto-reply applies, and removes
     * it as soon as auto-reply stops applying.
     */
    public final void scheduleHeartbeat() {
        if (shouldAutoReply()) {
            if (!heartbeatScheduled) {
                heartbeatScheduled = true;
                mainHandler.postDelayed(heartbeatTask, HEARTBEAT_GAP_MS);
            }
        } else if (heartbeatScheduled) {
            heartbeatScheduled = false;
            mainHandler.removeCallbacks(heartbeatTask);
        }
    }

    public final void stopTyping() {
        // The timeout is removed even when the indicator is already off.
        mainHandler.removeCallbacks(typingTimeout);
        if (!typingActive) return;
        typingActive = false;
        refreshTypingIndicator();
    }

    public final void refreshHeader() {
        if (headerTitle != null && headerSubtitle != null) {
            boolean on = aiEnabled && !"human_takeover".equals(conversationStatus);
            String title = "双方 AI 助手正在聊天";
            String sub = null;
            // The subtitle appears only under AI chat. An ended conversation overrides the
            // progress text. Example: currentIndex 3 and totalCount 10 with the last reply 30 s
            // ago gives "第 3/10 条", but 120 s ago exceeds 90000 ms and shows the silent message
            // instead.
            if (on) {
                if (conversationEnded) {
                    title = "两位助手聊完了";
                    sub = "聊天记录可以慢慢看，觉得合适就去聊";
                } else if (totalCount > 0) {
                    boolean silent = lastReplyTime > 0
                            && SystemClock.elapsedRealtime() - lastReplyTime > SILENT_THRESHOLD_MS;
                    sub = silent ? "对方暂时没接话，稍后会继续" : "第 " + currentIndex + "/" + totalCount + " 条";
                }
            }
            headerTitle.setText(title);
            headerSubtitle.setText(sub != null ? sub : "");
            headerSubtitle.setVisibility(sub != null ? View.VISIBLE : View.GONE);
        }

        // While auto-reply applies and no reply is older than 90 s, every refresh restarts the 90
        // s reply timeout and shows the AI footer. Otherwise the timeout is cancelled and the
        // footer hidden.
        if (shouldAutoReply()
                && (lastReplyTime <= 0
                || SystemClock.elapsedRealtime() - lastReplyTime <= SILENT_THRESHOLD_MS)) {
            if (messageAdapter != null && !destroyed) {
                mainHandler.removeCallbacks(replyTimeout);
                mainHandler.postDelayed(replyTimeout, REPLY_TIMEOUT_MS);
                if (!aiTypingShown) {
                    aiTypingShown = true;
                    refreshTypingIndicator();
                    scrollToBottom();
                }
            }
        } else {
            mainHandler.removeCallbacks(replyTimeout);
            if (aiTypingShown) {
                aiTypingShown = false;
                refreshTypingIndicator();
            }
        }
        scheduleHeartbeat();
    }
}
