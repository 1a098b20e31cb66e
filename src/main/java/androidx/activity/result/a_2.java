/*
 * Project activity-result callback (not part of androidx.activity): a receives the result.
 */
package androidx.activity.result;

public interface a_2 {

    void a(Object result);
}
