/*
 * Shared state of the ECG wave the SDK draws: the half range of the value axis and the bounds
 * derived from it, the drawing position, and the sample, peak and history buffers.
 */
package ecg;

import java.util.ArrayList;

public final class WaveState {
    public static int range;
    public static int lowerBound;
    public static int upperBound;
    public static int position;
    public static final ArrayList samples = new ArrayList();
    public static final ArrayList peaks = new ArrayList();
    public static final ArrayList history = new ArrayList();

    private WaveState() {
    }
}
