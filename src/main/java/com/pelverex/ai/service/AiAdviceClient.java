/*
 * Posts a user question as JSON to the configured advice endpoint and returns an AiAdviceResult
 * holding the answer text, a failure reason, the last HTTP code and the number of attempts used.
 * requestAdvice builds a per-call client from the shared CLIENT with the caller's timeouts, then
 * loops up to maxAttempts times with a one-second pause between tries. Each HTTP response goes to
 * HexUtil.classifyResponse, while transport exceptions are mapped to AiFailureReason values here.
 * After every failure, shouldRetry decides whether the loop continues or the method returns.
 */
package com.pelverex.ai.service;

import android.content.Context;
import android.util.Log;

import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import app.speech.AiAdviceResult;
import com.pelverex.ai.util.AppUtils;
import com.pelverex.ai.util.RemoteAiConfig;

public abstract class AiAdviceClient {
    private static final String TAG = "AiAdviceClient";
    public static final String API_URL = RemoteAiConfig.getAdviceUrl();
    public static final MediaType JSON = MediaType.parse("application/json; charset=UTF-8");
    /**
     * Connection-failure retries inside OkHttp are off, so every retry is one visible loop pass
     * that is counted and logged.
     */
    public static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .retryOnConnectionFailure(false)
            .build();

    public static AiAdviceResult requestAdvice(Context context, String user, long cMs, long rMs, long wMs, int maxAttempts) {
        // Clamps the count so at least one attempt is made, e.g. maxAttempts 0 gives total 1.
        int total = Math.max(1, maxAttempts);
        // newBuilder keeps the shared client's pool and dispatcher and overrides only the three
        // timeouts, given in milliseconds.
        OkHttpClient okHttpClient = CLIENT.newBuilder()
                .connectTimeout(cMs, TimeUnit.MILLISECONDS)
                .readTimeout(rMs, TimeUnit.MILLISECONDS)
                .writeTimeout(wMs, TimeUnit.MILLISECONDS)
                .build();
        // These carry the previous attempt's outcome into the interrupt return and the final
        // return; a code of -1 means no HTTP response was received.
        AiFailureReason lastReason = AiFailureReason.UNKNOWN;
        int lastCode = -1;
        for (int attempt = 0; attempt < total; attempt++) {
            if (attempt > 0) {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag for the caller, and reports attempt, the number
                    // of tries already made, not counting the one that was skipped.
                    Thread.currentThread().interrupt();
                    return new AiAdviceResult("", lastReason, lastCode, attempt);
                }
            }
            Request request = null;
            try {
                JSONObject payload = new JSONObject();
                payload.put("AIask", user);
                request = new Request.Builder()
                        .url(API_URL)
                        .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                        .header("Origin", "https://www.advice-service.example")
                        .header("Referer", "https://www.advice-service.example/")
                        .post(RequestBody.create(JSON, payload.toString()))
                        .build();
            } catch (Exception e) {
                Log.e(TAG, "构建 AI 请求失败", e);
                // A request that cannot be built is never retried.
                return new AiAdviceResult("", AiFailureReason.UNKNOWN, -1, attempt + 1);
            }

            long start = System.currentTimeMillis();
            // try-with-resources closes the response and its body on every path, including the
            // early returns.
            try (Response response = okHttpClient.newCall(request).execute()) {
                long cost = System.currentTimeMillis() - start;
                int code = response.code();
                lastCode = code;
                String body = "";
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    body = response.body().string();
                }

                ParsedResponse parsed = HexUtil.classifyResponse(code, body);
                boolean retryable = parsed.retryable;
                String result = parsed.content;
                lastReason = parsed.reason;
                // Success needs both a null reason and non-empty text, so an empty body counts as
                // a failure even without a reason.
                boolean success = lastReason == null && !result.isEmpty();

                Log.d(TAG, "第 " + (attempt + 1) + " 次 AI 响应: http=" + code + ", 耗时=" + cost + "ms, 分类="
                        + (success ? "成功" : lastReason) + ", 可重试=" + retryable);
                Log.d(TAG, "AI接口返回: " + body);
                if (success) {
                    return new AiAdviceResult(result, null, code, attempt + 1);
                }
                // Here the classifier's own retryable flag is passed, not the enum's flag.
                if (!shouldRetry(lastReason, retryable, context, attempt, total)) {
                    return new AiAdviceResult("", lastReason, code, attempt + 1);
                }
                Log.w(TAG, "AI 请求失败（" + lastReason + "），准备重试一次");
            } catch (Exception e) {
                AiFailureReason failureReason;
                if (e instanceof UnknownHostException || e instanceof ConnectException) {
                    failureReason = AiFailureReason.NO_NETWORK;
                } else if (e instanceof SocketTimeoutException) {
                    // Only the exception message tells a connect-phase timeout, which is
                    // retryable, from a read or write timeout, which is not.
                    String message = e.getMessage() == null ? "" : e.getMessage().toLowerCase(Locale.ROOT);
                    if (message.contains("connect timed out") || message.contains("connect timeout")) {
                        failureReason = AiFailureReason.CONNECT_TIMEOUT;
                    } else {
                        failureReason = AiFailureReason.TIMEOUT;
                    }
                } else if (e instanceof InterruptedIOException) {
                    failureReason = AiFailureReason.TIMEOUT;
                } else if (e instanceof SSLException) {
                    failureReason = AiFailureReason.INVALID;
                } else {
                    failureReason = AiFailureReason.UNKNOWN;
                }
                lastReason = failureReason;
                Log.w(TAG, "第 " + (attempt + 1) + " 次 AI 请求异常: " + failureReason + ", " + e.getMessage(), e);
                if (!shouldRetry(failureReason, failureReason.retryable, context, attempt, total)) {
                    return new AiAdviceResult("", failureReason, -1, attempt + 1);
                }
                Log.w(TAG, "AI 请求异常（" + failureReason + "），准备重试一次");
                // A thrown exception means this attempt had no HTTP code, so the code from an
                // earlier attempt is not reported.
                lastCode = -1;
            }
        }
        return new AiAdviceResult("", lastReason, lastCode, total);
    }

    /**
     * Returns false on the last attempt or for a non-retryable reason, always false for TIMEOUT,
     * and retries NO_NETWORK only when a context is given and AppUtils reports a network. Example:
     * with total 2, CONNECT_TIMEOUT on attempt 0 gives true, but on attempt 1 it gives false.
     */
    public static boolean shouldRetry(AiFailureReason reason, boolean retryable, Context context, int attemptIndex, int total) {
        if (attemptIndex + 1 >= total || !retryable) {
            return false;
        }
        if (reason == AiFailureReason.TIMEOUT) {
            return false;
        }
        return reason != AiFailureReason.NO_NETWORK || (context != null && AppUtils.isNetworkAvailable(context.getApplicationContext()));
    }

}
