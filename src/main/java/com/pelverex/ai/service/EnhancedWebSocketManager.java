/*
 * Manages one OkHttp WebSocket to the chat server, identified by a device token, a per-connection
 * session id and a user id derived from the token. connect builds the URL and opens the socket
 * with a WebSocketDispatchListener, guarded by atomic connecting and connected flags. Reconnects
 * go through scheduleReconnect, which posts the shared reconnectTask on the main-thread handler 3
 * s later. It skips suppressed or Wi-Fi-switching states and stops after five attempts; the
 * counter is only reset by reconnectWithToken. toMapValue turns org.json values into plain maps
 * and lists.
 */
package com.pelverex.ai.service;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.pelverex.ai.WebSocketDispatchListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public final class EnhancedWebSocketManager {
    
    private static final String TAG = "EnhancedWebSocketManager";
    public static EnhancedWebSocketManager instance;
    
    // Gson实例（线程安全，可全局复用）
    private final Gson gson = new Gson();
    
    // 用户标识
    public String deviceToken;
    public String sessionId;
    public String userId;
    
    // WebSocket客户端
    public WebSocket webSocket;
    public final OkHttpClient httpClient;
    
    // 连接状态
    public final AtomicBoolean connected = new AtomicBoolean(false);
    public final AtomicBoolean connecting = new AtomicBoolean(false);
    public final AtomicBoolean reconnectEnabled = new AtomicBoolean(true);
    public final AtomicBoolean switchingWifi = new AtomicBoolean(false);
    public int reconnectAttempts = 0;
    
    // 主Handler
    public final Handler mainHandler;
    
    public PlaybackListener eventListener;
    
    // 重连任务
    public final TaskDispatcher reconnectTask;

    public EnhancedWebSocketManager() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.SECONDS;
        // A read timeout of 0 means no read timeout for the long-lived socket, and a ping interval
        // of 0 turns off OkHttp's automatic pings.
        httpClient = builder.connectTimeout(10L, unit)
                .readTimeout(0L, unit)
                .writeTimeout(10L, unit)
                .pingInterval(0L, unit)
                .build();
        mainHandler = new Handler(Looper.getMainLooper());
        reconnectTask = new TaskDispatcher(this, 2);
    }

    /**
     * 安排重连（最多 5 次，每次延迟 3 秒）
     */
    public static void scheduleReconnect(EnhancedWebSocketManager manager) {
        // Checks run in order: recording suppression, Wi-Fi switching, then the attempt cap. With
        // 4 attempts, the count becomes 5 and a run is posted; the next call sees 5 and stops.
        if (App.getInstance() != null && App.getInstance().shouldSuppressWebSocketDialog()) {
            Log.d(TAG, "实时录像进行中，跳过WebSocket重连");
        } else if (manager.switchingWifi.get()) {
            Log.d(TAG, "WiFi切换中，跳过重连");
        } else {
            int attempts = manager.reconnectAttempts;
            if (attempts >= 5) {
                Log.w(TAG, "已达到最大重连次数，停止重连");
            } else {
                attempts++;
                manager.reconnectAttempts = attempts;
                Log.d(TAG, "安排重连，尝试次数: " + manager.reconnectAttempts);
                manager.mainHandler.postDelayed(manager.reconnectTask, 3000L);
            }
        }
    }

    /** 将 JSON 值递归转换为 Map / List / 原始值 */
    public static Object toMapValue(Object v) {
        // Recursive, e.g. {"a":[1,{"b":2}]} becomes a HashMap with key a holding a list of 1 and a
        // map {b=2}. JSONObject.NULL and primitives are returned unchanged, and unreadable keys or
        // indexes are skipped.
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            HashMap<String, Object> m = new HashMap<>();
            for (Iterator<String> k = o.keys(); k.hasNext();) {
                String key = k.next();
                try { m.put(key, toMapValue(o.get(key))); } catch (JSONException e) {
                    Log.w(TAG, "toMapValue: 跳过无法获取的键 " + key, e);
                }
            }
            return m;
        } else if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v; ArrayList<Object> l = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) {
                try { l.add(toMapValue(a.get(i))); } catch (JSONException e) {
                    Log.w(TAG, "toMapValue: 跳过无法获取的数组索引 " + i, e);
                }
            }
            return l;
        }
        return v;
    }
    
    /**
     * 连接WebSocket
     */
    public void connect() {
        // Both flags must be false, so a call during an open or in-flight connection does nothing.
        if (connecting.get() || connected.get()) {
            Log.w(TAG, "WebSocket已连接或正在连接中");
            return;
        }
        
        // 确保 deviceToken 不为空
        deviceToken = App.getInstance().getDeviceToken();
        // A missing or empty stored token is replaced by a random UUID, which then also forms the
        // user id and device id in the URL.
        if (deviceToken == null || deviceToken.isEmpty()) {
            deviceToken = UUID.randomUUID().toString();
        }
        // Each connect gets a fresh session id.
        sessionId = UUID.randomUUID().toString();
        userId = "user_" + deviceToken;

        connecting.set(true);
        reconnectEnabled.set(true);
        
        Log.d(TAG, "开始连接WebSocket");
        
        // WebSocket URL（每次连接时构建）
        String wsUrl = "wss://chat-server.example:8080/ws/user/online"
                + "?deviceToken=" + deviceToken
                + "&userId=" + userId
                + "&deviceId=" + deviceToken;
        
        // The token is masked in the log.
        Log.d(TAG, "WebSocket URL: " + wsUrl.replace(deviceToken, "***"));
        
        Request request = new Request.Builder()
                .url(wsUrl)
                .build();
        
        webSocket = httpClient.newWebSocket(request, new WebSocketDispatchListener(this, 2));
    }
    
    /**
     * 使用新的 deviceToken 重新连接 WebSocket
     * 用于 token 刷新后更新连接参数
     * @param newDeviceToken 新的设备令牌
     */
    public void reconnectWithToken(String newDeviceToken) {
        Log.d(TAG, "使用新 token 重新连接 WebSocket");
        
        // 断开当前连接（不触发自动重连）
        reconnectEnabled.set(false);
        if (webSocket != null) {
            webSocket.close(1000, "deviceToken 更新，重新连接");
            webSocket = null;
        }
        // Both flags are cleared so the guard in connect lets the new connection through.
        connected.set(false);
        connecting.set(false);
        
        // 取消之前的重连任务
        cancelReconnect();
        
        // 更新 deviceToken
        deviceToken = newDeviceToken;
        userId = "user_" + deviceToken;
        sessionId = UUID.randomUUID().toString();
        
        // 重新连接
        reconnectEnabled.set(true);
        // Resetting the count gives the new token a fresh budget of five reconnect attempts.
        reconnectAttempts = 0;
        connect();
    }
    
    /**
     * 设置WiFi切换状态
     */
    public void setWifiSwitching(boolean switching) {
        switchingWifi.set(switching);
        Log.d(TAG, "WiFi切换状态: " + (switching ? "切换中" : "正常"));
    }
    
    /**
     * 取消重连
     */
    public void cancelReconnect() {
        if (mainHandler != null && reconnectTask != null) {
            mainHandler.removeCallbacks(reconnectTask);
        }
    }
}
