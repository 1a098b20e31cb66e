/*
 * Wraps the voice-room HTTP endpoints, sending every request asynchronously through one OkHttp
 * client with the device token in the X-Device-Token header. Create and join post JSON bodies
 * whose userId is "user_" plus the token, leave posts an empty JSON body with roomId in the query
 * string, and the current-room and member lookups are GET requests. No method returns a result;
 * each hands the response to a callback object built from the caller's callback and an integer
 * mode, so results arrive later through that object.
 */
package com.pelverex.ai.service;

import android.util.Log;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 语音房间HTTP客户端
 * 专门用于封装房间相关的HTTP请求
 * 使用OkHttp进行网络请求，支持设备令牌认证
 */
public final class RoomHttpClient {
    public final OkHttpClient httpClient;  // HTTP客户端实例
    public final String deviceToken;       // 设备令牌
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * 构造函数
     * 初始化OkHttp客户端，设置超时时间
     * @param deviceToken 设备令牌，用于认证
     */
    public RoomHttpClient(String deviceToken) {
        // The token is fixed for this client's lifetime and is read into a local by each request
        // method.
        this.deviceToken = deviceToken;
        // 构建OkHttpClient实例，设置超时时间
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)  // 连接超时10秒
                .readTimeout(30, TimeUnit.SECONDS)     // 读取超时30秒
                .writeTimeout(30, TimeUnit.SECONDS)    // 写入超时30秒
                .build();
    }

    /**
     * 创建房间
     * 向服务器发送创建房间请求
     * @param roomName 房间名称
     * @param taskId 任务ID
     * @param callback 结果回调接口
     */
    public void createRoom(String roomName, String taskId, RoomCallback callback) {
        String token = deviceToken;
        try {
            // 构建请求体
            JSONObject body = new JSONObject();
            body.put("roomName", roomName);
            body.put("taskId", taskId);
            body.put("isPrivate", false);  // 设置为公开房间
            // For token abc the userId is user_abc; a null token gives user_null, because string
            // concatenation prints null that way.
            body.put("userId", "user_" + token);
            // Equal max and min of 2 request a room for exactly two members.
            body.put("maxMembers", 2);     // 最大成员数
            body.put("minMembers", 2);     // 最小成员数
            String jsonStr = body.toString();
            Log.d("RoomManager", "创建房间请求: " + jsonStr);
            // Logs only whether the token is null, printing *** in its place otherwise.
            Log.d("RoomManager", "设备令牌: " + (token == null ? "null" : "***"));

            // 创建请求体
            RequestBody requestBody = RequestBody.create(jsonStr, JSON_MEDIA_TYPE);

            // Each method rebuilds the same base address locally, so changing the host means
            // editing it in all five methods.
            String baseUrl = "https://www.voiceroom.example:8080";
            String roomCreateUrl = baseUrl + "/api/voice/room/create";
            Log.d("RoomManager", "使用语音通话房间接口: " + roomCreateUrl);
            
            // 构建HTTP请求
            Request httpRequest = new Request.Builder()
                    .url(roomCreateUrl)
                    .addHeader("X-Device-Token", token)  // 设备令牌认证
                    .addHeader("Content-Type", "application/json")
                    .post(requestBody)
                    .build();
            
            // 发送异步请求
            httpClient.newCall(httpRequest).enqueue(new RoomManagerCallback(this, callback, roomName, taskId,0));
        } catch (JSONException e) {
            // Only building the body can land here; the caller gets a generic error and no request
            // is enqueued.
            Log.e("RoomManager", "构建创建房间请求失败", e);
            callback.onError("构建请求失败");
        }
    }

    /**
     * 加入房间
     * 直接使用房间号加入指定房间
     * @param roomId 房间ID
     * @param roomPassword 房间密码（可选）
     * @param callback 结果回调接口
     */
    public void joinRoom(String roomId, String roomPassword, RoomCallback callback) {
        String token = deviceToken;
        // The callback built below gets roomId, roomPassword and mode 1, where createRoom passes
        // roomName, taskId and mode 0.
        try {
            // 构建请求体
            JSONObject body = new JSONObject();
            body.put("roomId", roomId);  // 房间ID
            // A null password leaves the key out of the body instead of sending it as null.
            if (roomPassword != null) {
                body.put("roomPassword", roomPassword);  // 房间密码
            }
            body.put("userId", "user_" + token);
            // 创建请求体
            RequestBody requestBody = RequestBody.create(body.toString(), JSON_MEDIA_TYPE);
            String baseUrl = "https://www.voiceroom.example:8080";
            String roomJoinUrl = baseUrl + "/api/voice/room/join";
            Log.d("RoomManager", "使用语音通话房间接口: " + roomJoinUrl);
            
            // 构建HTTP请求
            Request httpRequest = new Request.Builder()
                    .url(roomJoinUrl)
                    .addHeader("X-Device-Token", token)
                    .addHeader("Content-Type", "application/json")
                    .post(requestBody)
                    .build();
            
            // 发送异步请求
            httpClient.newCall(httpRequest).enqueue(new RoomManagerCallback(this, callback, roomId, roomPassword,1));
        } catch (JSONException e) {
            Log.e("RoomManager", "构建加入房间请求失败", e);
            callback.onError("构建请求失败");
        }
    }

    /**
     * 离开房间
     * 向服务器发送离开房间请求
     * @param roomId 房间ID
     * @param callback 结果回调接口
     */
    public void leaveRoom(String roomId, PlaybackCallback2 callback) {
        // No userId is sent here; the server gets only the header token and the roomId in the
        // query.
        String token = deviceToken;
        String baseUrl = "https://www.voiceroom.example:8080";
        // roomId is appended as given, so roomId 42 yields the path
        // /api/voice/room/leave?roomId=42; the response goes to RoomHttpCallback in mode 3.
        String roomLeaveUrl = baseUrl + "/api/voice/room/leave?roomId=" + roomId;
        
        // 创建请求体
        RequestBody requestBody = RequestBody.create(
            "", 
            JSON_MEDIA_TYPE
        );
        
        // 构建HTTP请求
        Request httpRequest = new Request.Builder()
                .url(roomLeaveUrl)
                .addHeader("X-Device-Token", token)
                .addHeader("Content-Type", "application/json")
                .post(requestBody)
                .build();
        
        // 发送异步请求
        httpClient.newCall(httpRequest).enqueue(new RoomHttpCallback(callback,3));
    }

    /**
     * 获取当前用户所在的房间
     * 查询当前用户是否已加入某个房间
     * @param callback 结果回调接口
     */
    public void getCurrentRoom(ResponseCallback callback) {
        // A bodyless GET whose response goes to RoomHttpCallback in mode 2, distinct from
        // leaveRoom's mode 3.
        String token = deviceToken;
        String baseUrl = "https://www.voiceroom.example:8080";
        String currentRoomUrl = baseUrl + "/api/voice/room/current";
        
        // 构建HTTP请求
        Request httpRequest = new Request.Builder()
                .url(currentRoomUrl)
                .addHeader("X-Device-Token", token)
                .get()
                .build();
        
        // 发送异步请求
        httpClient.newCall(httpRequest).enqueue(new RoomHttpCallback(callback, 2));
    }

    /**
     * 获取房间成员列表
     * 查询指定房间的成员信息
     * @param roomId 房间ID
     * @param callback 结果回调接口
     */
    public void getRoomMembers(String roomId, ListCallback callback) {
        String token = deviceToken;
        String baseUrl = "https://www.voiceroom.example:8080";
        // roomId is spliced into the path, so 42 gives /api/voice/room/42/members, and the
        // response goes to MultiRoleCallback with mode 2.
        String membersUrl = baseUrl + "/api/voice/room/" + roomId + "/members";
        
        // 构建HTTP请求
        Request httpRequest = new Request.Builder()
                .url(membersUrl)
                .addHeader("X-Device-Token", token)
                .get()
                .build();
        
        // 发送异步请求
        httpClient.newCall(httpRequest).enqueue(new MultiRoleCallback(callback,2));
    }
}
