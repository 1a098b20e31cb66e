/*
 * The main thread, for work the SDK hands back to the UI and the camera code posts to it.
 */
package com.pelverex.ai.service;

import android.os.Handler;
import android.os.Looper;

public final class MainThread {
    private static MainThread instance;
    public final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized MainThread getInstance() {
        if (instance == null) {
            instance = new MainThread();
        }
        return instance;
    }

    public boolean post(Runnable task) {
        return handler.post(task);
    }
}
