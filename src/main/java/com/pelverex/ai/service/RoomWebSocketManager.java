/*
 * Manages one voice-room WebSocket per instance: connect builds the room URL from the device token
 * given to the constructor and the caller's user id, then opens the socket with a
 * WebSocketDispatchListener that holds this manager. The handle methods take already parsed JSON
 * messages, read their fields with fallbacks to other keys and defaults, and pass the results to
 * the stored listener. handleAudioData instead filters incoming frames and queues 16 kHz mono PCM
 * bytes on the SpeakDoubleActivity behind a SpeakRoomEventListener. The connecting and connected
 * flags gate connect and both send methods, and disconnect closes the socket and clears both
 * flags.
 */
package com.pelverex.ai.service;

import android.util.Base64;
import android.util.Log;

import com.pelverex.ai.SpeakDoubleActivity;
import com.pelverex.ai.SpeakRoomEventListener;
import com.pelverex.ai.WebSocketDispatchListener;

import java.util.Arrays;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebSocket房间连接管理类
 * 负责与语音房间服务器的WebSocket连接管理
 * 支持连接、断开、消息发送和接收等功能
 */
public final class RoomWebSocketManager {
    private static final String TAG = "RoomWebSocketManager";
    /**
     * Base of every room URL; connect appends the room id and the query string.
     */
    private static final String WS_URL = "wss://www.voiceroom.example:8080/ws/voice/room/";
    /**
     * One client serves every socket this manager opens.
     */
    public final OkHttpClient httpClient;
    /**
     * Device token from the constructor, sent as the deviceToken query parameter; currentUserId is
     * the separate per-connect user id.
     */
    public final String userId;
    // 监听器
    public RoomWebSocketListener listener;
    /**
     * Null before connect and after disconnect; both send methods do nothing while it is null.
     */
    public WebSocket webSocket;
    public String currentUserId;     // 当前用户ID
    public Timer heartbeatTimer;
    /**
     * connect sets only connecting; the send methods require connected to be true.
     */
    public boolean connected = false; // 连接状态
    public boolean connecting = false; // 正在连接中
    /**
     * 构造函数
     * 初始化OkHttp客户端，设置超时和心跳参数
     *
     * @param userId 设备令牌，用于WebSocket连接认证
     */
    public RoomWebSocketManager(String userId) {
        this.userId = userId;
        // With pingInterval set, OkHttp fails the socket when a ping gets no pong, while the zero
        // read timeout lets an idle room stay open.
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)    // 连接超时10秒
                .readTimeout(0, TimeUnit.SECONDS)        // 读取超时设置为0（无限制）
                .writeTimeout(10, TimeUnit.SECONDS)      // 写入超时10秒
                .pingInterval(30, TimeUnit.SECONDS)      // 心跳间隔30秒
                .build();
    }
    /**
     * Ignored while a connection is pending or open, so calling it twice opens one socket.
     */
    public void connect(String roomId, String userId, SpeakRoomEventListener listener) {
        if (connecting || connected) {
            Log.w(TAG, "WebSocket已连接或正在连接中");
            return;
        }

        this.currentUserId = userId;
        // A null listener keeps the one from an earlier call.
        if (listener != null) {
            this.listener = listener;
        }
        // Set before the socket is requested so that a second call returns at the guard above.
        this.connecting = true;

        // Values are appended as given, without URL encoding; room "r1", token "t", user "u" give
        // WS_URL + "r1?deviceToken=t&userId=u".
        String wsUrl = WS_URL + roomId + "?deviceToken=" + this.userId + "&userId=" + userId;
        // Only the URL without its query string is logged, so the token and user id stay out of
        // the log.
        Log.d(TAG, "使用语音房间WebSocket: " + WS_URL + roomId);

        Request request = new Request.Builder()
                .url(wsUrl)
                .build();
        WebSocketDispatchListener dispatchListener = new WebSocketDispatchListener(this, 3);
        // newWebSocket returns at once and connects in the background; the outcome reaches
        // dispatchListener.
        webSocket = httpClient.newWebSocket(request, dispatchListener);
    }
    /**
     * 断开WebSocket连接
     * 清理连接资源，更新连接状态
     */
    public void disconnect() {
        // 关闭WebSocket连接
        if (webSocket != null) {
            // Code 1000 is a normal closure; clearing the field makes later send calls return
            // early.
            webSocket.close(1000, "主动断开连接");
            webSocket = null;
        }

        // Both flags are reset even when no socket existed, so the next connect passes its guard.
        connected = false;
        connecting = false;

        Log.d(TAG, "WebSocket已断开");
    }
    /**
     * 处理转写消息
     * 解析语音转写结果并回调监听器
     *
     * @param jsonMessage 包含转写信息的JSON消息
     */
    public void handleTranscript(JSONObject jsonMessage) {
        // The comparison with currentUserId is only logged; every transcript, including one's own,
        // reaches the listener.
        String userId = jsonMessage.optString("fromUserId", "");
        String text = jsonMessage.optString("text", "");
        String translation = jsonMessage.optString("translation", "");

        Log.d(TAG, "收到转写消息: from=" + userId + ", text=" + text + ", translation=" + translation);
        Log.d(TAG, "当前用户ID: " + currentUserId + ", 是否来自自己: " + userId.equals(currentUserId));

        if (listener != null) {
            listener.onTranscript(userId, text, translation);
        }
    }
    /**
     * 处理音频数据消息
     * 解析音频数据并播放给用户
     *
     * @param jsonMessage JSON消息对象
     */
    public void handleAudioData(JSONObject jsonMessage) {
        // 提取消息字段
        String fromUserId = jsonMessage.optString("fromUserId", "");
        // Each field falls back to a second key: fromUserId then userId, audio_data then
        // audioData.
        if (fromUserId.isEmpty()) {
            fromUserId = jsonMessage.optString("userId", "");
        }

        String audioData = jsonMessage.optString("audio_data", "");
        if (audioData.isEmpty()) {
            audioData = jsonMessage.optString("audioData", "");
        }

        // When a field is missing, its default applies (PCM, 16000, 1 channel, frame size 20), so
        // a message carrying only audio passes the format checks.
        String codec = jsonMessage.optString("codec", "PCM");
        int sampleRate = jsonMessage.optInt("sampleRate", 16000);
        int channels = jsonMessage.optInt("channels", 1);
        int frameSize = jsonMessage.optInt("frameSize", 20);
        // Without a timestamp the receipt time is used.
        long timestamp = jsonMessage.optLong("timestamp", System.currentTimeMillis());
        int seq = jsonMessage.optInt("seq", 0);

        Log.d(TAG, "收到音频数据消息: from=" + fromUserId + ", codec=" + codec
                + ", sampleRate=" + sampleRate + ", 音频数据长度: " + audioData.length());

        // Only a SpeakRoomEventListener receives audio; with any other listener the frame is
        // dropped after logging.
        if (listener != null && listener instanceof SpeakRoomEventListener) {
            SpeakDoubleActivity activity = ((SpeakRoomEventListener) listener).activity;
            // Counts every frame that arrives, including those dropped below; every 120th is
            // logged with the queue size.
            activity.pendingFrames++;
            if (activity.pendingFrames % 120 == 0) { // 每120次收包打印一次
                Log.d("SpeakDoubleActivity", "收到音频数据采样: from=" + fromUserId + ", codec=" + codec + ", sampleRate=" + sampleRate + ", queue=" + activity.jitterQueue.size());
            }
            // Frames arriving outside a call are counted but not played.
            if (!activity.inCall) return;
            // 仅播放PCM、16k、单声道，其它格式忽略
            String senderId = fromUserId == null ? "" : fromUserId.trim();
            String selfId = activity.userId == null ? "" : activity.userId.trim();
            // A frame whose sender equals our own id, compared trimmed and ignoring case, is our
            // echo and is skipped; if either id is empty the frame is kept.
            if (!senderId.isEmpty() && !selfId.isEmpty() && senderId.equalsIgnoreCase(selfId)) {
                return;
            }
            String normalizedCodec = codec == null ? "" : codec.trim().toUpperCase(Locale.US);
            // An empty codec counts as PCM, and any name starting with PCM passes, such as
            // "PCM16".
            if (!normalizedCodec.isEmpty() && !normalizedCodec.startsWith("PCM")) {
                // underrunCount counts frames dropped for format; every 20th drop is logged.
                activity.underrunCount++;//忽略帧计数
                if (activity.underrunCount % 20 == 0) AppLogger.LogHelper.logConcat("忽略非PCM音频帧: codec=", codec, "SpeakDoubleActivity");
                return;
            }
            // Only 16 kHz mono with a frame size of 1 to 100 passes, so a 48000 Hz frame is
            // dropped here.
            if (sampleRate != 16000 || channels != 1 || frameSize <= 0 || frameSize > 100) {
                activity.underrunCount++;
                if (activity.underrunCount % 20 == 0) Log.w("SpeakDoubleActivity", "忽略异常音频参数: sampleRate=" + sampleRate + ", channels=" + channels + ", frameSize=" + frameSize);
                return;
            }
            try {
                if (!audioData.isEmpty()) {
                    // 音频数据是Base64编码，需要先解码
                    byte[] audioBytes = Base64.decode(audioData, Base64.DEFAULT);
                    if (audioBytes != null && audioBytes.length > 0) {
                        // 16-bit samples need an even byte count: 641 bytes become 640, and a
                        // single byte becomes 0, which the next line rejects.
                        if ((audioBytes.length & 1) != 0) {
                            audioBytes = Arrays.copyOf(audioBytes, audioBytes.length - 1);
                        }
                        if (audioBytes.length < 2) return;
                        // The arrival is recorded with its seq before the bytes are queued for
                        // playback.
                        activity.onFrameReceived(senderId, timestamp, seq);
                        //播放
                        activity.enqueueFrame(seq, senderId, audioBytes);
                    } else {
                        Log.w("SpeakDoubleActivity", "音频数据解析后为空，跳过播放");
                    }
                } else {
                    Log.w("SpeakDoubleActivity", "音频数据为空，跳过处理");
                }
            } catch (Exception e) {
                // Any exception from decoding (Base64 throws on malformed input) or from queueing
                // drops only this frame.
                Log.e("SpeakDoubleActivity", "处理收到的音频数据失败: " + e.getMessage());
            }
        }
    }
    /**
     * 处理聊天消息
     * 解析聊天消息并回调监听器
     *
     * @param jsonMessage JSON消息对象
     */
    public void handleChatMessage(JSONObject jsonMessage) {
        // timestamp and roomId are only logged; the listener gets sender, content and
        // targetLanguage.
        String userId = jsonMessage.optString("fromUserId", "");
        String content = jsonMessage.optString("content", "");
        long timestamp = jsonMessage.optLong("timestamp", System.currentTimeMillis());
        String roomId = jsonMessage.optString("roomId", "");
        String targetLanguage = jsonMessage.optString("targetLanguage", "");

        Log.d(TAG, "收到聊天消息handleChatMessage: from=" + userId + ", content=" + content + ", room=" + roomId + ", targetLanguage=" + targetLanguage);

        if (listener != null) {
            Log.d(TAG, "收到聊天消息,messagelistener不为null");
            listener.onChatMessage(userId, content, targetLanguage);
        }
    }
    /**
     * 处理房间状态消息
     * 解析房间状态信息并回调监听器
     *
     * @param jsonMessage JSON消息对象
     */
    public void handleRoomStatus(JSONObject jsonMessage) {
        // content may hold JSON itself: {"status":"open"} gives "open", plain "closed" throws and
        // is passed as is, and empty content also throws and yields "".
        String content = jsonMessage.optString("content", "");
        Log.w(TAG, "房间状态消息: " + content);

        try {
            // 尝试解析JSON格式的状态
            JSONObject statusJson = new JSONObject(content);
            String status = statusJson.optString("status", "");
            Log.d(TAG, "房间状态: " + status);

            if (listener != null) {
                listener.onRoomStatus(status);
            }
        } catch (JSONException e) {
            // 如果不是JSON格式，直接使用文本
            Log.w(TAG, "房间状态（非JSON）: " + content);
            if (listener != null) {
                listener.onRoomStatus(content);
            }
        }
    }
    /**
     * 处理成员加入房间消息
     * 解析成员加入信息并回调监听器
     *
     * @param jsonMessage JSON消息对象
     */
    public void handleMemberJoined(JSONObject jsonMessage) {
        // 尝试从不同字段获取用户ID
        String userId = jsonMessage.optString("userId", "");
        // The id is taken from userId, then fromUserId, then data.userId, then data.id; an empty
        // result is not forwarded.
        if (userId.isEmpty()) {
            userId = jsonMessage.optString("fromUserId", "");
        }
        // 如果还是没有，尝试从data字段中获取
        if (userId.isEmpty() && jsonMessage.has("data")) {
            JSONObject dataObj = jsonMessage.optJSONObject("data");
            if (dataObj != null) {
                userId = dataObj.optString("userId", "");
                if (userId.isEmpty()) {
                    userId = dataObj.optString("id", "");
                }
            }
        }

        Log.w(TAG, "成员加入房间: " + userId);
        if (listener != null && !userId.isEmpty()) {
            listener.onMemberJoined(userId);
        }
    }
    /**
     * 处理成员离开房间消息
     * 解析成员离开信息并回调监听器
     *
     * @param jsonMessage JSON消息对象
     */
    public void handleMemberLeft(JSONObject jsonMessage) {
        // 尝试从不同字段获取用户ID
        String userId = jsonMessage.optString("userId", "");
        // Same lookup order as handleMemberJoined; an empty id is logged but not forwarded.
        if (userId.isEmpty()) {
            userId = jsonMessage.optString("fromUserId", "");
        }
        // 如果还是没有，尝试从data字段中获取
        if (userId.isEmpty() && jsonMessage.has("data")) {
            JSONObject dataObj = jsonMessage.optJSONObject("data");
            if (dataObj != null) {
                userId = dataObj.optString("userId", "");
                if (userId.isEmpty()) {
                    userId = dataObj.optString("id", "");
                }
            }
        }

        Log.w(TAG, "成员离开房间: " + userId);
        if (listener != null && !userId.isEmpty()) {
            listener.onMemberLeft(userId);
        }
    }
    /**
     * 处理房间销毁消息
     * 解析房间销毁信息并回调监听器
     *
     * @param jsonMessage JSON消息对象
     */
    public void handleRoomDestroyed(JSONObject jsonMessage) {
        // Missing fields become empty strings; the timestamp defaults to 0 and is only logged.
        String roomId = jsonMessage.optString("roomId", "");
        String reason = jsonMessage.optString("reason", "");
        long timestamp = jsonMessage.optLong("timestamp", 0L);

        Log.d(TAG, "房间已销毁: roomId=" + roomId + ", reason=" + reason + ", timestamp=" + timestamp);

        if (listener != null) {
            listener.onRoomDestroyed(roomId, reason);
        }
    }
    /**
     * Sends {"type":"leave"} without closing the socket or changing the flags; disconnect does
     * that.
     */
    public void sendLeaveMessage() {
        if (!connected || webSocket == null) {
            Log.w(TAG, "WebSocket未连接，无需离开");
            return;
        }

        try {
            JSONObject message = new JSONObject();
            message.put("type", "leave");

            String jsonString = message.toString();

            // send returns false when the socket is closing or its outgoing buffer is full; that
            // case is not logged here.
            boolean success = webSocket.send(jsonString);
            if (success) {
                Log.d(TAG, "离开房间消息已发送");
            }

        } catch (JSONException e) {
            Log.e(TAG, "构建离开房间消息失败", e);
        }
    }
    /**
     * The string is sent unchanged, with no check that it is valid JSON.
     */
    public void sendRawMessage(String json) {
        if (!connected || webSocket == null) {
            Log.w(TAG, "WebSocket未连接，无法发送消息");
            return;
        }
        try {
            boolean success = webSocket.send(json);
            if (success) {
                Log.d(TAG, "自定义消息已发送: " + json);
            } else {
                Log.e(TAG, "发送自定义消息失败");
            }
        } catch (Exception e) {
            Log.e(TAG, "发送自定义消息失败", e);
        }
    }
}
