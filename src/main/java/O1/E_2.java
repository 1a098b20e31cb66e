/*
 * Project loader constants (ExoPlayer's Loader in the project's form): the shared error actions.
 */
package O1;

import com.google.android.exoplayer2.C;

public final class E_2 {

    /** Retry, keeping the error count. */
    public static final z_2 c = new z_2(0, C.TIME_UNSET, false);
    /** Don't retry; the error is reported. */
    public static final z_2 e = new z_2(2, C.TIME_UNSET, false);
    /** Don't retry; the error is fatal. */
    public static final z_2 f = new z_2(3, C.TIME_UNSET, false);

    private E_2() {
    }
}
