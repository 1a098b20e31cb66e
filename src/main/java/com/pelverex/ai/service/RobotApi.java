/*
 * Builds JSON requests to a robot HTTP service, keyed by the external user id that RelayHttp
 * stores for a context, and parses the replies. Each public call picks a URL and a method,
 * serializes a body where needed, and passes a RobotApiCallback that wraps the caller's
 * ResultListener to sendRequest, which enqueues the call on RelayHttp's shared client. Errors
 * while building a request go through postError, which, like postSuccess, posts onto the main
 * looper, so those listener calls run on the UI thread. The parse helpers accept several response
 * shapes by looking through wrapper objects.
 */
package com.pelverex.ai.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.BaseActivity;

import com.baidu.mapapi.map.f_2;
import com.pelverex.ai.MomentActivity;
import com.pelverex.ai.ThreadedTask;
import com.pelverex.ai.model.Robot;
import com.pelverex.ai.model.RobotConversation;
import com.pelverex.ai.model.RobotMessage;
import com.pelverex.ai.model.RobotSettings;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.StringUtil;

public abstract class RobotApi {
    /**
     * Shared handler bound to the main looper; anything posted here runs on the UI thread,
     * whichever thread posted it.
     */
    public static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    /** Accepts either a bare array or an object wrapping the array under one of several known keys. */
    public static JSONArray extractJsonArray(String string) throws JSONException {
        // Leading whitespace is trimmed, so " [1,2]" still parses as a bare array; null input is
        // treated like an empty body.
        String string2 = string == null ? "" : string.trim();
        if (string2.startsWith("[")) {
            return new JSONArray(string2);
        }
        // Anything not starting with "[" must parse as an object or a JSONException is thrown. The
        // keys below are tried in order, so an object holding both "data" and "items" arrays
        // yields "data", and a key whose value is not an array is passed over.
        JSONObject jSONObject = new JSONObject(string2);
        JSONArray jSONArray2 = jSONObject.optJSONArray("data");
        if (jSONArray2 == null) {
            jSONArray2 = jSONObject.optJSONArray("items");
        }
        if (jSONArray2 == null) {
            jSONArray2 = jSONObject.optJSONArray("conversations");
        }
        if (jSONArray2 == null) {
            jSONArray2 = jSONObject.optJSONArray("robots");
        }
        if (jSONArray2 == null) {
            jSONArray2 = jSONObject.optJSONArray("memories");
        }
        if (jSONArray2 == null) {
            jSONArray2 = jSONObject.optJSONArray("users");
        }
        // An object with none of the known keys gives an empty array, so callers see the same
        // result as for an empty list.
        if (jSONArray2 == null) {
            return new JSONArray();
        }
        return jSONArray2;
    }

    /**
     * A null listener drops the message; otherwise delivery happens later on the main thread, so
     * worker threads can call this directly.
     */
    public static void postError(ResultListener resultListener, String string) {
        if (resultListener == null) {
            return;
        }
        MAIN_HANDLER.post(new CallbackDispatcher(resultListener, 25, string));
    }

    /**
     * Mirrors postError: the result is handed to a ThreadedTask posted to the main looper, and a
     * null listener discards it.
     */
    public static void postSuccess(ResultListener resultListener, Object object) {
        if (resultListener == null) {
            return;
        }
        MAIN_HANDLER.post(new ThreadedTask(false, resultListener, object, 6));
    }

    /**
     * All requests share the client from RelayHttp; the body may be null, as every GET caller
     * passes.
     */
    public static void sendRequest(String string, String string2, String string3, CodeMessageListener codeMessageListener) {
        executeRequest(string, string2, string3, RelayHttp.getClient(), codeMessageListener);
    }

