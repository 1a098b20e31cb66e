/*
 * Loads typefaces for a font request and keeps created typefaces in a shared cache keyed by
 * fontKey. loadTypeface fetches font file entries through ColorStateParser.fetchFonts and turns
 * their status into a single result code. It creates and caches a Typeface only when every entry
 * is usable. The executor, lock and pendingLoads are shared with FontResultCallback, which takes
 * waiting callbacks out of pendingLoads under the lock.
 */
package app.room;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;

import common.TypefaceCreator;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class TypefaceLoader {
    public static final android.util.LruCache<Object, Object> typefaceCache = new android.util.LruCache<>(16);
    /**
     * At most one worker thread, so queued loads run one at a time from an unbounded queue; the
     * thread ends after ten idle seconds.
     */
    public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1, 10000, TimeUnit.MILLISECONDS, new LinkedBlockingDeque(), new FontThreadFactory());
    public static final Object lock = new Object();
    public static final androidx.collection.SimpleArrayMap pendingLoads = new androidx.collection.SimpleArrayMap();

    static {
        executor.allowCoreThreadTimeOut(true);
    }

    public static FontResult loadTypeface(String fontKey, Context context, RoomManager request, int timeoutMs) {
        android.util.LruCache<Object, Object> cache = typefaceCache;
        // A Typeface the cache yields for fontKey is returned at once, skipping the fetch.
        Typeface typeface = (Typeface) cache.get(fontKey);
        if (typeface != null) {
            return new FontResult(typeface);
        }
        FontFamilyResult fontFamilyResult;
        try {
            fontFamilyResult = ColorStateParser.fetchFonts(context, request);
        } catch (PackageManager.NameNotFoundException e) {
            return new FontResult(-1);
        }
        FontFileEntry[] fontArr = (FontFileEntry[]) fontFamilyResult.fonts;
        // 0 means the fonts are usable; other values are returned as the error code
        int fontResult;
        switch (fontFamilyResult.status) {
            case 0:
                if (fontArr == null || fontArr.length == 0) {
                    fontResult = 1;
                } else {
                    fontResult = 0;
                    for (FontFileEntry fontFsEntry : fontArr) {
                        int i = fontFsEntry.resultCode;
                        if (i != 0) {
                            // The first entry with a nonzero code decides the result: negative
                            // codes become -3 and positive ones are kept, so codes [0, 2] give 2
                            // and [0, -5] give -3. A null or empty list gives 1, status 1 gives
                            // -2, and any other status gives -3.
                            fontResult = i < 0 ? -3 : i;
                            break;
                        }
                    }
                }
                break;
            case 1:
                fontResult = -2;
                break;
            default:
                fontResult = -3;
                break;
        }
        if (fontResult != 0) {
            return new FontResult(fontResult);
        }
        Typeface p = TypefaceCreator.impl.createFromFontInfo(context, fontArr, timeoutMs);
        // If the typeface cannot be created, the result is -3 and nothing is cached.
        if (p == null) {
            return new FontResult(-3);
        }
        cache.put(fontKey, p);
        return new FontResult(p);
    }
}
