/*
 * Device data listeners, held weakly so a closed screen can be collected: d the real-time data
 * listener (T2.b_2), e the real-time ECG listener (T2.c_2).
 */
package U2;

import java.lang.ref.WeakReference;

public final class d_2 {

    public WeakReference d;
    public WeakReference e;
}
