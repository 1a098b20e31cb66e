/*
 * Sliding window of the last capacity samples, kept both in arrival order and sorted, so that
 * sorted[i] is the i-th smallest value in the window (sorted[capacity / 2] is its median). The
 * window starts filled with zeros.
 */
package PostCallbacks;

import java.util.Arrays;

public final class LikeCallback {
    public final int capacity;
    public final float[] window;
    public final float[] sorted;
    public int index;

    public LikeCallback(int capacity) {
        this.capacity = capacity;
        this.window = new float[capacity];
        this.sorted = new float[capacity];
    }

    /**
     * Replaces the oldest sample with value, keeping sorted in order.
     */
    public final void push(float value) {
        float oldest = this.window[this.index];
        this.window[this.index] = value;
        this.index = (this.index + 1) % this.capacity;
        float[] s = this.sorted;
        // Remove the oldest value, then insert the new one at its place.
        int at = Arrays.binarySearch(s, oldest);
        if (at < 0) {
            at = -at - 1;
        }
        System.arraycopy(s, at + 1, s, at, this.capacity - at - 1);
        int n = this.capacity - 1;
        int pos = n;
        while (pos > 0 && s[pos - 1] > value) {
            s[pos] = s[pos - 1];
            pos--;
        }
        s[pos] = value;
    }
}
