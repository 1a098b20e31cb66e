/*
 * Holds one pending Runnable; TaskRunner task 14 runs it once and clears it.
 */
package androidx.activity;

public class PendingRunnableHolder {
    public Runnable pending;
}
