/*
 * Project load error action (ExoPlayer's Loader.LoadErrorAction in the project's form): a is the
 * action type (0 retry, 1 retry and reset the error count, 2 don't retry, 3 don't retry, fatal),
 * b the retry delay in ms.
 */
package O1;

public final class z_2 {

    public final int a;
    public final long b;

    public z_2(int type, long retryDelayMs, boolean unused) {
        a = type;
        b = retryDelayMs;
    }

    /** Whether the load is retried. */
    public boolean a() {
        return a == 0 || a == 1;
    }
}
