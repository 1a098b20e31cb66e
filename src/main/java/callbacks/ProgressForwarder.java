/*
 * Upload progress listener of a ProgressRequestBody: keeps the holder whose handler the progress
 * is posted to and the callback that receives it (ProgressSink casts both to the types it needs).
 */
package callbacks;

public final class ProgressForwarder {
    public final Object holder;
    public final int kind;
    public final Object callback;

    public ProgressForwarder(Object holder, int kind, Object callback) {
        this.holder = holder;
        this.kind = kind;
        this.callback = callback;
    }
}
