/*
 * Range of the preview frame rate, as the camera gives it (frames per second times 1000).
 */
package range;

import java.io.Serializable;

/**
 * Minimum and maximum frame rate of the preview.
 */
public final class FpsRange implements Serializable {

    public final int min;
    public final int max;

    public FpsRange(int min, int max) {
        this.min = min;
        this.max = max;
    }

    /**
     * @return True when the frame rate is fixed (minimum equals maximum).
     */
    public boolean isFixed() {
        return min == max;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FpsRange)) return false;
        FpsRange other = (FpsRange) o;
        return min == other.min && max == other.max;
    }

    @Override
    public int hashCode() {
        return 31 * min + max;
    }

    @Override
    public String toString() {
        return "FpsRange{min=" + min + ", max=" + max + "}";
    }
}
