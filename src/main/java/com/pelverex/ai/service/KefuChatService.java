/*
 * Builds one OkHttp client that trusts the platform's default CA store, and loads any token kept
 * in kefu_chat_prefs from an earlier run. It then offers three ways out: a plain JSON POST for
 * registering a customer account, a bearer-token JSON POST for conversations and messages, and
 * SignalR invocation frames written to a WebSocket. HTTP results come back on OkHttp's background
 * threads through WorkerHolder, TaskDispatcher and ImageRecognitionBleHandler objects, each
 * created with an integer code. saveAuth writes the token that postWithAuth later puts in the
 * Authorization header. sendMessage goes over the socket only when both the connected and
 * authenticated flags are set.
 */
package com.pelverex.ai.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelverex.ai.CertificateHostnameVerifier;
import com.pelverex.ai.CustomerServiceHandler;
import com.pelverex.ai.NoOpTrustManager;
import com.pelverex.ai.model.ConversationDto;
import com.pelverex.ai.model.KefuAuthResponse;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.WebSocket;

/**
 * 内置客服聊天服务 - SignalR over WebSocket 客户端
 *
 * 流程：
 * 1. HTTP POST 注册用户 -> 获取 JWT Token
 * 2. WebSocket 发送 SignalR 调用帧
 * 3. SignalR 帧: JSON + 记录分隔符(0x1E)
 */
public final class KefuChatService {

    public static KefuChatService instance;

    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    public static final Gson GSON = new Gson();

    public final Context context;
    public final Handler mainHandler;
    public final AppLogBuffer logger;
    public final OkHttpClient httpClient;
    public WebSocket webSocket;
    public String token;
    public boolean connected;
    public boolean authenticated;
    /**
     * Incremented before each use, so the first frame carries invocationId "1". Being atomic,
     * concurrent invokeHub calls never share an id.
     */
    public final AtomicInteger invocationCounter = new AtomicInteger(0);
    public CustomerServiceHandler registerCallback;
    public KefuAuthResponse authResponse;
    public ConversationDto conversation;

    public KefuChatService(Context context) {
        this.context = context;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.logger = AppLogBuffer.instance;

        // 配置SSL
        OkHttpClient tmpClient;
        try {
            // A default TrustManagerFactory initialised with a null KeyStore uses the system's
            // trusted CAs. The first manager is cast to X509TrustManager because OkHttp's
            // sslSocketFactory needs that manager alongside the factory.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            X509TrustManager trustManager = (X509TrustManager) tmf.getTrustManagers()[0];
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            tmpClient = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .sslSocketFactory(sslSocketFactory, trustManager)
                    .followRedirects(true)
                    .followSslRedirects(true)
                    .build();
        } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
            // If any TLS setup step throws, the client is built without a custom socket factory,
            // so OkHttp uses its own TLS defaults with the same timeouts and redirect settings.
            logger.logError("KefuChatService", "SSL初始化失败: " + e.getMessage());
            tmpClient = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .followRedirects(true)
                    .followSslRedirects(true)
                    .build();
        }
        this.httpClient = tmpClient;
        // 从本地加载Token
        SharedPreferences prefs = this.context.getSharedPreferences("kefu_chat_prefs", Context.MODE_PRIVATE);
        // Null until saveAuth has stored a register response. user_id is read only for the log
        // line and defaults to 0.
        this.token = prefs.getString("jwt_token", null);
        if (this.token != null) {
            logger.logDebug("KefuChatService", "从本地加载Token userId=" + prefs.getInt("user_id", 0));
        }

