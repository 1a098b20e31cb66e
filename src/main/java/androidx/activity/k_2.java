/*
 * Holds one pending Runnable (b); TaskRunner task 14 runs it once and clears it.
 */
package androidx.activity;

public class k_2 {
    public Runnable b;
}
