/*
 * Acts as one listener object for several unrelated callback sources, with its role picked by
 * kind. Speech recognition events steer a HomeVoiceLoop through updateState, and recording events
 * update a VoiceCommandView. Device WiFi results either start the video preparation step or begin
 * a VLC preview. OkHttp replies to a music task query reach a result callback on the main thread.
 * Most callbacks compare kind, return for other values and then cast target to the type that kind
 * expects, so target and kind must be set as a matching pair.
 */
package com.pelverex.ai.service;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

import app.audio.ui.DelayedRetryTask;
import app.audio.ui.VlcVideoFragment;
import app.audio.ui.WifiApCallback;
import com.pelverex.ai.ChatCallback;

import com.pelverex.ai.util.HomeVoiceLoop;
import com.pelverex.ai.view.VoiceCommandView;

public class ChannelManager implements TranslationListener2, ChatListener, ChatCallback, Callback {
    public Object target;
    /**
     * Selects the role: 5 listens to the HomeVoiceLoop recognition engine, 6 takes the
     * ScreenRecorder events for a VoiceCommandView.
     */
    public int kind;

    /** Kind 16 (calibrate model): weak back-reference to the owning BaseFragment. */
    public Object owner;

    public ChannelManager(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    /**
     * Leaves target null, so this form only suits a kind whose callbacks never read target.
     */
    public ChannelManager(int kind) {
        this.kind = kind;
    }

    // 识别回调（kind 5，HomeVoiceLoop）

    @Override
    public void onPartialResult(String original) {
        if (kind == 5) Log.d("HomeVoiceLoop", "识别中: " + original);
    }

    @Override
    public void onFinalResult(String translation) {
        if (kind != 5) return;
        HomeVoiceLoop loop = (HomeVoiceLoop) target;
        // Results that arrive after the loop stopped listening are dropped, so a late recognizer
        // event cannot pull a stopped loop back into thinking.
        if (!loop.listening) return;
        // An empty result restarts listening; a real one moves the loop to thinking.
        if (translation == null || translation.trim().isEmpty()) {
            // An empty or blank result restarts at once with zero delay, whereas an error waits
            // one second.
            restart(loop, 0L);
            return;
        }
        Log.i("HomeVoiceLoop", "识别结果: " + translation);
        loop.updateState(3, 0, false);
    }

    @Override
    public void onError(String error) {
        if (kind != 5) return;
        HomeVoiceLoop loop = (HomeVoiceLoop) target;
        Log.w("HomeVoiceLoop", "识别出错: " + error);
        // Once the loop has stopped listening an error is only logged; while listening the 1000 ms
        // delay spaces out repeated restarts when the recognizer keeps failing.
        if (loop.listening) restart(loop, 1000L);
    }

    // The kind-10 task restarts the engine only while the loop is listening and paused (state 1).
    private void restart(HomeVoiceLoop loop, long delay) {
        // The state must be 1 before the task is posted, because the kind-10 task checks for it
        // when it runs; even with delay 0 the task runs on a later turn of the main loop, after
        // this callback returns.
        loop.updateState(1, 5, false);
        HomeVoiceLoop.mainHandler.postDelayed(new TaskDispatcher(this, 10), delay);
    }

    @Override
    public void onReady() {
        if (kind != 5) return;
        HomeVoiceLoop loop = (HomeVoiceLoop) target;
        if (loop.listening) loop.updateState(2, 0, false);
    }

    @Override
    public void onSessionStopped() {
        if (kind == 5) Log.d("HomeVoiceLoop", "识别会话结束");
    }

    // 录像回调（kind 6，VoiceCommandView）

    @Override
    public void onMessage(String jsonData) {
        if (kind == 6) Log.i("DraggableComponent", "录像已开始，保存路径: " + jsonData);
    }

    @Override
    public void onChunk(String text) {
        if (kind != 6) return;
        VoiceCommandView view = (VoiceCommandView) target;
        Log.e("DraggableComponent", "录像出错: " + text);
        view.hintText2.setText(text);
        view.speakVisualFeedback(text);
    }

    @Override
    public void onComplete() {
        if (kind == 6) Log.i("DraggableComponent", "录像已停止");
    }

    // WiFi 连接回调（kind 10，WifiApCallback 的 VlcVideoFragment）

    @Override
    public void onReceived(String text) {
    }

    @Override
    public void onUpdated(String text, String original) {
    }

    @Override
    public void onWifiConnected(String ssid) {
        if (kind == 4) {
            // Video preparation (target VideoPreparationManager): with the device WiFi up, step 3
            // (TaskDispatcher kind 7) prepares the stream on the main thread.
            Log.d("VideoPreparationManager", "设备WiFi已连接: " + ssid);
            // A new main-looper Handler is made on each call, so TaskDispatcher kind 7 runs on the
            // main thread whatever thread delivered this callback.
            new android.os.Handler(android.os.Looper.getMainLooper()).post(new TaskDispatcher(this, 7));
            return;
        }
        if (kind != 10) return;
        // For kind 10 the target is the WifiApCallback, and the fragment comes from its owner
        // field.
        VlcVideoFragment fragment = ((WifiApCallback) target).owner;
        Log.d("VLCVideoFragment", "设备WiFi已连接: " + ssid + "，开始播放预览");
        fragment.showStatus("WiFi已连接，正在加载视频...", true);
        // An empty streamUrl falls back to the fixed default RTSP address; streamUrl must not be
        // null here.
        String url = fragment.streamUrl.isEmpty() ? "rtsp://192.168.96.1/live" : fragment.streamUrl;
        fragment.mainHandler.post(new DelayedRetryTask(fragment, url, false));
    }

    @Override
    public void onWifiConnectFailed(String ssid, String reason) {
        if (kind == 4) {
            ((VideoPreparationManager) target).reportError("连接设备WiFi失败: " + reason);
            return;
        }
        if (kind != 10) return;
        VlcVideoFragment fragment = ((WifiApCallback) target).owner;
        Log.e("VLCVideoFragment", "设备WiFi连接失败: " + ssid + ", " + reason);
        fragment.showStatus("WiFi连接失败: " + reason, true);
    }

    // 音乐任务状态查询的 HTTP 回调（kind 1）：target 是接收结果的 ResultCallback，结果在主线程送达

    @Override
    public void onFailure(Call call, IOException e) {
        // Neither OkHttp method checks kind; target must be a ResultCallback, and the error text
        // reaches it through NetworkUtils.postResult.
        NetworkUtils.postResult((ResultCallback) target, "网络错误: " + e.getMessage());
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // The body can be read only once, so it is kept in a local before either branch; a missing
        // body becomes an empty string.
        String body = response.body() != null ? response.body().string() : "";
        if (!response.isSuccessful()) {
            NetworkUtils.postResult((ResultCallback) target, NetworkUtils.parseErrorMessage(response.code(), body));
            return;
        }
        try {
            MusicTask task = NetworkUtils.parseMusicTask(new JSONObject(body));
            // A parsed task goes to the main handler as CallbackDispatcher kind 23, while every
            // failure path uses postResult instead.
            NetworkUtils.mainHandler.post(new CallbackDispatcher(target, 23, task));
        } catch (Exception e) {
            // Catches both invalid JSON and any failure inside parseMusicTask, logging the raw
            // body with the message.
            Log.w("MusicCreationApi", "query parse failed: " + e.getMessage() + " body=" + body);
            NetworkUtils.postResult((ResultCallback) target, "服务端返回格式错误");
        }
    }
}
