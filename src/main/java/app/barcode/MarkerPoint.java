/*
 * One corner point of a decoded code, in pixels of the image it was decoded from.
 */
package app.barcode;

public final class MarkerPoint {
    public final float x;
    public final float y;

    public MarkerPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
