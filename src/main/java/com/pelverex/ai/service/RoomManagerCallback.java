/*
 * Serves as both the OkHttp callback and the follow-up callback for room requests, with mode
 * choosing the behaviour. In onFailure and onResponse, mode 0 handles create-room replies and any
 * other mode handles join replies. When creation fails because the user is already in a room, new
 * instances are made with mode 2, passed to leaveRoom, and mode 3, passed to getCurrentRoom. Their
 * onText, onSuccess and onError methods then retry creation or report failure. Every path ends in
 * the caller's RoomCallback with a room id or an error string.
 */
package com.pelverex.ai.service;

import com.pelverex.ai.ActionHandler;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public final class RoomManagerCallback implements Callback, PlaybackCallback2, ResponseCallback {
    public final RoomHttpClient roomManager;
    public final String roomName;
    public final String userName;
    public final RoomCallback roomCallback;
    /**
     * 0 means create. 2 follows a leave made during create recovery. 3 follows a current-room
     * lookup. onFailure and onResponse treat every nonzero value as join.
     */
    public final int mode;

    @Override
    public void onFailure(Call call, IOException e) {
        // Called when no HTTP response arrived. The IOException message is passed on behind a
        // network-error prefix, and a null roomCallback is tolerated here.
        switch (this.mode) {
            case 0:
                android.util.Log.e("RoomManager", "创建房间失败", e);
                if (this.roomCallback != null) {
                    this.roomCallback.onError("网络错误: " + e.getMessage());
                }
                break;
            default:
                android.util.Log.e("RoomManager", "加入房间失败", e);
                if (this.roomCallback != null) {
                    this.roomCallback.onError("网络错误: " + e.getMessage());
                }
                break;
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        switch (this.mode) {
            case 0:
                RoomHttpClient handler = this.roomManager;
                RoomCallback callback = this.roomCallback;
                // OkHttp's body().string() reads and closes the body and can run only once, so the
                // text is kept for both logging and parsing. This branch needs a non-null
                // roomCallback.
                String responseBody = response.body().string();
                android.util.Log.d("RoomManager", "创建房间响应: " + responseBody);
                android.util.Log.d("RoomManager", "响应码: " + response.code());
                try {
                    JSONObject jsonResponse = new JSONObject(responseBody);
                    // Two reply shapes are accepted: a wrapper with code, message and data, or a
                    // bare object with roomId at the top level.
                    if (jsonResponse.has("code")) {
                        int bid = jsonResponse.optInt("code", -1);
                        android.util.Log.d("RoomManager", "响应code: " + bid);

                        // Both 200 and 0 count as success. A non-numeric code gives -1 from optInt
                        // and takes the error branch.
                        if (bid == 200 || bid == 0) {
                            // 成功响应，提取房间ID
                            String fee = null;
                            if (jsonResponse.has("data")) {
                                // getJSONObject throws when data is not an object, and the outer
                                // catch reports that as a parse failure. optString returns "" for
                                // a missing roomId, which the empty check below rejects.
                                fee = jsonResponse.getJSONObject("data").optString("roomId");
                            }
                            
                            if (fee != null && !fee.isEmpty()) {
                                callback.onText(fee);
                            } else {
                                android.util.Log.e("RoomManager", "无法从响应中获取roomId");
                                callback.onError("无法获取房间ID");
                            }
                        } else {
                            // 错误响应，可能包含已在房间中的信息
                            String err = jsonResponse.optString("message", "创建房间失败");
                            // Next, either 20010 or the already-in-room text inside message starts
                            // recovery instead of ending with the error.
                            android.util.Log.e("RoomManager", "创建房间失败: " + err);
                            
                            // 检查是否是已在房间中的错误
                            if (err.contains("20010") || err.contains("您已在房间中")) {
                                android.util.Log.d("RoomManager", "检测到用户已在房间中，从错误信息中提取房间ID");
                                // 从错误信息中提取房间ID
                                String jend = null;
                                try {
                                    // 尝试从错误信息中提取房间ID
                                    int jof = err.indexOf("房间ID: ");
                                    if (jof != -1) {
                                        int jpos = jof + 6; // "房间ID: ".length()
                                        int jcq = err.indexOf(",", jpos);
                                        if (jcq == -1) {
                                            jcq = err.length();
                                        }
                                        jend = err.substring(jpos, jcq).trim();
                                    }
                                } catch (Exception e) {
                                    android.util.Log.e("RoomManager", "提取房间ID失败", e);
                                }
                                
                                if (jend != null && !jend.isEmpty()) {
                                    android.util.Log.d("RoomManager", "提取到当前房间ID: " + jend);
                                    android.util.Log.d("RoomManager", "退出当前房间并重新创建，当前房间ID: " + jend);
                                    // The mode 2 callback's onText recreates the room with the
                                    // same name and user. Its onError ends the attempt with the
                                    // leave error.
                                    handler.leaveRoom(
                                            jend,
                                            new RoomManagerCallback(handler, this.roomName, this.userName, callback, 2)
                                    );
                                } else {
                                    // 无法提取房间ID，尝试获取当前房间信息
                                    android.util.Log.d("RoomManager", "无法从错误信息中提取房间ID，尝试获取当前房间信息");
                                    // The mode 3 callback's onSuccess leaves whichever room is
                                    // reported, or creates the room directly when none is
                                    // reported.
                                    handler.getCurrentRoom(new RoomManagerCallback(handler, this.roomName, this.userName, callback, 3));
                                }
                            } else {
                                callback.onError(err);
                            }
                        }
                    } else {
                        // 普通房间格式，直接包含roomId
                        String fee = jsonResponse.optString("roomId");
                        android.util.Log.d("RoomManager", "普通房间格式，直接获取roomId: " + fee);
                        if (fee != null && !fee.isEmpty()) {
                            callback.onText(fee);
                        } else {
                            android.util.Log.e("RoomManager", "无法从响应中获取roomId");
                            callback.onError("无法获取房间ID");
                        }
                    }
                } catch (JSONException e) {
                    android.util.Log.e("RoomManager", "解析创建房间响应失败", e);
                    // Any JSON error in the create branch ends here, including a data field that
                    // is not an object.
                    callback.onError("解析响应失败");
                }

                break;
            default:
                RoomCallback handler2 = this.roomCallback;
                // The join branch mirrors the create branch but has its own recovery on a
                // non-success code.
                String responseBody22 = response.body().string();
                AppLogger.LogHelper.logTagged("加入房间响应: ", responseBody22, "RoomManager");

                try {
                    JSONObject jsonResponse = new JSONObject(responseBody22);
                    if (jsonResponse.has("code")) {
                        int bid = jsonResponse.optInt("code", -1);
                        if (bid == 200 || bid == 0) {
                            // 成功响应，提取房间ID
                            String fee = null;
                            if (jsonResponse.has("data")) {
                                fee = jsonResponse.getJSONObject("data").optString("roomId");
                            }

                            if (fee != null && !fee.isEmpty()) {
                                handler2.onText(fee);
                            } else {
                                android.util.Log.e("RoomManager", "无法从响应中获取roomId");
                                handler2.onError("无法获取房间ID");
                            }
                        } else {
                            // 错误响应，可能包含已在房间中的信息
                            String err2 = jsonResponse.optString("message", "加入房间失败");
                            android.util.Log.e("RoomManager", "加入房间失败3: " + err2);

                            // With a known room name, a failed join first leaves that room. The
                            // outcome goes to an ActionHandler holding this callback, code 8 and
                            // the error text. Without a name, the error goes straight to the
                            // caller.
                            if (this.roomName != null && !this.roomName.isEmpty()) {
                                android.util.Log.d(
                                        "RoomManager",
                                        "加入房间失败，尝试先退出房间再重新加入: " + this.roomName
                                );

                                this.roomManager.leaveRoom(
                                        this.roomName,
                                        new ActionHandler(this, 8, err2)
                                );
                            } else {
                                handler2.onError(err2);
                            }
                        }
                    } else {
                        // 普通房间格式，直接包含roomId
                        String fee = jsonResponse.optString("roomId");
                        android.util.Log.d("RoomManager", "普通房间格式，直接获取roomId: " + fee);
                        if (fee != null && !fee.isEmpty()) {
                            handler2.onText(fee);
                        } else {
                            android.util.Log.e("RoomManager", "无法从响应中获取roomId");
                            handler2.onError("无法获取房间ID");
                        }
                    }
                } catch (JSONException e) {
                    android.util.Log.e("RoomManager", "解析加入房间响应失败", e);
                    handler2.onError("解析响应失败");
                }
        }
    }

    @Override
    public void onText(String id) {
        // Reached after a successful leave in mode 2. The id argument is ignored, and creation
        // restarts with the stored name and user. If that create again reports already-in-room,
        // the same recovery runs again.
        android.util.Log.d("RoomManager", "成功退出当前房间，重新尝试创建房间");
        this.roomManager.createRoom(this.roomName, this.userName, this.roomCallback);
    }

    @Override
    public void onSuccess(JSONObject data) {
        try {
            // Used in mode 3. optString gives "" when roomId is absent, so an empty value, or any
            // exception, leads to a direct create. A reported room is left first through a new
            // mode 2 callback.
            String currentRoomId = data.optString("roomId");
            if (currentRoomId != null && !currentRoomId.isEmpty()) {
                android.util.Log.d("RoomManager", "检测到用户在当前房间中，房间ID: ".concat(currentRoomId));
                this.roomManager.leaveRoom(currentRoomId, new RoomManagerCallback(this.roomManager, this.roomName, this.userName, this.roomCallback, 2));
            } else {
                android.util.Log.d("RoomManager", "未检测到当前房间，直接重新创建房间");
                this.roomManager.createRoom(this.roomName, this.userName, this.roomCallback);
            }
        } catch (Exception e) {
            android.util.Log.e("RoomManager", "处理房间信息异常", e);
            this.roomManager.createRoom(this.roomName, this.userName, this.roomCallback);
        }
    }

    @Override
    public void onError(String err) {
        // Mode 2 means the leave failed. Every other mode is logged as a failed room lookup.
        // Either way the raw error goes to the caller and creation is not retried.
        switch (this.mode) {
            case 2:
                android.util.Log.e("RoomManager", "退出当前房间失败: " + err);
                android.util.Log.d("RoomManager", "退出失败，创建房间失败");
                if (this.roomCallback != null) {
                    this.roomCallback.onError(err);
                }
                break;
            default:
                android.util.Log.e("RoomManager", "获取当前房间信息失败: ".concat(err));
                android.util.Log.d("RoomManager", "获取房间信息失败，创建房间失败");
                if (this.roomCallback != null) {
                    this.roomCallback.onError(err);
                }
                break;
        }
    }

    /**
     * This order takes the two strings before the callback. The third parameter becomes userName.
     */
    public RoomManagerCallback(RoomHttpClient roomManager, String roomName, String nextRoomId, RoomCallback roomCallback, int oldEntry) {
        this.mode = oldEntry;
        this.roomManager = roomManager;
        this.roomName = roomName;
        this.userName = nextRoomId;
        this.roomCallback = roomCallback;
    }

    /**
     * Same fields, but the callback comes before the strings: hp becomes roomName and hold_data
     * becomes userName.
     */
    public RoomManagerCallback(RoomHttpClient roomManager, RoomCallback roomCallback, String hp, String hold_data, int is_viewing) {
        this.mode = is_viewing;
        this.roomManager = roomManager;
        this.roomCallback = roomCallback;
        this.roomName = hp;
        this.userName = hold_data;
    }
}