        logger.logDebug("KefuChatService", "初始化完成 BASE_URL=https://service.example/kefu");
    }

    /** 检查WebSocket是否已连接且认证 */
    public final boolean ready() {
        return connected && authenticated;
    }

    public final void register(final CustomerServiceHandler handler) {
        // The userid from MyPrefs is used when present. A missing or empty one falls back to
        // phone_number and then to "0", so userId is never null below.
        SharedPreferences prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        String userId = prefs.getString("userid", null);
        if (userId == null || userId.isEmpty()) {
            userId = prefs.getString("phone_number", "0");
        }
        // The display source is phone from MyPrefs, else the app device id, else "unknown". An
        // empty device id passes through unchanged.
        String phoneNumber = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getString("phone", null);
        if (phoneNumber == null || phoneNumber.isEmpty()) {
            phoneNumber = App.getInstance().getAppDeviceId();
        }
        if (phoneNumber == null) {
            phoneNumber = "unknown";
        }
        String username = resetPayState.StringUtil.joinPair("zy", userId);
        // Values longer than 15 characters keep only their first 15, e.g. a 20-character device id
        // is cut to 15. An empty value, possible only through an empty device id, is replaced by a
        // user_ prefix joined with userId.
        String displayName = phoneNumber.length() > 15
                ? phoneNumber.substring(0, 15)
                : phoneNumber;
        if (displayName.isEmpty()) {
            displayName = resetPayState.StringUtil.joinPair("user_", userId);
        }
        String logMsg = androidx.recyclerview.widget.TextHelpers.g("注册新用户 username=", username, " displayName=", displayName, " userId=").append(userId).toString();
        logger.logDebug("KefuChatService", logMsg);
        // 每个安装一个随机密码，保存后供之后的登录使用
        String password = prefs.getString("kefu_password", null);
        if (password == null) {
            password = UUID.randomUUID().toString();
            prefs.edit().putString("kefu_password", password).apply();
        }
        // WorkerHolder code 1 holds this service, the caller's handler and the username. It is
        // handed to post as the KefuAuthCallback, and post wraps it in its own code 2 WorkerHolder
        // for the HTTP result.
        WorkerHolder authCallback = new WorkerHolder(1, this, handler, username);
        JsonObject form = new JsonObject();
        form.addProperty("username", username);
        form.addProperty("password", password);
        form.addProperty("displayName", displayName);
        form.addProperty("role", "Customer");
        // Uses the plain post, so this request carries no Authorization header.
        post("https://service.example/kefu/api/auth/register", form, authCallback);
    }

    public final void postWithAuth(String url, JsonObject body, ResultCallback4 callback) {
        boolean tokenOk = token != null;
        // The log shows *** in place of the token, or NULL when none is loaded, so the token value
        // itself is never logged.
        String log = resetPayState.StringUtil.joinParts(AppLogger.LogHelper.buildMessage("AUTH-POST ", url, " (token="), tokenOk ? "***" : "NULL", ")");
        logger.logDebug("HTTP", log);
        // The header is set on every call. With a null token, string concatenation produces the
        // value "Bearer null".
        Request.Builder reqBuilder = new Request.Builder()
                .url(url)
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "application/json");
        String bodyJson = GSON.toJson(body);
        logger.logDebug("HTTP", "Body: " + bodyJson);
        reqBuilder.post(RequestBody.create(bodyJson, JSON_MEDIA_TYPE));
        // enqueue returns at once. WorkerHolder code 3 later receives the response together with
        // the url and the caller's callback, on an OkHttp thread rather than the main thread.
        httpClient.newCall(reqBuilder.build()).enqueue(new WorkerHolder(3, this, url, callback));
    }

    public final void createConversation(String subject) {
        JsonObject body = new JsonObject();
        body.addProperty("subject", subject);
        String logMessage = resetPayState.StringUtil.joinPair("创建会话 subject=", subject);
        logger.logDebug("KefuChatService", logMessage);
        // Sends {"subject": subject} with the bearer token. The reply is handled by a
        // TaskDispatcher holding this service and code 28.
        postWithAuth("https://service.example/kefu/api/conversations", body, new app.dispatch.TaskDispatcher(this, 28));
    }

    public final void invokeHub(String method, Object... args) {
        int invId = invocationCounter.incrementAndGet();
        JsonObject frame = new JsonObject();
        // Type 1 is a SignalR Invocation message. Including a string invocationId asks the hub to
        // answer with a completion carrying the same id.
        frame.addProperty("type", 1);
        frame.addProperty("invocationId", String.valueOf(invId));
        frame.addProperty("target", method);

        JsonArray arguments = new JsonArray();
        // Only Integer, String, Boolean and JsonElement arguments are added. Any other value,
        // including null or a Long, is skipped, which moves every later argument one position
        // forward.
        for (Object arg : args) {
            if (arg instanceof Integer) {
                arguments.add((Integer) arg);
            } else if (arg instanceof String) {
                arguments.add((String) arg);
            } else if (arg instanceof Boolean) {
                arguments.add((Boolean) arg);
            } else if (arg instanceof JsonElement) {
                arguments.add((JsonElement) arg);
            }
        }
        frame.add("arguments", arguments);

        // For example, invocation 3 of SendMessage with 5 and "hi" is sent as
        // {"type":1,"invocationId":"3","target":"SendMessage","arguments":[5,"hi"]} followed by
        // the 0x1E separator.
        String signalrFrameJson = GSON.toJson(frame) + "\u001e";
        String logMessage = AppLogger.LogHelper.formatLog("发送 → ", method, " invId=", String.valueOf(invId));
        logger.logDebug("SIGNALR", logMessage);
        // If sendRaw drops the frame because no socket is connected, the counter has still
        // advanced, so ids can have gaps.
        sendRaw(signalrFrameJson);
    }

    public final void post(String url, JsonObject body, KefuAuthCallback callback) {
        logger.logDebug("HTTP", "POST ".concat(url));
        Request.Builder reqBuilder = new Request.Builder().url(url);
        String bodyJson = GSON.toJson(body);
        logger.logDebug("HTTP", "Body: " + bodyJson);
        reqBuilder.post(RequestBody.create(bodyJson, JSON_MEDIA_TYPE));
        // WorkerHolder code 2 receives the response with the url and the given callback.
        httpClient.newCall(reqBuilder.build()).enqueue(new WorkerHolder(2, this, url, callback));
    }

    public final void sendMessage(int convId, String content) {
        if (!ready()) {
            logger.logError("KefuChatService", "WebSocket未连接，无法发送消息");
            // The failure notice is posted to the main-looper Handler as TaskDispatcher code 4, so
            // it runs on the UI thread even when sendMessage is called from a background thread.
            mainHandler.post(new TaskDispatcher(this, 4));
            return;
        }
        // 通过WebSocket调用SendMessage(conversationId, content)
        invokeHub("SendMessage", convId, content);
    }

    // 通过REST API发送消息
    public final void sendRestMessage(final int convId, final String content) {
        JsonObject body = new JsonObject();
        body.addProperty("content", content);
        String logMessage = com.baidu.mapapi.map.f_2.h(convId, "REST发送消息 convId=");
        logger.logDebug("KefuChatService", logMessage);
        // The numeric id is appended to the path, e.g. convId 42 posts to .../api/messages/42. The
        // reply goes to an ImageRecognitionBleHandler holding this service and code 29.
        postWithAuth("https://service.example/kefu/api/messages/" + convId, body, new app.imagerec.ImageRecognitionBleHandler(this, 29));
    }

    public final synchronized void sendRaw(String data) {
        // Synchronized on this service, so frames from different threads are written one at a
        // time. With no socket or connected false, the data is discarded and the caller is not
        // told.
        if (webSocket == null || !connected) {
            return;
        }
        webSocket.send(data);
    }

    public static void saveAuth(KefuChatService service, KefuAuthResponse response) {
        // The in-memory token is set first, so the next postWithAuth uses it at once, while
        // apply() writes the prefs asynchronously. The constructor reads these same
        // kefu_chat_prefs keys back on a later start.
        service.token = response.getToken();
        SharedPreferences sharedPreferences = service.context.getSharedPreferences("kefu_chat_prefs", Context.MODE_PRIVATE);
        sharedPreferences.edit()
                .putString("jwt_token", response.getToken())
                .putInt("user_id", response.getUserId())
                .putString("username", response.getUsername())
                .putString("display_name", response.getDisplayName())
                .putString("role", response.getRole())
                .apply();
        service.authResponse = response;
        String logMsg = "Token已保存 userId=" + response.getUserId() + " role=" + response.getRole();
        service.logger.logDebug("KefuChatService", logMsg);
    }
}
