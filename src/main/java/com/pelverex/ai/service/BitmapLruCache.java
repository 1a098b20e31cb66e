/*
 * LruCache that weighs each Bitmap by its byte count, so maxSize is in bytes.
 */
package com.pelverex.ai.service;

import android.graphics.Bitmap;
import android.util.LruCache;

public final class BitmapLruCache extends LruCache {

    public BitmapLruCache(int maxSize) {
        super(maxSize);
    }

    @Override
    public int sizeOf(Object key, Object value) {
        Bitmap bitmap = (Bitmap) value;
        return bitmap.getByteCount();
    }
}
