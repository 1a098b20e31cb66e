/*
 * The collectors' key-value store: the app's "jcommon" shared preferences.
 */
package cn.jiguang.commons.collect;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelverex.ai.service.App;

public final class SpStore {
    /**
     * volatile makes the double-checked locking in getInstance work: without it another thread
     * could see a non-null instance before the write of prefs inside the constructor is visible to
     * it.
     */
    private static volatile SpStore instance;

    private final SharedPreferences prefs;

    private SpStore(Context context) {
        this.prefs = context.getSharedPreferences("jcommon", Context.MODE_PRIVATE);
    }

    /**
     * Creates the single store lazily on first call, with App.getInstance() as the context. The
     * second null check inside the lock stops two threads that both saw null from each opening
     * their own copy.
     */
    public static SpStore getInstance() {
        if (instance == null) {
            synchronized (SpStore.class) {
                if (instance == null) {
                    instance = new SpStore(App.getInstance());
                }
            }
        }
        return instance;
    }

    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        // apply updates the in-memory map at once, so a getLong right after this sees the new
        // value, while the write to disk happens asynchronously.
        prefs.edit().putLong(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public void putString(String key, String value) {
        // SharedPreferences treats a null value here the same as remove(key).
        prefs.edit().putString(key, value).apply();
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }
}
