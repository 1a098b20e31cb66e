/*
 * Checks whether the device is online and whether the backend answers a lightweight request, and
 * returns an int status. The codes are 2 for no network or an I/O failure, 4 when there is no
 * itsid so only system connectivity is checked, 1 for a 2xx reply whose body looks like a JSON
 * object with a "code" key, and 3 for anything else. checkNetwork makes a blocking OkHttp call on
 * the calling thread, so it must run off the main thread. User-facing messages are posted back to
 * the main looper through showMessage.
 */
package com.pelverex.ai.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import app.dispatch2.MessageTask;
import com.baidu.mapapi.map.f_2;
import com.pelverex.ai.util.AppConstants;
import com.pelverex.ai.util.AppUtils;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** 网络可用性预检（11604 接口 + 系统联网状态）。 */
public abstract class AiAdviceProbe {

    private static final String TAG = "AiAdviceProbe";

    /**
     * Short timeouts and no retry on connection failure keep a failing probe to roughly these
     * bounds instead of repeating the attempt.
     */
    public static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .writeTimeout(5, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .build();

    /**
     * Posting to the main looper lets callers on worker threads show a message. A null context
     * drops the message silently.
     */
    public static void showMessage(Context context, String message) {
        if (context == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new MessageTask(context, 16, message));
    }

    public static int checkNetwork(Context context) {
        // The application context keeps posted tasks from holding an Activity. A null context
        // takes the no-network branch and returns 2, and nothing is shown because showMessage
        // ignores null.
        Context app = context != null ? context.getApplicationContext() : null;

        if (app == null || !AppUtils.isNetworkAvailable(app)) {
            Log.w(TAG, "预检失败：设备无可用网络");
            showMessage(app, "网络未连接，请检查网络后重试");
            return 2;
        }

        // A missing or blank itsid returns 4 before any request is made, so the result rests on
        // system connectivity alone.
        String itsid = App.getInstance().getItsid();
        if (itsid == null || itsid.trim().isEmpty()) {
            Log.d(TAG, "itsid 为空，跳过 11604 预检（按系统联网状态继续）");
            return 4;
        }

        try {
            // Encoding keeps characters such as & or spaces in itsid from breaking the query
            // string.
            String url = AppConstants.phoneGoUrl
                    + "mbid=11604&itsid="
                    + URLEncoder.encode(itsid, "UTF-8");
            Request request = new Request.Builder().url(url).get().build();
            // try-with-resources closes the response and releases the connection even if reading
            // the body throws.
            try (Response response = httpClient.newCall(request).execute()) {
                ResponseBody responseBody = response.body();
                // A missing body is treated as empty, which ends in result 3.
                String body = responseBody != null ? response.body().string() : "";
                int result;
                if (response.code() >= 200 && response.code() < 300 && body != null) {
                    String trimmed = body.trim();
                    // 去掉 UTF-8 BOM
                    if (!trimmed.isEmpty() && trimmed.charAt(0) == '\ufeff') {
                        trimmed = trimmed.substring(1).trim();
                    }
                    // Only the shape is checked and the value of code is never read. For example,
                    // {"code":0} yields 1, while an HTML error page served with HTTP 200 yields 3.
                    result = !trimmed.isEmpty()
                            && trimmed.startsWith("{")
                            && trimmed.contains("\"code\"")
                            ? 1
                            : 3;
                } else {
                    result = 3;
                }
                Log.d(TAG, "11604 预检: http=" + response.code()
                        + ", result=" + f_2.D(result)
                        + ", body=" + body);

                // Whether a message is shown, and its text, both depend on result through the f_2
                // helpers.
                if (!f_2.a(result)) {
                    showMessage(app, f_2.b(result));
                }
                return result;
            }
        } catch (IOException e) {
            // I/O failures such as timeouts or refused connections map to 2, the same status as
            // having no network.
            Log.w(TAG, "11604 预检异常: " + e.getMessage(), e);
            showMessage(app, "网络未连接，请检查网络后重试");
            return 2;
        } catch (Exception e) {
            // Other failures map to 3, for example the IllegalArgumentException OkHttp throws for
            // a malformed URL.
            Log.e(TAG, "11604 预检异常", e);
            showMessage(app, "网络异常，请稍后重试");
            return 3;
        }
    }
}
