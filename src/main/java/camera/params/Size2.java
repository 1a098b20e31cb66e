/*
 * Holds an immutable, serializable width and height pair with value equality and an aspect ratio
 * helper.
 */
package camera.params;

import java.io.Serializable;

/**
 *
 * Size of a frame.
 */
public final class Size2 implements Serializable {

    /**
     * Info corresponding to width.
     */
    public final int width;

    /**
     * Info corresponding to height.
     */
    public final int height;

    /**
     * Creates instance of Size.
     *
     * @param width Info corresponding to width.
     * @param height Info corresponding to height.
     */
    public Size2(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * @return Ratio of size.
     */
    public float getAspectRatio() {
        // A zero side gives NaN rather than Infinity or 0, e.g. 1920 by 1080 gives about 1.778 and
        // 0 by 1080 gives NaN.
        return (width == 0 || height == 0) ? Float.NaN : ((float) width / height);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (null == obj || this.getClass() != obj.getClass()) {
            return false;
        }

        Size2 size = (Size2) obj;

        return width == size.width && height == size.height;

    }

    @Override
    public int hashCode() {
        int result = width;
        // For example, 1920 by 1080 hashes to 31*1920+1080 = 60600, while equals treats 1080 by
        // 1920 as a different size.
        result = 31 * result + height;
        return result;
    }

    @Override
    public String toString() {
        return "Size{" +
                "width=" + width +
                ", height=" + height +
                '}';
    }
}
