/*
 * Project load error action (ExoPlayer's Loader.LoadErrorAction in the project's form): type is
 * the action type (0 retry, 1 retry and reset the error count, 2 don't retry, 3 don't retry,
 * fatal), retryDelayMs the retry delay in ms.
 */
package O1;

public final class LoadErrorAction {

    public final int type;
    public final long retryDelayMs;

    public LoadErrorAction(int type, long retryDelayMs, boolean unused) {
        this.type = type;
        this.retryDelayMs = retryDelayMs;
    }

    /** Whether the load is retried. */
    public boolean isRetry() {
        return type == 0 || type == 1;
    }
}