    /**
     * Like sendRequest, with the given headers added to the request (the client is the shared one
     * with one more interceptor).
     */
    public static void sendAuthorizedRequest(String url, String method, String body, java.util.Map<String, String> headers, CodeMessageListener callback) {
        OkHttpClient client = RelayHttp.getClient().newBuilder().addInterceptor(chain -> {
            Request.Builder builder = chain.request().newBuilder();
            for (java.util.Map.Entry<String, String> header : headers.entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
            return chain.proceed(builder.build());
        }).build();
        executeRequest(url, method, body, client, callback);
    }

    /** 以指定用户令牌发送请求（Authorization 头） */
    public static void requestWithToken(String url, String method, String body, String token, CodeMessageListener callback) {
        sendAuthorizedRequest(url, method, body, RelayHttp.headersFor(token), callback);
    }

    /**
     * The given object is sent unchanged as the PUT body. Any exception while building the
     * request, including a null object, becomes an error callback instead of propagating.
     */
    public static void updateRobot(Context context, JSONObject jSONObject, ResultListener resultListener) {
        try {
            sendRequest("https://api.example:5001/api/v1/yueyue/robots/" + encodeUrlSegment(RelayHttp.getStoredToken(context)), "PUT", jSONObject.toString(), new RobotApiCallback(resultListener, 7));
        } catch (Exception e) {
            postError(resultListener, "构建设置更新请求失败: " + e.getMessage());
        }
    }

    public static void updateSettings(Context context, RobotSettings robotSettings, ResultListener resultListener) {
        try {
            // toJson runs inside the try, so a failure there, or a null settings object, is
            // reported through postError.
            JSONObject jSONObjectSettings = robotSettings.toJson();
            sendRequest("https://api.example:5001/api/v1/yueyue/robots/" + encodeUrlSegment(RelayHttp.getStoredToken(context)) + "/settings", "PUT", jSONObjectSettings.toString(), new RobotApiCallback(resultListener, 2));
        } catch (Exception e) {
            postError(resultListener, "构建设置请求失败: " + e.getMessage());
        }
    }

    /**
     * Only POST and PUT attach a body, and a null body is sent as empty text with the JSON media
     * type. DELETE sends no body, and any other method string, including null, falls back to GET,
     * where the body is only logged.
     */
    public static void executeRequest(final String url, final String method, String body, OkHttpClient client, CodeMessageListener callback) {
        String bodyStr = body;
        Log.d("RobotApi", method + " " + url + (bodyStr != null ? " body=".concat(bodyStr) : ""));
        Request.Builder reqBuilder = new Request.Builder().url(url);
        if ("POST".equals(method)) {
            reqBuilder.post(RequestBody.create(bodyStr != null ? bodyStr : "", JSON_MEDIA_TYPE));
        } else if ("PUT".equals(method)) {
            reqBuilder.put(RequestBody.create(bodyStr != null ? bodyStr : "", JSON_MEDIA_TYPE));
        } else if ("DELETE".equals(method)) {
            reqBuilder.delete();
        } else {
            reqBuilder.get();
        }
        // enqueue returns at once; the response is handled on an OkHttp thread by WorkerHolder,
        // which gets the method and url.
        client.newCall(reqBuilder.build()).enqueue(new WorkerHolder(method, url, callback, 6, false));
    }

    /**
     * URLEncoder encodes for forms and turns spaces into "+"; swapping them for "%20" fits a path
     * segment, e.g. "a b" becomes "a%20b". A literal "+" is already "%2B" by then, so the swap
     * leaves it alone. Null gives "", and an encoding failure returns the input unchanged.
     */
    public static String encodeUrlSegment(String string) {
        if (string == null) {
            return "";
        }
        try {
            return URLEncoder.encode(string, "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            return string;
        }
    }

    public static void getConversations(MomentActivity momentActivity, ResultListener resultListener) {
        // Here the encoded id goes in a query parameter, not a path segment.
        sendRequest("https://api.example:5001/api/v1/yueyue/robot-conversations?external_user_id=" + encodeUrlSegment(RelayHttp.getStoredToken(momentActivity)), "GET", null, new RobotApiCallback(resultListener, 4));
    }

    public static void getMemories(BaseActivity activity, ResultListener resultListener) {
        sendRequest("https://api.example:5001/api/v1/yueyue/robots/" + encodeUrlSegment(RelayHttp.getStoredToken(activity)) + "/memories", "GET", null, new RobotApiCallback(resultListener, 0));
    }

    public static void getRobot(Context context, ResultListener resultListener) {
        String extId = RelayHttp.getStoredToken(context);
        Log.d("RobotApi", "getRobot external_user_id=".concat(extId));
        sendRequest("https://api.example:5001/api/v1/yueyue/robots/" + encodeUrlSegment(extId), "GET", null, new RobotApiCallback(resultListener, 5));
    }

    public static void getUserProfile(Context context, ResultListener resultListener) {
        sendRequest("https://api.example:5001/api/v1/yueyue/users/" + encodeUrlSegment(RelayHttp.getStoredToken(context)) + "/profile", "GET", null, new RobotApiCallback(resultListener, 3));
    }

    /**
     * Starts from text that f_2.h builds from the code and "HTTP ". If the body is a JSON object,
     * its "message" is appended, or failing that its "detail"; an object with neither adds
     * nothing. If the body does not parse as an object, the raw body is appended instead, unless
     * it is empty.
     */
    public static String buildErrorMessage(int code, String body) {
        String msg = f_2.h(code, "HTTP ");
        try {
            JSONObject j = new JSONObject(body);
            if (j.has("message")) {
                msg = msg + " " + j.optString("message");
            } else if (j.has("detail")) {
                msg = msg + " " + j.optString("detail");
            }
        } catch (Exception e) {
            if (!TextUtils.isEmpty(body)) {
                msg = StringUtil.f(msg, " ", body);
            }
        }
        return msg;
    }

    public static void uploadMemories(Context context, ArrayList pairs, ResultListener callback) {
        // An empty list reports success with a null result and sends nothing.
        if (pairs.isEmpty()) {
            postSuccess(callback, null);
            return;
        }
        JSONObject body = new JSONObject();
        try {
            JSONArray itemsArray = new JSONArray();
            for (Iterator it = pairs.iterator(); it.hasNext(); ) {
                // Each element must be a StringPair2; a different type throws ClassCastException,
                // which the catch below reports as an error.
                StringPair2 pair = (StringPair2) it.next();
                JSONObject item = new JSONObject();
                item.put("content", pair.first);
                item.put("category", pair.second);
                itemsArray.put(item);
            }
            body.put("items", itemsArray);
        } catch (Exception e) {
            postError(callback, "构造请求失败: " + e.getMessage());
            return;
        }
        // Only reached when the body was fully built, because the catch returns after reporting.
        sendRequest("https://api.example:5001/api/v1/yueyue/robots/" + encodeUrlSegment(RelayHttp.getStoredToken(context)) + "/memories", "POST", body.toString(), new RobotApiCallback(callback, 1));
    }

    /**
     * Null name, description and tag list become "", "" and an empty array, so every field is
     * always present; avatar is always empty and temperature is fixed at 0.8.
     */
    public static void createRobot(Context context, String str, String str2, List list, ResultListener resultListener) {
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("external_user_id", RelayHttp.getStoredToken(context));
            if (str == null) {
                str = "";
            }
            jSONObject.put("name", str);
            jSONObject.put("avatar", "");
            if (list == null) {
                list = new ArrayList();
            }
            jSONObject.put("tags", new JSONArray((Collection) list));
            if (str2 == null) {
                str2 = "";
            }
            jSONObject.put("personal_desc", str2);
            jSONObject.put("temperature", 0.8d);
            sendRequest("https://api.example:5001/api/v1/yueyue/robots", "POST", jSONObject.toString(), new RobotApiCallback(resultListener, 6));
        } catch (Exception e) {
            postError(resultListener, "构建创建请求失败: " + e.getMessage());
        }
    }

    /**
     * The conversation is read from a nested "conversation" object when present, otherwise from
     * the top-level object itself. Messages come from the top-level "messages" array; entries for
     * which RobotMessage.fromJson returns null are skipped, and a missing array gives an empty
     * list, never null.
     */
    public static RobotConversationState parseConversation(JSONObject jSONObject) {
        RobotConversationState robotConversationState = new RobotConversationState();
        JSONObject jSONObject2 = jSONObject.optJSONObject("conversation");
        robotConversationState.conversation = RobotConversation.fromJson(jSONObject2 != null ? jSONObject2 : jSONObject);
        JSONArray jSONArray = jSONObject.optJSONArray("messages");
        ArrayList arrayList = new ArrayList();
        if (jSONArray != null) {
            for (int i = 0; i < jSONArray.length(); i++) {
                RobotMessage robotMessageFromJson = RobotMessage.fromJson(jSONArray.optJSONObject(i));
                if (robotMessageFromJson != null) {
                    arrayList.add(robotMessageFromJson);
                }
            }
        }
        robotConversationState.messages = arrayList;
        return robotConversationState;
    }

    /**
     * A nested "robot" object is preferred; without one, unwrapRobotJson parses the string again
     * and walks its wrappers. Input that is not a JSON object throws JSONException.
     */
    public static Robot parseRobot(String string) throws JSONException {
        JSONObject jSONObject = new JSONObject(string);
        JSONObject jSONObject2 = jSONObject.optJSONObject("robot");
        if (jSONObject2 == null) {
            jSONObject2 = unwrapRobotJson(string);
        }
        Robot robotFromJson = Robot.fromJson(jSONObject2);
        // A robot with empty external id, name and system prompt counts as absent, and null is
        // returned without settings.
        if (TextUtils.isEmpty(robotFromJson.getExternalUserId()) && TextUtils.isEmpty(robotFromJson.getName()) && TextUtils.isEmpty(robotFromJson.getSystemPrompt())) {
            robotFromJson = null;
        }
        if (robotFromJson != null) {
            // Top-level "settings" win over "settings" inside the robot object; with neither,
            // RobotSettings.fromJson gets null.
            JSONObject jSONObject3 = jSONObject.optJSONObject("settings");
            if (jSONObject3 == null) {
                jSONObject3 = jSONObject2.optJSONObject("settings");
            }
            robotFromJson.setSettings(RobotSettings.fromJson(jSONObject3));
        }
        return robotFromJson;
    }

    /** Descends through at most five nested "data"/"robot" wrappers. */
    public static JSONObject unwrapRobotJson(String string) throws JSONException {
        // Each step prefers "data" over "robot" and stops at the first object with neither, e.g.
        // {"data":{"robot":{...}}} returns the inner robot object after two steps. After five
        // steps it returns whatever level it reached, even if more wrappers remain.
        JSONObject jSONObjectOptJSONObject = new JSONObject(string);
        int i = 0;
        while (true) {
            int i2 = i + 1;
            if (i < 5) {
                JSONObject jSONObjectOptJSONObject2 = jSONObjectOptJSONObject.optJSONObject("data");
                if (jSONObjectOptJSONObject2 == null) {
                    jSONObjectOptJSONObject2 = jSONObjectOptJSONObject.optJSONObject("robot");
                    if (jSONObjectOptJSONObject2 == null) {
                        return jSONObjectOptJSONObject;
                    }
                }
                jSONObjectOptJSONObject = jSONObjectOptJSONObject2;
                i = i2;
            } else {
                return jSONObjectOptJSONObject;
            }
        }
    }
}
