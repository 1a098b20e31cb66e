/*
 * Immutable width, height, rotation and pixel aspect ratio of a video, with value equality over
 * all four fields. DEFAULT is 0 by 0, unrotated, with ratio 1.
 */
package app.media;

import app.speech.Util2;

import app.receiver.KeyedValue;

public final class VideoSize implements KeyedValue {
    public final int width;
    public final int height;

    public static final VideoSize DEFAULT = new VideoSize(0, 0, 0, 1.0f);
    public final float pixelRatio;
    public final int rotationDegrees;


    static {
        int sdkInt = Util2.sdkInt;
        Integer.toString(0, 36);
        Integer.toString(1, 36);
        Integer.toString(2, 36);
        Integer.toString(3, 36);
    }

    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (other instanceof VideoSize) {
            VideoSize s = (VideoSize) other;
            // pixelRatio is compared with float ==, so the ratios must match exactly.
            if (width == s.width && height == s.height && rotationDegrees == s.rotationDegrees && pixelRatio == s.pixelRatio) {
                return true;
            }
        }
        return false;
    }

    public VideoSize(int width, int height, int rotationDegrees, float pixelRatio) {
        this.width = width;
        this.height = height;
        this.rotationDegrees = rotationDegrees;
        this.pixelRatio = pixelRatio;
    }

    public int hashCode() {
        // Example: 1920 by 1080, rotation 0, ratio 1.0 gives ((217+1920)*31+1080)*31*31 =
        // 64,701,247 plus the bits of 1.0f (1,065,353,216), that is 1,130,054,463.
        return Float.floatToRawIntBits(pixelRatio) + (((((217 + width) * 31 + height) * 31 + rotationDegrees) * 31));
    }
}
