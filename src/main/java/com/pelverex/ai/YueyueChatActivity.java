/*
 * Runs a live text chat between the logged-in user and one bot account over a WebSocket. onCreate
 * reads the user identity from shared preferences, wires the views, shows the locally stored
 * history for the user–bot conversation, syncs the profile and then opens the socket. Incoming
 * frames go through handleServerMessage, which keeps only chat frames from the bot and hands them
 * to the UI thread. sendMessage shows, stores and sends the user's text, then turns on a typing
 * indicator that clearTypingState removes, with a delayed task posted to end it after 45 seconds.
 * The fields connected, waitingReply, timeoutTask and sentIds are shared with the listener and
 * task objects created here.
 */
package com.pelverex.ai;

import androidx.appcompat.app.BaseActivity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ChatAdapter;

import com.pelverex.ai.model.ChatMessage;
import com.pelverex.ai.service.KefuHistoryStore;
import com.pelverex.ai.service.ProfileSync;
import com.pelverex.ai.util.AppConstants;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

/** 月跃AI 实时对话 */
public class YueyueChatActivity extends BaseActivity {
    public static final int zeroValue = 0;

    public static final int INIT_MARKER;

    private static final String TAG          = "YueyueChat";
    /**
     * Sender id of the bot: handleServerMessage accepts frames from it, sendMessage addresses
     * every frame to it, and getConversationId pairs it with the user id.
     */
    private static final String YUEYUE_BOT_ID = "yueyue_bot";
    /**
     * Base socket address; connectWebSocket appends the user id to it as a query parameter.
     */
    private static final String WS_HOST      = "wss://www.service.example:5001/ws";

    // ── 视图 ─────────────────────────────────────────────────────
    public RecyclerView recyclerView;
    public EditText     inputEditText;
    public TextView     sendButton;
    public TextView     statusView;
    // ── 适配器 ────────────────────────────────────────────────────
    public ChatAdapter adapter;

    // ── 网络 ─────────────────────────────────────────────────────
    public OkHttpClient httpClient;
    public WebSocket    webSocket;


    // ── 状态 ─────────────────────────────────────────────────────
    public String  userId;
    public String  userName;
    /**
     * While connected is false, sendMessage reconnects instead of sending, and clearTypingState
     * only restores the online status while it is true; onDestroy resets it.
     */
    public boolean connected = false;
    public boolean ready     = false;
    /**
     * Ids of messages sent from this screen; sendMessage adds each new id before the frame goes
     * out, and the shown code never removes entries.
     */
    public final java.util.HashSet<String> sentIds = new java.util.HashSet<>();

    // "正在输入..." 指示
    public boolean waitingReply = false;
    /**
     * Bound to the main looper, so the typing timeout runs on the UI thread and can be cancelled
     * with removeCallbacks.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Pending timeout, kept so that a new send or clearTypingState can cancel it before it fires.
     */
    public YueyueChatRunnable timeoutTask;

    static {
        INIT_MARKER = 0;
    }

