/*
 * Project delayed-task dispatcher of the SDK: handler, on the SDK's own worker thread, is where
 * retry timers and delayed jobs are posted.
 */
package com.melnovel.melnovel.core.tools;

import android.os.Handler;
import android.os.HandlerThread;

public final class DelayedTaskDispatcher {

    public final Handler handler;

    public DelayedTaskDispatcher() {
        HandlerThread thread = new HandlerThread("MelnovelDispatcher");
        thread.start();
        handler = new Handler(thread.getLooper());
    }
}
