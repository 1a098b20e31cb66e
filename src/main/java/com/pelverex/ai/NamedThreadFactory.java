/*
 * Creates daemon threads named by mode: CombinedResultCache for 0, ConnDiagLog-IO for 1, and
 * ConnLogUpload for any other value.
 */
package com.pelverex.ai;

import java.util.concurrent.ThreadFactory;

// 创建具名守护线程的 ThreadFactory
public final class NamedThreadFactory implements ThreadFactory {
    public final int mode;

    public /* synthetic */ NamedThreadFactory(int i) {
        this.mode = i;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (this.mode) {
            case 0:
                Thread thread = new Thread(runnable, "CombinedResultCache");
                // Daemon threads do not keep the JVM alive, so work still queued on them can be
                // cut off when the process exits.
                thread.setDaemon(true);
                return thread;
            case 1:
                Thread thread2 = new Thread(runnable, "ConnDiagLog-IO");
                thread2.setDaemon(true);
                return thread2;
            default:
                Thread thread3 = new Thread(runnable, "ConnLogUpload");
                thread3.setDaemon(true);
                return thread3;
        }
    }
}
