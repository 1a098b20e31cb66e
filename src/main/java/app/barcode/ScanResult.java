/*
 * A decoded code: its text and its corner points, points[0] and points[1] spanning one side of the
 * code.
 */
package app.barcode;

public final class ScanResult {
    public final String text;
    public final MarkerPoint[] points;

    public ScanResult(String text, MarkerPoint[] points) {
        this.text = text;
        this.points = points;
    }
}
