/*
 * Shared HTTP helpers for the relay backend. sendRequest builds a request from the method name and
 * enqueues it on the RelayHttp client, and a WorkerHolder handles the response. Callbacks are
 * delivered on the main thread through mainHandler. The helpers also format HTTP errors and
 * percent-encode path values, and likePost uses them to send a like/unlike POST.
 */
package com.pelverex.ai.service;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.net.URLEncoder;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

public abstract class HttpApi {

    public static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");
    /**
     * Bound to the main Looper, so anything posted here runs on the UI thread whichever thread
     * calls notifySuccess or notifyError.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void notifySuccess(SpeechResultCallback callback, Object data) {//onSuccess
        // A null callback means the caller wants no result, so nothing is posted.
        if (callback == null) return;
        mainHandler.post(new com.pelverex.ai.ThreadedTask(false, callback, data, 5));
    }

    public static void notifyError(SpeechResultCallback callback, String errorMsg) {
        if (callback == null) return;
        // CallbackDispatcher kind 24 calls onError2 with the message on the main thread.
        mainHandler.post(new CallbackDispatcher(callback, 24, errorMsg));
    }

    public static void sendRequest(String url, String method, String bodyString, final ResultCallback3 respCallback) {
        Log.d("PostApi", method + " " + url + (bodyString != null ? " body=" + bodyString : ""));
        Request.Builder builder = new Request.Builder().url(url);
        // POST and PUT send a JSON body, and a null body becomes an empty string. DELETE sends no
        // body. Any other method string, including null or lowercase "post", falls through to GET.
        if ("POST".equals(method)) {
            String requestBodyString = bodyString != null ? bodyString : "";
            builder.post(RequestBody.create(requestBodyString, jsonMediaType));
        } else if ("PUT".equals(method)) {
            String requestBodyString = bodyString != null ? bodyString : "";
            builder.put(RequestBody.create(requestBodyString, jsonMediaType));
        } else if ("DELETE".equals(method)) {
            builder.delete();
        } else {
            builder.get();
        }
        // enqueue returns at once and the call runs on OkHttp's worker threads.
        RelayHttp.getClient().newCall(builder.build()).enqueue(new WorkerHolder(method, url, respCallback, 5, false));
    }


    /**
     * Builds "HTTP code" plus the server's message or detail field. Example: 404 with
     * {"message":"not found"} gives "HTTP 404 not found". A non-JSON body "oops" gives "HTTP 404
     * oops". JSON with neither key gives just "HTTP 404".
     */
    public static String buildHttpErrorMessage(int code, String bodyString) {
        String errorMsg = "HTTP " + code;
        try {
            JSONObject json = new JSONObject(bodyString);
            if (json.has("message")) {
                errorMsg += " " + json.optString("message");
            } else if (json.has("detail")) {
                errorMsg += " " + json.optString("detail");
            }
        } catch (Exception e) {
            if (!TextUtils.isEmpty(bodyString)) {
                errorMsg += " " + bodyString;
            }
        }
        return errorMsg;
    }

    /**
     * Returns an empty string for null. URLEncoder turns spaces into "+", so these are changed to
     * "%20" as used in URL paths; a literal plus is already "%2B", so "a b+c" becomes "a%20b%2Bc".
     */
    public static String urlEncode(String value) {
        if (value == null) return "";
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * Sends the stored token as external_user_id with the liked flag. If the JSON can't be built,
     * the callback gets an error without any request being sent.
     */
    public static void likePost(androidx.appcompat.app.BaseActivity activity, long postId, boolean liked, SpeechResultCallback callback) {
        try {
            JSONObject body = new JSONObject();
            body.put("external_user_id", RelayHttp.getStoredToken(activity));
            body.put("liked", liked);
            String url = "https://www.backend.example:5001/api/v1/yueyue/posts/" + postId + "/like";
            sendRequest(url, "POST", body.toString(), new LikeRequestCallback(callback, liked));
        } catch (Exception e) {
            notifyError(callback, "构建点赞请求失败: " + e.getMessage());
        }
    }
}
