/*
 * OkHttp callback of RoomHttpClient's leave and current-room requests. Kind 3 (leave) reports to a
 * PlaybackCallback2: onText with the response body on success, onError otherwise. Kind 2 (current
 * room) hands the reply's data object (or the whole reply when it has none) to a ResponseCallback.
 * Replies carrying a code count as successful only with code 200 or 0.
 */
package com.pelverex.ai.service;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public final class RoomHttpCallback implements Callback {
    public final Object callback;
    public final int kind;

    public RoomHttpCallback(Object callback, int kind) {
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        switch (this.kind) {
            case 3:
                Log.e("RoomManager", "退出房间失败", e);
                if (this.callback != null) {
                    ((PlaybackCallback2) this.callback).onError("网络错误: " + e.getMessage());
                }
                break;
            default:
                Log.e("RoomManager", "获取当前房间失败", e);
                if (this.callback != null) {
                    ((ResponseCallback) this.callback).onError("网络错误: " + e.getMessage());
                }
                break;
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        String responseBody = response.body() != null ? response.body().string() : "";
        switch (this.kind) {
            case 3: {
                Log.d("RoomManager", "退出房间响应: " + responseBody);
                PlaybackCallback2 leaveCallback = (PlaybackCallback2) this.callback;
                if (leaveCallback == null) {
                    break;
                }
                String error = errorOf(response, responseBody, "退出房间失败");
                if (error != null) {
                    leaveCallback.onError(error);
                } else {
                    leaveCallback.onText(responseBody);
                }
                break;
            }
            default: {
                Log.d("RoomManager", "获取当前房间响应: " + responseBody);
                ResponseCallback roomCallback = (ResponseCallback) this.callback;
                if (roomCallback == null) {
                    break;
                }
                String error = errorOf(response, responseBody, "获取当前房间失败");
                if (error != null) {
                    roomCallback.onError(error);
                    break;
                }
                try {
                    JSONObject json = new JSONObject(responseBody);
                    JSONObject data = json.optJSONObject("data");
                    roomCallback.onSuccess(data != null ? data : json);
                } catch (JSONException e) {
                    Log.e("RoomManager", "解析当前房间响应失败", e);
                    roomCallback.onError("解析响应失败");
                }
                break;
            }
        }
    }

    /**
     * Null for a successful reply; otherwise the server's message, or the fallback text.
     */
    private static String errorOf(Response response, String responseBody, String fallback) {
        if (!response.isSuccessful()) {
            return fallback + ": " + response.code();
        }
        try {
            JSONObject json = new JSONObject(responseBody);
            if (json.has("code")) {
                int code = json.optInt("code", -1);
                if (code != 200 && code != 0) {
                    return json.optString("message", fallback);
                }
            }
        } catch (JSONException ignored) {
            // A body that is not JSON, such as an empty one, still counts as success.
        }
        return null;
    }
}
