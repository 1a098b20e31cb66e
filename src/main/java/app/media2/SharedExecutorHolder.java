/*
 * The executor shared by pending audio-track releases, with the count of releases still running;
 * the last release to finish shuts the executor down.
 */
package app.media2;

import java.util.concurrent.ExecutorService;

public final class SharedExecutorHolder {
    public static final Object releaseLock = new Object();
    public static int pendingReleaseCount;
    public static ExecutorService releaseExecutor;

    private SharedExecutorHolder() {
    }
}
