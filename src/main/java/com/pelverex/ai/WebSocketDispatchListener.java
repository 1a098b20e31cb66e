/*
 * Receives OkHttp WebSocket callbacks and forwards each one to the object it was built for, with
 * kind choosing the branch in every method. The branches update their target's connection flags,
 * start or stop heartbeat and reconnect work, and pass parsed messages to handlers or listeners.
 * onClosing treats kind 3 on its own and sends kinds 0 and above 3 to the base class, while the
 * other methods put all kinds above 2 in their default branch. OkHttp calls these methods off the
 * main thread, so the activity branches post their UI changes with runOnUiThread.
 */
package com.pelverex.ai;

import android.util.Log;

import com.pelverex.ai.service.App;
import com.pelverex.ai.service.ClockWarmup;
import com.pelverex.ai.service.EnhancedWebSocketManager;
import com.pelverex.ai.service.LayoutSolver;
import com.pelverex.ai.service.RoomWebSocketManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared WebSocket listener: kind 0 serves RobotChatActivity, kind 1 YueyueChatActivity,
 * kind 2 EnhancedWebSocketManager and every other kind RoomWebSocketManager.
 */
public final class WebSocketDispatchListener extends WebSocketListener {

    public final int kind;
    public final Object target;

    public WebSocketDispatchListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onOpen(WebSocket webSocket, Response response) {
        switch (kind) {
            case 0:
                RobotChatActivity a8 = (RobotChatActivity) target;
                // Resetting the retry count on a good connection makes later failures count from
                // zero again.
                a8.retryCount = 0;
                a8.runOnUiThread(new UiTaskRunnable2(this, 0));
                break;
            case 1:
                YueyueChatActivity a9 = (YueyueChatActivity) target;
                Log.d("YueyueChat", "WebSocket 连接成功");
                a9.connected = true;
                a9.runOnUiThread(new ChatStatusUpdater(this, 1));
                break;
            case 2:
                EnhancedWebSocketManager a10 = (EnhancedWebSocketManager) target;
                Log.d("EnhancedWebSocketManager", "WebSocket连接成功");
                // Both atomic flags are updated, so the manager sees the socket as connected and
                // no longer connecting.
                a10.connected.set(true);
                a10.connecting.set(false);
                a10.reconnectAttempts = 0;
                if (a10.mainHandler != null && a10.reconnectTask != null) {
                    // reconnectTask is posted to run 30000 ms after each successful open, as long
                    // as both the handler and the task exist.
                    a10.mainHandler.postDelayed(a10.reconnectTask, 30000);
                }
                if (a10.eventListener != null) {
                    a10.eventListener.onProgress(a10.sessionId);
                }
                LayoutSolver instance = LayoutSolver.getInstance();
                String userId = a10.userId;
                String deviceToken = a10.deviceToken;
                ClockWarmup status = new ClockWarmup();
                ((ConcurrentHashMap) instance.rootContainer).put(userId, status);
                // the device token itself is kept out of the log
                Log.d("UserOnlineStatusManager",
                        "用户上线: " + userId + ", 设备令牌: " + (deviceToken != null ? "***" : "null"));
                Iterator it = instance.widgetList.iterator();
                if (it.hasNext()) {
                    throw LogHelper.appLogger.listenerError(it);
                }
                break;
            default:
                Log.d("RoomWebSocketManager", "房间WebSocket连接成功12");
                RoomWebSocketManager a11 = (RoomWebSocketManager) target;
                a11.connected = true;
                a11.connecting = false;
                if (a11.heartbeatTimer != null) {
                    // A cancelled java.util.Timer cannot take new tasks, so any old timer is
                    // cancelled and a new one is created, leaving exactly one heartbeat running.
                    a11.heartbeatTimer.cancel();
                }
                a11.heartbeatTimer = new Timer();
                // PeriodicTask kind 1 first runs 30 s after the open and then every 30 s.
                a11.heartbeatTimer.scheduleAtFixedRate(new PeriodicTask(a11, 1), 30000, 30000);
                Log.d("RoomWebSocketManager", "心跳定时器已启动");
                if (a11.listener != null) {
                    a11.listener.onConnected();
                }
                break;
        }
    }

