/*
 * Sends text prompts to a chat-completions model in two ways. request, which summarize and chat
 * simply forward to, starts a new thread running MultiTaskRunnable kind 16 with a fixed system
 * prompt and returns at once, so the StringCallback hears the outcome later; postError sends
 * failures back through mainHandler. requestDecision instead blocks its caller: it builds a system
 * and a user message, POSTs them, and turns the JSON in the reply into an ActionHandler.
 * readStream, parseContent and parseError are static helpers for reading and decoding reply
 * bodies.
 */
package com.pelverex.ai.service;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pelverex.ai.ActionHandler;
import com.pelverex.ai.MultiTaskRunnable;
import com.pelverex.ai.util.RemoteAiConfig;

import app.wake.support.VisualMemory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArticleAiService {
    /** 0: summary client (summarize/send), 1: visual-agent decision chain. */
    public final int kind;
    /** 结果回调统一切回主线程 */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ArticleAiService(int kind) {
        this.kind = kind;
    }

    /** 单条提示词的文本整理请求：MultiTaskRunnable 16 在后台线程调用大模型，结果经 mainHandler 回调 */
    public final void request(String prompt, StringCallback callback) {
        // Each call starts its own thread, so several requests run in parallel and their callbacks
        // may arrive in any order.
        new Thread(new MultiTaskRunnable(this, "你是专业的文字整理助手，请严格按照用户的要求输出。", prompt, callback, 16)).start();
    }

    /** 摘要整理请求（同传摘要、录音摘要），走同一条后台调用 */
    public final void summarize(String prompt, StringCallback callback) {
        request(prompt, callback);
    }

    /** 重新生成转写等对话请求，走同一条后台调用 */
    public final void chat(String prompt, StringCallback callback) {
        request(prompt, callback);
    }

    /** 在主线程把错误交给回调 */
    public final void postError(String message, StringCallback callback) {
        Log.e("AiTextAnalysisService", message);
        // Code 0 makes AnalysisResultTask call onError3, and posting it keeps that call on the
        // main thread even when postError runs on a worker thread.
        mainHandler.post(new AnalysisResultTask(callback, message, 0));
    }

    /** 按 UTF-8 读完整个流 */
    public static String readStream(InputStream inputStream) throws IOException {
        // readLine drops line endings, so each line is rejoined with a newline (CRLF becomes LF),
        // and the final trim removes the last newline and any outer whitespace; an empty stream
        // gives an empty string.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append('\n');
        }
        return sb.toString().trim();
    }

    /** 取 choices[0].message.content，取不到返回 null */
    public static String parseContent(String responseBody) {
        try {
            // A body that is not a JSON object throws here and lands in the catch, so a malformed
            // reply also yields null instead of an exception.
            JSONArray choices = new JSONObject(responseBody).optJSONArray("choices");
            if (choices == null || choices.length() == 0) {
                return null;
            }
            JSONObject message = choices.getJSONObject(0).optJSONObject("message");
            return message != null ? message.optString("content", null) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** 取 error.message，不是 JSON 时返回原文 */
    public static String parseError(String responseBody) {
        try {
            // For {"error":{"message":"quota"}} this returns "quota"; an error object without a
            // message returns the whole body, and a body with no error key, or one that cannot be
            // parsed, falls through and is returned unchanged.
            JSONObject error = new JSONObject(responseBody).optJSONObject("error");
            if (error != null) {
                return error.optString("message", responseBody);
            }
        } catch (Exception ignored) {
        }
        return responseBody;
    }

    /**
     * 视觉智能体决策：让大模型在 take_photo / answer_follow_up 之间选择，返回 ActionHandler
     * （owner 为动作名，payload 为参数 Map）。
     */
    public static ActionHandler requestDecision(VisualMemory memory, String userInput) throws Exception {
        // Does blocking network I/O on the calling thread, so it must run off the Android main
        // thread; HTTP, timeout and JSON failures all propagate to the caller as exceptions.
        JSONArray messages = new JSONArray();
        JSONObject systemMsg = new JSONObject();
        systemMsg.put("role", "system");
        systemMsg.put("content", "你是AI眼镜的视觉助手决策器。根据上一次拍照的描述和用户的新问题，只输出一个JSON："
                + "{\"action\":\"take_photo\"或\"answer_follow_up\",\"params\":{\"prompt\":\"重新拍照时的识别要求\",\"question\":\"追问的问题\"}}，不要输出其他内容。");
        messages.put(systemMsg);
        JSONObject userMsg = new JSONObject();
        userMsg.put("role", "user");
        // A null memory or a null description becomes an empty description, so the model still
        // receives the user's question.
        userMsg.put("content", "上一次拍照描述：" + (memory != null && memory.description != null ? memory.description : "")
                + "\n用户问题：" + userInput);
        messages.put(userMsg);
        JSONObject requestBody = new JSONObject();
        requestBody.put("model", RemoteAiConfig.getArkTextEndpoint());
        requestBody.put("messages", messages);
        // Caps the reply at 300 tokens, and temperature 0.1 makes sampling nearly deterministic.
        requestBody.put("max_tokens", 300);
        requestBody.put("temperature", 0.1);

        // The path is appended to the base URL as it stands, so a base ending in a slash would
        // produce a double slash.
        HttpURLConnection conn = (HttpURLConnection) new URL(RemoteAiConfig.getArkBaseUrl().concat("/api/v3/chat/completions")).openConnection();
        try {
            conn.setRequestMethod("POST");
            // Allows 10 s to connect and 30 s per read; going past either limit throws
            // SocketTimeoutException out of this method.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Authorization", "Bearer YOUR_ARK_API_KEY");
            OutputStream os = conn.getOutputStream();
            os.write(requestBody.toString().getBytes("UTF-8"));
            os.close();
            // getResponseCode sends the request and waits for the status; any status other than
            // 200, including other 2xx codes, becomes an IOException.
            int responseCode = conn.getResponseCode();
            if (responseCode != 200) {
                throw new IOException("HTTP " + responseCode);
            }
            String content = parseContent(readStream(conn.getInputStream()));
            if (content == null) {
                throw new IOException("empty decision");
            }
            // The reply may wrap the JSON in other text, so the span from the first '{' to the
            // last '}' is cut out: for "ok {}", start is 3 and end is 4, giving substring(3, 5) =
            // "{}". Without braces the whole text is parsed, and the constructor throws if it is
            // not JSON.
            int start = content.indexOf('{');
            int end = content.lastIndexOf('}');
            JSONObject decision = new JSONObject(start >= 0 && end > start ? content.substring(start, end + 1) : content);
            HashMap<String, String> params = new HashMap<>();
            JSONObject paramsJson = decision.optJSONObject("params");
            if (paramsJson != null) {
                Iterator<String> keys = paramsJson.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Each value is read as a string, so a number becomes its text and a nested
                    // object its JSON text; a missing params object leaves the map empty.
                    params.put(key, paramsJson.optString(key, ""));
                }
            }
            // A missing action gives an empty string, so a caller can receive a name that is
            // neither take_photo nor answer_follow_up.
            return new ActionHandler(decision.optString("action", ""), false, params, 28);
        } finally {
            // Runs after a normal return and after every throw that follows openConnection.
            conn.disconnect();
        }
    }
}
