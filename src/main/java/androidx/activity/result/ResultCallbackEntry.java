/*
 * The callback registered for one activity-result key.
 */
package androidx.activity.result;

public final class ResultCallbackEntry {
    public final ActivityResultCallback<Object> callback;

    public ResultCallbackEntry(ActivityResultCallback<Object> callback) {
        this.callback = callback;
    }
}
