/*
 * Makes the background thread that loads fonts.
 */
package app.room;

import android.os.Process;

import java.util.concurrent.ThreadFactory;

public final class FontThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(final Runnable runnable) {
        // Each thread drops itself to background priority before running its task, so font loading
        // gives way to foreground work; every thread is named fonts-androidx.
        return new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                runnable.run();
            }
        }, "fonts-androidx");
    }
}
