/*
 * Plain holder for a float window with its size, average and filled flag.
 */
package app.signal;

public final class SignalWindow {
    public float average;
    public int size;
    public float[] values;
    public boolean filled;
}
