/*
 * Two-level bitmap cache keyed by the MD5 hex of the image URL. Lookups try the in-memory LRU
 * first, then a ".jpg" file in led_image_cache, and a disk hit is copied into memory. Files older
 * than seven days are deleted when they are read rather than returned. Writes go into memory at
 * once, and the disk copy is handed to a single-thread executor.
 */
package com.pelverex.ai.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.pelverex.ai.MultiTaskRunnable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 图片缓存工具类 */
public final class ImageCache {
    public static ImageCache instance;
    public final File diskCacheDir;
    public final BitmapLruCache memoryCache;
    /**
     * Having one worker thread means disk writes run in submission order and off the caller's
     * thread.
     */
    public final ExecutorService executor =
            Executors.newSingleThreadExecutor();

// 缓存过期时间：7天
    public static final long MAX_AGE_MS = java.util.concurrent.TimeUnit.DAYS.toMillis(7);

    /** 初始化图片缓存管理器 */
    public ImageCache(Context context) {
        context.getApplicationContext();
        // 20 × 1024 × 1024 = 20,971,520, passed as the LRU's maximum size.
        int maxMemory = 20 * 1024 * 1024; // 20MB 内存缓存
        memoryCache = new BitmapLruCache(maxMemory);
        
        // 尝试使用外部缓存目录
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            diskCacheDir = new File(context.getExternalCacheDir(), "led_image_cache");
        } else {
            diskCacheDir = new File(context.getCacheDir(), "led_image_cache");
        }
        
        if (!diskCacheDir.exists()) {
            diskCacheDir.mkdirs();
        }
        
        Log.d("ImageCacheManager", "图片缓存管理器初始化完成，缓存目录: " + diskCacheDir.getAbsolutePath());
    }

    /**
     * MD5加密字符串作为缓存key
     */
    public static String md5(String key) {
        // Each of the 16 digest bytes is formatted as two lowercase hex digits, giving a
        // 32-character key. getBytes() uses the platform default charset.
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(key.getBytes());
            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // The fallback key is the decimal String.hashCode(), so different URLs can collide.
            return String.valueOf(key.hashCode());
        }
    }

    /**
     * 获取缓存图片 优先内存，失败则读磁盘
     */
    public final Bitmap getBitmap(String imageUrl) {
        String hashKey = md5(imageUrl);
        // 1. 尝试内存缓存
        Bitmap bitmap = (Bitmap) memoryCache.get(hashKey);
        if (bitmap != null) {
            Log.d("ImageCacheManager", "从内存缓存获取图片: " + imageUrl);
            return bitmap;
        }
        
        // 2. 尝试磁盘缓存，超过7天则删除
        try {
            File file = new File(diskCacheDir, hashKey + ".jpg");
            if (file.exists()) {
                long lastModified = file.lastModified();
                long now = System.currentTimeMillis();
                // Only an age strictly greater than MAX_AGE_MS expires a file; the file is deleted
                // and the call counts as a miss.
                if (now - lastModified > MAX_AGE_MS) {
                    file.delete();
                    Log.d("ImageCacheManager", "缓存文件已过期，已删除: " + hashKey);
                } else {
                    FileInputStream fis = new FileInputStream(file);
                    // decodeStream returns null for an undecodable file, which is then treated as
                    // a miss.
                    bitmap = BitmapFactory.decodeStream(fis);
                    fis.close();
                }
            }
        } catch (IOException e) {
            com.baidu.mapapi.map.f_2.s(e, new StringBuilder("从磁盘缓存读取图片失败: "), "ImageCacheManager");
            bitmap = null;
        }
        if (bitmap != null) {
            memoryCache.put(hashKey, bitmap);
            Log.d("ImageCacheManager", "从磁盘缓存获取图片: " + imageUrl);
            return bitmap;
        }
        
        Log.d("ImageCacheManager", "缓存中未找到图片: " + imageUrl);
        return null;
    }

    /**
     * 缓存图片到内存和磁盘
     */
    public final void putBitmap(String imageUrl, Bitmap bitmap) {
        // A null URL is ignored, so nothing is cached under md5's key for it.
        if (imageUrl == null) return;
        
        String hashKey = md5(imageUrl);
        memoryCache.put(hashKey, bitmap);
        // The file is written later on the executor, so putBitmap returns before it exists; an
        // immediate getBitmap still finds the bitmap in memory.
        executor.execute(new MultiTaskRunnable(this, hashKey, bitmap, imageUrl, 20));
    }
}
