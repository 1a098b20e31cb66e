/*
 * 录音转写客户端：把音频文件上传到转写服务（上传结果交给 PlaybackCallback：onComplete = 开始上传，
 * onStart = 成功、响应 JSON，onProgress = 失败文字），再轮询 /api/task/{taskId}/combined-result
 * 取回转写和摘要（轮询本身在 DispatchRunnable kind 27）。轮询结果通过 VoiceResultListener 回调：
 * onFinalText = 拿到（新的）taskId，onRecognitionError = 仍在处理、继续轮询，
 * onPartialText = 出错文字，onResultData = 解析好的结果，onStatusChange = 进度提示。
 */
package com.pelverex.ai.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelverex.ai.DispatchRunnable;
import com.pelverex.ai.util.RemoteAiConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import L4.ComponentHolder;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import transcript.TranscriptResult;

/**
 * Each instance owns one OkHttp client, used by both upload methods, and one poll thread; upload
 * results arrive on OkHttp's callback thread, while notifyFailure posts to the main thread.
 */
public class FileUploader {
    private static final String TAG = "FileUploader";

    public final Context context;
    public final String baseUrl;
    public final String deviceToken;
    public final OkHttpClient httpClient;
    public final OkHttpClient client;
    public final Gson gson = new Gson();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The handler upload results are delivered on (the main thread's). */
    public final Handler handler = mainHandler;
    /** Told of each uploaded file's URL; null when nobody listens. */
    public FileUploadListener resultListener;
    /**
     * A single thread, so polls queued by enqueueTask run one after another in submission order,
     * never in parallel.
     */
    private final ExecutorService pollExecutor = Executors.newSingleThreadExecutor();

    public FileUploader(Context context) {
        // Keeps the application context instead of the given one, so the uploader does not hold on
        // to an activity.
        this.context = context.getApplicationContext();
        // The base URL and the token are read once here; a later change of either is not seen by
        // this instance.
        this.baseUrl = RemoteAiConfig.getSpring2BaseUrl();
        String token = App.getInstance().getDeviceToken();
        // A missing token becomes an empty string, and the X-Device-Token header is still sent
        // with it.
        this.deviceToken = token != null ? token : "";
        // Writes may take up to 120 s, twice the read timeout, since the request body is a whole
        // audio file.
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
        this.client = httpClient;
    }

    /** 上传音频文件：开始时 onComplete(文件名, 地址)，成功时 onStart(响应 JSON)，失败时 onProgress(原因) */
    public void uploadFile(File file, PlaybackCallback listener) {
        // Bad input is reported synchronously on the caller's thread through onProgress, and no
        // request is made.
        if (file == null || !file.exists() || file.length() == 0) {
            listener.onProgress("音频文件不存在或为空");
            return;
        }
        String url = baseUrl + "/api/task/upload";
        Log.i(TAG, "上传音频文件: " + file.getAbsolutePath() + " (" + file.length() + " bytes) -> " + url);
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), RequestBody.create(file, MediaType.parse("audio/*")))
                .build();
        Request request = new Request.Builder().url(url).header("X-Device-Token", deviceToken).post(body).build();
        // onComplete fires before the request is enqueued, so listeners hear of the start before
        // any success or failure.
        listener.onComplete(file.getName(), url);
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "上传音频失败: " + e.getMessage());
                listener.onProgress("上传失败: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read once into a local, because an OkHttp body cannot be read twice;
                // logging and parsing both use this copy.
                String string = response.body() != null ? response.body().string() : "";
                Log.i(TAG, "上传音频响应: " + response.code() + " " + string);
                JsonObject json;
                try {
                    json = gson.fromJson(string, JsonObject.class);
                } catch (Exception e) {
                    // Non-JSON text makes Gson throw; an empty body instead parses to a null json,
                    // which the next line handles.
                    listener.onProgress("上传响应格式错误");
                    return;
                }
                String taskId = json == null ? null : extractTaskId(json);
                // Success needs both a 2xx code and a non-empty taskId; for example a 200 reply
                // {"code":500,"message":"busy"} with no taskId ends in onProgress("上传失败，busy").
                if (response.isSuccessful() && taskId != null && !taskId.isEmpty()) {
                    listener.onStart(string);
                } else {
                    // Without a usable message field, or with no JSON at all, the status code is
                    // reported instead.
                    String message = json != null && json.has("message") && !json.get("message").isJsonNull() ? json.get("message").getAsString() : "状态码: " + response.code();
                    listener.onProgress("上传失败，" + message);
                }
            }
        });
    }

    /** 结果页的上传：进度、成功（响应 JSON）和失败交给 CombinedResultCallback */
    public void uploadAudio(File file, com.pelverex.ai.CombinedResultCallback callback) {
        // Unlike uploadFile, this path only checks the HTTP code and passes the raw body to
        // onSuccess without looking for a taskId.
        if (file == null || !file.exists() || file.length() == 0) {
            callback.onError("音频文件不存在或为空");
            return;
        }
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), RequestBody.create(file, MediaType.parse("audio/*")))
                .build();
        Request request = new Request.Builder().url(baseUrl + "/api/task/upload")
                .header("X-Device-Token", deviceToken).post(body).build();
        // Size is shown in whole kilobytes by integer division: 1500 bytes shows as 1KB and
        // anything under 1024 bytes as 0KB.
        callback.onProgress(file.getName() + " (" + file.length() / 1024 + "KB)");
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String string = response.body() != null ? response.body().string() : "";
                if (response.isSuccessful()) {
                    callback.onSuccess(string);
                } else {
                    callback.onError("状态码: " + response.code());
                }
            }
        });
    }

    /** 上传失败：在主线程把消息交给 callback（callback 为空时不通知） */
    public void notifyFailure(com.pelverex.ai.CombinedResultCallback callback, String message) {
        // The null check sits inside the posted runnable, so a null callback gives a harmless
        // empty post rather than an exception here.
        handler.post(() -> {
            if (callback != null) {
                callback.onError(message);
            }
        });
    }

    /** 开始（或继续）轮询 taskId 的转写和摘要结果 */
    public void enqueueTask(String taskId, VoiceResultListener listener) {
        // Each call queues one DispatchRunnable kind 27 on the poll thread; a second task waits
        // until the earlier one finishes.
        pollExecutor.execute(new DispatchRunnable(27, this, taskId, listener));
    }

    /** 响应里的 taskId：data.taskId、data.task_id、data 本身（字符串）或顶层 taskId */
    public static String extractTaskId(JsonObject json) {
        // Keys are tried in a fixed order: inside a data object taskId, task_id, then TaskId, then
        // the top-level keys. For example {"data":{"task_id":"7"}} gives "7", and a data object
        // holding none of these keys falls through to the top level.
        if (json == null) {
            return null;
        }
        JsonElement data = json.get("data");
        if (data != null && data.isJsonObject()) {
            JsonObject obj = data.getAsJsonObject();
            for (String key : new String[]{"taskId", "task_id", "TaskId"}) {
                if (obj.has(key) && !obj.get(key).isJsonNull()) {
                    return obj.get(key).getAsString();
                }
            }
        } else if (data != null && data.isJsonPrimitive()) {
            // A primitive data value is taken as the id itself, so {"data":42} gives "42".
            return data.getAsString();
        }
        for (String key : new String[]{"taskId", "task_id"}) {
            if (json.has(key) && !json.get(key).isJsonNull()) {
                return json.get(key).getAsString();
            }
        }
        return null;
    }

    public static void logCombinedResult(JsonObject json, int httpCode, String body) {
        if (json == null) {
            // Only the body length is logged when parsing failed, not its text.
            Log.w(TAG, "转写结果响应无法解析, HTTP " + httpCode + ", 长度 " + (body == null ? 0 : body.length()));
            return;
        }
        String code = json.has("code") && !json.get("code").isJsonNull() ? json.get("code").getAsString() : "-";
        String message = json.has("message") && !json.get("message").isJsonNull() ? json.get("message").getAsString() : "";
        Log.i(TAG, "转写结果: HTTP " + httpCode + ", code=" + code + ", message=" + message
                + ", hasData=" + json.has("data"));
    }

    /**
     * 解析转写结果 {"data":{"transcription":{"sentences":[..]},"summarization":".."}}。
     * 返回 ComponentHolder：primary = 转写原文，secondary = TranscriptResult，tertiary = 摘要 JSON，
     * quaternary = second（taskId 或缓存的摘要）。不是 JSON 的文本原样作为转写原文。
     */
    public ComponentHolder parseTranscriptResult(String body, String second) {
        TranscriptResult result = buildResult(body, second);
        // Sentences are joined with newlines, skipping those with empty text, so three sentences
        // with one empty give two lines.
        StringBuilder text = new StringBuilder();
        for (Object item : result.sentences) {
            TransferState sentence = (TransferState) item;
            if (sentence.path != null && !sentence.path.isEmpty()) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(sentence.path);
            }
        }
        String summarization = null;
        try {
            // The summary is parsed apart from the sentences; any parse failure leaves it null
            // while the transcript text is kept.
            JsonObject json = gson.fromJson(body, JsonObject.class);
            // Without a data object the top-level object is searched, the same rule buildResult
            // uses.
            JsonObject data = json != null && json.has("data") && json.get("data").isJsonObject() ? json.getAsJsonObject("data") : json;
            if (data != null && data.has("summarization") && !data.get("summarization").isJsonNull()) {
                JsonElement element = data.get("summarization");
                // A string summary is taken as is; an object or array summary is kept as its JSON
                // text.
                summarization = element.isJsonPrimitive() ? element.getAsString() : element.toString();
            }
        } catch (Exception ignored) {
        }
        return new ComponentHolder(text.toString(), result, summarization, second, 0);
    }

    /** 转写句子列表：每句一个 TransferState（name = 说话人，path = 文字，startTime/elapsed = 起止毫秒） */
    public TranscriptResult buildResult(String body, String summary) {
        TranscriptResult result = new TranscriptResult();
        result.sentences = new ArrayList<TransferState>();
        // Null or blank bodies give an empty sentence list, never null.
        if (body == null || body.trim().isEmpty()) {
            return result;
        }
        JsonObject json = null;
        try {
            json = gson.fromJson(body, JsonObject.class);
        } catch (Exception ignored) {
        }
        // A body that Gson cannot read as an object becomes one sentence with an empty speaker and
        // the trimmed body as its text.
        if (json == null) {
            TransferState plain = new TransferState();
            plain.name = "";
            plain.path = body.trim();
            result.sentences.add(plain);
            return result;
        }
        JsonObject data = json.has("data") && json.get("data").isJsonObject() ? json.getAsJsonObject("data") : json;
        // Without a transcription object, or without its sentences array, the list stays empty.
        if (!data.has("transcription") || !data.get("transcription").isJsonObject()) {
            return result;
        }
        JsonObject transcription = data.getAsJsonObject("transcription");
        if (!transcription.has("sentences")) {
            return result;
        }
        JsonArray sentences = transcription.getAsJsonArray("sentences");
        for (JsonElement element : sentences) {
            JsonObject sentence = element.getAsJsonObject();
            TransferState state = new TransferState();
            state.name = sentence.has("speakerId") ? sentence.get("speakerId").getAsString() : "";
            StringBuilder words = new StringBuilder();
            // start begins at -1 so the first word carrying a start time sets it; end is
            // overwritten by every word and ends as the last word's end.
            long start = -1L;
            long end = 0L;
            if (sentence.has("words")) {
                for (JsonElement w : sentence.getAsJsonArray("words")) {
                    JsonObject word = w.getAsJsonObject();
                    if (word.has("text")) {
                        words.append(word.get("text").getAsString());
                    }
                    if (start < 0 && word.has("start")) {
                        start = word.get("start").getAsLong();
                    }
                    if (word.has("end")) {
                        end = word.get("end").getAsLong();
                    }
                }
            }
            // Word texts are joined with no separator: words {text:"你",start:100,end:300} and
            // {text:"好",start:300,end:500} give path "你好", startTime 100 and elapsed 500, so
            // elapsed holds the end time rather than a length.
            state.path = words.toString();
            // A sentence whose words carry no start time gets startTime 0.
            state.startTime = Math.max(0L, start);
            state.elapsed = end;
            result.sentences.add(state);
        }
        return result;
    }
}
