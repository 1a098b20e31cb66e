/*
 * A probe rectangle on the corner-cut strip image: left, top, width and height in pixels.
 */
package app.geometry;

public final class ScanRegion {
    public final int x;
    public final int y;
    public final int width;
    public final int height;

    public ScanRegion(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
