/*
 * Uncaught-exception handler that first records the crash through HexUtil.recordCrash, then hands
 * the exception to the handler it wraps.
 */
package com.pelverex.ai.service;

import android.content.Context;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    public final Context context;
    public final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashHandler(Context context, Thread.UncaughtExceptionHandler uncaughtExceptionHandler) {
        this.context = context;
        this.defaultHandler = uncaughtExceptionHandler;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        Context context = this.context;
        // A failure while recording is swallowed, so the exception still reaches the wrapped
        // handler.
        try {
            HexUtil.recordCrash(context, thread, throwable);
        } catch (Throwable ignored) {
        }
        Thread.UncaughtExceptionHandler uncaughtExceptionHandler = this.defaultHandler;
        if (uncaughtExceptionHandler != null) {
            uncaughtExceptionHandler.uncaughtException(thread, throwable);
        } else {
            // Without a wrapped handler, the process is killed directly, and exit status 10 is the
            // fallback.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }
    }
}
