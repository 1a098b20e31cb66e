/*
 * Project loader constants (ExoPlayer's Loader in the project's form): the shared error actions.
 */
package O1;

import com.google.android.exoplayer2.C;

public final class LoadErrorActions {

    /** Retry, keeping the error count. */
    public static final LoadErrorAction RETRY = new LoadErrorAction(0, C.TIME_UNSET, false);
    /** Don't retry; the error is reported. */
    public static final LoadErrorAction DONT_RETRY = new LoadErrorAction(2, C.TIME_UNSET, false);
    /** Don't retry; the error is fatal. */
    public static final LoadErrorAction DONT_RETRY_FATAL = new LoadErrorAction(3, C.TIME_UNSET, false);

    private LoadErrorActions() {
    }
}
