/*
 * Project delayed-task dispatcher of the SDK: amount is the handler, on the SDK's own worker
 * thread, that retry timers and delayed jobs are posted to.
 */
package com.melnovel.melnovel.core.tools;

import android.os.Handler;
import android.os.HandlerThread;

public final class b_2 {

    public final Handler amount;

    public b_2() {
        HandlerThread thread = new HandlerThread("MelnovelDispatcher");
        thread.start();
        amount = new Handler(thread.getLooper());
    }
}
