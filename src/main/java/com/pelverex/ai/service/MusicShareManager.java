/*
 * Builds WeChat webpage shares for a music creation. buildShareUrl turns the creation into a
 * share-page link with title, audio, style, kind and duration query parameters.
 * createWeChatMessage wraps such a link with a title, a description and a JPEG thumbnail that is
 * made once and cached on the instance. A process-wide singleton holds the WeChat API handle,
 * which the constructor creates and registers once. reset clears the pending-share state kept on
 * the manager: the host activity, both delayed tasks on the main handler and any activity
 * lifecycle registration.
 */
package com.pelverex.ai.service;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.pelverex.ai.R;
import com.pelverex.ai.model.MusicCreation;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

import androidx.recyclerview.widget.TextHelpers;

import com.pelverex.ai.LogHelper;

/**
 * 音乐分享管理器（微信分享）
 */
public final class MusicShareManager {

    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed manager.
     */
    public static volatile MusicShareManager instance;

    public final Context appContext;
    public final Application application;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Posted to mainHandler; reset removes it along with activityCheckTask.
     */
    public final MusicShareTimeoutTask timeoutTask = new MusicShareTimeoutTask(this, 0);
    /**
     * Weak-keyed set, so an entry drops out once its activity is garbage-collected; reset clears
     * it when it unregisters the lifecycle callbacks.
     */
    public final Set observedActivities = Collections.newSetFromMap(new WeakHashMap<>());
    public final MusicShareTimeoutTask activityCheckTask = new MusicShareTimeoutTask(this, 1);
    public final ActivityLifecycleListener lifecycleCallbacks = new ActivityLifecycleListener(this, 1);

    public final IWXAPI wxApi;
    /**
     * Set before any attempt, so a failed or oversized thumbnail is never retried and
     * thumbnailBytes stays null for the life of the instance.
     */
    public boolean thumbnailPrepared;
    public byte[] thumbnailBytes;
    public boolean lifecycleRegistered;
    public WeakReference hostActivity;

    public long pendingStartTime;
    /**
     * Starts at -1, and reset leaves it unchanged.
     */
    public long pendingRequestId = -1L;
    /**
     * Incremented on every reset call.
     */
    public long shareGeneration;
    public boolean resultDelivered;
    private static final String TAG = "MusicShareManager";

    public MusicShareManager(Context context) {
        this.appContext = context.getApplicationContext();
        // The cast assumes the application context is the Application object; any other context
        // type throws ClassCastException here.
        this.application = (Application) appContext;
        this.wxApi = WXAPIFactory.createWXAPI(appContext, "YOUR_WECHAT_APP_ID", true);
        this.wxApi.registerApp("YOUR_WECHAT_APP_ID");
    }