    // ─────────────────────────────────────────────────────────────
    // 生命周期
    // ─────────────────────────────────────────────────────────────

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yueyue_chat);

        // Connect and write wait up to 15 s and reads up to 30 s; the same client later opens the
        // WebSocket.
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .build();

        // 用户信息
        SharedPreferences prefs = getSharedPreferences(AppConstants.prefsName, MODE_PRIVATE);
        // The stored user id is preferred. When it is missing or empty, the stored phone is used
        // instead. If that is missing too, userId becomes empty, which stops onCreate before any
        // connection is made.
        userId   = prefs.getString(AppConstants.userIdKey, null);
        if (userId == null || userId.isEmpty()) userId = prefs.getString(AppConstants.userPhoneKey, "");
        userName = prefs.getString(AppConstants.userNameKey, "");
        // A generic display name is used as a fallback, so outgoing frames always carry a
        // non-empty senderName.
        if (TextUtils.isEmpty(userName)) userName = "用户";

        Log.d(TAG, "用户信息: userId=" + userId + " userName=" + userName);

        // 初始化视图
        ImageView backButton = findViewById(R.id.btn_back);
        if (backButton != null) backButton.setOnClickListener(new ViewClickListener(this, 0));
        recyclerView  = findViewById(R.id.rv_messages);
        inputEditText = findViewById(R.id.et_message);
        sendButton    = findViewById(R.id.btn_send);
        statusView    = findViewById(R.id.tv_service_status);
        // The status reads as connecting before any socket exists; setStatus ignores a missing
        // status view.
        setStatus("连接中…");

        // 初始化 RecyclerView
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ChatAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setOnTouchListener(new WebViewTouchListener(this, 2));

        // 事件
        sendButton.setOnClickListener(new ViewClickListener(this, 1));
        inputEditText.setOnEditorActionListener(new EditorActionHandler(this, 4));

        // Without an identity the screen stays offline: only a system notice and a toast are
        // shown, and no history is loaded and no socket is opened.
        if (TextUtils.isEmpty(userId)) {
            setStatus("离线");
            showSystemMessage("未获取到用户信息，请先登录后重试。");
            Toast.makeText(this, "请先登录", Toast.LENGTH_LONG).show();
            return;
        }

        // 先渲染本地历史记录
        ArrayList<ChatMessage> historyMessages =
                KefuHistoryStore.loadMessages(this, getConversationId());
        // History is loaded under the same conversation id that sendMessage saves to, so past
        // messages reappear when the screen is reopened; rendering is posted to the UI thread.
        runOnUiThread(new ReviewCallbackRunnable(this, 2, historyMessages));

        // 同步用户资料
        ProfileSync.syncBasicProfile(this);

        // 然后连接 WebSocket
        connectWebSocket();
    }

    @Override
    public final void onDestroy() {
        // The pending typing timeout is cancelled first, so it cannot fire after the activity is
        // destroyed.
        clearTypingState();
        if (webSocket != null) {
            // 1000 is the WebSocket normal-closure code. Nulling the field makes sendMessage skip
            // the send on the closed socket.
            webSocket.close(1000, "用户离开");
            webSocket = null;
        }
        connected = false;
        super.onDestroy();
    }

    // ─────────────────────────────────────────────────────────────
    // WebSocket
    // ─────────────────────────────────────────────────────────────

    public final synchronized void connectWebSocket() {
        String wsUrl = WS_HOST + "?userId=" + userId;
        Log.d(TAG, "连接 WebSocket (WSS): " + wsUrl);

        Request req = new Request.Builder().url(wsUrl).build();
        // Each call opens a new socket, replaces the field and then cancels any previous socket;
        // the listener created here receives that socket's events, and the cancelled socket's
        // failure is ignored because the field no longer holds it. The listener checks that under
        // the same lock, so a socket that fails at once is in the field by then.
        WebSocket previous = webSocket;
        webSocket = httpClient.newWebSocket(req, new WebSocketDispatchListener(this, 1));
        if (previous != null) previous.cancel();
    }

    /**
     * Parses one text frame. Only type chat can change the screen; system and ack frames are only
     * logged, and other types are ignored. A frame without an id gets a random UUID. Any parse
     * failure is caught and logged, so a malformed frame never reaches the adapter.
     */
    public static void handleServerMessage(YueyueChatActivity activity, String text) {
        try {
            org.json.JSONObject json = new org.json.JSONObject(text);
            String type = json.optString("type", "");

            if ("system".equals(type)) {
                // 系统消息
                Log.d(TAG, "系统消息: " + json.optString("content", text));

            } else if ("ack".equals(type)) {
                Log.d(TAG, "送达回执: " + text);

            } else if ("chat".equals(type)) {
                String content    = json.optString("content", "");
                String senderId   = json.optString("senderId", "");
                String senderName = json.optString("senderName", "");
                String msgId      = json.optString("id", UUID.randomUUID().toString());
                String timestamp  = json.optString("timestamp", "");

                // 过滤自己发出的消息
                if (activity.userId.equals(senderId)) return;

                // 只处理 yueyue_bot / 月跃AI 的消息
                if (YUEYUE_BOT_ID.equals(senderId) || "月跃AI".equals(senderName)) {
                    ChatMessage bot = new ChatMessage();
                    bot.setContent(content);
                    bot.setType("Text");
                    bot.setSenderRole("Agent");
                    // An empty sender name falls back to the bot's display name.
                    bot.setSenderName(senderName.isEmpty() ? "月跃AI" : senderName);
                    bot.setStatus(1);
                    bot.setRead(false);
                    bot.setWsId(msgId);
                    bot.setSentAt(timestamp);
                    // The adapter is changed only on the UI thread, through this task.
                    activity.runOnUiThread(new AddMessageTask(19, activity, msgId, bot));
                } else {
                    Log.d(TAG, "忽略非月跃AI消息: senderId=" + senderId + " senderName=" + senderName);
                }
            }

        } catch (Exception e) {
            com.baidu.mapapi.map.f_2.t(e, new StringBuilder("解析消息失败: "), TAG);
        }
    }

    // ─────────────────────────────────────────────────────────────
    // 发送消息
    // ─────────────────────────────────────────────────────────────

    public final void sendMessage() {
        // Blank input returns early and leaves the field untouched.
        String text = com.baidu.mapapi.map.f_2.i(inputEditText);
        if (TextUtils.isEmpty(text)) return;

        InputMethodManager imm = (InputMethodManager)
                getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
        // 连接断开时尝试重连
        if (!connected) {
            Toast.makeText(this, "连接已断开，正在重连…", Toast.LENGTH_SHORT).show();
            connectWebSocket();
            return;
        }
        inputEditText.setText("");

        // The client-made UUID identifies the message both in the local history and in the
        // outgoing frame.
        String msgId = UUID.randomUUID().toString();
        ChatMessage outgoing = new ChatMessage();
        outgoing.setContent(text);
        outgoing.setType("Text");
        outgoing.setSenderRole("Customer");
        outgoing.setSenderName(userName);
        outgoing.setStatus(1);
        outgoing.setRead(false);
        outgoing.setWsId(msgId);
        // The timestamp has second precision, in the form yyyy-MM-ddTHH:mm:ss, in UTC with no zone
        // suffix.
        java.text.SimpleDateFormat isoFmt =
                new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US);
        isoFmt.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        outgoing.setSentAt(isoFmt.format(new java.util.Date()));
        sentIds.add(msgId);

        // The message is shown and persisted before the frame is built, so it stays in the history
        // even if building the frame fails.
        adapter.addMessage(outgoing);
        KefuHistoryStore.saveMessage(this, getConversationId(), outgoing);
        scrollToBottom();

        // 发送
        if (webSocket != null) {
            try {
                org.json.JSONObject msg = new org.json.JSONObject();
                msg.put("type",            "chat");
                msg.put("id",              outgoing.getWsId());
                msg.put("content",         outgoing.getContent());
                msg.put("senderId",        userId);
                msg.put("senderName",      userName);
                // receiverId and targetAgentId both name the bot.
                msg.put("receiverId",      YUEYUE_BOT_ID);
                msg.put("targetAgentId",   YUEYUE_BOT_ID);
                msg.put("targetAgentName", "月跃AI");
                msg.put("timestamp",       outgoing.getSentAt());
                Log.d(TAG, "发送: " + msg.toString());
                webSocket.send(msg.toString());
            } catch (Exception e) {
                com.baidu.mapapi.map.f_2.t(e, new StringBuilder("构建消息失败: "), TAG);
            }
        }

        // 开启"机器人正在输入"
        clearTypingState();
        // The clearTypingState call just above cancels any earlier timeout, so only the latest
        // send's 45-second window applies.
        waitingReply = true;
        // The indicator is a flag on the adapter; a full refresh is triggered only when that flag
        // changes.
        if (!adapter.showLoading) {
            adapter.showLoading = true;
            adapter.notifyDataSetChanged();
        }
        setStatus("正在输入…");
        scrollToBottom();

        // 45秒超时
        timeoutTask = new YueyueChatRunnable(this, 0);
        // 45_000 ms is 45 s; the posted task runs then unless clearTypingState removes it first.
        handler.postDelayed(timeoutTask, 45_000L);
    }

    // ─────────────────────────────────────────────────────────────
    // 辅助方法
    // ─────────────────────────────────────────────────────────────

    public final void scrollToBottom() {
        int count = adapter.getItemCount();
        // Scrolls to the last adapter position; when the count is 0 nothing is done, so index -1
        // is never used.
        if (count > 0) recyclerView.scrollToPosition(count - 1);
    }

    public final void setStatus(String text) {
        if (statusView != null) statusView.setText(text);
    }

    /**
     * System notices go only into the adapter; they are never saved to the history or sent.
     */
    public final void showSystemMessage(String text) {
        ChatMessage sys = new ChatMessage();
        sys.setContent(text);
        sys.setType("System");
        sys.setSenderRole("System");
        sys.setStatus(1);
        sys.setRead(false);
        adapter.addMessage(sys);
        scrollToBottom();
    }

    /**
     * Repeated calls do nothing once timeoutTask is null and waitingReply is false. The status
     * goes back to online only while the socket is marked connected.
     */
    public final void clearTypingState() {
        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
            timeoutTask = null;
        }
        if (waitingReply) {
            waitingReply = false;
            if (adapter.showLoading) {
                adapter.showLoading = false;
                adapter.notifyDataSetChanged();
            }
            if (connected) setStatus("在线");
        }
    }

    /** 两用户唯一 ID，字典序排列 */
    public final String getConversationId() {
        // Both ids are ordered, so the key is the same whichever side builds it: u1 gives
        // u1|yueyue_bot and zz gives yueyue_bot|zz. A null user id is treated as empty, which
        // sorts first.
        String uid = userId != null ? userId : "";
        return uid.compareTo(YUEYUE_BOT_ID) < 0
                ? (uid + "|" + YUEYUE_BOT_ID)
                : (YUEYUE_BOT_ID + "|" + uid);
    }
}
