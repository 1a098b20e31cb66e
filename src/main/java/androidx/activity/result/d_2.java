/*
 * The callback registered for one activity-result key.
 */
package androidx.activity.result;

public final class d_2 {
    public final a_2 a;

    public d_2(a_2 callback) {
        this.a = callback;
    }
}