    public static MusicShareManager getInstance(Context context) {
        if (instance == null) {
            synchronized (MusicShareManager.class) {
                // This second check, inside the lock, stops two threads that both saw null from
                // each building a manager.
                if (instance == null) {
                    instance = new MusicShareManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * 构建 H5 分享页面链接
     * 格式: http://share.example/jy/share/music/?t=标题&a=音频地址&s=风格&k=类型&d=时长
     */
    public static String buildShareUrl(MusicCreation creation) {
        if (creation == null) return null;

        String rawAudioUrl = creation.audioUrl;
        String audioUrl;
        if (rawAudioUrl != null && !rawAudioUrl.trim().isEmpty()) {
            audioUrl = NetworkUtils.resolveUrl(rawAudioUrl.trim());
        } else {
            audioUrl = "";
        }
        // A blank audio URL, or one that resolves to empty, returns null, so no link is ever built
        // without an audio address.
        if (TextUtils.isEmpty(audioUrl)) return null;

        String title = creation.title == null ? "" : creation.title.trim();
        Uri.Builder builder = Uri.parse("http://share.example/jy/share/music/")
                .buildUpon()
                .appendQueryParameter("t", title.isEmpty() ? "我的音乐创作" : title)
                .appendQueryParameter("a", audioUrl);
        // Style is added as s only when it is non-null and not just whitespace.
        if (!TextUtils.isEmpty(creation.style) && !TextUtils.isEmpty(creation.style.trim())) {
            builder.appendQueryParameter("s", creation.style.trim());
        }
        builder.appendQueryParameter("k", creation.isVocal() ? "带歌词" : "纯音乐");
        // Duration is always appended; a zero or negative value gives 00:00.
        builder.appendQueryParameter("d", formatDuration(creation.getEffectiveDuration()));

        String result = builder.build().toString();
        LogHelper.logConcat("分享链接: ", result, TAG);
        return result;
    }

    /**
     * 生成分享缩略图，仅在首次调用时生成，结果缓存到 thumbnailBytes
     */
    private void prepareShareThumbnail() {
        if (thumbnailPrepared) return;
        thumbnailPrepared = true;
        Bitmap raw = null;
        Bitmap sq = null;
        Bitmap icon = null;
        try {
            raw = BitmapFactory.decodeResource(appContext.getResources(), R.mipmap.ic_launcher);
            if (raw == null) return;

            // 白底 512x512 画布，图标缩放到 472 后四周留 20px 边距
            sq = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(sq);
            canvas.drawColor(Color.WHITE);
            icon = Bitmap.createScaledBitmap(raw, 472, 472, true);
            canvas.drawBitmap(icon, 20.0F, 20.0F, null);

            // 尝试多种尺寸+质量组合，直到满足 32KB 限制
            int[] sizes = {240, 180, 120};
            int[] qualities = {80, 50, 30};
            // Sizes are tried largest first, and each size at falling quality, so the first fit is
            // the largest, best-quality JPEG within 32768 bytes; for example, 240px at quality 80
            // over the limit falls to 240px at 50, then 30, then 180px at 80.
            for (int sz : sizes) {
                Bitmap scaled = Bitmap.createScaledBitmap(sq, sz, sz, true);
                try {
                    for (int q : qualities) {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        scaled.compress(Bitmap.CompressFormat.JPEG, q, bos);
                        if (bos.size() <= 32 * 1024) {
                            Log.d(TAG, "缩略图 " + sz + "px/质量" + q + " → " + bos.size() + " 字节");
                            thumbnailBytes = bos.toByteArray();
                            return;
                        }
                    }
                } finally {
                    // Runs on every path, including the early return, so each scaled copy is
                    // freed.
                    scaled.recycle();
                }
            }

            Log.w(TAG, "缩略图压不进 32KB，本次不带图发送");
            thumbnailBytes = null;
        } catch (Throwable t) {
            Log.w(TAG, "缩略图生成失败，不带图发送: " + t.getMessage());
            thumbnailBytes = null;
        } finally {
            // createScaledBitmap may return its source bitmap when the sizes already match, so
            // icon is recycled only when it is a separate object, to avoid recycling raw twice.
            if (icon != null && icon != raw) icon.recycle();
            if (raw != null) raw.recycle();
            if (sq != null) sq.recycle();
        }
    }

    /**
     * 构建微信分享消息
     */
    public final WXMediaMessage createWeChatMessage(MusicCreation creation, String webpageUrl, boolean includeCreationInfo) {
        WXWebpageObject webPageObject = new WXWebpageObject();
        webPageObject.webpageUrl = webpageUrl;
        WXMediaMessage message = new WXMediaMessage(webPageObject);

        String title = creation.title == null ? "" : creation.title.trim();
        if (title.isEmpty()) title = "我的音乐创作";
        // The suffix is added only when includeCreationInfo is true.
        message.title = includeCreationInfo ? title + " · 示例音乐" : title;

        StringBuilder desc = new StringBuilder("示例音乐 邀请你来听");
        if (!TextUtils.isEmpty(creation.style) && !TextUtils.isEmpty(creation.style.trim())) {
            desc.append(" · ").append(creation.style.trim());
        }
        int duration = creation.getEffectiveDuration();
        // Unlike the URL, the description leaves out the duration when it is not positive.
        if (duration > 0) {
            desc.append(" · ").append(formatDuration(duration));
        }
        message.description = desc.toString();

        // The first call does the encoding; later calls reuse the cached bytes, or null, without
        // retrying.
        prepareShareThumbnail();
        if (thumbnailBytes != null) message.thumbData = thumbnailBytes;
        return message;
    }

    /**
     * 格式化时长为 mm:ss
     */
    public static String formatDuration(int totalSeconds) {
        if (totalSeconds <= 0) return "00:00";
        // For example, 125 seconds gives 02:05. Minutes are not capped, so 3700 seconds gives
        // 61:40.
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    public final boolean isWeChatInstalled() {
        try {
            // Any exception from the SDK check is logged and reported as not installed.
            return wxApi != null && wxApi.isWXAppInstalled();
        } catch (Exception e) {
            TextHelpers.m(e, new StringBuilder("isWXAppInstalled 失败: "), TAG);
            return false;
        }
    }

    public final void reset() {
        pendingStartTime = 0;
        shareGeneration++;
        hostActivity = null;
        mainHandler.removeCallbacks(timeoutTask);
        mainHandler.removeCallbacks(activityCheckTask);
        // The flag pairs each unregister with an earlier registration and makes repeated reset
        // calls harmless.
        if (lifecycleRegistered) {
            lifecycleRegistered = false;
            application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
            observedActivities.clear();
        }
    }
}
