/*
 * Routes several unrelated callback roles through one class: handling HTTP results for nine
 * callback types, scoring media codecs against a format, creating OkHttp event listeners and
 * reacting to VLC player events. Each entry point casts the shared target to the type its role
 * expects. A handler must therefore be built with a target that fits the interface it is called
 * through, or a ClassCastException follows. onResult sends every outcome to RobotApi.postError or
 * RobotApi.postSuccess. onEvent reads and changes the playback counters, flags and caching of a
 * VlcVideoFragment, and schedules ResumeTask retries on that fragment's main handler.
 */
package com.pelverex.ai.service;

import android.os.Handler;
import android.util.Log;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.pelverex.ai.DeviceEventDispatcher;
import com.pelverex.ai.DispatchingCallback;
import com.pelverex.ai.MatchCallback;
import com.pelverex.ai.RobotChatCallback;
import com.pelverex.ai.model.MatchQuota;
import com.pelverex.ai.model.RobotMatch;
import com.pelverex.ai.model.RobotMemory;
import com.pelverex.ai.view.DismissableDialog;

import L4.ComponentHolder;
import handlers.ProactiveMatchCallback;
import app.dispatch2.MultiCallback;

import matcher.ResponseMatcher;



import app.audio.ui.ResumeTask;
import app.audio.ui.VlcVideoFragment;

import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.internal.Util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.AbstractVLCEvent;

public final class ResponseHandler implements CodeMessageListener, ResponseMatcher, DismissableDialog, MediaPlayer.EventListener, EventListener.Factory {
    /**
     * Chooses the onResult branch. Only onResult reads it; matches, create and onEvent ignore it
     * and depend only on the runtime type of target.
     */
    public final int kind;
    /**
     * The one receiver for every role. Its runtime type must match the onResult branch picked by
     * kind, or the interface being invoked.
     */
    public final Object target;

