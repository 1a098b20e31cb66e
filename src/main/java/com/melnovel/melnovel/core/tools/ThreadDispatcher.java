/*
 * Runs work on a dedicated HandlerThread and delivers completion callbacks on the Android main
 * thread. The constructor starts the thread and creates one Handler on its looper and one on the
 * main looper, and runThenPost and postDelayed rely on these handlers.
 */
package com.melnovel.melnovel.core.tools;

import app.receiver.TaskRunnable;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public final class ThreadDispatcher {

    public HandlerThread thread;
    public Handler workerHandler;
    public Handler mainHandler;

    public ThreadDispatcher() {
        synchronized (this) {
            if (thread == null || !thread.isAlive()) {
                thread = new HandlerThread("AsyncHandlerThread");
                thread.start();
                workerHandler = new Handler(thread.getLooper());
                mainHandler = new Handler(Looper.getMainLooper());
            }
        }
    }

    public final void runThenPost(Runnable dbTask, Runnable finished) {
        // Runs synchronously on the caller's thread; only finished is posted to the main looper.
        dbTask.run();
        if (mainHandler != null) {
            mainHandler.post(finished);
        }
    }

    public final void postDelayed(Runnable dbTask, long millis, Runnable finished) {
        Runnable wrappedTask = new TaskRunnable(2, this, dbTask, finished);
        if (workerHandler != null) {
            workerHandler.postDelayed(wrappedTask, millis);
        }
    }

}
