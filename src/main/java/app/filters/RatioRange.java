/*
 * An aspect ratio and the tolerance within which a size's ratio counts as matching it; for example
 * 1.7777778 within 0.01 keeps 16:9 sizes.
 */
package app.filters;

public final class RatioRange {

    public final float target;
    public final double tolerance;

    public RatioRange(float target, double tolerance) {
        this.target = target;
        this.tolerance = tolerance;
    }
}
