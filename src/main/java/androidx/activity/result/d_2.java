/*
 * The callback registered for one activity-result key.
 */
package androidx.activity.result;

public final class d_2 {
    public final ActivityResultCallback<Object> a;

    public d_2(ActivityResultCallback<Object> callback) {
        this.a = callback;
    }
}
