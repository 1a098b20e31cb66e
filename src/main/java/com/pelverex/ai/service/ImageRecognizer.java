/*
 * Uploads a local image as a multipart form, with prompt, apiKey and model fields, to baseUrl plus
 * "/api/image/recognize" and delivers text to a TextCallback on the main thread. recognizeImage
 * validates the path, posts an early notification, builds the request and enqueues it without
 * blocking. The reply is handled on an OkHttp thread by a DispatchingCallback of kind 5, which
 * holds this recognizer and the callback. extractOutputText pulls the first output_text string
 * from the response JSON. Endpoint, model and device token are read once when the object is built,
 * so later changes to them need a new instance.
 */
package com.pelverex.ai.service;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.baidu.mapapi.map.f_2;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pelverex.ai.DispatchingCallback;
import com.pelverex.ai.util.RemoteAiConfig;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public final class ImageRecognizer {
    public final String baseUrl;
    public final String apiKey;
    public final String model;
    public final OkHttpClient httpClient;
    public final Handler handler;
    public final Gson gson;

    /**
     * Captured once at construction; a null token is later sent as an empty header value rather
     * than leaving the header out.
     */
    public final String deviceToken;

    /**
     * The 180-second read timeout bounds the wait for the server's reply, and the 120-second write
     * timeout bounds the upload of a large image.
     */
    public ImageRecognizer() {
        String spring2BaseUrl = RemoteAiConfig.getSpring2BaseUrl();
        String imageModel = RemoteAiConfig.getImageModel();
        baseUrl = spring2BaseUrl;
        apiKey = "YOUR_API_KEY";
        model = imageModel;
        deviceToken = App.getInstance().getDeviceToken();
        handler = new Handler(Looper.getMainLooper());
        gson = new Gson();
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(180, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Wraps the message in a kind-0 CallbackDispatcher2 on the main-thread handler, so it is safe
     * to call from OkHttp worker threads.
     */
    public final void postResult(String message, TextCallback2 callback) {
        handler.post(new CallbackDispatcher2(callback, message, 0));
    }

    public final void recognizeImage(String imagePath, String customPrompt, TextCallback2 callback) {
        // Validation failures reach the callback asynchronously through postResult instead of
        // being thrown, even when called on the main thread.
        if (imagePath == null || imagePath.isEmpty()) {
            Log.w("ImageRecognitionService", "图片路径为空，无法识别");
            postResult("图片路径为空", callback);
            return;
        }

        File imageFile = new File(imagePath);
        if (!imageFile.exists()) {
            Log.w("ImageRecognitionService", "图片文件不存在: " + imagePath);
            postResult("图片文件不存在", callback);
            return;
        }

        Log.i("ImageRecognitionService", "开始图像识别（豆包API）: " + imagePath);
        Log.i("ImageRecognitionService", "API地址: " + baseUrl + "/api/image/recognize");
        StringBuilder modelLog = new StringBuilder("模型: ");
        f_2.x(modelLog, model, "ImageRecognitionService");
        Log.i("ImageRecognitionService", "提示词: " + (customPrompt != null ? customPrompt : "详细描述这张图片"));

        // Posted as kind 1 with the image path before the upload is even built, so this callback
        // always fires ahead of any result.
        handler.post(new CallbackDispatcher2(callback, imagePath, 1));

        String imageType;
        // The name is lowercased so ".JPG" matches too. Any other extension, or none, defaults to
        // png; "photo.HEIC", for example, is sent as image/png.
        String imageName = imageFile.getName().toLowerCase();
        if (imageName.endsWith(".jpg") || imageName.endsWith(".jpeg")) {
            imageType = "jpeg";
        } else if (imageName.endsWith(".webp")) {
            imageType = "webp";
        } else if (imageName.endsWith(".gif")) {
            imageType = "gif";
        } else if (imageName.endsWith(".bmp")) {
            imageType = "bmp";
        } else {
            imageType = "png";
        }

        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", imageFile.getName(),
                        RequestBody.create(MediaType.parse("image/" + imageType), imageFile))
                .addFormDataPart("prompt", customPrompt != null ? customPrompt : "详细描述这张图片")
                .addFormDataPart("apiKey", apiKey)
                .addFormDataPart("model", model)
                .build();

        Request request = new Request.Builder()
                .url(baseUrl + "/api/image/recognize")
                .header("X-Device-Token", deviceToken != null ? deviceToken : "")
                .post(requestBody)
                .build();

        // enqueue returns immediately, and the response is parsed later on an OkHttp thread.
        httpClient.newCall(request).enqueue(new DispatchingCallback(this, 5, callback));
    }

    /**
     * Scans output for items whose type is "message", then scans each one's content for the first
     * entry whose type is "output_text" and has text. For example,
     * {"output":[{"type":"reasoning"},{"type":"message","content":[{"type":"output_text","text":"A
     * cat"}]}]} returns "A cat". A missing field, an empty array or a parse failure all return
     * null, so callers must treat null as failure.
     */
    public static String extractOutputText(ImageRecognizer recognizer, JsonObject jsonResponse) {
        try {
            if (jsonResponse.has("output")) {
                JsonArray outputArray = jsonResponse.getAsJsonArray("output");
                if (outputArray != null && outputArray.size() != 0) {
                    for (int i = 0; i < outputArray.size(); i++) {
                        // getAsJsonObject throws on a non-object element; the catch below turns
                        // that into null.
                        JsonObject outputItem = outputArray.get(i).getAsJsonObject();
                        String type = outputItem.has("type") ? outputItem.get("type").getAsString() : "";
                        if ("message".equals(type)) {
                            // A message item without a content field gives null here and is
                            // skipped rather than failing.
                            JsonArray contentArray = outputItem.getAsJsonArray("content");
                            if (contentArray != null && contentArray.size() > 0) {
                                for (int j = 0; j < contentArray.size(); j++) {
                                    JsonObject contentItem = contentArray.get(j).getAsJsonObject();
                                    String contentType = contentItem.has("type") ? contentItem.get("type").getAsString() : "";
                                    if ("output_text".equals(contentType) && contentItem.has("text")) {
                                        return contentItem.get("text").getAsString();
                                    }
                                }
                            }
                        }
                    }
                    // Reached only when the array had items but none yielded text.
                    Log.w("ImageRecognitionService", "未找到有效的output_text内容");
                } else {
                    Log.w("ImageRecognitionService", "output数组为空");
                }
            } else {
                Log.w("ImageRecognitionService", "响应中没有output字段");
            }
        } catch (Exception e) {
            // Catches type mismatches such as a non-string text value, logs them and falls through
            // to return null.
            f_2.u(e, new StringBuilder("提取豆包响应文本失败: "), "ImageRecognitionService", e);
        }
        return null;
    }
}
