/*
 * Runnable that does one of two jobs on a LayoutSolver that holds the online-user state. Kind 0
 * syncs the local online-user map in rootContainer with the server's list, and any other kind
 * sends heartbeats. The same measureHolder value is the user id in the sync and the X-Device-Token
 * in the API heartbeat. The sync updates the ConcurrentHashMap under that map's lock and always
 * clears needsLayout at the end. The heartbeat sends an HTTP request carrying the App's itsid,
 * treats code "-1" as a forced logout, then sends an API request; failures are only logged.
 */
package com.pelverex.ai.service;

import android.util.Log;

import com.pelverex.ai.util.AppConstants;
import com.pelverex.ai.util.AppUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class HeartbeatTask implements Runnable {
    public final int kind;
    public final LayoutSolver tracker;

    public HeartbeatTask(LayoutSolver tracker, int i) {
        this.kind = i;
        this.tracker = tracker;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                LayoutSolver tracker = this.tracker;
                // getClass() throws a NullPointerException right away if tracker is null, before
                // any network work starts.
                tracker.getClass();
                try {
                    String userId = (String) tracker.measureHolder;
                    ArrayList onlineUsers = HexUtil.fetchOnlineUsers(userId);
                    // An empty list skips the whole sync, so the local map stays as it was instead
                    // of being cleared.
                    if (!onlineUsers.isEmpty()) {
                        // Both passes run under the map's monitor, so they form one step for any
                        // code that locks the same map.
                        synchronized ((ConcurrentHashMap) tracker.rootContainer) {
                            HashSet serverUserIds = new HashSet();
                            Iterator it = onlineUsers.iterator();
                            while (true) {
                                if (!it.hasNext()) {
                                    break;
                                }
                                Map map = (Map) it.next();
                                String onlineUserId = (String) map.get("userId");
                                String deviceToken = (String) map.get("deviceToken");
                                // A missing "online" value unboxes null and throws. The sync then
                                // jumps to the catch, and entries already handled stay applied.
                                boolean online = ((Boolean) map.get("online")).booleanValue();
                                serverUserIds.add(onlineUserId);
                                // Online users are added only when absent, so an existing
                                // ClockWarmup entry is kept. Offline users are logged only when an
                                // entry was actually removed.
                                if (online) {
                                    if (!((ConcurrentHashMap) tracker.rootContainer).containsKey(onlineUserId)) {
                                        ClockWarmup status = new ClockWarmup();
                                        System.currentTimeMillis();
                                        System.currentTimeMillis();
                                        ((ConcurrentHashMap) tracker.rootContainer).put(onlineUserId, status);
                                        Log.d("UserOnlineStatusManager", "从服务器添加在线用户: " + onlineUserId);
                                    }
                                } else if (((ClockWarmup) ((ConcurrentHashMap) tracker.rootContainer).remove(onlineUserId)) != null) {
                                    Log.d("UserOnlineStatusManager", "从本地移除离线用户(服务器标记offline): " + onlineUserId);
                                }
                            }
                            // Prunes every local key that the server did not list, except "user_"
                            // + userId. Example: with userId "42", local keys {"user_42", "7",
                            // "9"} and server ids {"7"}, only "9" is removed.
                            Iterator entries = ((ConcurrentHashMap) tracker.rootContainer).entrySet().iterator();
                            while (entries.hasNext()) {
                                String key = (String) ((Map.Entry) entries.next()).getKey();
                                if (!key.equals("user_" + userId) && !serverUserIds.contains(key)) {
                                    entries.remove();
                                    Log.d("UserOnlineStatusManager", "从本地移除离线用户: " + key);
                                }
                            }
                        }
                        // Any registered entry fails here: null gives a NullPointerException, others a ClassCastException
                        Iterator listeners = tracker.widgetList.iterator();
                        if (listeners.hasNext()) {
                            if (listeners.next() == null) {
                                throw null;
                            }
                            throw new ClassCastException();
                        }
                    }
                } catch (Exception e) {
                    Log.e("UserOnlineStatusManager", "查询在线用户失败: " + e.getMessage());
                } finally {
                    // Clearing needsLayout in finally resets it after success, after an empty
                    // result and after an exception.
                    tracker.needsLayout = false;
                }
                break;
            }
            default: {
                LayoutSolver tracker = this.tracker;
                tracker.getClass();
                boolean heartbeatOk = false;
                try {
                    String itsid = App.getInstance().getItsid();
                    // Without an itsid, no HTTP heartbeat is sent, but the API heartbeat below
                    // still runs.
                    if (itsid != null && !itsid.isEmpty()) {
                        // The itsid is URL-encoded as UTF-8 before being appended to the query
                        // after mbid=11604.
                        String encodedItsid = URLEncoder.encode(itsid, "UTF-8");
                        String url = AppConstants.phoneGoUrl + "mbid=11604&itsid=" + encodedItsid;
                        String result = AppUtils.httpGet(url);

                        // Only a null response counts as failure. An empty body, a non-JSON body,
                        // or any code other than "-1" counts as success. A JSON body with no code
                        // defaults to "-1", so it is handled as a forced logout.
                        if (result != null && !result.isEmpty()) {
                            try {
                                JSONObject jsonResponse = new JSONObject(result);
                                String code = jsonResponse.optString("code", "-1");

                                if ("0".equals(code)) {
                                    heartbeatOk = true;
                                } else if ("-1".equals(code)) {
                                    // 用户下线提示（code=-1）
                                    Log.w("HttpClientUtil", "心跳响应code=-1，用户已下线");
                                    App.getInstance().handleKickedOut("该账号已被迫下线，请重新登录");
                                } else {
                                    // 其他 code 也视为心跳有效
                                    heartbeatOk = true;
                                }
                            } catch (JSONException e) {
                                // JSON 解析失败，但 HTTP 请求成功
                                Log.d("HttpClientUtil", "心跳响应非JSON格式，但HTTP请求成功，视为心跳有效: " + e.getMessage());
                                heartbeatOk = true;
                            }
                        } else if (result != null) {
                            // result 是空字符串（不是 null），HTTP 请求成功但响应为空
                            Log.d("HttpClientUtil", "心跳响应为空，但HTTP请求成功，视为心跳有效");
                            heartbeatOk = true;
                        } else {
                            // result == null，说明 HTTP 请求本身失败
                            Log.e("HttpClientUtil", "心跳请求失败: HTTP响应为null");
                        }
                    } else {
                        Log.w("HttpClientUtil", "itsid为空，无法发送心跳");
                    }
                } catch (Exception e) {
                    com.baidu.mapapi.map.f_2.t(e, new StringBuilder("发送心跳异常: "), "HttpClientUtil");
                }
                if (!heartbeatOk) {
                    Log.w("UserOnlineStatusManager", "HTTP心跳上报失败");
                }

                // 同时发送API心跳
                String deviceToken = (String) tracker.measureHolder;
                boolean apiOk = false;
                try {
                    HashMap headers = new HashMap();
                    headers.put("X-Device-Token", deviceToken);
                    // Asks for one entry of the online list only to check reachability. Any
                    // non-null response counts as success, and the body is not read.
                    String response = HexUtil.getWithHeaders("/api/online/list?page=1&size=1", headers);
                    if (response != null) {
                        apiOk = true;
                    } else {
                        Log.w("HttpClientUtil", "API心跳上报失败");
                    }
                } catch (Exception e) {
                    com.baidu.mapapi.map.f_2.t(e, new StringBuilder("API心跳异常: "), "HttpClientUtil");
                }

                if (!apiOk) {
                    Log.w("UserOnlineStatusManager", "API心跳上报失败");
                }
                break;
            }
        }
    }
}
