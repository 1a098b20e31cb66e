/*
 * Index table over an analysis window, with a flag telling whether it is ready to use.
 */
package app.buffer;

public class IndexBuffer {
    public int[] indices;
    public boolean ready;

    /**
     * 心率分析: finds the R peaks of a filtered window sampled at 250 Hz (indices takes their
     * positions) and returns the mean rate in beats per minute, 0 when fewer than two are found.
     */
    public int analyze(float[] window) {
        if (!ready || window == null || window.length < 3) {
            return 0;
        }
        float mean = 0;
        for (float v : window) {
            mean += v;
        }
        mean /= window.length;
        float max = 0;
        for (float v : window) {
            max = Math.max(max, Math.abs(v - mean));
        }
        if (max == 0) {
            return 0;
        }
        // Half the largest deflection, with a 240 ms refractory period between peaks
        float threshold = max / 2;
        int refractory = 60;
        int count = 0;
        int last = -refractory;
        for (int i = 1; i < window.length - 1 && count < indices.length; i++) {
            float v = Math.abs(window[i] - mean);
            if (v >= threshold && v >= Math.abs(window[i - 1] - mean) && v > Math.abs(window[i + 1] - mean)
                    && i - last >= refractory) {
                indices[count++] = i;
                last = i;
            }
        }
        if (count < 2) {
            return 0;
        }
        float interval = (float) (indices[count - 1] - indices[0]) / (count - 1);
        return Math.round(60f * 250f / interval);
    }
}