    @Override
    public final void onMessage(WebSocket webSocket, String text) {
        switch (kind) {
            case 0:
                RobotChatActivity.handlePush((RobotChatActivity) target, text);
                break;
            case 1:
                YueyueChatActivity.handleServerMessage((YueyueChatActivity) target, text);
                break;
            case 2: {
                EnhancedWebSocketManager a10 = (EnhancedWebSocketManager) target;
                try {
                    JSONObject json = new JSONObject(text);
                    // optString returns an empty string when the key is missing, so the switch
                    // below sends such messages to the unknown-type branch instead of failing.
                    String type = json.optString("type");

                    HashMap<String, Object> data = new HashMap<String, Object>();
                    // The result is flattened into one map: innerType and the nested data keys go
                    // in first, then the top-level keys, which win on a name clash.
                    if (json.has("data")) {
                        JSONObject innerData = json.optJSONObject("data");
                        if (innerData != null) {
                            String innerType = innerData.optString("type");
                            if (!innerType.isEmpty()) {
                                data.put("innerType", innerType);
                            }

                            if (innerData.has("data")) {
                                JSONObject nestedData = innerData.optJSONObject("data");
                                if (nestedData != null) {
                                    Iterator<String> nestedKeys = nestedData.keys();
                                    while (nestedKeys.hasNext()) {
                                        String key = nestedKeys.next();
                                        data.put(key, EnhancedWebSocketManager.toMapValue(nestedData.get(key)));
                                    }

                                    String messageType = nestedData.optString("messageType");
                                    // A nested messageType of room_invitation replaces the outer
                                    // type. For example,
                                    // {"type":"notify","data":{"type":"x","data":{"messageType":"room_invitation","roomId":5}}}
                                    // yields innerType "x", messageType, roomId 5, the top-level
                                    // data entry, and type "room_invitation".
                                    if ("room_invitation".equals(messageType)) {
                                        type = messageType;
                                        Log.d("EnhancedWebSocketManager", "检测到房间邀请消息，更新消息类型为: " + type);
                                    }
                                }
                            }
                        }
                    }

                    Iterator<String> keys = json.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        data.put(key, EnhancedWebSocketManager.toMapValue(json.get(key)));
                    }

                    // type is written last so that the possibly replaced value overwrites the raw
                    // top-level type copied in above.
                    data.put("type", type);

                    switch (type) {
                        case "pong":
                            // the server timestamp is read but not used
                            json.optLong("timestamp", 0);
                            System.currentTimeMillis();
                            break;
                        case "kicked":
                            String reason = json.optString("reason", "您的账号已在其他设备登录");
                            Log.w("EnhancedWebSocketManager", "被服务端踢下线: " + reason);
                            App.getInstance().handleKickedOut(reason);
                            // Turning off reconnectEnabled keeps the onClosed and onFailure
                            // branches from scheduling a reconnect after being kicked out.
                            a10.reconnectEnabled.set(false);
                            break;
                        case "user_online":
                        case "user_offline":
                        case "heartbeat":
                            break;
                        case "room_invitation":
                            Log.d("EnhancedWebSocketManager", "处理房间邀请消息");
                            break;
                        default:
                            Log.w("EnhancedWebSocketManager", "未知消息类型: " + type);
                    }

                    // The listener gets the map for every type, including unknown ones; a message
                    // that is not valid JSON is only logged and never reaches it.
                    if (a10.eventListener != null) {
                        a10.eventListener.onResult(data);
                    }
                } catch (JSONException e) {
                    Log.e("EnhancedWebSocketManager", "解析WebSocket消息失败: " + e.getMessage());
                }
                break;
            }
            default: {
                LogHelper.appLogger.w("收到WebSocket消息: ", text, "RoomWebSocketManager");
                RoomWebSocketManager a11 = (RoomWebSocketManager) target;
                try {
                    JSONObject json = new JSONObject(text);
                    // A missing type becomes an empty string, which falls through to the logging
                    // default.
                    String type = json.optString("type", "");

                    switch (type) {
                        case "transcription":
                            a11.handleTranscript(json);
                            break;
                        case "member_join":
                            a11.handleMemberJoined(json);
                            break;
                        case "member_leave":
                            a11.handleMemberLeft(json);
                            break;
                        case "voice_room_status":
                            a11.handleRoomStatus(json);
                            break;
                        case "chat":
                            a11.handleChatMessage(json);
                            break;
                        case "audio_data":
                        // Audio data and voice status messages share one handler.
                        case "voice_status":
                            a11.handleAudioData(json);
                            break;
                        case "pong":
                            Log.d("RoomWebSocketManager", "收到pong响应");
                            break;
                        case "room_destroyed":
                            a11.handleRoomDestroyed(json);
                            break;
                        default:
                            Log.d("RoomWebSocketManager", "未知消息类型: " + type);
                    }
                } catch (JSONException e) {
                    Log.e("RoomWebSocketManager", "解析WebSocket消息失败", e);
                }
                break;
            }
        }
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        switch (kind) {
            case 0:
                // Binary frames are decoded as UTF-8 and go down the same path as text frames for
                // the two chat activities.
                RobotChatActivity.handlePush((RobotChatActivity) target, bytes.utf8());
                break;
            case 1:
                YueyueChatActivity.handleServerMessage((YueyueChatActivity) target, bytes.utf8());
                break;
            default:
                // Binary frames for the two managers fall back to the base WebSocketListener.
                super.onMessage(webSocket, bytes);
                break;
        }
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        switch (kind) {
            case 1:
                ((YueyueChatActivity) target).connected = false;
                break;
            case 2:
                Log.d("EnhancedWebSocketManager", "WebSocket正在关闭: code=" + code + ", reason=" + reason);
                EnhancedWebSocketManager a10 = (EnhancedWebSocketManager) target;
                // Only connected is cleared here; connecting is reset once the socket reaches
                // onClosed.
                a10.connected.set(false);
                a10.cancelReconnect();

                LayoutSolver instance = LayoutSolver.getInstance();
                String userId = a10.userId;
                // The online entry stored in onOpen is removed, and the offline log line appears
                // only if an entry was actually there.
                ClockWarmup removed = (ClockWarmup) ((ConcurrentHashMap) instance.rootContainer).remove(userId);
                if (removed != null) {
                    LogHelper.appLogger.w("用户下线: ", userId, "UserOnlineStatusManager");
                    Iterator it = instance.widgetList.iterator();
                    if (it.hasNext()) {
                        throw LogHelper.appLogger.listenerError(it);
                    }
                }

                if (a10.eventListener != null) {
                    // The manager's listener is told through onStarted while the socket is still
                    // closing; onFinished follows in onClosed.
                    a10.eventListener.onStarted();
                }
                break;
            case 3:
                Log.d("RoomWebSocketManager", "WebSocket正在关闭: " + code + " - " + reason);
                break;
            default:
                // Kind 0 and kinds above 3 fall back to the base listener, so the room manager's
                // closing log only applies when kind is exactly 3.
                super.onClosing(webSocket, code, reason);
                break;
        }
    }

    @Override
    public final void onClosed(WebSocket webSocket, int code, String reason) {
        switch (kind) {
            case 0:
                // nothing to do for the robot chat socket
                break;
            case 1:
                YueyueChatActivity a9 = (YueyueChatActivity) target;
                a9.connected = false;
                a9.runOnUiThread(new ChatStatusUpdater(this, 2));
                break;
            case 2:
                Log.d("EnhancedWebSocketManager", "WebSocket已关闭: code=" + code + ", reason=" + reason);
                EnhancedWebSocketManager a10 = (EnhancedWebSocketManager) target;
                a10.connected.set(false);
                a10.connecting.set(false);
                // cancelReconnect is always called before any new scheduleReconnect on this path.
                a10.cancelReconnect();
                if (a10.eventListener != null) {
                    a10.eventListener.onFinished();
                }
                // A reconnect is scheduled only while reconnecting is enabled, which a kicked
                // message turns off.
                if (a10.reconnectEnabled.get()) {
                    EnhancedWebSocketManager.scheduleReconnect(a10);
                }
                break;
            default:
                Log.d("RoomWebSocketManager", "WebSocket已关闭: " + code + " - " + reason);
                RoomWebSocketManager a11 = (RoomWebSocketManager) target;
                a11.connected = false;
                a11.connecting = false;
                if (a11.heartbeatTimer != null) {
                    a11.heartbeatTimer.cancel();
                    // The timer is set to null after cancelling, so the null checks in onOpen and
                    // onFailure skip it later.
                    a11.heartbeatTimer = null;
                    Log.d("RoomWebSocketManager", "心跳定时器已停止");
                }
                if (a11.listener != null) {
                    a11.listener.onDisconnected4();
                }
                break;
        }
    }

    @Override
    public final void onFailure(WebSocket webSocket, Throwable t, Response response) {
        switch (kind) {
            case 0:
                RobotChatActivity a8 = (RobotChatActivity) target;
                Log.e("RobotChat", "WebSocket 失败: " + t.getMessage());
                a8.scheduleReconnect();
                break;
            case 1:
                YueyueChatActivity a9 = (YueyueChatActivity) target;
                // response is null when the failure happened before any HTTP reply, so the status
                // code is added only when there is one.
                String resp9 = response != null ? " code=" + response.code() : "";
                Log.e("YueyueChat", "WebSocket 失败: " + t.getMessage() + resp9);
                // A socket that the activity has replaced or closed no longer counts. The lock waits
                // for connectWebSocket to store a socket that fails at once.
                synchronized (a9) {
                    if (webSocket != a9.webSocket) break;
                }
                a9.connected = false;
                // ready works as a one-shot gate: the first failure sets it and reconnects, and a
                // later failure, with ready still true, shows the status through ChatStatusUpdater
                // 0. This method never sets it back to false.
                if (!a9.ready) {
                    // wss 失败，用同一 wss:// 地址重试一次
                    a9.ready = true;
                    Log.d("YueyueChat", "WSS 失败，重试");
                    a9.connectWebSocket();
                } else {
                    a9.runOnUiThread(new ChatStatusUpdater(this, 0));
                }
                break;
            case 2:
                Log.e("EnhancedWebSocketManager", "WebSocket连接失败: " + t.getMessage());
                EnhancedWebSocketManager a10 = (EnhancedWebSocketManager) target;
                a10.connected.set(false);
                a10.connecting.set(false);
                // Unlike onClosed, the listener learns the failure message through onError before
                // any reconnect is scheduled.
                a10.cancelReconnect();
                if (a10.eventListener != null) {
                    a10.eventListener.onError(t.getMessage());
                }
                if (a10.reconnectEnabled.get()) {
                    EnhancedWebSocketManager.scheduleReconnect(a10);
                }
                break;
            default:
                Log.e("RoomWebSocketManager", "WebSocket连接失败1", t);
                RoomWebSocketManager a11 = (RoomWebSocketManager) target;
                a11.connected = false;
                a11.connecting = false;
                // Same cleanup as onClosed, but the listener gets onError with the failure message
                // instead of onDisconnected4.
                if (a11.heartbeatTimer != null) {
                    a11.heartbeatTimer.cancel();
                    a11.heartbeatTimer = null;
                }
                if (a11.listener != null) {
                    a11.listener.onError("连接失败: " + t.getMessage());
                }
                break;
        }
    }
}