    public ResponseHandler(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void onResult(int code, String body) {
        // Every branch checks for -1 (a transport failure with no HTTP status) before looking at
        // the status. Codes 200 through 299 count as success. Any other code, such as 404 or 500,
        // goes to buildErrorMessage together with the raw body.
        switch (this.kind) {

            case 1:
                ProactiveMatchCallback cb1 = (ProactiveMatchCallback) this.target;
                if (code == -1) {
                    RobotApi.postError(cb1, "网络请求失败");
                    return;
                }
                if (code >= 200 && code < 300) {
                    // Exceptions from parsing, malformed JSON included, are caught and reported as
                    // parse failures carrying the exception message. A bad 2xx body therefore
                    // never throws out of onResult.
                    try {
                        RobotApi.postSuccess(cb1, RobotApi.parseConversation(new JSONObject(body)));
                        return;
                    } catch (Exception e) {
                        RobotApi.postError(cb1, "解析响应失败: " + e.getMessage());
                        return;
                    }
                }
                RobotApi.postError(cb1, RobotApi.buildErrorMessage(code, body));
                return;
            case 2:
                DispatchingCallback cb2 = (DispatchingCallback) this.target;
                if (code == -1) {
                    RobotApi.postError(cb2, "网络请求失败");
                    return;
                }
                if (code >= 200 && code < 300) {
                    try {
                        RobotApi.postSuccess(cb2, RobotApi.parseConversation(new JSONObject(body)));
                        return;
                    } catch (Exception e) {
                        RobotApi.postError(cb2, "解析响应失败: " + e.getMessage());
                        return;
                    }
                }
                RobotApi.postError(cb2, RobotApi.buildErrorMessage(code, body));
                return;
            // Success here carries no payload. On 2xx the body is never read, so an empty or
            // invalid body still counts as success.
            case 3:
                DeviceEventDispatcher cb3 = (DeviceEventDispatcher) this.target;
                if (code == -1) {
                    RobotApi.postError(cb3, "网络请求失败");
                    return;
                } else if (code < 200 || code >= 300) {
                    RobotApi.postError(cb3, RobotApi.buildErrorMessage(code, body));
                    return;
                } else {
                    RobotApi.postSuccess(cb3, null);
                    return;
                }
            case 4:
                ComponentHolder componentHolder = (ComponentHolder) this.target;
                if (code == -1) {
                    RobotApi.postError(componentHolder, "网络请求失败");
                } else {
                    if (code < 200 || code >= 300) {
                        RobotApi.postError(componentHolder, RobotApi.buildErrorMessage(code, body));
                        return;
                    }
                    try {
                        // Unlike kinds 1 and 2, the body first goes through unwrapRobotJson.
                        // optJSONObject returns null when the memory key is missing, and that null
                        // is passed straight to RobotMemory.fromJson.
                        RobotApi.postSuccess(componentHolder, RobotMemory.fromJson(RobotApi.unwrapRobotJson(body).optJSONObject("memory")));
                        return;
                    } catch (Exception e) {
                        RobotApi.postError(componentHolder, "解析响应失败: " + e.getMessage());
                    }
                }
                return;
            case 5:
                MultiCallback cb5 = (MultiCallback) this.target;
                if (code == -1) {
                    RobotApi.postError(cb5, "网络请求失败");
                } else {
                    if (code < 200 || code >= 300) {
                        RobotApi.postError(cb5, RobotApi.buildErrorMessage(code, body));
                        return;
                    }
                    // Reports success with a null payload and ignores the body, like kind 3.
                    RobotApi.postSuccess(cb5, null);
                }
                return;
            case 6:
                RobotChatCallback robotChatCallback = (RobotChatCallback) this.target;
                if (code == -1) {
                    RobotApi.postError(robotChatCallback, "网络请求失败");
                    return;
                }
                if (code >= 200 && code < 300) {
                    try {
                        // Parses the conversation from the unwrapped robot JSON, not from the
                        // top-level object that kinds 1 and 2 use.
                        RobotApi.postSuccess(robotChatCallback, RobotApi.parseConversation(RobotApi.unwrapRobotJson(body)));
                        return;
                    } catch (Exception e) {
                        RobotApi.postError(robotChatCallback, "解析响应失败: " + e.getMessage());
                        return;
                    }
                }
                RobotApi.postError(robotChatCallback, RobotApi.buildErrorMessage(code, body));
                return;
            case 7:
                // Reached only after the status check fails, so the list-building below runs only
                // for 2xx bodies.
                androidx.appcompat.widget.MatchListCallback cb7 = (androidx.appcompat.widget.MatchListCallback) this.target;
                if (code == -1) {
                    RobotApi.postError(cb7, "网络请求失败");
                } else {
                    if (code < 200 || code >= 300) {
                        RobotApi.postError(cb7, RobotApi.buildErrorMessage(code, body));
                        return;
                    }
                    try {
                        ArrayList arrayList = new ArrayList();
                        JSONArray extractJsonArray = RobotApi.extractJsonArray(body);
                        // Entries for which RobotMatch.fromJson returns null are skipped, so the
                        // list can be shorter than the array. For example, a three-element array
                        // with one rejected entry gives two matches. An empty array gives an empty
                        // list rather than an error.
                        for (int index = 0; index < extractJsonArray.length(); index++) {
                            RobotMatch fromJson = RobotMatch.fromJson(extractJsonArray.optJSONObject(index));
                            if (fromJson != null) {
                                arrayList.add(fromJson);
                            }
                        }
                        RobotApi.postSuccess(cb7, arrayList);
                        return;
                    } catch (Exception e) {
                        RobotApi.postError(cb7, "解析响应失败: " + e.getMessage());
                    }
                }
                return;
            case 8:
                MatchCallback cb8 = (MatchCallback) this.target;
                if (code == -1) {
                    RobotApi.postError(cb8, "网络请求失败");
                    return;
                }
                if (code >= 200 && code < 300) {
                    try {
                        // Builds the list the same way as kind 7, using a typed list and the same
                        // skip-on-null rule.
                        ArrayList<RobotMatch> arrayList = new ArrayList<>();
                        JSONArray extractJsonArray = RobotApi.extractJsonArray(body);
                        for (int i = 0; i < extractJsonArray.length(); i++) {
                            RobotMatch fromJson = RobotMatch.fromJson(extractJsonArray.optJSONObject(i));
                            if (fromJson != null) {
                                arrayList.add(fromJson);
                            }
                        }
                        RobotApi.postSuccess(cb8, arrayList);
                        return;
                    } catch (Exception e) {
                        RobotApi.postError(cb8, "解析响应失败: " + e.getMessage());
                        return;
                    }
                }
                RobotApi.postError(cb8, RobotApi.buildErrorMessage(code, body));
                return;
            // Parses a MatchQuota from the top-level body. Its parse-failure message is specific
            // to the quota, unlike the message used by the other branches.
            case 0:
                DeviceEventDispatcher cb = (DeviceEventDispatcher) this.target;
                if (code == -1) {
                    RobotApi.postError(cb, "网络请求失败");
                    return;
                }
                if (code >= 200 && code < 300) {
                    try {
                        RobotApi.postSuccess(cb, MatchQuota.fromJson(new JSONObject(body)));
                        return;
                    } catch (Exception e) {
                        RobotApi.postError(cb, "解析配额失败: " + e.getMessage());
                        return;
                    }
                }
                RobotApi.postError(cb, RobotApi.buildErrorMessage(code, body));
                return;
            // Covers every kind outside 0 through 8, negative values included. The target is
            // treated as a RobotChatCallback and success is reported with no payload.
            default: {
                RobotChatCallback defaultCb = (RobotChatCallback) this.target;
                if (code == -1) {
                    RobotApi.postError(defaultCb, "网络请求失败");
                    return;
                } else if (code >= 200 && code < 300) {
                    RobotApi.postSuccess(defaultCb, null);
                    return;
                } else {
                    RobotApi.postError(defaultCb, RobotApi.buildErrorMessage(code, body));
                    return;
                }
            }
        }
    }

    @Override
    public final int matches(Object obj) {
        // Returns 1 only when the codec's MIME type equals the format's sample MIME type or its
        // alternate codec MIME type and the format is functionally supported; otherwise it
        // returns 0. Name equality is case-sensitive.
        MediaCodecInfo urlMatchRule = (MediaCodecInfo) obj;
        Format request = (Format) this.target;
        boolean nameMatches = urlMatchRule.mimeType.equals(request.sampleMimeType) || urlMatchRule.mimeType.equals(MediaCodecUtil.getAlternativeCodecMimeType(request));
        if (nameMatches) {
            return urlMatchRule.isFormatFunctionallySupported(request) ? 1 : 0;
        }
        return 0;
    }

    @Override
    public final EventListener create(Call call) {
        // Needs target to be an EventListener, which is passed along with each Call.
        return (EventListener) this.target;
    }

    @Override
    public final void onEvent(MediaPlayer.Event event) {
        // Every event is logged by its type before the switch. Types not listed below are only
        // logged.
        MediaPlayer.Event vlcEvent = event;
        VlcVideoFragment vlcVideoFragment = (VlcVideoFragment) this.target;
        Log.d("VLCVideoFragment", "VLC播放器事件: " + vlcEvent.type);
        LiveStreamLogger.getInstance().logVlcEvent(String.valueOf(vlcEvent.type), null);
        int i = vlcEvent.type;
        Handler handler = vlcVideoFragment.mainHandler;
        // These values are the libvlc MediaPlayer.Event types: 259 Buffering, 260 Playing, 261
        // Paused, 262 Stopped, 266 EncounteredError, 267 TimeChanged and 274 Vout.
        switch (i) {
            case 259:
                float buffering = vlcEvent.getBuffering();
                Log.d("VLCVideoFragment", "VLC播放器正在缓冲: " + buffering + "%");
                if (buffering < 100.0f) {
                    LiveStreamLogger.getInstance().logVlcEvent("Buffering", buffering + "%");
                }
                Log.d("VLCVideoFragment", "缓冲进度: " + buffering + "%");
                // Rounds the value and clamps it to 0 through 100. For example, 99.6 becomes 100,
                // 42.4 becomes 42 and a stray -3 becomes 0.
                int maxSize = Math.max(0, Math.min(100, Math.round(buffering)));
                // waitingForBuffer turns true at the first Vout event and false again on Stopped,
                // so progress text appears only before the first frame.
                if (!vlcVideoFragment.waitingForBuffer) {
                    vlcVideoFragment.showStatus("视频缓冲中 " + maxSize + "%...", true);
                }
                if (maxSize >= 100 && vlcVideoFragment.mediaPlayer != null) {
                    try {
                        // The result of isPlaying is thrown away. The call matters only when it
                        // throws, which gets logged.
                        vlcVideoFragment.mediaPlayer.isPlaying();
                    } catch (Exception e) {
                        androidx.recyclerview.widget.TextHelpers.m(e, new StringBuilder("缓冲完成后检查播放状态失败: "), "VLCVideoFragment");
                    }
                }
                break;
            case 260:
                Log.d("VLCVideoFragment", "VLC播放器已开始播放");
                LiveStreamLogger.getInstance().logVlcEvent("Playing", "播放器已开始播放");
                // A successful Playing event ends any failure streak by resetting every retry
                // counter. lastStartTime becomes the reference for the gap measured on the next
                // TimeChanged.
                vlcVideoFragment.playStartTime = System.currentTimeMillis();
                vlcVideoFragment.lastStartTime = System.currentTimeMillis();
                vlcVideoFragment.playAttempts = 0;
                vlcVideoFragment.errorCount = 0;
                vlcVideoFragment.reconnectAttempts = 0;
                vlcVideoFragment.maxRetriesReached = false;
                Log.d("VLCVideoFragment", "播放器进入Playing，等待Vout首帧事件");

                break;
            case 261:
                Log.d("VLCVideoFragment", "VLC播放器已暂停");
                LiveStreamLogger.getInstance().logVlcEvent("Paused", "播放器已暂停");
                break;
            case 262:
                Log.d("VLCVideoFragment", "VLC播放器已停止");
                LiveStreamLogger.getInstance().logVlcEvent("Stopped", "播放器已停止, userInitiatedStop=" + vlcVideoFragment.stopRequested);
                vlcVideoFragment.playAttempts = 0;
                vlcVideoFragment.waitingForBuffer = false;
                // Reconnects on its own only when a stream URL is set and the stop was not
                // requested. stopRequested is cleared afterwards, so one request covers a single
                // Stopped event.
                if (!vlcVideoFragment.streamUrl.isEmpty() && !vlcVideoFragment.stopRequested) {
                    Log.w("VLCVideoFragment", "播放器非正常停止，自动重连");
                    LiveStreamLogger.getInstance().logRecovery("非正常停止", "自动重连");
                    vlcVideoFragment.showStatus("连接已中断，正在重连...", true);
                    vlcVideoFragment.scheduleReconnect();
                }
                vlcVideoFragment.stopRequested = false;
                break;
            case 266:
                Log.e("VLCVideoFragment", "VLC播放器遇到错误");
                LiveStreamLogger.getInstance().logException("VLC播放器遇到错误", null);
                vlcVideoFragment.showStatus("视频连接异常，正在重试...", true);
                LiveStreamLogger.getInstance().logException("播放错误, reconnectAttemptCount=" + vlcVideoFragment.reconnectAttempts + ", recoveryMode=" + vlcVideoFragment.recoveryMode, null);
                int attempts = vlcVideoFragment.reconnectAttempts;
                int resumeMode = 1;
                // reconnectAttempts is reset on Playing and not raised here. Once it is at least
                // 1, the first error switches recovery mode on one time: caching goes up to at
                // least 1500 ms and the player is rebuilt. The recoveryMode flag prevents this
                // from running again.
                if (attempts >= 1 && !vlcVideoFragment.recoveryMode) {
                    vlcVideoFragment.recoveryMode = true;
                    vlcVideoFragment.cachingMs = Math.max(vlcVideoFragment.cachingMs, 1500);
                    Log.w("VLCVideoFragment", "连续播放错误，切换到时间戳容错模式");
                    LiveStreamLogger.getInstance().logRecovery("切换容错模式", "连续播放错误, caching=" + vlcVideoFragment.cachingMs);
                    vlcVideoFragment.rebuildPlayer("playback_error");
                }
                int previousCaching = vlcVideoFragment.cachingMs;
                // Caching grows by 200 ms per error and is capped at 1500. For example, 1000
                // becomes 1200, 1400 becomes 1500 and 1500 stays 1500. After recovery mode has
                // raised it to 1500, nothing changes, so no resume is posted.
                int min = Math.min(previousCaching + 200, 1500);
                vlcVideoFragment.cachingMs = min;
                if (previousCaching != min) {
                    Log.d("VLCVideoFragment", strings.StringUtil.buildWithNumber(previousCaching, "缓存调整: ", "ms -> ").append(vlcVideoFragment.cachingMs).append("ms").toString());
                    if (vlcVideoFragment.mediaPlayer != null && !vlcVideoFragment.streamUrl.isEmpty()) {
                        Log.d("VLCVideoFragment", "应用新的缓存设置，重新开始播放");
                        // Resumes in mode 1 after 500 ms on the fragment's main handler. This
                        // happens only when caching actually changed and both a player and a URL
                        // exist.
                        handler.postDelayed(new ResumeTask(vlcVideoFragment, resumeMode), 500L);
                    }
                }
                break;
            case 267:
                long currentTimeMillis = System.currentTimeMillis();
                long lastStart = vlcVideoFragment.lastStartTime;
                // Measures the gap since the previous time update. A gap of 350 ms or less lowers
                // playAttempts, with a floor of 0; a longer gap raises it. For example, 16 slow
                // gaps and 1 fast one reach the threshold of 15.
                if (lastStart > 0) {
                    if (currentTimeMillis - lastStart <= 350) {
                        vlcVideoFragment.playAttempts = Math.max(0, vlcVideoFragment.playAttempts - 1);
                    } else {
                        int stalls = vlcVideoFragment.playAttempts + 1;
                        vlcVideoFragment.playAttempts = stalls;
                        if (stalls >= 15) {
                            Log.w("VLCVideoFragment", "检测到画面可能冻结（连续" + vlcVideoFragment.playAttempts + "次超时），尝试恢复播放");
                            LiveStreamLogger.getInstance().logRecovery("画面冻结", "连续" + vlcVideoFragment.playAttempts + "次超时");
                            if (vlcVideoFragment.mediaPlayer != null && !vlcVideoFragment.streamUrl.isEmpty()) {
                                try {
                                    vlcVideoFragment.errorCount++;
                                    Log.d("VLCVideoFragment", "冻结恢复：当前状态 playing=" + vlcVideoFragment.mediaPlayer.isPlaying() + " position=" + vlcVideoFragment.mediaPlayer.getTime() + " round=" + vlcVideoFragment.errorCount + " recoveryMode=" + vlcVideoFragment.recoveryMode);
                                    // errorCount counts freeze recoveries since the last Playing
                                    // event or the last exit from recovery mode. The second such
                                    // recovery turns recovery mode on and rebuilds the player
                                    // before the stop below.
                                    if (vlcVideoFragment.errorCount >= 2 && !vlcVideoFragment.recoveryMode) {
                                        vlcVideoFragment.recoveryMode = true;
                                        vlcVideoFragment.cachingMs = Math.max(vlcVideoFragment.cachingMs, 1500);
                                        Log.w("VLCVideoFragment", "连续冻结恢复达到阈值，启用时间戳容错模式");
                                        vlcVideoFragment.rebuildPlayer("frozen_recovery");
                                    }
                                    // Stops playback and then resumes in mode 0 after 300 ms. Both
                                    // steps run inside the try, so a failure is only logged.
                                    vlcVideoFragment.mediaPlayer.stop();
                                    handler.postDelayed(new ResumeTask(vlcVideoFragment, 0), 300L);
                                } catch (Exception e) {
                                    com.baidu.mapapi.map.f_2.t(e, new StringBuilder("冻结恢复失败: "), "VLCVideoFragment");
                                }
                            }
                            // Resets even when no player or URL exists, so freeze detection always
                            // starts again from zero after reaching the threshold.
                            vlcVideoFragment.playAttempts = 0;
                        }
                    }
                }
                // Always updated, including when lastStartTime was 0 and no gap was measured. The
                // next event therefore compares against this one.
                vlcVideoFragment.lastStartTime = currentTimeMillis;
                if (vlcVideoFragment.recoveryMode) {
                    long currentTimeMillis2 = System.currentTimeMillis();
                    long playStart = vlcVideoFragment.playStartTime;
                    // Recovery mode ends once 10000 ms have passed since the last Playing event,
                    // and errorCount resets with it. This is checked only on time updates, and
                    // cachingMs is not lowered.
                    if (playStart > 0 && currentTimeMillis2 - playStart >= 10000) {
                        vlcVideoFragment.recoveryMode = false;
                        vlcVideoFragment.errorCount = 0;
                        Log.i("VLCVideoFragment", "播放已稳定超过" + 10000 + "ms，退出时间戳容错模式");
                    }
                }
                break;
            case 274:
                Log.d("VLCVideoFragment", "视频输出已就绪");
                LiveStreamLogger.getInstance().logVlcEvent("Vout", "视频输出已就绪，首帧渲染成功");
                // stallCount is cleared on every Vout. Only the first Vout after a stop hides the
                // status overlay with showStatus(null, false) and sets waitingForBuffer.
                vlcVideoFragment.stallCount = 0;
                if (!vlcVideoFragment.waitingForBuffer) {
                    vlcVideoFragment.waitingForBuffer = true;
                    vlcVideoFragment.stallCount = 0;
                    Log.d("VLCVideoFragment", "首帧已就绪，隐藏加载层，原因: 收到Vout事件");
                    vlcVideoFragment.showStatus(null, false);
                    break;
                }
                break;
        }
    }
}
