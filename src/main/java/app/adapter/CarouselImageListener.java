/*
 * Glide request listener that logs each carousel image load under the CarouselPager tag. A failure
 * is logged with the item URL and the exception. A success is logged with the data source name and
 * the milliseconds since a start time that the caller captures just before it issues the request.
 */
package app.adapter;

import android.graphics.drawable.Drawable;
import android.util.Log;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.pelverex.ai.model.CarouselMediaItem;

/**
 * Carousel image Glide request listener.
 * <p>
 * Carousel图片加载追踪监听器。
 * <p>
 * 记录每张图片的加载耗时和数据来源，帮助诊断轮播图片加载延迟问题。
 */
public final class CarouselImageListener implements RequestListener<Drawable> {

    private static final String TAG = "CarouselPager";

    // ==================== 依赖字段 / Dependency Fields ====================
    /** 当前加载的轮播媒体项（日志中标识图片地址） */
    public final CarouselMediaItem mediaItem;
    /** 加载开始时间戳，用于计算加载耗时 */
    public final long start;

    // ==================== 构造注入 / Constructor Injection ====================
    public CarouselImageListener(CarouselMediaItem mediaItem, long start) {
        this.mediaItem = mediaItem;
        this.start = start;
    }

    // ==================== RequestListener 回调 / Glide Callbacks ====================
    /** 加载失败回调，记录错误日志 */
    @Override
    public final boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        Log.e(TAG, "[IMG:" + mediaItem.getUrl() + "] 加载失败", e);
        // Returning false leaves the failure unhandled here, so Glide still applies its own error
        // handling to the target.
        return false;
    }

    /** 加载成功回调，记录加载耗时和数据来源 */
    @Override
    public final boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        // 计算加载耗时并输出日志（数据来源为 Glide 的 DataSource 名称）
        long cost = System.currentTimeMillis() - start;
        // Cost is wall-clock time. For example, a start of 1000 and a ready time of 1180 log
        // 180ms. The DataSource name shows whether Glide served the image from a cache or loaded
        // it remotely.
        Log.d(TAG, "[IMG:" + mediaItem.getUrl() + "] " + dataSource.name() + " " + cost + "ms");
        // Returning false lets Glide put the drawable into the ImageView itself.
        return false;
    }
}
