/*
 * Configures the app-wide Glide image loader: when Glide builds, it calls applyOptions to set a
 * disk cache in internal storage and debug logging. isManifestParsingEnabled returns false, so
 * Glide does not also read modules declared in the manifest.
 */
package com.pelverex.ai.config;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.module.AppGlideModule;

/**
 * 全局 Glide 配置：磁盘缓存 250MB
 */
@GlideModule
public class MyGlideModule extends AppGlideModule {

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        // 磁盘缓存：250MB
        builder.setDiskCache(new InternalCacheDiskCacheFactory(context, 250 * 1024 * 1024));
        // 日志级别：DEBUG
        builder.setLogLevel(android.util.Log.DEBUG);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }
}
